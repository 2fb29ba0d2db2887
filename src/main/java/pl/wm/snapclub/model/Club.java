/*
 * Describes a club with its coordinates, favourite and snap flags and user count. It also carries
 * a distance computed on the device, which stays -1 until setDistance is called and is formatted
 * by SOHelper.
 */
package pl.wm.snapclub.model;

import com.google.android.gms.maps.model.LatLng;

import pl.wm.snapclub.helpers.SOHelper;

public class Club {

    private long id;
    private String name;
    private String image;
    private double lat;
    private double lng;
    private String address;
    private String description;
    private int count_user;
    private boolean favourite;
    private boolean add_snap;
    /**
     * Metres from the user, set on the device; -1 while unknown.
     */
    private int distance = -1;

    public Club() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public boolean hasImage() {
        // Both null and empty text count as having no image.
        return image != null && image.length() > 0;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public LatLng getLocation() {
        // Builds a new LatLng on every call from the current lat and lng.
        return new LatLng(lat, lng);
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public int getCountUser() {
        return count_user;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isAddSnap() {
        return add_snap;
    }

    public void setAddSnap(boolean addSnap) {
        this.add_snap = addSnap;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getDistanceString() {
        // Passes -1 through while the distance is unknown; how that reads depends on SOHelper.
        return SOHelper.distanceReadable(distance);
    }
}
