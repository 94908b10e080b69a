/*
 * Starts registration of a new user by sending phone, name, email and password in one
 * MSG_RegisterStep1 request from a background thread. The constructor stores the inputs, and
 * doInBackground builds the payload through a fresh MSGSender and sends it. The completion
 * callbacks drop the sender, and the result is true on every path.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.content.Context;
import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class UserRegister1Task  extends AsyncTask<Void, Void, Boolean> {
    private String mName = "";
    private String mPhone = "";
    private String mEmail = "";
    private String mPassword;
    private int iStep;
    private Context context;

    private MSGSender m_msgsender = null;
    private String mVRFYCode ="";

    // Регистрация нового пользователя (шаг 1 - инициация регистрации)

    public UserRegister1Task(Context activitycontext, String phone, String name, String email, String password) {
        mName = name;
        mPhone = phone;
        mEmail = email;
        mPassword = password;
        iStep = 1;
        context = activitycontext;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        m_msgsender = new MSGSender();

        // первый шаг регистрации - отправка всех данных
        // phone, name, email, password
        String sPref = m_msgsender.MSG_RegisterStep1Prepare(mPhone, mName, mEmail, mPassword);
        m_msgsender.executeRequest("MSG_RegisterStep1", sPref);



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
