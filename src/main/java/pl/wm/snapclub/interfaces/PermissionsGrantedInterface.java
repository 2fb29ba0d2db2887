/*
 * Single no-argument callback for implementers to react when location permissions are granted.
 */
package pl.wm.snapclub.interfaces;

public interface PermissionsGrantedInterface {
    void onLocationPermissionsGranted();
}
