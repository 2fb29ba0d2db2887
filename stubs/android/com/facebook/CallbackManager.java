// Stand-in for the Facebook SDK's CallbackManager (Facebook's servers are not reachable here):
// turns the login activity's result into the registered callback's onSuccess, onCancel or onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * A concrete class in this stub, whereas the Facebook SDK declares CallbackManager as an interface
 * whose Factory returns an implementation.
 */
public class CallbackManager {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false;
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (token != null) {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            callback.onError(new FacebookException(error != null ? error : "login failed"));
        }
        return true;
    }
}
