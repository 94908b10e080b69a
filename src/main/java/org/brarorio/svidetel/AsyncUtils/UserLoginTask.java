package org.brarorio.svidetel.AsyncUtils;

import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

/**
 * Sends the stored phone and password as a MSG_Login request from a background thread. It uses a
 * MSGSender that is created in doInBackground and released in onPostExecute or onCancelled. The
 * task returns true without reading the reply.
 */
public class UserLoginTask  extends AsyncTask<Void, Void, Boolean> {
// авторизация клиента

    private final String mPhone;
    private final String mPassword;

    private MSGSender m_msgsender = null;


    public UserLoginTask(String mPhone, String mPassword) {
        this.mPhone = mPhone;
        this.mPassword = mPassword;

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        m_msgsender = new MSGSender();


        String sPref = m_msgsender.MSG_LoginPrepare(mPhone, mPassword);

        m_msgsender.executeRequest("MSG_Login", sPref);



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
