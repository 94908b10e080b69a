/*
 * Requests the Spas list for one incident. The constructor keeps the incident ID, and
 * doInBackground turns it into a MSG_SpasListLoadRequest payload and sends it with a fresh
 * MSGSender. Both completion callbacks then drop that sender, and the task returns true without
 * reading any reply.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class RefreshSpasListTask extends AsyncTask<Void, Void, Boolean> {
// Для обновления данных о спасателях, задействованных в инциденте

    private final String incidentID;
    private MSGSender m_msgsender = null;

    public RefreshSpasListTask(String incidentID) {
        this.incidentID = incidentID;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        m_msgsender = new MSGSender();
        String sPref = m_msgsender.MSG_SpasListLoadRequestPrepare(incidentID);
        m_msgsender.executeRequest("MSG_SpasListLoadRequest", sPref);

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
