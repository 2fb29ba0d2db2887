package pl.wm.snapclub.helpers.location;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * The best position known before a fresh fix arrives: the newest of the platform's last known
 * locations, as LocationUtils found it when requests started.
 */
public class ProximityManager {

    private static Location bestLocation;

    /**
     * Null when no provider knew a position.
     */
    public static LatLng getCurentBestLocation() {
        Location location = bestLocation;
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    static void offer(Location location) {
        if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
            bestLocation = location;
        }
    }
}
