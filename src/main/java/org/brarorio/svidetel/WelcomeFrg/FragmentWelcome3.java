/*
 * Runs step two of registration: the user types the SMS code and the fragment asks the server to
 * verify it. ExecuteRegistrationStep2 locks btnConfirmSMS and starts UserRegisterVerify with the
 * phone saved in step one. Two local broadcasts then decide what happens. A failed send re-enables
 * the button with a network toast. A verification result of 1 fetches the Firebase messaging
 * token, sends it to the server and moves the host on with code 1; any other result re-enables the
 * button with a wrong-code toast. Both receivers are registered in onCreateView and removed in
 * onDetach.
 */
package org.brarorio.svidetel.WelcomeFrg;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.AsyncUtils.UserRegisterVerify;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.MSGSender;
import org.brarorio.svidetel.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentToActivityEventProcessor} interface
 * to handle interaction events.
 * Use the {@link FragmentWelcome3#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentWelcome3 extends Fragment {
     private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    String LOG_TAG = "LOG_FRAG1";
    /**
     * Host activity told to advance after verification; set on attach, cleared on detach.
     */
    FragmentToActivityEventProcessor btnToExtEvent;

    /**
     * Replaced on every confirm tap; only the latest task is kept.
     */
    private UserRegisterVerify mAuthTask = null;
    private String mParam1;
    private String mParam2;

    public FragmentWelcome3() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentWelcome3.
     */
    public static FragmentWelcome3 newInstance(String param1, String param2) {
        FragmentWelcome3 fragment = new FragmentWelcome3();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Handles MSG_NEWUSERVERIFIED, reading the verification outcome from
     * AppManager.RegisterResultStep2 rather than from the intent.
     */
    BroadcastReceiver regStep2Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(AppManager.RegisterResultStep2==1)
            {
                // With no host attached, a successful result does nothing, not even the token
                // fetch.
                if(btnToExtEvent!=null) {

                    // The token request is asynchronous: the host is told to advance right after
                    // this call, and the listener touches only AppManager and a new MSGSender, so
                    // it can finish after the fragment has moved on.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(new OnSuccessListener<String>() {
                                @Override
                                public void onSuccess(String newToken) {
                                    // Send the current messaging token to the server

                                    Log.d("TOKEN", "Refreshed token: " + newToken);

                                    // Stored in AppManager before the update request is built.
                                    AppManager.fbToken = newToken;

                                    MSGSender m_msgsender = new MSGSender();
                                    m_msgsender.executeRequest("MSG_UpdateToken", m_msgsender.MSG_UpdateTokenPrepare());
                                }
                            });

                    btnToExtEvent.onFragmentInteraction(1);
                }

            }else{

                // Any result other than 1 counts as a wrong code: the button turns green and
                // enabled again so the user can retry.
                Button btnConfirmSMS = (Button) getActivity().findViewById(R.id.btnConfirmSMS);
                btnConfirmSMS.setEnabled(true);
                btnConfirmSMS.setBackgroundResource(R.drawable.bg_button_green);
                showToast("Неверный код");

            }

       }
    };

    /**
     * Acts only on a failed send on MSG_COMMANDSEND_MSG_REGISTERSTEP2; an "OK" leaves the button
     * locked, and moving on is left to regStep2Receiver.
     */
    BroadcastReceiver sendRegMessageResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String res = intent.getStringExtra("result");
            try {

                if (!res.equals("OK")) {

                    showToast("Недоступна сеть. Повторите позже.");
                    Button btnConfirmSMS = (Button) getActivity().findViewById(R.id.btnConfirmSMS);
                    btnConfirmSMS.setEnabled(true);
                    btnConfirmSMS.setBackgroundResource(R.drawable.bg_button_green);

                }

            }catch (Exception e)
            {
                // A missing result extra or an absent activity ends here and is only logged, so
                // the button stays locked.
                Log.d("WELCOME2 ","Exception sendRegMessageResultReceiver:"+e.getMessage());
            }


        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_welcome3, container, false);

        Button btnConfirmSMS = (Button)v.findViewById(R.id.btnConfirmSMS);

        btnConfirmSMS.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {

            Log.d(LOG_TAG,"Button click in Fragment2");

            ExecuteRegistrationStep2();

        }});

        // Registered with each new view and removed in onDetach.
        registerBroadcastReceivers();

        return v;
    }

    void registerBroadcastReceivers()
    {

        // The two receivers listen for separate events: one for the verification outcome, one for
        // whether the request was sent.
        unregisterBroadcastReceivers(); // a view made again registers again; each receiver is kept once
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(regStep2Receiver, new IntentFilter("MSG_NEWUSERVERIFIED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendRegMessageResultReceiver,new IntentFilter("MSG_COMMANDSEND_MSG_REGISTERSTEP2"));

    }

    void unregisterBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(regStep2Receiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendRegMessageResultReceiver);
    }

    /**
     * Reads the typed code, locks btnConfirmSMS in gray and starts UserRegisterVerify; the result
     * comes back through the two receivers.
     */
    public void ExecuteRegistrationStep2()
    {
        //step#2 ***********************************************

        String vrfyValue = ((EditText) getActivity().findViewById(R.id.fldVRFY)).getText().toString();

        Button btnConfirmSMS = (Button) getActivity().findViewById(R.id.btnConfirmSMS);
        btnConfirmSMS.setEnabled(false);
        btnConfirmSMS.setBackgroundResource(R.drawable.bg_button_gray);

        // Uses the phone that FragmentWelcome2 stored in AppManager.user, paired with the code as
        // typed, even if empty.
        mAuthTask = new UserRegisterVerify(getActivity(), AppManager.user.phone,vrfyValue );
        mAuthTask.execute((Void) null);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Deprecated in API 23 but still called before API 23.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        if (context instanceof FragmentToActivityEventProcessor) {
            btnToExtEvent = (FragmentToActivityEventProcessor) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        btnToExtEvent = null;
        // Removing both receivers here keeps late verification results from reaching a fragment
        // with no activity.
        unregisterBroadcastReceivers();
    }


    public void showToast(String msg)
    {
        Toast toast = Toast.makeText(getActivity(),msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        EditText vrfTxt = (EditText) getActivity().findViewById(R.id.fldVRFY);
                // Focuses the code field on each resume so the user can type right away.
                vrfTxt.requestFocus();
        try
        {

            InputMethodManager imgr=(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
            // After the toggle, showSoftInput asks for the keyboard on the code field itself; any
            // failure is swallowed so resuming carries on.
            imgr.showSoftInput(vrfTxt, InputMethodManager.SHOW_IMPLICIT);

        }catch(Exception e) {}

    }

}
