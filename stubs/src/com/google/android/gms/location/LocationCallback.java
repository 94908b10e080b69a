/* Stand-in for Google Play services (not under Robolectric): only the members this app calls. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
