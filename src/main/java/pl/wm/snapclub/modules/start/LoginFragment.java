/*
 * Drives login by email and password, Facebook or Google, and each route ends in a server request
 * that shares one callback. On success that callback opens the main screen and stores the user.
 * Facebook results arrive through the CallbackManager registered in onCreate, which
 * onActivityResult feeds. Google results return under RC_SIGN_IN and are unpacked by
 * handleSignInResult. Both social routes meet in loginSocial with either a token or an error text.
 * The Google client is built in onResume and torn down in onPause and onDestroy, so it exists only
 * while the fragment is resumed.
 */
package pl.wm.snapclub.modules.start;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

import pl.wm.snapclub.R;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.request.LoginRequest;
import pl.wm.snapclub.api.request.LoginSocialRequest;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.ProgressDialogManager;

public class LoginFragment extends Fragment implements FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "LoginFragment";
    /**
     * onActivityResult sends results with this request code to the Google handler and all other
     * codes to the Facebook CallbackManager.
     */
    public static final int RC_SIGN_IN = 1234;

    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built lazily on the first onResume and reused for every later client.
     */
    private GoogleSignInOptions gso;

    private EditText regEmail;
    private EditText regPassword;

    private TextView signIn;
    private TextView loginFb;
    private TextView loginGoogle;
    private TextView register;


    /**
     * Copied from the inputs at each sign-in tap, and read by validateUserData.
     */
    private String userEmail;
    private String userPassword;

    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        // Registered before the activity check so Facebook results are always routed here;
        // onDestroy unregisters it.
        LoginManager.getInstance().registerCallback(callbackManager, this);
        if (getActivity() == null) {
            return;
        }
        // A stored user skips the form, and the activity is replaced by the main screen at once.
        if (UserPreferences.getInstance().hasUser()) {
            ((LoginActivity) getActivity()).startMainActivity();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // bind must run before setupViews, since setupViews attaches listeners to the views bind
        // looks up.
        bind(view);
        setupViews();
        return view;
    }

    public void bind(View view) {
        signIn = view.findViewById(R.id.button_sign);
        loginFb = view.findViewById(R.id.login_fb);
        loginGoogle =  view.findViewById(R.id.login_google);
        register = view.findViewById(R.id.register);
        regEmail = view.findViewById(R.id.email);
        regPassword =  view.findViewById(R.id.password);

    }

    public void setupViews() {
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userEmail = regEmail.getText().toString();
                userPassword = regPassword.getText().toString();

                // The request is sent only when validation passes; otherwise the failing field
                // already shows its error.
                if (validateUserData()) {
                    Connection.get().login(new LoginRequest(userEmail, userPassword), getLoginCallback());
                }
            }
        });
        loginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedGpLogin();
            }
        });

        loginFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedFbLogin();
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipped when the fragment is detached, since there is no activity to attach the
                // registration form to.
                if (getActivity() != null) {
                    ((LoginActivity) getActivity()).attach(RegisterFragment.newInstance(), RegisterFragment.TAG, true);
                }
            }
        });
    }

    /**
     * Checks stop at the first failure, so at most one error shows, in this order: empty email,
     * malformed email, password length. Password length must be 6 to 30 inclusive: "abc" (3)
     * fails, "abcdef" (6) passes, and 31 characters fail.
     */
    public boolean validateUserData() {

        if (userEmail.isEmpty()) {
            regEmail.setError(getString(R.string.login_email_fragment_error_empty));
            return false;
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
            regEmail.setError(getString(R.string.login_email_fragment_error_email_not_valid));
            return false;
        }

        int length = userPassword.length();

        if (length < 6 || length > 30) {
            regPassword.setError(getString(R.string.register_fragment_register_error_password_wrong_size));
            return false;
        }
        return true;
    }

    public BaseCallback<BaseResponse<User>> getLoginCallback() {
        return new BaseCallback<BaseResponse<User>>() {

            @Override
            public void onMError(String message) {
                // Shows the error text from the request in a dialog; the user stays on the form.
                AlertDialogManager.get().show(getContext(), message);
            }

            @Override
            protected void onMSuccess(BaseResponse<User> response) {
                // The main screen opens and the user is stored only when the response reports
                // success and carries a user; otherwise nothing happens.
                if (getActivity() != null && response.isSuccess() && response.getItem() != null) {
                    ((LoginActivity) getActivity()).startMainActivity();
                }
                // Independent of the activity check above, so the user is saved even if the
                // fragment is no longer attached.
                if (response.isSuccess() && response.getItem() != null) {
                    UserPreferences.getInstance().login(response.getItem());
                }

            }
        };


    }

    public void onSignInFacebook(String token, String errorMessage) {
        // The type string tags which provider issued the token in the social login request.
        loginSocial(token, "fb", errorMessage);
    }

    public void onSignInGoogle(String token, String errorMessage) {
        loginSocial(token, "gp", errorMessage);
    }

    public void onClickedFbLogin() {
        // Clears the current Facebook session first so a fresh login runs and returns a new access
        // token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(
                LoginFragment.this, Arrays.asList("public_profile", "email"));
    }

    public void onClickedGpLogin() {
        // Signing out first makes the sign-in intent offer account choice again instead of reusing
        // the last account; the client exists because clicks only arrive while resumed.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The error text wins over the token. A null token with no error only dismisses the progress
     * dialog. Example: Facebook cancel passes null and the canceled text, so a dialog shows and no
     * request is sent.
     */
    private void loginSocial(String token, String type, String errorMessage) {
        if (errorMessage != null) {
            AlertDialogManager.get().show(getContext(), errorMessage);
            return;
        } else if (token == null) {
            ProgressDialogManager.get().dismiss();
            return;
        }
        Connection.get().loginSocial(new LoginSocialRequest(
                token, type
        ), getLoginCallback());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The intent is parsed with the Google sign-in API and the result is handed on.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On failure the status message is passed as the error; if it is null, both arguments are null
     * and loginSocial only dismisses the progress dialog.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            onSignInGoogle(result.getSignInAccount().getIdToken(), null);
        } else {
            onSignInGoogle(null, result.getStatus().getStatusMessage());
        }
    }

    public void onResume() {
        super.onResume();

        if (gso == null) {
            gso =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.google_client_id))
                            .requestEmail()
                            .requestProfile()
                            .requestId()
                            .build();
        }

        // Only one auto-managed client per activity is allowed, so any leftover client must stop
        // auto-management before a new one is built.
        if (mGoogleApiClient != null) {
            googleClientDisconnect();
        }

        // enableAutoManage ties connect and disconnect to the activity lifecycle and reports
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onConnectionFailed(@android.support.annotation.NonNull ConnectionResult connectionResult) {
        // The fixed text reaches loginSocial as an error and is shown in a dialog.
        onSignInGoogle(null, "connection_failed");
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The Facebook access token string is what the server login request carries.
        onSignInFacebook(loginResult.getAccessToken().getToken(), null);
    }

    @Override
    public void onCancel() {
        onSignInFacebook(null, getString(R.string.canceled));
    }

    @Override
    public void onError(FacebookException e) {
        onSignInFacebook(null, e.getLocalizedMessage());
    }

    public void onPause() {
        super.onPause();
        // Clears the field, so the next onResume normally finds it null and just builds a new
        // client.
        googleClientDisconnect();
    }

    /**
     * Does nothing while detached; otherwise it stops auto-management, disconnects and nulls the
     * field, so callers must check for null first.
     */
    public void googleClientDisconnect() {
        if (getActivity() == null) {
            return;
        }
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
        mGoogleApiClient = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checks for null because onPause has usually cleared the client already.
        if (mGoogleApiClient != null) {
            googleClientDisconnect();
        }
        // Pairs with the registration in onCreate.
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }


}
