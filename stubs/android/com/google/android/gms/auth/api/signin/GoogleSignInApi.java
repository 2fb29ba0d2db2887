// Stand-in for Google Sign-In (its service is not on this host): the sign-in intent goes out for
// a result, and the intent that comes back carries the account's id token or the failure.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_STATUS_MESSAGE = "statusMessage";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public void signOut(GoogleApiClient client) {
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken != null) return new GoogleSignInResult(new GoogleSignInAccount(idToken), null);
        return new GoogleSignInResult(null, new Status(data == null ? null : data.getStringExtra(EXTRA_STATUS_MESSAGE)));
    }
}
