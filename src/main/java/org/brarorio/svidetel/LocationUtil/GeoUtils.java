package org.brarorio.svidetel.LocationUtil;

import android.location.Location;

public class GeoUtils {

    /**
     * A null candidate is never better, nor one less accurate than accuracyInMeters. Any fix beats
     * none; otherwise the newer or the more accurate fix wins.
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation, int accuracyInMeters) {
        if (location == null) return false;
        if (location.getAccuracy() > accuracyInMeters) return false;
        if (currentBestLocation == null) return true;
        return location.getTime() > currentBestLocation.getTime()
                || location.getAccuracy() < currentBestLocation.getAccuracy();
    }
}
