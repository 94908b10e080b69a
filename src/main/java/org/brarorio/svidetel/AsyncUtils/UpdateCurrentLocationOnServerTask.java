/*
 * Sends one Location to the server in the background. doInBackground builds a
 * MSG_UpdatePersonLocationRequest payload from it and sends it with a new MSGSender. Any exception
 * is caught and logged, so the task still finishes normally and returns true.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.location.Location;
import android.os.AsyncTask;

import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.MSGSender;

public class UpdateCurrentLocationOnServerTask   extends AsyncTask<Void, Void, Boolean> {
// отправляет на сервер текущие координаты телефона

    private final Location location;
    private MSGSender m_msgsender = null;

    public UpdateCurrentLocationOnServerTask(Location location) {
        this.location = location;
    }

    @Override
    protected Boolean doInBackground(Void... params) {


        try {
            m_msgsender = new MSGSender();
            String sReq = m_msgsender.MSG_UpdatePersonLocationPrepare(location);

            m_msgsender.executeRequest("MSG_UpdatePersonLocationRequest", sReq);
        } catch (Exception e) {
            AppManager.log("exception in UpdateCurrentLocationOnServerTask");
            if (e.getMessage() != null) {
                // Only the first half of the message is logged. Integer division runs before
                // Math.round, so a 9-character message gives 9 / 2 = 4 and the first 4 characters
                // are logged.
                AppManager.log(e.getMessage().substring(0, Math.round(e.getMessage().length() / 2)));
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        m_msgsender = null;

    }

    @Override
    protected void onCancelled() {
        m_msgsender = null;

    }
}
