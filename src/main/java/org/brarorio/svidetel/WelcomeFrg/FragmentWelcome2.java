/*
 * Runs step one of registration: a form with name, phone and email whose submit button opens only
 * when all three are valid. One text watcher rechecks the whole form on every edit and switches
 * btnReg between dark gray and green. On submit, ExecuteRegistrationStep1 saves the values into
 * the shared AppManager.user, greys the button and starts UserRegister1Task. The task's send
 * result comes back as a local broadcast: "OK" moves the host on with code 1, anything else
 * re-enables the button for a retry. The receiver is registered in onCreateView and removed in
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.AsyncUtils.UserRegister1Task;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.MSGSender;
import org.brarorio.svidetel.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentToActivityEventProcessor} interface
 * to handle interaction events.
 * Use the {@link FragmentWelcome2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentWelcome2 extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    String LOG_TAG = "LOG_FRAG2";
    /**
     * Host activity that receives code 1 when step one succeeds; null outside attach and detach,
     * which both receivers check.
     */
    FragmentToActivityEventProcessor btnToExtEvent;
    /**
     * A new task is created on each submit; this field keeps only the latest one.
     */
    private UserRegister1Task mAuthTask = null;
    private MSGSender m_msgsender=null;
    private String mParam1;
    private String mParam2;
    Integer mRegStep=1;


    BroadcastReceiver regStep1Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(AppManager.RegisterResultStep1==1)
            if(btnToExtEvent!=null)
                btnToExtEvent.onFragmentInteraction(1);

        }
    };


    /**
     * Handles the step-one send result on MSG_COMMANDSEND_MSG_REGISTERSTEP1. On failure it shows a
     * network-unavailable toast and turns btnReg back to green, since ExecuteRegistrationStep1
     * left it disabled.
     */
    BroadcastReceiver sendRegMessageResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String res = intent.getStringExtra("result");
            try {

                if (res.equals("OK")) {

                    if (btnToExtEvent != null)
                        btnToExtEvent.onFragmentInteraction(1);

                }   else {

                    showToast("Недоступна сеть. Повторите позже.");
                    Button btnReg = (Button) getActivity().findViewById(R.id.btnReg);
                    btnReg.setEnabled(true);
                    btnReg.setBackgroundResource(R.drawable.bg_button_green);

                }

            }catch (Exception e)
            {
                // A missing result extra or an absent activity throws inside the try and is only
                // logged here, so btnReg stays disabled.
                Log.d("WELCOME2 ","Exception sendRegMessageResultReceiver:"+e.getMessage());
            }


        }
    };



    public FragmentWelcome2() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentWelcome2.
     */
    public static FragmentWelcome2 newInstance(String param1, String param2) {
        FragmentWelcome2 fragment = new FragmentWelcome2();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_welcome2, container, false);
        Button btnReg = (Button)v.findViewById(R.id.btnReg);
        // The button starts disabled and dark gray; only the text watcher enables it, once all
        // three fields pass.
        btnReg.setEnabled(false);
        btnReg.setBackgroundResource(R.drawable.bg_button_darkgray);
        setupButtons(v);
        // Registering here ties the receiver to view creation; onDetach removes it.
        registerBroadcastReceivers();

        return v;
    }

    public void setupButtons(View v) {

        v.findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //reg step #1


                String nameValue = ((EditText) getActivity().findViewById(R.id.fldName)).getText().toString();
                String phoneValue = ((EditText) getActivity().findViewById(R.id.fldPhone)).getText().toString();
                String emailValue = ((EditText) getActivity().findViewById(R.id.fldEmail)).getText().toString();

                if (nameValue.isEmpty()) {
                    showToast("Укажите имя!");
                    return;
                }
                // Only the length is checked, not the characters: "9161234567" passes,
                // "+79161234567" (12 characters) is refused.
                if (phoneValue.length()!=10) {
                    showToast("Номер телефона должен состоять из 10 цифр");
                    return;
                }
                if (emailValue.isEmpty()) {
                    showToast("Укажите email!");
                    return;
                }

                // The same three checks already gate the button through the watcher; here they run
                // again and explain a failure with a toast.
                ExecuteRegistrationStep1();




            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fields are looked up through the activity's view tree, so this works only while
                // this fragment's view is attached to it.
                String nameValue = ((EditText) getActivity().findViewById(R.id.fldName)).getText().toString();
                String phoneValue = ((EditText) getActivity().findViewById(R.id.fldPhone)).getText().toString();
                String emailValue = ((EditText) getActivity().findViewById(R.id.fldEmail)).getText().toString();
                Button btnReg = (Button) getActivity().findViewById(R.id.btnReg);

                // All three fields share this watcher, so an edit to any one rechecks the whole
                // form.
                if((!nameValue.isEmpty())&&(!emailValue.isEmpty())&&(phoneValue.length() ==10)) {

                    //check format

                    String EMAIL_REGEX = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";

                    if (emailValue.matches(EMAIL_REGEX)) {

                        btnReg.setEnabled(true);
                        btnReg.setBackgroundResource(R.drawable.bg_button_green);

                    } else {

                        btnReg.setEnabled(false);
                        btnReg.setBackgroundResource(R.drawable.bg_button_darkgray);

                    }

                }else{

                    btnReg.setEnabled(false);
                    btnReg.setBackgroundResource(R.drawable.bg_button_darkgray);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        EditText nameTxt = (EditText) v.findViewById(R.id.fldName);
        EditText phoneTxt = (EditText) v.findViewById(R.id.fldPhone);
        EditText emailTxt= (EditText) v.findViewById(R.id.fldEmail);

        // The one watcher is attached to each field, so no field can change without rechecking the
        // others.
        nameTxt.addTextChangedListener(textWatcher);
        phoneTxt.addTextChangedListener(textWatcher);
        emailTxt.addTextChangedListener(textWatcher);


    }

    /**
     * Reads the fields once more, saves them with AppManager's default password into
     * AppManager.user, locks btnReg and starts UserRegister1Task. Its outcome arrives later
     * through sendRegMessageResultReceiver.
     */
    public void ExecuteRegistrationStep1()
    {
        //step#1 ***********************************************

             String password = AppManager.getDefaultPassword();
            String nameValue = ((EditText) getActivity().findViewById(R.id.fldName)).getText().toString();
             String phoneValue = ((EditText) getActivity().findViewById(R.id.fldPhone)).getText().toString();
            String emailValue = ((EditText) getActivity().findViewById(R.id.fldEmail)).getText().toString();

        //store user data

        AppManager.user.name=  nameValue;
        // These shared values outlive this fragment; FragmentWelcome3 later sends
        // AppManager.user.phone with the SMS code.
        AppManager.user.email=  emailValue ;
        AppManager.user.phone=  phoneValue ;
        AppManager.user.password=  password ;

         //change reg button status

        Button btnReg = (Button) getActivity().findViewById(R.id.btnReg);
        // Gray and disabled while the request runs, so repeated taps cannot start a second task;
        // only the failure branch of sendRegMessageResultReceiver turns it back on.
        btnReg.setEnabled(false);
        btnReg.setBackgroundResource(R.drawable.bg_button_gray);


        mAuthTask = new UserRegister1Task(getActivity(), phoneValue, nameValue, emailValue, password);
        mAuthTask.execute((Void) null);

    }


    void registerBroadcastReceivers()
    {

        unregisterBroadcastReceivers(); // a view made again registers again; the receiver is kept once
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendRegMessageResultReceiver,new IntentFilter("MSG_COMMANDSEND_MSG_REGISTERSTEP1"));

    }

    void unregisterBroadcastReceivers()
    {
        // LocalBroadcastManager ignores a receiver that is not registered, so calling this before
        // the first registration does nothing.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendRegMessageResultReceiver);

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
        // Unregistering here stops later step-one results from reaching a fragment that no longer
        // has an activity.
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
        // Puts the cursor in the name field each time the fragment resumes.
        EditText nameTxt = (EditText) getActivity().findViewById(R.id.fldName);
        nameTxt.requestFocus();
        try
        {

            InputMethodManager imgr=(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's state rather than forcing it open; any failure
            // is swallowed so resuming carries on.
            imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

        }catch(Exception e) {}

    }
}
