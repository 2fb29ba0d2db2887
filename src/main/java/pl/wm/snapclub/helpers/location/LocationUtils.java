/*
 * Keeps one app-wide helper that works through the activity given to get() last. hasPermissions
 * checks both location permissions and may ask for them. startRequest then subscribes this object
 * to each enabled provider except the passive one, after first offering that provider's last known
 * fix to ProximityManager. Every later fix passes straight to LocationManager, and stopRequest
 * unsubscribes. Once the permission answer arrives, onLocationPermissionsGranted starts the
 * updates and tells the registered listeners.
 */
package pl.wm.snapclub.helpers.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.interfaces.PermissionsGrantedInterface;
import pl.wm.snapclub.user.UserPreferences;

/**
 * Asks for the location permissions and runs the platform's location updates, whose fixes go to
 * LocationManager.
 */
public class LocationUtils implements LocationListener {

    public static final int PERMISSIONS_REQUEST = 105;
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Each provider reports no more often than every 5000 ms, and only after the device has moved
     * at least 5 metres.
     */
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 5;

    private static LocationUtils INSTANCE;
    private Activity activity;
    /**
     * Set once subscribed, so a second startRequest does not register this listener with the
     * providers again.
     */
    private boolean requesting;
    private final List<PermissionsGrantedInterface> permissionsListeners = new ArrayList<>();

    /**
     * One helper for the app, working through the activity given last.
     */
    public static LocationUtils get(Activity activity) {
        if (INSTANCE == null) INSTANCE = new LocationUtils();
        // A null activity keeps the one already held, so a caller without an activity still
        // reaches the helper that a screen has set up.
        if (activity != null) INSTANCE.activity = activity;
        return INSTANCE;
    }

    private android.location.LocationManager platform() {
        return (android.location.LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether both location permissions are granted; when they are not and askIfMissing is set, asks
     * for them once per start of the main screen (request code 105).
     */
    public boolean hasPermissions(boolean askIfMissing) {
        // Before any activity is given there is nothing to check against, so this reports that
        // permission is missing.
        if (activity == null) return false;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                UserPreferences preferences = UserPreferences.getInstance();
                // Returns false on the first missing permission whether or not it asked, so a
                // grant only shows up later, through onLocationPermissionsGranted.
                if (askIfMissing && !preferences.requestedLocationPermission()) {
                    preferences.setRequestedLocationPermission(true);
                    ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSIONS_REQUEST);
                }
                return false;
            }
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    public void startRequest() {
        // requesting stops a double subscription, and a missing permission here may bring up the
        // request dialog instead.
        if (requesting || !hasPermissions(true)) return;
        android.location.LocationManager manager = platform();
        for (String provider : manager.getProviders(true)) {
            if (android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            // The cached fix may be null; ProximityManager keeps only the newest one it is
            // offered.
            ProximityManager.offer(manager.getLastKnownLocation(provider));
            manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
        }
        requesting = true;
    }

    public void stopRequest() {
        // Without an activity no system service can be reached; requesting is reset either way, so
        // startRequest can subscribe again.
        if (activity != null) platform().removeUpdates(this);
        requesting = false;
    }

    public void registerLocationPermissionsListener(PermissionsGrantedInterface listener) {
        if (!permissionsListeners.contains(listener)) permissionsListeners.add(listener);
    }

    /**
     * Called with the answer to request 105: starts the updates and tells the listeners when the
     * permissions came.
     */
    public void onLocationPermissionsGranted() {
        // Checks again without asking, so a denial neither prompts again nor notifies the
        // listeners.
        if (!hasPermissions(false)) return;
        startRequest();
        // Iterates over a copy, so a listener that registers another during the callback does not
        // disturb the loop.
        for (PermissionsGrantedInterface listener : new ArrayList<>(permissionsListeners)) {
            listener.onLocationPermissionsGranted();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // LocationManager stores the fix and notifies its own listeners on the main thread.
        LocationManager.get().onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
