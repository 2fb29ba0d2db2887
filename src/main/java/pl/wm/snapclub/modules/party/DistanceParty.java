/*
 * Adds a metre distance to a Party; getDistanceString prints negatives as "0 m", up to 1500 in
 * metres, and otherwise in kilometres to one decimal, e.g. 2345 gives 2.3 km.
 */
package pl.wm.snapclub.modules.party;

import pl.wm.snapclub.model.Party;

public class DistanceParty extends Party {

    private int distance;

    public DistanceParty(int distance, Party party) {
        super(party);
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    public String getDistanceString() {
        if(distance <= -1) return "0 m";
        else if(distance <= 1500) return getDistance() + " m";
        else return Math.round(((double) distance) / 1000 * 10)/10.0 + " km";
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

}
