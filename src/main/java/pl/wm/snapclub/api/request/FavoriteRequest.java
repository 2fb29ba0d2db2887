/*
 * Request body carrying one favourite flag, fixed at construction.
 */
package pl.wm.snapclub.api.request;

public class FavoriteRequest {

    private boolean favourite;

    public FavoriteRequest(boolean favourite) {
        this.favourite = favourite;
    }
}
