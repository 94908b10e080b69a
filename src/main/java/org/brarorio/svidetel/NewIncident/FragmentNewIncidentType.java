/*
 * Lists six incident types and lets the user toggle any number of them. Each tap flips isSelected
 * on the shared IncidentType object and redraws the rows through notifyDataSetChanged. The list is
 * filled once, in the constructor, so the selections live in the fragment's field and survive view
 * rebuilds. Next reports ACTION_RETURNFROMTYPES and the host reads incidentsTypesList then; Cancel
 * reports ACTION_CANCELNEWINCIDENT.
 */
package org.brarorio.svidetel.NewIncident;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.brarorio.svidetel.Adapter.IncidentTypesAdapter;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.NewIncidentActivityV2;
import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.IncidentType;

/**
 * First page of the new incident: what happened. A tap selects or unselects a type; the choice
 * stays with this fragment while the activity lives.
 */
public class FragmentNewIncidentType extends Fragment {

    public ArrayList<IncidentType> incidentsTypesList = new ArrayList<>();
    private FragmentToActivityEventProcessor mListener;

    /**
     * Filling the list here rather than in onCreateView keeps the toggled states when the page is
     * shown again, instead of adding the six types a second time.
     */
    public FragmentNewIncidentType() {
        incidentsTypesList.add(new IncidentType("Человек без сознания", R.drawable.ic_incidenttype));
        incidentsTypesList.add(new IncidentType("ДТП", R.drawable.ic_incidenttype));
        incidentsTypesList.add(new IncidentType("Пожар", R.drawable.ic_incidenttype));
        incidentsTypesList.add(new IncidentType("Человек в воде", R.drawable.ic_incidenttype));
        incidentsTypesList.add(new IncidentType("Потерялся человек", R.drawable.ic_incidenttype));
        incidentsTypesList.add(new IncidentType("Другое", R.drawable.ic_questionmark));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_incident_type, container, false);

        // The adapter is given the same list the click handler changes, so flipping isSelected
        // shows after notifyDataSetChanged without copying anything back.
        final IncidentTypesAdapter adapter = new IncidentTypesAdapter(getActivity(), incidentsTypesList);
        ListView lvTypes = (ListView) v.findViewById(R.id.lvIncidentTypes);
        lvTypes.setAdapter(adapter);
        lvTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes incidentsTypesList directly; this holds because the list view
                // gets no header rows here.
                IncidentType type = incidentsTypesList.get(position);
                type.isSelected = !type.isSelected;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.btnTypesNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onFragmentInteraction(NewIncidentActivityV2.ACTION_RETURNFROMTYPES);
            }
        });
        v.findViewById(R.id.btnTypesCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onFragmentInteraction(NewIncidentActivityV2.ACTION_CANCELNEWINCIDENT);
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (FragmentToActivityEventProcessor) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
