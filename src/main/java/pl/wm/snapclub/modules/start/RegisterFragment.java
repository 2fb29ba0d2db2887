/*
 * Registration form shown in LoginActivity's container. A tap copies all fields and validates them
 * in a fixed order, then sends a register request. On a success callback the server's message
 * always shows in a dialog. A response marked successful that carries a user is stored at once,
 * and the dialog button then opens the main screen. Error texts also show in a dialog.
 */
package pl.wm.snapclub.modules.start;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import pl.wm.snapclub.R;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.request.RegisterRequest;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

public class RegisterFragment extends Fragment {

    public static final String TAG = "RegisterFragment";
    private EditText regName;
    private EditText regEmail;
    private EditText regPassword;
    /**
     * Only compared with the password during validation; it is not sent in the request.
     */
    private EditText regPasswordRepeat;

    private TextView register;
    private CheckBox agree;

    private String userName ;
    private String userEmail ;
    private String userPassword ;
    private String userPasswordRepeat;

    public static RegisterFragment newInstance() {
        Bundle args = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        bind(view);
        setupViews();
        return view;
    }

    public void bind(View view) {
        regName = view.findViewById(R.id.name);
        regEmail = view.findViewById(R.id.email);
        regPassword = view.findViewById(R.id.password);
        regPasswordRepeat = view.findViewById(R.id.password_repeat);
        register = view.findViewById(R.id.register);
        agree = view.findViewById(R.id.agree);
    }

    public void setupViews() {
        regName.setFocusable(true);
        regEmail.setFocusable(true);
        regPassword.setFocusable(true);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are copied at tap time so validation and the request see the same
                // strings.
                userName = regName.getText().toString();
                userEmail = regEmail.getText().toString();
                userPassword = regPassword.getText().toString();
                userPasswordRepeat = regPasswordRepeat.getText().toString();

                if(validateForRegister()) {
                    // The request carries name, email and password; the repeat and the consent box
                    // are checked only here on the device.
                    Connection.get().register(new RegisterRequest(userName, userEmail, userPassword),getLoginCallback());
                }
            }
        });
    }

    /**
     * Stops at the first failure, in this order: name length 2 to 200 inclusive, name pattern,
     * empty email, email format, password length 6 to 30, repeat match, consent box. Example: name
     * "A" fails on size; a password of "secret1" with the repeat "secret2" fails on the repeat.
     */
    public boolean validateForRegister() {
        // Compiled from a string resource on each call; matches requires the whole name to fit the
        // pattern, not just part of it.
        Pattern p = Pattern.compile(getString(R.string.register_fragment_name_regexp));
        int length = userName.length();

        if(length < 2 || length > 200) {
            regName.setError(getString(R.string.register_fragment_register_error_name_wrong_size));
            return false;
        } else if(!p.matcher(userName).matches()) {
            regName.setError(getString(R.string.register_fragment_register_error_name_regexp));
            return false;
        } else if(userEmail.isEmpty()) {
            regEmail.setError(getString(R.string.login_email_fragment_error_empty));
            return false;
        } else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()){
            regEmail.setError(getString(R.string.login_email_fragment_error_email_not_valid));
            return false;
        }

        length = userPassword.length();

        if(length < 6 || length > 30) {
            regPassword.setError(getString(R.string.register_fragment_register_error_password_wrong_size));
            return false;
        }

        // An exact, case-sensitive comparison of the two strings.
        if(!userPasswordRepeat.equals(userPassword)) {
            regPasswordRepeat.setError(getString(R.string.register_password_repeat));
            return false;
        }

        if(!agree.isChecked()) {
            // Consent failure shows a dialog instead of a field error, since the checkbox has no
            // error text.
            AlertDialogManager.get().show(getContext(), getString(R.string.policy_error));
            return  false;
        }
return true;
    }

    public BaseCallback<BaseResponse<User>> getLoginCallback() {
        return new BaseCallback<BaseResponse<User>>() {

            @Override
            public void onMError(String message) {
                // Shows the error text in a dialog and leaves the form as it is.
                AlertDialogManager.get().show(getContext(), message);

            }

            @Override
            protected void onMSuccess(BaseResponse<User> response) {
                // Opening the main screen waits for the dialog button, but the user is saved below
                // without waiting for it. Without a stored user the button only closes the dialog.
                AlertDialogManager.get().show(getContext(), response.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Evaluated when the button is tapped, so the activity may be gone by
                        // then; the response values were fixed when the callback ran.
                        if (getActivity() != null && response.isSuccess() && response.getItem() != null) {
                            ((LoginActivity) getActivity()).startMainActivity();
                        }
                    }
                });
                if (response.isSuccess() && response.getItem() != null) {
                    UserPreferences.getInstance().login(response.getItem());
                }

            }
        };


    }


}
