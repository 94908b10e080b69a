/*
 * Renders a chat thread as a list, choosing one of two row layouts per message from its owner
 * flag. The adapter keeps a reference to the caller's message list instead of a copy. Messages the
 * caller adds are read through getCount and getItem on the next refresh.
 */
package org.brarorio.svidetel.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.ChatMessage;

public class ChatListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ChatMessage> objects;

    public ChatListAdapter(Context context, ArrayList<ChatMessage> messages) {
        ctx = context;
        objects = messages;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // convertView is not reused here. Each call inflates a new row, so a recycled row of the
        // other layout is never bound to a message.
        ChatMessage msg = (ChatMessage) getItem(position);
        {
            // Owner "1" selects the right-side layout, which has no sender label. Any other owner
            // value uses the left layout and shows sFrom.
            if (msg.sMsgOwner.equals("1")){
            //own message
            view = lInflater.inflate(R.layout.chat_item_right, parent, false);
            }
            else{
                //message from
            view = lInflater.inflate(R.layout.chat_item_left, parent, false);
            ((TextView) view.findViewById(R.id.tvMsgSender)).setText(msg.sFrom);
            }
        }

        ((TextView) view.findViewById(R.id.tvMsgTime)).setText(msg.sDate);
        ((TextView) view.findViewById(R.id.tvMsgText)).setText(msg.sText);
        return view;
    }


}
