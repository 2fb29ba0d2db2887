/*
 * Registration request body made of nick, email and password.
 */
package pl.wm.snapclub.api.request;

public class RegisterRequest {

    private String nick;
    private String password;
    private String email;

    /**
     * The constructor takes email second and password third, so callers must keep that order.
     */
    public RegisterRequest(String nick, String email, String password) {
        this.nick = nick;
        this.password = password;
        this.email = email;
    }
}
