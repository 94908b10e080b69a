/*
 * Lists the responders for an incident and shows a single placeholder row when the list is empty.
 * getCount, getItem and getView each handle the empty case: the count becomes 1, the item null,
 * and the row an empty-state layout tagged "EMPTY". In the non-empty branch that tag separates a
 * recycled placeholder from a recycled responder row, and the placeholder is replaced by a freshly
 * inflated responder row. Responder rows decode string status codes: isOnTheGo "0" to "2" and
 * isMainPerson "0" or "1".
 */
package org.brarorio.svidetel.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Spasatel;

public class SpasListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Spasatel> objects;

    public SpasListAdapter(Context context, ArrayList<Spasatel> spasatels) {
        ctx = context;
        objects = spasatels;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов (при пустом списке одна строка-заглушка)
    @Override
    public int getCount() {
        if (objects.size()==0)
            return 1;

        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
// Returns null at the placeholder position, since there is no Spasatel behind it.
if (objects.size()==0)
    return null;
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (objects.size()==0){
            View view = convertView;

                // The placeholder is inflated on every call, even when convertView is given. If
                // inflation throws, the passed convertView is returned unchanged.
                try {

                    view = lInflater.inflate(R.layout.item_spaslist_empty, parent, false);
                    view.setTag("EMPTY");

                } catch (Exception exc) {
                    Log.d("spas list adapter", "exception:" + exc.getMessage());
                }

            return view;
        }
        else {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.item_spaslist, parent, false);
            }
            else{
               // A recycled row without a tag is treated as a responder row and tagged "". A row
               // tagged "EMPTY" is dropped and a responder row is inflated in its place.
               if (view.getTag()==null)
               {
                   view.setTag("");
               }
               else{
                   if (view.getTag().equals("EMPTY")) {
                       view = lInflater.inflate(R.layout.item_spaslist, parent, false);
                       view.setTag("");
                   }
               }
            }

            Spasatel s = (Spasatel) getItem(position);

            ImageView imgOnTheGo = ((ImageView) view.findViewById(R.id.imgOnTheGo));

            // isOnTheGo picks the icon: "1" ic_chel, "0" ic_empty, "2" ic_chel1. Other values keep
            // the previous image.
            if (s.isOnTheGo.equals("1")) {
                imgOnTheGo.setImageResource(R.drawable.ic_chel);
            }


            if (s.isOnTheGo.equals("0"))
            {
                imgOnTheGo.setImageResource(R.drawable.ic_empty);
            }

            if (s.isOnTheGo.equals("2"))
            {
                imgOnTheGo.setImageResource(R.drawable.ic_chel1);
            }

            ((TextView) view.findViewById(R.id.fldSpeciality)).setText(s.sSpeciality);
            ((TextView) view.findViewById(R.id.fldName)).setText(s.sName);

            String speed = "";
            // For isOnTheGo "2" the line shows arrival text. Otherwise sTimeLeft "-1" leaves it
            // empty. Speed "40" with time "7" gives "40 км/ч\nОсталось 7 мин.". The "0" check runs
            // second, so it overrides the general text with the under-a-minute wording.
            if (s.isOnTheGo.equals("2"))
            {
                speed = "Прибыл на место";
            }
            else{
                if (!s.sTimeLeft.equals("-1")) speed = s.sSpeed + " км/ч\nОсталось " + s.sTimeLeft + " мин.";
                if (s.sTimeLeft.equals("0")) speed = s.sSpeed + " км/ч\nОсталось менее 1 мин.";
            }

            ((TextView) view.findViewById(R.id.fldSpeed)).setText(speed);

            // Only the codes listed set these two labels. Any other isMainPerson or isOnTheGo
            // value leaves a recycled row's text as it was.
            if (s.isMainPerson.equals("1")) ((TextView) view.findViewById(R.id.fldMainPerson)).setText("Главный");
            if (s.isMainPerson.equals("0")) ((TextView) view.findViewById(R.id.fldMainPerson)).setText("");

            if (s.isOnTheGo.equals("1")) ((TextView) view.findViewById(R.id.fldTimeOnTheGo)).setText("в пути " + s.sTimeOnTheGo + " мин.");
            if (s.isOnTheGo.equals("2")) ((TextView) view.findViewById(R.id.fldTimeOnTheGo)).setText("");
            if (s.isOnTheGo.equals("0")) ((TextView) view.findViewById(R.id.fldTimeOnTheGo)).setText("");

            return view;
        }


    }



}
