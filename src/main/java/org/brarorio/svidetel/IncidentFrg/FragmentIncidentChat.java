/*
 * Shows one incident's chat and sends new messages. The incident ID and Incident are read from the
 * fragment arguments, then replaced by the host IncidentActivity's fields when the view is built.
 * onResume titles the action bar, binds a ChatListAdapter over the incident's messages and scrolls
 * to the last one. Releasing a tap over the input field's right icon sends its text through
 * MSGSender and greys the icon until updateChat restores it.
 */
package org.brarorio.svidetel.IncidentFrg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.brarorio.svidetel.Adapter.ChatListAdapter;
import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.IncidentActivity;
import org.brarorio.svidetel.MSGSender;
import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Incident;

public class FragmentIncidentChat extends Fragment {
    /*
    Вкладка чата
    * */
    private static final String ARG_PARAM1 = "param1";
    Incident mIncident;
    ChatListAdapter chatListAdapter;
    ListView lvChatList;
    TextView fldChatNewMessage;
    String mIncidentID;
    private FragmentToActivityEventProcessor mListener;

    View.OnClickListener myButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    // отправка сообщения при нажатии на правую иконку поля ввода
    View.OnTouchListener myButtonTouchListener = new View.OnTouchListener() {
        // These are indices into the array from getCompoundDrawables, which is ordered left, top,
        // right, bottom; only the right one is read.
        final int DRAWABLE_LEFT = 0;
        final int DRAWABLE_TOP = 1;
        final int DRAWABLE_RIGHT = 2;
        final int DRAWABLE_BOTTOM = 3;
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_UP) {
                // fldChatNewMessage
                EditText editText = v.findViewById(R.id.fldChatNewMessage);

                // v is the field itself, and findViewById on a view matches its own ID. The send
                // zone starts one icon width in from the right edge: with getRight() 1000 and a
                // 64-pixel icon, clearedge is 936 and a release at raw X 950 sends. The field must
                // have a right drawable.
                int clearedge = editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
                if (event.getRawX()>=clearedge) {
                    String sText = editText.getText().toString();
                    // Empty text sends nothing, but text of only spaces still counts as non-empty.
                    if (!sText.isEmpty()) {
                        // MSG_ChatToServer
                            MSGSender m_msgsender = new MSGSender();
                        String sPref = m_msgsender.MSG_ChatToServerPrepare(mIncidentID, sText, 0);
                        m_msgsender.executeRequest("MSG_ChatToServer", sPref);
                        fldChatNewMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_send_gray, 0);
                    }
                }
            }

            // Returning false leaves the event unconsumed, so the field keeps its normal touch
            // handling.
            return false;
        }
    };

    public static FragmentIncidentChat newInstance(String param1) {
        FragmentIncidentChat fragment = new FragmentIncidentChat();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentIncidentChat() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIncidentID = getArguments().getString(ARG_PARAM1);
            mIncident = AppManager.getIncidentByID(mIncidentID);

        }

        // fragment wants to inflate and change toolbar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be an IncidentActivity. Its ID and Incident replace the
        // values onCreate read, so the messages go to the host's incident.
        mIncidentID = ((IncidentActivity)getActivity()).mIncidentID;
        mIncident = ((IncidentActivity)getActivity()).mIncident;

        // Inflate the layout for this fragment
        View rootView  = inflater.inflate(R.layout.fragment_incident_chat, container, false);
        // The listener and the cached field are the same view, so the icon changes in the listener
        // and in updateChat affect the field that was tapped.
        rootView.findViewById(R.id.fldChatNewMessage).setOnTouchListener(myButtonTouchListener);
        fldChatNewMessage =(TextView)  rootView.findViewById(R.id.fldChatNewMessage);


        return rootView;
    }


    public void onButtonPressed(int iCode) {
        if (mListener != null) {
            mListener.onFragmentInteraction(iCode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without FragmentToActivityEventProcessor makes attach throw a RuntimeException.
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
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat, menu);
    }

    public void fillChatWithStoredData()
    {
        // The list is found through the activity, so this works only once the fragment's layout is
        // in the activity's view tree, as in onResume.
        lvChatList = (ListView)getActivity().findViewById(R.id.lvIncidentChat);
        // With no incident, nothing is bound and chatListAdapter keeps its earlier value.
        if (mIncident !=null) {
            chatListAdapter = new ChatListAdapter(getActivity(), mIncident.getAllChatMessages());

            lvChatList.setAdapter(chatListAdapter);
        }
    }

    public void updateChat() {
        // in case chat messages just replaced
        if (chatListAdapter!=null) {

            chatListAdapter.notifyDataSetChanged();
            // Scrolls to index size minus one: with 5 messages that is position 4.
            lvChatList.smoothScrollToPosition(mIncident.getAllChatMessages().size()-1);
            // Restores the active send icon that the touch listener greyed after sending.
            fldChatNewMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_send, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setTitle("Чат");
        // fillChatWithStoredData runs first so that updateChat finds the fresh adapter it just
        // built.
        fillChatWithStoredData();

        updateChat();
    }
}
