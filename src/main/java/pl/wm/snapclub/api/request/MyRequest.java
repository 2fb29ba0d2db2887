/*
 * Request body with a single boolean flag named my, which can be read and changed after
 * construction.
 */
package pl.wm.snapclub.api.request;

public class MyRequest {

    private boolean my;

    public MyRequest(boolean my) {
        this.my = my;
    }

    public boolean isMy() {
        return my;
    }

    public void setMy(boolean my) {
        this.my = my;
    }
}
