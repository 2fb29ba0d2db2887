/*
 * Checks app start under Robolectric. The launcher intent must resolve to LoginActivity, which
 * shows the sign-in form when no user is stored. When a user is stored, it starts SnapActivity and
 * finishes itself. launch() builds the activity from the real launch intent, so the manifest's
 * launcher entry is checked as well.
 */
package pl.wm.snapclub;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private ActivityController<LoginActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup();
    }

    @Test
    public void launcherShowsSignInForm() {
        LoginActivity activity = launch().get();
        // Runs posted work so the form is laid out.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.email) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        assertTrue(activity.findViewById(R.id.button_sign).isShown());
    }

    @Test
    public void storedUserGoesStraightToMainScreen() {
        // Only a stored login, with no backend call, decides the redirect.
        UserPreferences.getInstance().login(new com.google.gson.Gson().fromJson(
                "{\"id\":1,\"email\":\"a@b.pl\",\"nick\":\"Ala\",\"api_token\":\"t\"}", User.class));
        LoginActivity activity = launch().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SnapActivity.class.getName(), next.getComponent().getClassName());
        // Finishing keeps the login screen off the back stack.
        assertTrue(activity.isFinishing());
    }
}
