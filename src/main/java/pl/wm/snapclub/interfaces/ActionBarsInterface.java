package pl.wm.snapclub.interfaces;

/**
 * Setters for the action bar title, subtitle, elevation and below-toolbar mode.
 */
public interface ActionBarsInterface {
    void setTitle(String title);//any data
    void setSubtitle(String subtitle);//any data
    void setElevation(float elevation);//any data
    void setBelowToolbarMode(boolean belowToolbarMode);//true or false
}
