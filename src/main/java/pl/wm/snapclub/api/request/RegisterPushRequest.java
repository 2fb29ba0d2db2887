/*
 * Push registration request body pairing a registration id with a platform field that is always
 * set to android.
 */
package pl.wm.snapclub.api.request;

public class RegisterPushRequest {

    String registration_id;
    String platform;

    public RegisterPushRequest(String registration_id) {
        this.registration_id = registration_id;
        this.platform = "android";
    }
}
