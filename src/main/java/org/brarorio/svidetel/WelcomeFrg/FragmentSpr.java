/*
 * Shows one numbered welcome page and passes its next button to the host activity. newInstance
 * puts the page number into the fragment arguments, onCreate reads it back into iPage, and
 * onCreateView uses it to pick the layout and wire btnNext. A click sends code 1 through
 * btnToExtEvent, which holds the host from attach until detach. Attaching to a host that does not
 * implement FragmentToActivityEventProcessor throws. Creating the view for page 18 also starts a
 * location permission check.
 */
package org.brarorio.svidetel.WelcomeFrg;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.R;

public class FragmentSpr extends Fragment {
    /**
     * Bundle key for the page number; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";

    String LOG_TAG = "LOG_FRAG1";
    /**
     * The host activity as event receiver; set in onAttachToContext and cleared in onDetach, so it
     * is null outside that span.
     */
    FragmentToActivityEventProcessor btnToExtEvent;

    /**
     * Page number taken from the arguments; it stays null if the fragment was built without them.
     */
    private Integer iPage;

    /**
     * Putting the page into setArguments rather than a field lets the framework hand it back to a
     * fragment it recreates, for example after rotation.
     */
    public static FragmentSpr newInstance(  Integer page) {
        FragmentSpr fragment = new FragmentSpr();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, page);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            iPage = getArguments().getInt(ARG_PARAM1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        // Pages 1 to 10 each inflate their own fragment_spr_N layout. Every one of these layouts
        // must contain btnNext, because the next line looks it up and attaches a listener. Any other
        // page, such as the location permission page 18, shows page 10's text on location access.
        switch(iPage)
        {case 1: v = inflater.inflate(R.layout.fragment_spr_1, container, false); break;
            case 2: v = inflater.inflate(R.layout.fragment_spr_2, container, false);break;
            case 3: v = inflater.inflate(R.layout.fragment_spr_3, container, false);break;
            case 4: v = inflater.inflate(R.layout.fragment_spr_4, container, false);break;
            case 5: v = inflater.inflate(R.layout.fragment_spr_5, container, false);break;
            case 6: v = inflater.inflate(R.layout.fragment_spr_6, container, false);break;
            case 7: v = inflater.inflate(R.layout.fragment_spr_7, container, false);break;
            case 8: v = inflater.inflate(R.layout.fragment_spr_8, container, false);break;
            case 9: v = inflater.inflate(R.layout.fragment_spr_9, container, false);break;
            default:
            case 10: v = inflater.inflate(R.layout.fragment_spr_10, container, false);break;
        }
        Button btnNext = (Button)v.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {

                Log.d(LOG_TAG,"Button click in frgSpr");

            // Code 1 is the same value the other welcome fragments send to move on; a click after
            // onDetach finds null and is dropped.
            if(btnToExtEvent!=null)
                btnToExtEvent.onFragmentInteraction(1);

            }});

        if(iPage==18) { //screen asking for location permission

            // Runs on every view creation, so returning to page 18 checks the permission again.
            AppManager.checkAndRequestLocationPermissions(getActivity(),true );

        }

        return v;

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
        // From API 23 the framework also calls onAttach(Context), so this check keeps
        // onAttachToContext from running twice; older versions call only this overload.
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
        // Dropping the host here keeps a late click from calling into a detached activity.
        btnToExtEvent = null;
    }




}
