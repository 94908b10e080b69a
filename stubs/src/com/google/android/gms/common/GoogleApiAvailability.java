/* Stand-in for Google Play services (not under Robolectric): only the members this app calls. */
package com.google.android.gms.common;

import android.content.Context;

/** The stand-in is itself the Play services app, so it is always there. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
