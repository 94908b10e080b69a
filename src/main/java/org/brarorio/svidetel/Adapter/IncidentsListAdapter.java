/*
 * Binds incident records to list rows, turning coded string fields into icons, unit-suffixed text
 * and a coloured status line. getView reuses a recycled row when one is given and fills its views
 * from the Incident at that position. The codes are compared as strings: risk "1" to "3" and
 * spas_onthego "0" to "2" pick icons. The values "-1" and "?" leave the time and distance texts
 * blank. The status line comes from the integer status combined with spas_onthego, and
 * spas_onthego "2" also hides the distance.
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

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Incident;

public class IncidentsListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Incident> objects;

    public IncidentsListAdapter(Context context, ArrayList<Incident> incidents) {
        ctx = context;
        objects = incidents;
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


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only a null convertView is inflated from the layout.
        View view = convertView;
        if (view == null) {
            try {
                view = lInflater.inflate(R.layout.item_incidentslist, parent, false);
            } catch (Exception exc) {
                Log.d("incid list adapter", "exception:" + exc.getMessage());
            }

        }


        Incident inc = getIncident(position);

        // A null entry leaves the row unbound, so a recycled row keeps its previous contents.
        if (inc!=null) {
            ImageView imgRisk = ((ImageView) view.findViewById(R.id.imgIncListRisk));
            // Risk values other than "1", "2" or "3" set no icon, so the image from the layout or
            // from the last bind stays.
            if (inc.risk.equals("1"))
                imgRisk.setImageResource(R.drawable.ic_risk1);
            if (inc.risk.equals("2"))
                imgRisk.setImageResource(R.drawable.ic_risk2);
            if (inc.risk.equals("3"))
                imgRisk.setImageResource(R.drawable.ic_risk3);

            ImageView imgCountOnTheGo = ((ImageView) view.findViewById(R.id.imgIncListOnTheGo));
            // spas_onthego "0" shows ic_questionmark, "1" ic_chel and "2" ic_chel2. Any other
            // value leaves the image unchanged.
            if (inc.spas_onthego.equals("0"))
                imgCountOnTheGo.setImageResource(R.drawable.ic_questionmark);
            if (inc.spas_onthego.equals("1"))
                imgCountOnTheGo.setImageResource(R.drawable.ic_chel);
            if (inc.spas_onthego.equals("2"))
                imgCountOnTheGo.setImageResource(R.drawable.ic_chel2);

            ((TextView) view.findViewById(R.id.fldIncListTime)).setText(inc.created);
            ((TextView) view.findViewById(R.id.fldIncListID)).setText(inc.incidentID);
            // Minutes since acceptance are shown only for real values. For example, "12" becomes
            // "12 мин", while "-1" or "?" give empty text.
            String text = "";
            if (!inc.timeFromAcceptance.equals(("-1")) && (!inc.timeFromAcceptance.equals(("?"))))
            {
                text = inc.timeFromAcceptance + " мин";
            }
            ((TextView) view.findViewById(R.id.fldIncListTimeAgo)).setText(text);

            text = "";
            // Distance is hidden when spas_onthego is "2" or when distance is "-1" or "?". For
            // example, distance "3.5" with spas_onthego "1" shows "3.5 км".
            if ((!inc.spas_onthego.equals("2")) && (!inc.distance.equals(("-1")) && (!inc.distance.equals(("?"))))) {
                text = inc.distance + " км";
            }
            ((TextView) view.findViewById(R.id.fldIncListDistance)).setText(text);
            ((TextView) view.findViewById(R.id.fldIncListAddress)).setText(inc.address);

            // Status 0 is coloured rec3, and statuses 1 and 2 are coloured rec1. For status 1,
            // spas_onthego "2" switches the text to the on-site wording. Any other status sets
            // nothing, so a recycled row keeps its old status text and colour.
            switch (inc.status) {
                case 0:
                    ((TextView) view.findViewById(R.id.fldIncListStatus)).setText("Поиск спасателей");
                    ((TextView) view.findViewById(R.id.fldIncListStatus)).setTextColor(ContextCompat.getColor(ctx,R.color.rec3));
                    break;
                case 1:
                    if (!inc.spas_onthego.equals("2")) {
                        ((TextView) view.findViewById(R.id.fldIncListStatus)).setText("Вызов принят");
                        ((TextView) view.findViewById(R.id.fldIncListStatus)).setTextColor(ContextCompat.getColor(ctx,R.color.rec1));
                    }
                    else
                    {
                        ((TextView) view.findViewById(R.id.fldIncListStatus)).setText("Спасатель на месте");
                        ((TextView) view.findViewById(R.id.fldIncListStatus)).setTextColor(ContextCompat.getColor(ctx,R.color.rec1));
                    }
                    break;
                case 2:
                    ((TextView) view.findViewById(R.id.fldIncListStatus)).setText("Завершен");
                    ((TextView) view.findViewById(R.id.fldIncListStatus)).setTextColor(ContextCompat.getColor(ctx,R.color.rec1));
                    break;
            }

        }


        return view;
    }

    // происшествие по позиции
    Incident getIncident(int position) {
        // Casts the Object from getItem back to Incident for getView.
        return ((Incident) getItem(position));
    }


}
