/*
 * Single-method callback that receives an android Location each time it is called.
 */
package pl.wm.snapclub.interfaces;

import android.location.Location;

public interface MLocationListener {
    void onLocationChanged(Location location);
}
