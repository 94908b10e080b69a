/*
 * Shows incident types as rows with an icon and a description, and highlights the rows whose
 * IncidentType has isSelected set. Selection state lives in the objects of the caller's list, not
 * in the adapter. Changing a flag and refreshing the adapter redraws the highlight.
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
import org.brarorio.svidetel.model.IncidentType;

public class IncidentTypesAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<IncidentType> objects;

    public IncidentTypesAdapter(Context context, ArrayList<IncidentType> inctypes) {
        ctx = context;
        objects = inctypes;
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
        // A recycled row is reused, and only a null convertView leads to inflation.
        View view = convertView;
        if (view == null) {
            try {
                view = lInflater.inflate(R.layout.item_incidenttypeslist, parent, false);
            } catch (Exception exc) {
                Log.d("incid list adapter", "exception:" + exc.getMessage());
            }

        }

        // Every bound view is set on each call, so values left in a recycled row by its previous
        // item are overwritten.
        IncidentType ict = getIncidentType(position);

        ((ImageView) view.findViewById(R.id.inctype_img)).setImageResource(ict.iconameid);
        ((TextView) view.findViewById(R.id.inctype_text)).setText(ict.description);

        // Both branches set a background, because a reused row may still carry the selected
        // background of another type.
        if (ict.isSelected){
            view.setBackgroundResource(R.drawable.bg_text_transparent_no_corners_selected);
        }
        else {
            view.setBackgroundResource(R.drawable.bg_text_transparent_no_corners);
        }


        return view;
    }

    // тип происшествия по позиции
    IncidentType getIncidentType(int position) {
        // Casts the Object from getItem back to IncidentType for getView.
        return ((IncidentType) getItem(position));
    }


}
