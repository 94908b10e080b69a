/*
 * Feeds an address auto-complete dropdown with results fetched remotely for the typed text, rather
 * than by matching locally held items. performFiltering runs off the UI thread and only builds
 * FilterResults from AddressFetcher. publishResults then swaps mData and notifies the view.
 * getCount and getItem read mData instead of ArrayAdapter's own item list, so the rows shown are
 * always the last published fetch.
 */
package org.brarorio.svidetel.Adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import org.brarorio.svidetel.LocationUtil.AddressFetcher;
import org.brarorio.svidetel.model.AddressData;

public class AddressAutoCompleteAdapterV2 extends ArrayAdapter<AddressData> implements Filterable {

    /**
     * Holds the last published results and starts empty, so getCount is 0 before the first filter
     * pass.
     */
    private ArrayList<AddressData> mData; //Filtered



    public AddressAutoCompleteAdapterV2(Context context, int resource) {
        super(context, resource);
        mData = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AddressData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns FilterResults with null values and count 0.
                // publishResults then keeps mData but invalidates the data set.
                if (constraint != null) {
                    AddressFetcher fetcher = new AddressFetcher();
                    ArrayList<AddressData> data = mData; // this runs on a worker thread: the rows change in publishResults
                    try
                    {
                        data = fetcher.retrieveResults(constraint.toString());
                    }
                    catch (Exception ex)
                    {
                        // On a failed fetch the previous results are published again.
                        Log.e("myException", ex.getMessage());
                    }
                    filterResults.values = data;
                    filterResults.count = data.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // mData is replaced only when values are present. A count of 0, such as an empty
                // fetch, invalidates the data set instead of reporting a change.
                if (results != null && results.values != null) mData = (ArrayList<AddressData>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
