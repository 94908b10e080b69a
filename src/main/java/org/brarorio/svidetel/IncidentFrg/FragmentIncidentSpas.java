/*
 * Lists the incident's rescuers in a ListView. onCreateView takes the incident from the host
 * IncidentActivity. Each onResume sets the title, attaches a new SpasListAdapter over the
 * incident's rescuer list, then refreshes the list and scrolls to the last entry. Events reach the
 * host through onButtonPressed and the listener set in onAttach and cleared in onDetach. The host
 * must be an IncidentActivity that implements FragmentToActivityEventProcessor.
 */
package org.brarorio.svidetel.IncidentFrg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.brarorio.svidetel.Adapter.SpasListAdapter;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.IncidentActivity;
import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Incident;

public class FragmentIncidentSpas extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mIncidentID;
    private Incident mIncident;
    ListView lvSpasList;
    SpasListAdapter spasListAdapter;
    
    private FragmentToActivityEventProcessor mListener;
    
    public static FragmentIncidentSpas newInstance(String param1) {
        FragmentIncidentSpas fragment = new FragmentIncidentSpas();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {                       // создается Фрагмент
        super.onCreate(savedInstanceState);
        getArguments();
        
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  // отображается Фрагмент
                             Bundle savedInstanceState) {
        
        mIncidentID = ((IncidentActivity)getActivity()).mIncidentID;        // получить свой ID
        mIncident = ((IncidentActivity)getActivity()).mIncident;            // получить свой Incident
        
        View view = inflater.inflate(R.layout.fragment_incident_spas, container, false);    // отобразить xml
        return view;
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Enables the options menu once the view exists. The rescuer menu is used regardless of
        // who started the incident.
        setHasOptionsMenu(true);
    }
    
    /**
     * Passes the event code to the host activity. It does nothing while the fragment is detached.
     */
    public void onButtonPressed(int eventRequest) {
        if (mListener != null) {
            mListener.onFragmentInteraction( eventRequest);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Спасатели");
        
        
        // The fill must run first, because it creates the adapter that updateSpasList refreshes
        // and checks for null.
        fillSpasWithStoredData();
        updateSpasList();
    }
    
    
    public void fillSpasWithStoredData() {
    
    
        // Looked up through the activity, so the fragment's view must already be attached, as it
        // is in onResume.
        lvSpasList = (ListView) getActivity().findViewById(R.id.lvIncidentSpas);
    
        if (mIncident != null) {
        
            // A new adapter is built on every resume over the current rescuer list, so the list
            // reflects the incident's latest data.
            spasListAdapter = new SpasListAdapter(getActivity(), mIncident.getAllSpasatels());
        
            lvSpasList.setAdapter(spasListAdapter);
        
        }
    
    
    }
    
    public void updateSpasList() {
    
        if (spasListAdapter != null) {
            spasListAdapter.notifyDataSetChanged();
            // Scrolls to the last rescuer, using the index one below the list's size.
            lvSpasList.smoothScrollToPosition(mIncident.getAllSpasatels().size()-1);
        }
    
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    
        inflater.inflate(R.menu.spas, menu);
    
    }
    
}
