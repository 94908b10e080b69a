/*
 * Sends a MSG_Token request built by MSG_UpdateTokenPrepare, which takes no arguments here, so the
 * task needs no input. The MSGSender exists from doInBackground until onPostExecute or onCancelled
 * clears it, and the result is always true.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class UserSendTokenToServer   extends AsyncTask<Void, Void, Boolean> {
// Отправка токена устройства на сервер для использования при Push-оповещении


    private MSGSender m_msgsender = null;


    public UserSendTokenToServer() {
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        m_msgsender = new MSGSender();
        String sPref = m_msgsender.MSG_UpdateTokenPrepare();
        m_msgsender.executeRequest("MSG_Token", sPref);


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
