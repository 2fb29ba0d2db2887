/*
 * Request body pairing a token string with a driver string, both package-visible and set at
 * construction.
 */
package pl.wm.snapclub.api.request;

public class LoginSocialRequest {

    String token;
    String driver;

    public LoginSocialRequest(String token, String driver) {
        this.token = token;
        this.driver = driver;
    }
}
