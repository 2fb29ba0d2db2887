/*
 * Robolectric tests for sign-in and registration in LoginActivity, which is built fresh for each
 * test in a field initialiser. The helpers act on whichever form is on top: the registration
 * fragment when one exists under its tag, else the sign-in fragment. Success is judged by finding
 * a started SnapActivity among the drained intents and by the user stored in UserPreferences.
 * Failure is judged by field errors and dialog messages. Facebook and Google sign-in are driven by
 * answering the started activity-for-result with a token or a cancel.
 */
package pl.wm.snapclub;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.modules.start.LoginFragment;
import pl.wm.snapclub.modules.start.RegisterFragment;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.wm.snapclub.Backend.await;
import static pl.wm.snapclub.Backend.dialogMessage;
import static pl.wm.snapclub.Backend.newEmail;
import static pl.wm.snapclub.Backend.register;

public class LoginTest extends AppTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own set-up activity.
     */
    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * Sticky, because getNextStartedActivity consumes intents; once SnapActivity is seen, later
     * calls still report it.
     */
    private boolean mainScreenStarted;

    /** The screen on top: the registration form once opened, else the sign-in form. */
    private android.view.View screen() {
        android.support.v4.app.Fragment register = activity.getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG);
        return register != null ? register.getView() : loginFragment().getView();
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
    }

    private boolean mainScreenStarted() {
        // Drains every started intent, not just the next one, so SnapActivity is found even behind
        // other launches.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && SnapActivity.class.getName().equals(next.getComponent().getClassName()))
                mainScreenStarted = true;
        }
        return mainScreenStarted;
    }

    private CharSequence error(int id) {
        return ((EditText) screen().findViewById(id)).getError();
    }

    private LoginFragment loginFragment() {
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
    }

    @Test
    public void signInWithEmailAndPasswordOpensTheMainScreen() throws Exception {
        String email = newEmail();
        register("Ola", email, "secret1");
        type(R.id.email, email);
        type(R.id.password, "secret1");
        click(R.id.button_sign);
        await(this::mainScreenStarted);
        assertEquals(email, UserPreferences.getInstance().getUser().getEmail());
    }

    @Test
    public void signInValidationAndServerErrors() throws Exception {
        // An empty e-mail is rejected first, before any other check.
        click(R.id.button_sign);
        assertEquals(activity.getString(R.string.login_email_fragment_error_empty), error(R.id.email));

        type(R.id.email, "not-an-email");
        click(R.id.button_sign);
        assertEquals(activity.getString(R.string.login_email_fragment_error_email_not_valid), error(R.id.email));

        String email = newEmail();
        register("Ola", email, "secret1");
        type(R.id.email, email);
        // "12345" has five characters and fails the local length check before any request;
        // "secret1" has seven.
        type(R.id.password, "12345");
        click(R.id.button_sign);
        assertEquals(activity.getString(R.string.register_fragment_register_error_password_wrong_size), error(R.id.password));
        assertFalse(mainScreenStarted());

        type(R.id.password, "wrong-password");
        click(R.id.button_sign);
        await(() -> dialogMessage() != null);
        // The server's answer is shown as a dialog, and no user is stored.
        assertEquals("Nieprawidłowy e-mail lub hasło", dialogMessage());
        assertFalse(mainScreenStarted());
        assertFalse(UserPreferences.getInstance().hasUser());
    }

    private void fillRegistration(String name, String email, String password, String repeat, boolean agree) {
        type(R.id.name, name);
        type(R.id.email, email);
        type(R.id.password, password);
        type(R.id.password_repeat, repeat);
        ((CheckBox) screen().findViewById(R.id.agree)).setChecked(agree);
        click(R.id.register);
    }

    /**
     * On the sign-in form R.id.register opens registration. On the registration form the same id
     * submits, which fillRegistration relies on.
     */
    private void openRegistration() {
        click(R.id.register);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void registerShowsTheServerMessageThenTheMainScreen() throws Exception {
        openRegistration();
        String email = newEmail();
        fillRegistration("Anna Maria", email, "secret1", "secret1", true);
        await(() -> dialogMessage() != null);
        assertEquals("Konto zostało założone. Witamy, Anna Maria!", dialogMessage());
        assertFalse(mainScreenStarted());
        // button1 is the dialog's positive button. The main screen starts only after it is
        // pressed, as the earlier assertFalse shows.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mainScreenStarted());
        assertEquals(email, UserPreferences.getInstance().getUser().getEmail());
    }

    @Test
    public void registerValidationAndTakenEmail() throws Exception {
        openRegistration();
        // Checked in turn: a one-letter name is too short, a digit fails the name pattern, the
        // passwords differ, and an unchecked agreement box gives a dialog rather than a field
        // error.
        fillRegistration("A", newEmail(), "secret1", "secret1", true);
        assertEquals(activity.getString(R.string.register_fragment_register_error_name_wrong_size), error(R.id.name));
        fillRegistration("Ala1", newEmail(), "secret1", "secret1", true);
        assertEquals(activity.getString(R.string.register_fragment_register_error_name_regexp), error(R.id.name));
        fillRegistration("Ala", newEmail(), "secret1", "secret2", true);
        assertEquals(activity.getString(R.string.register_password_repeat), error(R.id.password_repeat));
        fillRegistration("Ala", newEmail(), "secret1", "secret1", false);
        assertEquals(activity.getString(R.string.policy_error), dialogMessage());

        String taken = newEmail();
        register("Ola", taken, "secret1");
        fillRegistration("Ala", taken, "secret1", "secret1", true);
        // A taken e-mail is rejected by the server, not by the form.
        await(() -> "Ten adres e-mail jest już zajęty".equals(dialogMessage()));
        assertFalse(UserPreferences.getInstance().hasUser());
    }

    @Test
    public void facebookSignInWithAnAccessToken() throws Exception {
        click(R.id.login_fb);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        // The stored e-mail asserted below is "fb-" plus the token plus a fixed domain.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, "fb-token-1"));
        await(this::mainScreenStarted);
        assertEquals("fb-fb-token-1@social.example", UserPreferences.getInstance().getUser().getEmail());
    }

    @Test
    public void facebookCancelShowsCanceled() throws Exception {
        click(R.id.login_fb);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.canceled), dialogMessage());
        assertFalse(mainScreenStarted());
    }

    @Test
    public void googleSignInWithAnIdToken() throws Exception {
        click(R.id.login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "gp-token-1"));
        await(this::mainScreenStarted);
        assertEquals("gp-gp-token-1@social.example", UserPreferences.getInstance().getUser().getEmail());
    }

    @Test
    public void googleFailureShowsItsMessage() {
        click(R.id.login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS_MESSAGE, "sign_in_cancelled"));
        assertEquals("sign_in_cancelled", dialogMessage());
        assertFalse(UserPreferences.getInstance().hasUser());
    }
}
