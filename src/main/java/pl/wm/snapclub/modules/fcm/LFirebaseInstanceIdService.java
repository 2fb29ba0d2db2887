/*
 * Sends the device's new Firebase instance-id token to the backend through Connection each time
 * Firebase reports that the token was refreshed.
 */
package pl.wm.snapclub.modules.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pl.wm.snapclub.api.Connection;

public class LFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        FirebaseInstanceId.getInstance().getToken();
        Connection.get().registerGCM(FirebaseInstanceId.getInstance().getToken());
    }
}
