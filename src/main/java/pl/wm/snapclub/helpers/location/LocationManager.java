package pl.wm.snapclub.helpers.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.interfaces.MLocationListener;

/**
 * The app's own hub for location fixes: keeps the latest one and hands each new fix to the
 * registered listeners on the main thread. LocationUtils feeds it from the platform.
 */
public class LocationManager {

    private static final LocationManager INSTANCE = new LocationManager();
    private final List<MLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location currentLocation;

    public static LocationManager get() {
        return INSTANCE;
    }

    public void registerListener(MLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(MLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The latest fix, or null before the first one.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    void onLocationChanged(final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentLocation = location;
                for (MLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
