package pl.wm.snapclub.helpers.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * What an automatic check-out sends: the message shown to the user and where the user was.
 */
public class CheckoutObject {

    private final String message;
    private final LatLng location;

    public CheckoutObject(String message, LatLng location) {
        this.message = message;
        this.location = location;
    }

    public String getMessage() {
        return message;
    }

    public LatLng getLocation() {
        return location;
    }
}
