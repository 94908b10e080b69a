package org.brarorio.svidetel.NewIncident;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.NewIncidentActivityV2;
import org.brarorio.svidetel.R;

/**
 * Second page of the new incident: a draggable marker shows where it happened. It starts at the
 * device's fix; the activity reads its position when the user goes on.
 */
public class FragmentNewIncidentMap extends Fragment implements OnMapReadyCallback {

    public Marker incidentMarker;
    private GoogleMap mMap;
    private MapView mapView;
    private FragmentToActivityEventProcessor mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_incident_map, container, false);
        mapView = (MapView) v.findViewById(R.id.mapViewNewIncident);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        v.findViewById(R.id.btnMapNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onFragmentInteraction(NewIncidentActivityV2.ACTION_RETURNFROMMAP);
            }
        });
        return v;
    }

    /**
     * A marker placed before (the page is shown again) keeps its position on the new map; else
     * the marker goes to the device's fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        Marker placed = incidentMarker;
        incidentMarker = null;
        if (placed != null) placeMarker(placed.getPosition());
        else setMarker(((NewIncidentActivityV2) getActivity()).myLocation);
    }

    /** Before the map is ready there is nothing to move: onMapReady takes the fix then. */
    public void setMarker(Location location) {
        if (mMap != null && location != null)
            placeMarker(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    private void placeMarker(LatLng position) {
        if (incidentMarker == null)
            incidentMarker = mMap.addMarker(new MarkerOptions().position(position).title("Место инцидента").draggable(true));
        else
            incidentMarker.setPosition(position);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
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
