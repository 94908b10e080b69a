/*
 * Requests the list of current incidents. doInBackground builds a payload that needs no arguments
 * and sends it as MSG_IncidentsActualListRequest through a new MSGSender, then returns true. The
 * sender reference is cleared in onPostExecute or onCancelled.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class RefreshIncidentsListTask extends AsyncTask<Void, Void, Boolean>  {
// Обновляет список активных (неоконченных) инцидентов

    private MSGSender m_msgsender = null;

    public RefreshIncidentsListTask() {
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        m_msgsender = new MSGSender();
        String sPref = m_msgsender.MSG_IncidentsActualListRequestPrepare();
        m_msgsender.executeRequest("MSG_IncidentsActualListRequest", sPref);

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
