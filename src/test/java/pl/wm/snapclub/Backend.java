package pl.wm.snapclub;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the stand-in backend's API as another client sees it, accounts made
 * there, and waiting on the main looper for the app's answers.
 */
final class Backend {
    static final Gson GSON = new Gson();

    private Backend() {
    }

    /** Calls the backend directly and returns its JSON answer. */
    static JsonObject api(String method, String path, String token, String json) throws Exception {
        byte[] body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
        return GSON.fromJson(new String(call(method, System.getProperty("snapclub.api.url") + path, token, null, "application/json", body),
                StandardCharsets.UTF_8), JsonObject.class);
    }

    /** One HTTP exchange with the backend; cryptToken is sent as X-Crypt-Token when given. */
    static byte[] call(String method, String url, String token, String cryptToken, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (cryptToken != null) c.setRequestProperty("X-Crypt-Token", cryptToken);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) bytes.write(b);
        return bytes.toByteArray();
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@clubs.example";
    }

    /** Registers a new account on the backend and returns its user. */
    static User register(String nick, String email, String password) throws Exception {
        JsonObject answer = api("POST", "api/register", null,
                "{\"nick\":\"" + nick + "\",\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return GSON.fromJson(answer.get("items"), User.class);
    }

    /** A new account stored in the app, as after signing in. */
    static User signedIn() throws Exception {
        User user = register("Ala", newEmail(), "secret1");
        UserPreferences.getInstance().login(user);
        return user;
    }

    /** Runs the main looper until the condition holds, as answers come in from the network. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The message of the dialog shown last, or null when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
