/*
 * Sends an incident close request off the UI thread. The five-argument constructor stores the
 * close reason, result and description and sets mTaskType to 0. doInBackground then builds the
 * payload with a fresh MSGSender and sends it as msg_incidentcloserequest. The sender reference
 * lives from doInBackground until onPostExecute or onCancelled clears it.
 */
package org.brarorio.svidetel.AsyncUtils;

import android.content.Context;
import android.os.AsyncTask;

import org.brarorio.svidetel.MSGSender;

public class IncidentTask extends AsyncTask<Void, Void, Boolean> {
// Меняет статусы инцидента
// Используется для окончания и отмены инцидента


    String mIncidentID;
    int mAction;
    String mCloseReason;
    String mCloseResult;
    String mCloseDescription;
    int mTaskType;

    private Context context;
    private MSGSender m_msgsender = null;

    // для вызовов, изменяющих статус инцидента
    public IncidentTask(Context activitycontext, String incidentID, int action) {
        mIncidentID = incidentID;
        mAction = action;
        context = activitycontext;
        mTaskType = 1;
    }

    //для завершения инцидента
    public IncidentTask(Context activitycontext, String incidentID, String closeReason, String closeResult, String closeDescription) {
        mIncidentID = incidentID;
        mCloseReason = closeReason;
        mCloseResult = closeResult;
        mCloseDescription = closeDescription;
        mAction = -1;
        context = activitycontext;
        mTaskType = 0;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        m_msgsender = new MSGSender();

        // The mTaskType value set by the constructor picks this branch; the reason, result and
        // description are passed to the prepare call in that order.
        if (mTaskType == 0) { // close incident request

            String sPref = m_msgsender.MSG_IncidentClosePrepare(mIncidentID, mCloseReason, mCloseResult, mCloseDescription);
            m_msgsender.executeRequest("msg_incidentcloserequest", sPref);
        }


        // Returns true on every path; the reply from executeRequest is not inspected here.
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
