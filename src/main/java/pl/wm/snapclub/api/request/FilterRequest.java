/*
 * Filter request body that combines a list of club ids, a list of type ids and a LocationRequest
 * position.
 */
package pl.wm.snapclub.api.request;

import java.util.List;

/**
 * Reprezentacja obiektu JSON filtrów
 */
public class FilterRequest {

    private List<Long> clubs; // lista filtrów wybierania klubów
    private List<Long> types; // lista filtrów wybierania typów
    private LocationRequest location;

    public FilterRequest() {
    }

    /**
     * All three values are stored by reference without copying, and any of them may be null.
     */
    public FilterRequest(List<Long> clubs, List<Long> types, LocationRequest locationRequest) {
        this.clubs = clubs;
        this.types = types;
        this.location = locationRequest;
    }

    /**
     * The accessor names differ from the field names; each pair reads or writes the clubs and
     * types fields directly.
     */
    public void setClubs_id_list(List<Long> clubs) {
        this.clubs = clubs;
    }

    public void setType_id_list(List<Long> types) {
        this.types = types;
    }

    public List<Long> getClubs_id_list() {
        return clubs;
    }

    public List<Long> getType_id_list() {
        return types;
    }

}
