/*
 * Holds one nick to send, set once when the request is built.
 */
package pl.wm.snapclub.api.request;

public class NickRequest {

    private String nick;

    public NickRequest(String nick) {
        this.nick = nick;
    }
}
