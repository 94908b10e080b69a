/*
 * Shows the incident held by the host IncidentActivity as a details screen. onCreateView takes the
 * activity's incident and ID, and hides the two action buttons unless the incident's
 * isInitiatedByMe flag differs from "0". Each onResume sets the action bar title and calls
 * fillWithStoredData, which looks views up through the activity and fills them from the incident's
 * string codes. Button taps become action codes sent to the host through the listener set in
 * onAttach and cleared in onDetach. The same flag picks the options menu. The host must be an
 * IncidentActivity and an AppCompatActivity, and must implement FragmentToActivityEventProcessor.
 */
package org.brarorio.svidetel.IncidentFrg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.IncidentActivity;
import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Incident;

public class FragmentIncidentInfo extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    
    Incident mIncident;
    String mIncidentID;                                                     // ID Инцидента, информация о котором отображается этим фрагментом
    
    String LOG_TAG = "LOG_INCINFOFRAG1";                                    // название Log тэга для обслуживания логов
    private FragmentToActivityEventProcessor mListener;                     // слушатель Фрагмента - Активность, обрабатывает события от Фрагмента
    
    public static FragmentIncidentInfo newInstance(String param1) {
        FragmentIncidentInfo fragment = new FragmentIncidentInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {                       // создается Фрагмент
        super.onCreate(savedInstanceState);
        getArguments();
    
        setHasOptionsMenu(true);
    }
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  // отображается Фрагмент
                             Bundle savedInstanceState) {
        
        
        // The cast requires an IncidentActivity host. The reference taken here is kept, so if the
        // activity later assigns a different Incident, this fragment keeps showing the old one
        // until its view is created again.
        mIncidentID = ((IncidentActivity)getActivity()).mIncidentID;        // получить свой ID
        mIncident = ((IncidentActivity)getActivity()).mIncident;            // получить свой Incident

        View view = inflater.inflate(R.layout.fragment_incident_info, container, false);    // отобразить xml
    
        // Only the exact string "0" hides the buttons. INVISIBLE keeps their space in the layout,
        // so the other views don't shift.
        if (mIncident.isInitiatedByMe.equals("0")) {
            Button btnOtherActions = (Button) view.findViewById(R.id.btnOtherActions);
            Button btnCallMe = (Button) view.findViewById(R.id.btnCallMe);
        
            btnOtherActions.setVisibility(View.INVISIBLE);
            btnCallMe.setVisibility(View.INVISIBLE);
            
        }
    
    
    
        return view;
    }
    
    
    @Override
    public void onResume() {
        
        super.onResume();
        // Any exception here, such as a null action bar or an unexpected code in the incident, is
        // only logged. Views not yet filled when it is thrown keep their previous content.
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle ("Информация");
            
            
            fillWithStoredData();
            
        }
        catch (Exception ex) {
            Log.d ("FragIncInfo","exception:"+ex.getMessage());
        }
    
    }
    
    
    
    
    /**
     * Views are found through getActivity().findViewById, so this works only once the fragment's
     * view is attached to the activity, as it is in onResume. When mIncident is null nothing
     * changes. The click listeners are set here, so they exist only after the first fill.
     */
    public void fillWithStoredData(){
    
    
    
        if (mIncident != null) {
    
            LinearLayout imgRisk = (LinearLayout) getActivity().findViewById(R.id.imgRisk);
    
            // Risk codes "1", "2" and "3" map to blue, red and green. Any other code leaves the
            // current background. A null risk throws, and onResume's handler catches it.
            if (mIncident.risk.equals("1")) imgRisk.setBackgroundColor (Color.BLUE);
            if (mIncident.risk.equals("2")) imgRisk.setBackgroundColor (Color.RED);
            if (mIncident.risk.equals("3")) imgRisk.setBackgroundColor (Color.GREEN);
    
            ImageView imgOnTheGo = (ImageView) getActivity().findViewById(R.id.imgOnTheGo);
    
            // Codes "0", "1" and "2" map to three icons. Any other code keeps the current image.
            if (mIncident.spas_onthego.equals("0")) imgOnTheGo.setImageResource(R.drawable.ic_questionmark);
            if (mIncident.spas_onthego.equals("1")) imgOnTheGo.setImageResource(R.drawable.ic_chel);
            if (mIncident.spas_onthego.equals("2")) imgOnTheGo.setImageResource(R.drawable.ic_chel2);
    
            ((TextView) getActivity().findViewById(R.id.fldIncidentCreated)).setText(mIncident.created);
    
            // Both 112 fields are shown only for the exact code "1". Any other value hides them.
            if (mIncident.is112Called.equals("1")) {
                getActivity().findViewById(R.id.fldcall112).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.fldcall112text).setVisibility(View.VISIBLE);
            } else {
                
                
                getActivity().findViewById(R.id.fldcall112).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.fldcall112text).setVisibility(View.INVISIBLE);
            }
            String statustext="";
            // Status 0 and 2 map straight to text. Status 1 depends on spas_onthego: for example,
            // status 1 with spas_onthego "2" gives "Спасатель на месте". A non-numeric
            // spas_onthego makes Integer.valueOf throw, so the fields below stay unfilled.
            // Unlisted codes leave the text empty.
            switch (mIncident.status) {
                case 0: statustext = "поиск спасателей";
                    break;
                case 1: {
                    switch (Integer.valueOf(mIncident.spas_onthego)){
                        case 0: { statustext = "Вызов не принят"; }break;
                        case 1: { statustext = "Спасатель в пути"; }break;
                        case 2: { statustext = "Спасатель на месте"; }break;
                        
                    }
                }break;
                case 2: statustext = "завершен";
                    break;

                
            }
        
            ((TextView) getActivity().findViewById(R.id.fldStatus)).setText(statustext);
    
            ((TextView) getActivity().findViewById(R.id.fldTypes)).setText(mIncident.incidenttypes);

            ((TextView) getActivity().findViewById(R.id.fldDescription)).setText(mIncident.description);
    
            ((TextView) getActivity().findViewById(R.id.fldAddress)).setText(mIncident.address);
    
    
    
            // Click listeners are set again on every resume, each time replacing the previous
            // ones.
            Button btnCallMe = (Button) getActivity().findViewById(R.id.btnCallMe);
            btnCallMe.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d(LOG_TAG, "Button click in Fragment1");
                    // The listener is checked at click time because onDetach clears it, so a tap
                    // after detaching does nothing.
                    if (mListener != null) {
                        mListener.onFragmentInteraction(IncidentActivity.ACTION_CALLME);
                    }
                }
            });
    
    
    
            Button btnOtherActions = (Button) getActivity().findViewById(R.id.btnOtherActions);
            btnOtherActions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (mListener != null) {
                        // Sends ACTION_SHOWFINISH to the host activity, which decides what the
                        // action does.
                        mListener.onFragmentInteraction(IncidentActivity.ACTION_SHOWFINISH);
                    }
                }
            });
    
    
    
        
        
        }
    
    
    }
    
    
    
    
    
    
    @Override
    public void onAttach(Context context) {                             // присоеденение фрагмента к activity
        super.onAttach(context);
        // Both attach paths share onAttachToContext, so the interface check and the listener
        // assignment live in one place.
        onAttachToContext(context);                                     // привязать context к переменной слушатель
    }
    
    /**
     * Deprecated in API 23
     * Use onAttachToContext instead
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only hosts older than Marshmallow take this route. On newer ones the Context overload
        // above sets the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }
    
    /**
     * Attaching to a host that does not implement FragmentToActivityEventProcessor throws a
     * RuntimeException, so this fragment cannot be used elsewhere.
     */
    protected void onAttachToContext(Context context) {
        if (context instanceof FragmentToActivityEventProcessor) {
            mListener = (FragmentToActivityEventProcessor) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference lets the click handlers' null checks turn later taps
        // into no-ops.
        mListener = null;
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    
    
        // Relies on mIncident having been set in onCreateView. Any flag other than "0" gets the
        // full info menu, and "0" gets the reduced one.
        if (!mIncident.isInitiatedByMe.equals("0")) {
            
            inflater.inflate(R.menu.info, menu);
            
        }
        else {
            
            inflater.inflate(R.menu.info_for_unaccepted, menu);
            
        }
        
    
    }
    
    
}
