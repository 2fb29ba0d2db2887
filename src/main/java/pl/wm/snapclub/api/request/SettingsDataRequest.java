/*
 * Settings request body with two mutable flags, allclubs and likeclubs.
 */
package pl.wm.snapclub.api.request;

public class SettingsDataRequest {

    private boolean allclubs;
    private boolean likeclubs;

    public SettingsDataRequest(boolean allclubs, boolean likeclubs) {
        this.allclubs = allclubs;
        this.likeclubs = likeclubs;
    }

    /**
     * The no-argument form leaves both flags false until the setters run.
     */
    public SettingsDataRequest() {
    }

    public boolean isAllclubs() {
        return allclubs;
    }

    public void setAllclubs(boolean allclubs) {
        this.allclubs = allclubs;
    }

    public boolean isLikeclubs() {
        return likeclubs;
    }

    public void setLikeclubs(boolean likeclubs) {
        this.likeclubs = likeclubs;
    }
}
