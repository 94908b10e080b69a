/*
 * Shows the incident and its rescuers on a Google MapView embedded in the fragment. onCreateView
 * takes the incident from IncidentActivity, creates the MapView, asks for the map asynchronously
 * and wires two camera buttons. Each lifecycle callback is forwarded to the MapView, which needs
 * them to run. Once onMapReady fires, setMarker places the incident marker and builds the rescuer
 * markers. Rescuer markers are kept in spasMarkers, each tagged with its rescuer's sID, so
 * updateSpasMarkers can run again to move, add and remove markers in place. The incident's
 * isInitiatedByMe flag picks the menu and decides whether rescuers are drawn at all.
 */
package org.brarorio.svidetel.IncidentFrg;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;

import org.brarorio.svidetel.AppManager;
import org.brarorio.svidetel.FragmentToActivityEventProcessor;
import org.brarorio.svidetel.IncidentActivity;
import org.brarorio.svidetel.R;
import org.brarorio.svidetel.model.Incident;
import org.brarorio.svidetel.model.Spasatel;

public class FragmentIncidentMap extends Fragment implements OnMapReadyCallback {
private static final String ARG_PARAM1 = "param1";
private static final String ARG_PARAM2 = "param2";

/**
 * Created in onCreateView. Every lifecycle override below forwards to it, so it must be non-null
 * by the time they run.
 */
MapView mapView;

private String mIncidentID;
private Incident mIncident;

private FragmentToActivityEventProcessor mListener;
/**
 * Null until onMapReady, which is why both camera methods return early when it is missing.
 */
private GoogleMap mMap;

private long UPDATE_INTERVAL = 10000;
private long FASTEST_INTERVAL = 2000;
public Marker incidentMarker;
/**
 * Rebuilt in setMarker after the map is ready. updateSpasMarkers matches its entries to rescuers
 * by tag.
 */
public ArrayList<Marker> spasMarkers;

/**
 * Use this factory method to create a new instance of
 * this fragment using the provided parameters.
 *
 * @param param1 Parameter 1.

 * @return A new instance of fragment FragmentIncidentMap.
 */
public static FragmentIncidentMap newInstance(String param1) {
    FragmentIncidentMap fragment = new FragmentIncidentMap();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    fragment.setArguments(args);
    return fragment;
}

public FragmentIncidentMap() {
    // Required empty public constructor
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
    setHasOptionsMenu(true);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {

    mIncidentID = ((IncidentActivity)getActivity()).mIncidentID;        // получить свой ID
    mIncident = ((IncidentActivity)getActivity()).mIncident;            // получить свой Incident

    View view = null;
    // A failure while inflating or wiring views is only logged, and the method then returns
    // whatever view it has, possibly null.
    try {
        view = inflater.inflate(R.layout.fragment_incident_map, container, false);


        mapView = (MapView) view.findViewById(R.id.mapViewIncident);
        // MapView needs the saved state here and every later lifecycle call forwarded. getMapAsync
        // calls onMapReady later on the main thread.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(this);

        View btnShowAllOnMap = view.findViewById(R.id.btnShowAllOnMap);
        btnShowAllOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            setViewToShowAllSpas();
            }
        });

        View btnGotoMarker = view.findViewById(R.id.btnGotoMarker);
        btnGotoMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setViewToShowIncidentMarker();

            }
        });


    }
    catch (Exception ex) {
    Log.d ("dd",ex.getMessage());

    }
    return view;
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {

}



@Override
public void onAttach(Context context) {
    super.onAttach(context);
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
public void onDestroyView() {
    super.onDestroyView();
}

/**
 * Runs after onDestroyView, so the MapView is destroyed with the fragment, not with its view.
 */
@Override
public void onDestroy() {
    super.onDestroy();
     mapView.onDestroy();
}

@Override
public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
}

@Override
public void onPause() {
    super.onPause();
    mapView.onPause();
}

@Override
public void onResume() {
    super.onResume();
    // Resumes the map before the title is set. A null action bar would throw here, because this
    // call has no handler.
    mapView.onResume();
    ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    actionBar.setTitle ("Карта");

}

@Override
public void onStart() {
    super.onStart();
    mapView.onStart();
}

@Override
public void onStop() {
    super.onStop();
    mapView.onStop();
}

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);


    if (!mIncident.isInitiatedByMe.equals("0")) {
        inflater.inflate(R.menu.map, menu);
    }
    else {
        inflater.inflate(R.menu.map_for_unaccepted, menu);
    }
}

@Override
public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;

    // The my-location button is turned off here and back on below, so the later call wins: the
    // button is shown and the map toolbar stays off.
    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    googleMap.getUiSettings().setMapToolbarEnabled(false);

    mMap.setBuildingsEnabled(true);
    mMap.getUiSettings().setMyLocationButtonEnabled(true);

    try {
        // Throws SecurityException when location permission is missing. It is caught so the
        // markers are still placed without the blue location dot.
        mMap.setMyLocationEnabled(true);
    } catch (
            SecurityException e)

    {
        e.printStackTrace();
    }
    setMarker();





}


/**
 * The coordinate strings are parsed as float, then widened. Near latitude 55 a float steps by
 * about 0.000004 degrees, so 55.75123456 becomes roughly 55.751236. The camera jumps to the
 * incident at zoom 16 before the rescuer markers are built.
 */
public void setMarker(){

    double _lon = Float.parseFloat(mIncident.fLon);
    double _lat = Float.parseFloat(mIncident.fLat);
    LatLng incidentPosition = new LatLng(_lat, _lon);

    // and create a marker, set position and title
    incidentMarker = mMap.addMarker(new MarkerOptions()
            .position(incidentPosition)
            .title("Инцидент")
            .draggable(false));
    // move camera to new position
    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
            incidentPosition, 16));



    // A new list is made each time the map is ready, so only markers added from here on are
    // tracked.
    spasMarkers = new ArrayList<Marker>();
    updateSpasMarkers();


}

/**
 * Same float parsing and zoom 16 as setMarker, so this restores the opening view.
 */
public void setViewToShowIncidentMarker() {
    if (mMap == null) return; // the map is not ready yet: nothing to move
    double _lat = Float.parseFloat(mIncident.fLat);
    double _lon = Float.parseFloat(mIncident.fLon);
    LatLng incidentPosition = new LatLng(_lat, _lon);
    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
            incidentPosition, 16));
}

/**
 * Does nothing for incidents whose flag is "0". Otherwise the first pass moves or creates one
 * marker per rescuer, and the second pass removes markers whose rescuer is gone.
 */
public void updateSpasMarkers() {

    if (mIncident.isInitiatedByMe.equals("0")) {
        return;
    }
    try {


        ArrayList<Spasatel> spasatels = mIncident.getAllSpasatels();

        for (Spasatel spasatel : spasatels) {
            boolean haveCreated = false;


            for (Marker spasMarker : spasMarkers) {
                // A match means the marker was created earlier for this rescuer, because the tag
                // is set to sID when the marker is made.
                if (spasMarker.getTag().equals(spasatel.sID)) {

                    spasMarker.setPosition(new LatLng(spasatel.fLat, spasatel.fLon));
                    haveCreated = true;


                    // The icon changes only for codes "1" and "2". Other codes keep the marker's
                    // current icon.
                    if (spasatel.isOnTheGo.equals("1")) {
                        spasMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_chel));
                    } else if (spasatel.isOnTheGo.equals("2")) {
                        spasMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_chel2));
                    }

                    // Stops at the first marker with this tag, so at most one marker is updated
                    // per rescuer.
                    break;
                }

            }
            // The marker is created only when no tag matched. A new marker gets the default icon
            // unless the code is "1" or "2".
            if (haveCreated == false) {
                LatLng spasatelPosition = new LatLng(spasatel.fLat, spasatel.fLon);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(spasatelPosition)
                        .title(spasatel.sName + "(" + spasatel.sSpeciality + ")")
                        .draggable(false);

                if (spasatel.isOnTheGo.equals("1")) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_chel));
                } else if (spasatel.isOnTheGo.equals("2")) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_chel2));
                }
                Marker spasatelMarker = mMap.addMarker(markerOptions);

                // The tag is how later calls find this marker again, so it must stay equal to the
                // rescuer's sID.
                spasatelMarker.setTag(spasatel.sID);


                spasMarkers.add(spasatelMarker);
            }
        }

        // удалить тех, кого больше нет

        for (int i = spasMarkers.size() - 1; i >= 0; i--) {


            // The loop runs from the last index down, so remove(i) does not shift entries that are
            // still unchecked.
            Marker spasMarker = spasMarkers.get(i);

            boolean removeme = true;

            // The rescuer list is fetched again for each marker. A marker whose tag matches no
            // rescuer is dropped.
            for (Spasatel spasatel : mIncident.getAllSpasatels()) {

                if (spasMarker.getTag().equals(spasatel.sID))
                    removeme = false;
            }
            if (removeme == true) {
                // The marker is removed from both the map and the list, keeping the two in step.
                spasMarker.remove();
                spasMarkers.remove(i);
            }
        }
    } catch (Exception e) {
        // An exception stops the update partway, so some markers may be moved and others not until
        // the next call.
        Log.d("FragMap", "Exception in FragMap-updateSpasMarkers" + e.getMessage());
    }
}

/**
 * Returns true when fine location is granted. Otherwise it starts a permission request, whose
 * answer goes to the activity under REQUEST_FINE_LOCATION, and returns false.
 */
private boolean checkPermissions() {                            // проверить есть ли разрешение на доступ к местоположению
    if (ContextCompat.checkSelfPermission(getActivity(),
            android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
        return true;
    } else
        requestPermissions();
    return false;
}

private void requestPermissions() {             // запросить разрешение на доступ к местоположению
    ActivityCompat.requestPermissions(getActivity(),
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppManager.REQUEST_FINE_LOCATION);
}

/**
 * Fits the camera to the box around every rescuer plus the incident. The ±1000 starting values lie
 * outside valid coordinates, so the first point replaces them. Incident coordinates are parsed as
 * double here, not float as in setMarker.
 */
private void setViewToShowAllSpas(){
    if (mMap == null) return; // the map is not ready yet: nothing to move
    Double minLat = 1000.0;
    Double minLon = 1000.0;
    Double maxLat = -1000.0;
    Double maxLon = -1000.0;

    for (Spasatel s:mIncident.getAllSpasatels()) {
        if (s.fLat<minLat) minLat=s.fLat;
        if (s.fLat>maxLat) maxLat=s.fLat;
        if (s.fLon<minLon) minLon=s.fLon;
        if (s.fLon>maxLon) maxLon=s.fLon;
    }
    if (Double.valueOf(mIncident.fLat)<minLat) minLat=Double.valueOf(mIncident.fLat);
    if (Double.valueOf(mIncident.fLat)>maxLat) maxLat=Double.valueOf(mIncident.fLat);
    if (Double.valueOf(mIncident.fLon)<minLon) minLon=Double.valueOf(mIncident.fLon);
    if (Double.valueOf(mIncident.fLon)>maxLon) maxLon=Double.valueOf(mIncident.fLon);

    Double RightLon;
    Double LeftLon;
    Double TopLat;
    Double BottomLat;

    // смещаем после расчёта, чтоб не поменялось
    if ((maxLon-minLon)<0.01) {  // если разброс точек мал, то расширяем границы сильнее
        RightLon = maxLon+0.02;
        LeftLon = minLon-0.01;
    }
    else {
        RightLon = maxLon+0.015;
        LeftLon = minLon-0.004;
    }
    if ((maxLat-minLat)<0.01) {  // если разброс точек мал, то расширяем границы сильнее
        TopLat = maxLat+0.02;
        BottomLat = minLat-0.01;
    }
    else {
        TopLat = maxLat+0.015;
        BottomLat = minLat-0.004;
    }
    LatLng BottomLeft = new LatLng(BottomLat, LeftLon);
    LatLng TopRight = new LatLng(TopLat, RightLon);

    LatLngBounds latLngBounds = new LatLngBounds(BottomLeft, TopRight);
    // This form of bounds update needs the map to be laid out, which it is by the time a button is
    // tapped. The 6 is padding in pixels.
    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 6));


}



}
