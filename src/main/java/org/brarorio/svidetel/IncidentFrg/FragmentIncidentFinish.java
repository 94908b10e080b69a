/*
 * Confirmation screen for ending an incident. Its two buttons forward ACTION_CLOSEINCIDENT or
 * ACTION_SHOWINFO to the host's FragmentToActivityEventProcessor, so the fragment itself sends
 * nothing. onCreate reads the incident ID from the arguments and looks up the Incident through
 * AppManager, and onResume titles the action bar. Both onAttach overloads route to
 * onAttachToContext, which binds the listener or throws.
 */
package org.brarorio.svidetel.IncidentFrg;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.IncidentActivity;
import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Incident;

public class FragmentIncidentFinish extends Fragment {
    /*
    Экран подтверждения отмены вызова инцидента

    * */

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    String LOG_TAG ="LOG_INCINFOFRAG1";
    private String mParam1;
    private String mParam2;

    Incident mIncident;
    String mIncidentID;
    private FragmentToActivityEventProcessor mListener;

    public FragmentIncidentFinish() {
        // Required empty public constructor
    }

    /**
     * Stores the incident ID under ARG_PARAM1, the key onCreate reads it back from.
     */
    public static FragmentIncidentFinish newInstance(String incidentID) {
        FragmentIncidentFinish fragment = new FragmentIncidentFinish();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, incidentID);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIncidentID = getArguments().getString(ARG_PARAM1);
            mIncident = AppManager.getIncidentByID(mIncidentID);

        }
        // Lets the fragment add the info menu to the action bar through onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_incident_finish, container, false);
        Button btnFinishIncident   = rootView.findViewById(R.id.btnFinishIncident);
        btnFinishIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while no listener is bound.
                if (mListener != null) {
                    // Confirm passes the close action to the host, which decides what follows.
                    mListener.onFragmentInteraction(IncidentActivity.ACTION_CLOSEINCIDENT);
                }
            }
        });

        Button btnCancelFinishIncident   = rootView.findViewById(R.id.btnCancelFinishIncident);
        btnCancelFinishIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Cancel goes back to the info tab.
                    mListener.onFragmentInteraction(IncidentActivity.ACTION_SHOWINFO);
                }
            }
        });

        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
        // The try block catches a host that is not an AppCompatActivity or that has no action bar.
        // It logs the message instead of letting the resume fail.
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            actionBar.setTitle("Отмена инцидента");
        }
        catch (Exception e) {
            Log.d("FragIncInfo", "exception:"+ e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach paths end in onAttachToContext, so listener binding is kept in one place.
        onAttachToContext(context);
    }

    /**
     * Deprecated in API 23
     * */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding happens here only below API 23 (M); on later releases the listener comes from
        // the Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment attaches to the context
     * */
    protected void onAttachToContext(Context context) {
        // Any host that lacks FragmentToActivityEventProcessor makes attach fail with a
        // RuntimeException naming that host.
        if (context instanceof FragmentToActivityEventProcessor) {
            mListener = (FragmentToActivityEventProcessor) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds R.menu.info after the super call has run.
        inflater.inflate(R.menu.info, menu);
    }



}
