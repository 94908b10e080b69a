package org.brarorio.svidetel.LocationUtil;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.brarorio.svidetel.AppManager;

/**
 * Location permission, Play services check and the Google API client of one activity.
 */
public class LocationHelper {
    private final Activity activity;
    private GoogleApiClient googleApiClient;

    public LocationHelper(Activity activity) {
        this.activity = activity;
    }

    /** Asks for the location permissions when they are not granted yet. */
    public boolean checkpermission() {
        return AppManager.checkAndRequestLocationPermissions(activity, true);
    }

    public boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /** The activity gets the client's callbacks when it implements them. */
    public void connectApiClient() {
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            if (activity instanceof GoogleApiClient.ConnectionCallbacks)
                builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) activity);
            if (activity instanceof GoogleApiClient.OnConnectionFailedListener)
                builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) activity);
            googleApiClient = builder.build();
        }
        googleApiClient.connect();
    }
}
