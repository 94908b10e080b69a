/*
 * Builds the details page of the new-incident wizard from values that outlive the view. The
 * address and description fields start from the host's sAddress and sDescription. The radio group
 * starts from iHelpToOtherMe, which the fragment keeps in step as the user checks a button. The
 * host must be a NewIncidentActivityV2 (cast in onCreateView) and a
 * FragmentToActivityEventProcessor (cast in onAttach). The Next button reports
 * ACTION_RETURNFROMDETAILS to the host, which then reads the fields.
 */
package org.brarorio.svidetel.NewIncident;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.brarorio.svidetel.Adapter.AddressAutoCompleteAdapterV2;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.NewIncidentActivityV2;
import org.brarorio.svidetel.R;

/**
 * Last page of the new incident: for whom the help is, the address (with suggestions from the
 * geocoding service) and a description. The activity reads the fields when the user goes on.
 */
public class FragmentNewIncidentDetails extends Fragment {

    /** 0: the help is for the user; 1: for someone else. */
    public int iHelpToOtherMe = 0;
    private FragmentToActivityEventProcessor mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_incident_details, container, false);
        NewIncidentActivityV2 activity = (NewIncidentActivityV2) getActivity();

        AutoCompleteTextView fldAddress = (AutoCompleteTextView) v.findViewById(R.id.fldAddress);
        fldAddress.setAdapter(new AddressAutoCompleteAdapterV2(activity, android.R.layout.simple_dropdown_item_1line));
        // The false argument sets the text without filtering, so restoring the saved address
        // neither queries the geocoder nor opens the suggestion list.
        fldAddress.setText(activity.sAddress, false);
        ((EditText) v.findViewById(R.id.fldDescription)).setText(activity.sDescription);

        RadioGroup rgHelpTo = (RadioGroup) v.findViewById(R.id.rgHelpTo);
        // The field outlives the view, so a rebuilt page shows the last choice; any checked id
        // other than rbHelpOther maps back to 0.
        rgHelpTo.check(iHelpToOtherMe == 0 ? R.id.rbHelpMe : R.id.rbHelpOther);
        rgHelpTo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                iHelpToOtherMe = checkedId == R.id.rbHelpOther ? 1 : 0;
            }
        });

        v.findViewById(R.id.btnNext1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is null between onDetach and the next onAttach, so a click arriving
                // then is dropped.
                if (mListener != null) mListener.onFragmentInteraction(NewIncidentActivityV2.ACTION_RETURNFROMDETAILS);
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with ClassCastException.
        mListener = (FragmentToActivityEventProcessor) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
