/*
 * Plain holder for a latitude and longitude pair with public, mutable fields.
 */
package pl.wm.snapclub.api.request;

/**
 * A model representing latitude and longitude
 */
public class LocationRequest {

    public double latitude;
    public double longitude;

    public LocationRequest(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The no-argument form leaves both coordinates at 0.0.
     */
    public LocationRequest() {

    }
}
