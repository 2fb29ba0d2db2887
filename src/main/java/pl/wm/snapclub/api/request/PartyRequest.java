/*
 * Location request that adds an integer my value to the inherited coordinates.
 */
package pl.wm.snapclub.api.request;

public class PartyRequest extends LocationRequest {

    private int my;

    public PartyRequest(int my, LocationRequest locationRequest) {
        // Copies the coordinates out of the given request, so a null locationRequest throws
        // NullPointerException here.
        super(locationRequest.latitude, locationRequest.longitude);
        this.my = my;
    }
}
