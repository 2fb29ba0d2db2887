/*
 * Holds the email and password of a sign-in, set once when built.
 */
package pl.wm.snapclub.api.request;

public class LoginRequest {

    private String email;
    private String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
