/*
 * Finishes registration by sending the phone number and the code the user entered as a
 * MSG_RegisterStep2 request from a background thread. doInBackground creates the MSGSender, builds
 * the payload, sends it and returns true. The sender is released when the task completes or is
 * cancelled.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.content.Context;
import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class UserRegisterVerify extends AsyncTask<Void, Void, Boolean> {
// окончание регистрации - проверка кода подтверждения

    private String mPhone = "";
    private String mPassword;
    private int iStep;
    private Context context;

    private MSGSender m_msgsender = null;
    private String mVRFYCode ="";

    /**
     * Arguments are the phone, then the verification code; both are passed unchanged to
     * MSG_RegisterStep2Prepare.
     */
    public UserRegisterVerify(Context activitycontext, String phone, String vrfycode) {

     mVRFYCode = vrfycode;
     mPhone = phone;

     iStep = 2;
         context = activitycontext;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        m_msgsender = new MSGSender();

        // second step - verification code sent to user, user enters the code
        String sPref = m_msgsender.MSG_RegisterStep2Prepare(mPhone, mVRFYCode);
        m_msgsender.executeRequest("MSG_RegisterStep2", sPref);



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
