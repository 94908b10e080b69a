/*
 * Asks the server to reload one incident's chat. doInBackground builds a chat-load payload for the
 * stored incident ID with a fresh MSGSender and sends it as MSG_ChatLoadRequest. The sender
 * reference is dropped on completion or cancellation.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class RefreshChatListTask  extends AsyncTask<Void, Void, Boolean> {
    private final String incidentID;
    private MSGSender m_msgsender = null;

    public RefreshChatListTask(String incidentID) {
        this.incidentID = incidentID;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        m_msgsender = new MSGSender();
        String sPref = m_msgsender.MSG_ChatLoadRequestPrepare(incidentID);
        m_msgsender.executeRequest("MSG_ChatLoadRequest", sPref);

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
