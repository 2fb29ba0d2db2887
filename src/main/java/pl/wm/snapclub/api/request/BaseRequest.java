/*
 * Request body holding only an integer status, set once at construction.
 */
package pl.wm.snapclub.api.request;

public class BaseRequest {

    private int status;

    public BaseRequest(int status) {
        this.status = status;
    }
}
