/*
 * Exercises the snap feature under Robolectric against the backend that the Backend helpers call.
 * startInClub signs a user in, checks them into club 1 and waits until the app holds a crypt
 * token. Device acts as a second client with its own registered RSA key. It posts snaps the way
 * the upload works (AES-encrypted file, RSA-wrapped key, multipart body) and downloads and unwraps
 * them, so tests can compare bytes with what the app sent or kept. Tests drive the camera, the
 * snap list, search and filter menus, the nickname prompt and the gallery, building
 * GalleryActivity from the intent the list starts.
 */
package pl.wm.snapclub;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import pl.wm.snapclub.helpers.AESCrypt;
import pl.wm.snapclub.helpers.MTimeCounter;
import pl.wm.snapclub.modules.media.camera.CameraFragment;
import pl.wm.snapclub.modules.media.camera.SummaryFragment;
import pl.wm.snapclub.modules.media.gallery.GalleryActivity;
import pl.wm.snapclub.modules.snaps.SnapsListFragment;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.wm.snapclub.Backend.api;
import static pl.wm.snapclub.Backend.await;
import static pl.wm.snapclub.Backend.call;
import static pl.wm.snapclub.Backend.dialogMessage;
import static pl.wm.snapclub.MainScreen.idle;
import static pl.wm.snapclub.MainScreen.locationAt;

public class SnapsTest extends AppTest {
    /**
     * Body sent with every register-in call to club 1 in this class, shared with ClubsTest.
     */
    private static final String CHECK_IN = ClubsTest.CHECK_IN;

    /**
     * Set by whichever test opens a gallery, so finish() can tear it down even after a failed
     * assertion.
     */
    private ActivityController<GalleryActivity> gallery;
    /**
     * Account that startInClub signed in; tests use its API token for direct backend calls.
     */
    private User user;

    @After
    public void finish() {
        // JUnit makes a new instance per test, so this is null unless the running test opened a
        // gallery.
        if (gallery != null) gallery.pause().stop().destroy();
    }

    /** Signed in and checked into Klub Neon, which takes snaps; the key exchange done. */
    private void startInClub(User account) throws Exception {
        user = account;
        // The login is stored before the main screen starts, so the app comes up already signed in
        // as this account.
        UserPreferences.getInstance().login(user);
        // The check-in is made on the backend directly, not through the UI.
        api("POST", "api/clubs/register-in/1", user.getApi_token(), CHECK_IN);
        locationAt(ClubsTest.NEAR, ClubsTest.LNG);
        screen = MainScreen.start();
        // Returns only once the app knows it is in a club and the key exchange has produced a
        // token; posting and downloading snaps depend on that token.
        await(() -> UserPreferences.getInstance().getIsRegisteredInClub()
                && screen.activity.getCryptHelper() != null && screen.activity.getCryptHelper().getToken() != null);
    }

    /** Another client: a device key of its own registered with the backend. */
    private static class Device {
        /**
         * Its private half unwraps snap keys in download.
         */
        final KeyPair keys;
        /**
         * Device token from registration, passed with each media upload and download call.
         */
        final String token;
        /**
         * Backend's RSA key, used by post to wrap the AES key.
         */
        final java.security.PublicKey server;

        Device(User owner) throws Exception {
            // A fresh 2048-bit pair per Device, so each instance registers a key the backend has
            // not seen before.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            // The public key goes out as X.509 bytes in Base64 without line breaks; the answer's
            // items carry this device's token and the server key.
            JsonObject answer = api("POST", "api/crypt/register", owner.getApi_token(),
                    "{\"pubkey\":\"" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}").getAsJsonObject("items");
            token = answer.get("token").getAsString();
            // The server key comes back as Base64 X.509 bytes and is rebuilt with
            // X509EncodedKeySpec.
            server = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(answer.get("pubkey").getAsString(), Base64.DEFAULT)));
        }

        /** Downloads a snap: its AES key unwrapped with this device's key, and its ciphertext. */
        byte[][] download(User as, long id) throws Exception {
            // The answer's items hold the wrapped key and a source URL; the file itself is fetched
            // by a second request.
            JsonObject media = Backend.GSON.fromJson(new String(call("GET", System.getProperty("snapclub.api.url") + "api/media/download/" + id,
                    as.getApi_token(), token, null, null), StandardCharsets.UTF_8), JsonObject.class).getAsJsonObject("items");
            // Decrypts with this device's private key, so the backend must have wrapped the snap
            // key for this device.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] key = rsa.doFinal(Base64.decode(media.get("key").getAsString(), Base64.DEFAULT));
            // The ciphertext is fetched from the source URL with neither the API token nor the
            // device token.
            byte[] data = call("GET", media.getAsJsonObject("source").get("source").getAsString(), null, null, null, null);
            // Index 0 is the raw AES key, index 1 the still-encrypted file.
            return new byte[][]{key, data};
        }

        /** Posts a snap as the app does: AES-encrypted file, RSA-wrapped key, then the upload. */
        void post(User owner, String description, byte[] file) throws Exception {
            // Defaults the media type to image.
            post(owner, description, file, "image");
        }

        void post(User owner, String description, byte[] file, String type) throws Exception {
            // The AES secret varies with the description, so each posted snap gets its own key.
            AESCrypt aes = new AESCrypt("password" + description);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, server);
            // The AES key string's bytes are wrapped with the server key, so only the backend can
            // unwrap them; the readers in these tests then unwrap with their own device keys.
            String key = Base64.encodeToString(rsa.doFinal(aes.getAesKey().getBytes()), Base64.NO_WRAP);
            // First request registers the snap's metadata and returns where to upload. The token
            // field comes from the description's hash code: a hash of 42 gives t42.
            JsonObject source = Backend.GSON.fromJson(new String(call("POST", System.getProperty("snapclub.api.url") + "api/media/upload",
                    owner.getApi_token(), token, "application/json", ("{\"type\":\"" + type + "\",\"description\":\"" + description
                            + "\",\"anonymous\":0,\"token\":\"t" + description.hashCode() + "\",\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8), JsonObject.class).getAsJsonObject("items").getAsJsonObject("source");
            // The file goes to the base plus path from that answer, as a single multipart part
            // named media.
            String boundary = "b0undary";
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"f.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The part holds the AES ciphertext, never the plain file.
            body.write(aes.encrypt(file));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // Sent without any token; the returned path alone identifies the upload.
            call("POST", source.get("base").getAsString() + source.get("path").getAsString(), null, null,
                    "multipart/form-data; boundary=" + boundary, body.toByteArray());
        }
    }

    /** Another user, checked into Klub Neon, has posted a photo with this description. */
    private static void postedByAnother(String description) throws Exception {
        // A second account, so the snap shows in the test user's list with another author.
        User other = Backend.register("Ola", Backend.newEmail(), "secret1");
        // Checked into club 1, the same club startInClub uses.
        api("POST", "api/clubs/register-in/1", other.getApi_token(), CHECK_IN);
        // Posted before the test user's screen starts, so the first list load already includes it.
        new Device(other).post(other, description, jpeg());
    }

    private static byte[] jpeg() {
        // A 64x48 red image; gallery tests check for width 64 to know that this image was
        // decrypted and shown.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private RecyclerView snapList() {
        return (RecyclerView) screen.view(R.id.media_list);
    }

    private List<String> rows(int textId) {
        // Used as a list of row texts in adapter order, so indexOf gives the position that
        // findViewHolderForAdapterPosition expects.
        return MainScreen.rows(snapList(), textId);
    }

    /** Sends what the camera took and returns the bytes the summary left to be encrypted. */
    private byte[] sendFromCamera(boolean video, String description) throws Exception {
        // Opens the camera from the list's add button.
        screen.view(R.id.add_snap_container).performClick();
        idle();
        assertEquals(CameraFragment.class, screen.current().getClass());
        if (video) {
            // Two record clicks two seconds of looper time apart record a clip.
            screen.view(R.id.record).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            screen.view(R.id.record).performClick();
        } else {
            // The switch to photo mode takes effect only after a delay, so the looper is advanced
            // a second before record; pressing earlier records video, as
            // aRecordingKeepsItsModeAndAMissingFileIsNotSent shows.
            screen.view(R.id.switch_relative).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.view(R.id.record).performClick();
        }
        idle();
        SummaryFragment summary = (SummaryFragment) screen.current();
        // The summary shows either the video view or the photo view, never both.
        assertEquals(video ? View.VISIBLE : View.GONE, screen.view(R.id.video).getVisibility());
        assertEquals(video ? View.GONE : View.VISIBLE, screen.view(R.id.photo).getVisibility());
        ((EditText) screen.view(R.id.description)).setText(description);
        ((CheckBox) screen.view(R.id.anonime)).setChecked(true);
        // Exactly one file of the expected kind must exist; its bytes are what the test later
        // compares with the decrypted download.
        File[] taken = screen.activity.getFilesDir().listFiles((dir, name) -> name.endsWith(video ? ".mp4" : ".jpg"));
        assertEquals(1, taken.length);
        byte[] plain = Files.readAllBytes(taken[0].toPath());
        if (!video) { // the camera's grey 320x240 frame, scaled to 1080 wide
            android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(plain, 0, plain.length);
            // 240 rows scaled by 1080/320 gives 810; the centre pixel is therefore (540, 405).
            assertEquals(810, saved.getHeight());
            assertEquals(android.graphics.Color.GRAY, saved.getPixel(540, 405));
        }
        screen.view(R.id.send).performClick();
        // Waits for the confirmation dialog that the send finished.
        await(() -> "Snap został wysłany".equals(dialogMessage()));
        // The summary must be leaving or already detached once the send ends.
        assertTrue(summary.isRemoving() || !summary.isAdded());
        // Plaintext read before send, to compare against the decrypted download.
        return plain;
    }

    @Test
    public void photoAndVideoAreSentEncrypted() throws Exception {
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        screen.open(R.string.menu_snaps_action);
        byte[] photo = sendFromCamera(false, "Zdjęcie z parkietu");
        byte[] video = sendFromCamera(true, "Film z koncertu");
        // After both sends the snap list is back on screen.
        assertEquals(SnapsListFragment.class, screen.current().getClass());

        // A new device for the same account, so the download shows that the key is rewrapped for a
        // device that did not upload.
        Device reader = new Device(user);
        JsonObject own = api("POST", "api/media/own", user.getApi_token(), "{}");
        // Exactly the two snaps just sent.
        assertEquals(2, own.getAsJsonArray("items").size());
        for (com.google.gson.JsonElement e : own.getAsJsonArray("items")) {
            JsonObject snap = e.getAsJsonObject();
            // The anonymous box was ticked, so the author is null.
            assertTrue(snap.get("author").isJsonNull());
            byte[][] keyAndData = reader.download(user, snap.get("id").getAsLong());
            String extension = snap.get("type").getAsString().equals("video") ? ".mp4" : ".jpg";
            // The app keeps its sent ciphertext under the snap's token, a newline and the
            // extension; these bytes must equal the server's copy.
            File kept = new File(screen.activity.getFilesDir(), snap.get("token").getAsString() + "\n" + extension);
            assertArrayEquals(Files.readAllBytes(kept.toPath()), keyAndData[1]);
            // The unwrapped key is passed explicitly; the plaintext is written to a scratch file
            // named check.
            File plain = new AESCrypt("").decrypt(keyAndData[1], new File(screen.activity.getFilesDir(), "check").getPath(), keyAndData[0]);
            // The snap type picks which captured plaintext to compare.
            assertArrayEquals(extension.equals(".mp4") ? video : photo, Files.readAllBytes(plain.toPath()));
        }
    }

    @Test
    public void aRecordingKeepsItsModeAndAMissingFileIsNotSent() throws Exception {
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        screen.open(R.string.menu_snaps_action);
        screen.view(R.id.add_snap_container).performClick();
        idle();
        screen.view(R.id.switch_relative).performClick();
        screen.view(R.id.record).performClick(); // recording starts before the switch is due
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.view(R.id.record).performClick();
        idle();
        assertEquals(SummaryFragment.class, screen.current().getClass());
        // The early record press kept video mode, so the video view shows.
        assertEquals(View.VISIBLE, screen.view(R.id.video).getVisibility());

        // Deleting every recorded clip before send makes the encryption step fail.
        for (File taken : screen.activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".mp4"))) assertTrue(taken.delete());
        screen.view(R.id.send).performClick();
        idle();
        assertEquals(screen.activity.getString(R.string.crypt_file_error), dialogMessage());
        // Lets pending work finish, so any upload would be visible to the check below.
        MainScreen.settle();
        // Nothing reached the backend.
        assertEquals(0, api("POST", "api/media/own", user.getApi_token(), "{}").getAsJsonArray("items").size());
    }

    @Test
    public void aCountdownStartedAfterItsExpiryEndsAtOnce() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        boolean[] expired = {false};
        // The end time is half a second in the past, so the counter must fire its callback and
        // stop at zero instead of counting below it.
        new MTimeCounter(text, System.currentTimeMillis() - 500, () -> expired[0] = true).startTimer();
        await(() -> expired[0]);
        assertEquals("00:00", text.getText().toString());
    }

    @Test
    public void aRecycledRowStopsTheCountdownOfItsEarlierSnap() throws Exception {
        postedByAnother("Stary licznik");
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        new Device(user).post(user, "Bez licznika", jpeg());
        screen.open(R.string.menu_snaps_action);
        await(() -> rows(R.id.snap_name).containsAll(Arrays.asList("Stary licznik", "Bez licznika")));
        // Rebinding the row that showed the first snap to the second snap's position imitates
        // recycling.
        RecyclerView.ViewHolder row = snapList().findViewHolderForAdapterPosition(rows(R.id.snap_name).indexOf("Stary licznik"));
        snapList().getAdapter().onBindViewHolder(row, rows(R.id.snap_name).indexOf("Bez licznika"));
        TextView expire = row.itemView.findViewById(R.id.expire);
        // Cleared so that any later write by the earlier snap's timer would show.
        expire.setText("");
        // Over a second of real time, then idle to run any updates posted meanwhile.
        Thread.sleep(1200);
        idle();
        // Still empty: the earlier snap's countdown no longer writes into this row.
        assertEquals("", expire.getText().toString());
    }

    @Test
    public void searchSentBeforeTheFirstAnswerShowsNoSnaps() throws Exception {
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        ((ViewGroup) screen.activity.findViewById(R.id.navigationView)).findViewWithTag(screen.activity.getString(R.string.menu_snaps_action)).performClick();
        screen.activity.getSupportFragmentManager().executePendingTransactions();
        // Search is sent while the first load is still pending.
        screen.view(R.id.send).performClick();
        // The empty view shows, not a list of snaps.
        assertEquals(View.VISIBLE, screen.view(R.id.empty_list).getVisibility());
    }

    @Test
    public void listSearchExpiryRefreshAndEmpty() throws Exception {
        postedByAnother("Parkiet o północy");
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        screen.open(R.string.menu_snaps_action);
        await(() -> rows(R.id.snap_name).contains("Parkiet o północy"));
        int row = rows(R.id.snap_name).indexOf("Parkiet o północy");
        View item = snapList().findViewHolderForAdapterPosition(row).itemView;
        // Author name of the posting account.
        assertEquals("Ola", ((TextView) item.findViewById(R.id.snap_autor)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.expire_container).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String expire = ((TextView) item.findViewById(R.id.expire)).getText().toString();
        // A snap just posted has about 24 hours left; after the wait the counter reads 23:59, or
        // 23:58 if a minute boundary passed since the post.
        assertTrue(expire, expire.startsWith("23:59") || expire.startsWith("23:58"));

        screen.menu(R.id.toolbar_menu_search);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) screen.view(R.id.input)).setText("północy");
        screen.view(R.id.send).performClick();
        idle();
        // The search narrows the rows to the one matching snap.
        assertEquals(Arrays.asList("Parkiet o północy"), rows(R.id.snap_name));
        screen.pull(R.id.refresh);
        // After a refresh the search no longer applies, so other snaps on the backend return as
        // well.
        await(() -> rows(R.id.snap_name).size() > 1);

        // With the register filter, the club 1 snap still shows.
        screen.menu(R.id.toolbar_menu_show_register);
        await(() -> rows(R.id.snap_name).contains("Parkiet o północy"));
        // Moves the user to club 2 on the backend and in the stored preferences, so the register
        // filter should now find nothing.
        api("POST", "api/clubs/register-out/1", user.getApi_token(), CHECK_IN);
        api("POST", "api/clubs/register-in/2", user.getApi_token(), "{\"latitude\":52.2400,\"longitude\":21.0300}");
        UserPreferences.getInstance().setRegisteredInClubId(2);
        screen.menu(R.id.toolbar_menu_show_all);
        MainScreen.settle(); // the two answers would otherwise race each other
        screen.menu(R.id.toolbar_menu_show_register);
        // Club 2 holds no snaps from this test, so the empty view appears.
        await(() -> screen.view(R.id.empty_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nicknameIsAskedBeforeTheFirstSnap() throws Exception {
        // A new token from nanoTime each run, so social login creates a fresh account for the
        // prompt.
        JsonObject social = api("POST", "api/social/login", null, "{\"token\":\"nick-" + System.nanoTime() + "\",\"driver\":\"gp\"}");
        startInClub(Backend.GSON.fromJson(social.get("items"), User.class));
        screen.open(R.string.menu_snaps_action);
        screen.view(R.id.add_snap_container).performClick();
        idle();
        // The nickname prompt comes before the camera.
        assertEquals(screen.activity.getString(R.string.nickname_alert_message), dialogMessage());
        Dialog ask = ShadowDialog.getLatestDialog();
        // Confirming with nothing typed gives the empty-nick error.
        ask.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(screen.activity.getString(R.string.nickname_alert_empty_error), dialogMessage());

        screen.view(R.id.add_snap_container).performClick();
        idle();
        ask = ShadowDialog.getLatestDialog();
        // The dialog's layout is not referenced by id here, so the first EditText in its view tree
        // is taken.
        EditText nick = findEdit((ViewGroup) ask.getWindow().getDecorView());
        nick.setText("Nocny Marek");
        ask.findViewById(android.R.id.button1).performClick();
        await(() -> screen.current() instanceof CameraFragment);
        // The new nick shows in the navigation header.
        assertEquals("Nocny Marek", ((TextView) screen.activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Nocny Marek", api("POST", "api/account/change-nick", user.getApi_token(), "{\"nick\":\"Nocny Marek\"}")
                .getAsJsonObject("items").get("nick").getAsString());
    }

    @Test
    public void aNicknameAnswerAfterLeavingOpensNoCamera() throws Exception {
        // Three entry points: the snaps list, my snaps and, for 0, the club screen's snap button.
        for (int open : new int[]{R.string.menu_snaps_action, R.string.menu_my_snaps_action, 0}) {
            JsonObject social = api("POST", "api/social/login", null, "{\"token\":\"nick-" + System.nanoTime() + "\",\"driver\":\"gp\"}");
            startInClub(Backend.GSON.fromJson(social.get("items"), User.class));
            if (open != 0) {
                screen.open(open);
                screen.view(R.id.add_snap_container).performClick();
            } else { // the club's own snap button
                await(() -> "Klub Neon".equals(screen.text(R.id.title)));
                screen.view(R.id.register_club).performClick();
                idle();
                screen.view(R.id.snap_anim).performClick();
                // Looper time lets the button's delayed action run before the prompt is read.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            idle();
            Dialog ask = ShadowDialog.getLatestDialog();
            findEdit((ViewGroup) ask.getWindow().getDecorView()).setText("Nocny Marek");
            ask.findViewById(android.R.id.button1).performClick();
            // The screen is destroyed right after confirming, before the answer arrives.
            screen.controller.pause().stop().destroy();
            screen = null;
            // The stored nick must still update after the screen is gone.
            await(() -> "Nocny Marek".equals(UserPreferences.getInstance().getUser().getNick()));
        }
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if the tree has
     * none.
     */
    private static EditText findEdit(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            if (child instanceof ViewGroup) {
                EditText found = findEdit((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    private GalleryActivity openFromList(String description) throws Exception {
        await(() -> rows(R.id.snap_name).contains(description));
        snapList().findViewHolderForAdapterPosition(rows(R.id.snap_name).indexOf(description)).itemView.performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // gallery from that intent.
        Intent open = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup();
        return gallery.get();
    }

    private static android.graphics.Bitmap shown(GalleryActivity activity) {
        ImageView photo = activity.findViewById(R.id.photoView);
        // Null until an ImageView holding a bitmap exists, which serves as the sign that
        // decryption finished.
        return photo != null && photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : null;
    }

    @Test
    public void openingASnapDecryptsAndShowsIt() throws Exception {
        postedByAnother("Czerwony kadr");
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        screen.open(R.string.menu_snaps_action);
        GalleryActivity activity = openFromList("Czerwony kadr");
        await(() -> shown(activity) != null);
        // Width 64 matches jpeg(), so the posted image was decrypted and shown.
        assertEquals(64, shown(activity).getWidth());
        gallery.pause().stop().destroy();

        byte[] video = "a short clip".getBytes(StandardCharsets.UTF_8);
        // Bytes that are not a real video; only byte equality after decryption is checked.
        new Device(user).post(user, "Krótki film", video, "video");
        screen.menu(R.id.toolbar_menu_show_all);
        // left for another app before the download answers: the player is still added
        await(() -> rows(R.id.snap_name).contains("Krótki film"));
        snapList().findViewHolderForAdapterPosition(rows(R.id.snap_name).indexOf("Krótki film")).itemView.performClick();
        // The gallery is stopped with its state saved before the download can answer.
        gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(screen.activity).getNextStartedActivity())
                .create().start().resume().pause().saveInstanceState(new android.os.Bundle()).stop();
        // The player fragment is still added once the download ends, even though the activity is
        // stopped.
        await(() -> gallery.get().getSupportFragmentManager().findFragmentByTag("VideoFragment") != null);
        gallery.destroy();
        GalleryActivity player = openFromList("Krótki film");
        File played = new File(player.getFilesDir(), "temp.mp4");
        // Waiting for the length to match avoids reading a half-written temp.mp4.
        await(() -> player.getSupportFragmentManager().findFragmentByTag("VideoFragment") != null && played.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(played.toPath()));
        gallery.pause().stop().destroy();

        // a local video turned with the device keeps one player
        GalleryActivity.start(screen.activity, played, true);
        gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(screen.activity).getNextStartedActivity()).setup();
        // recreate acts like a device rotation; a single VideoFragment afterwards means the
        // restored player was not doubled.
        gallery.recreate();
        idle();
        int players = 0;
        for (android.support.v4.app.Fragment f : gallery.get().getSupportFragmentManager().getFragments())
            if ("VideoFragment".equals(f.getTag())) players++;
        assertEquals(1, players);
    }

    @Test
    public void aSnapThatCannotBeDecryptedShowsTheError() throws Exception {
        postedByAnother("Obcy klucz");
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        screen.open(R.string.menu_snaps_action);
        // a device key the backend never saw, holding the registered token
        CryptHelper foreign = new CryptHelper();
        // Only the token is copied, so the backend wraps for the registered key and this helper
        // cannot unwrap.
        foreign.setToken(screen.activity.getCryptHelper().getToken());
        ((SnapApplication) screen.activity.getApplication()).setCryptHelper(foreign);
        GalleryActivity activity = openFromList("Obcy klucz");
        // The decrypt_error dialog appears.
        await(() -> activity.getString(R.string.decrypt_error).equals(dialogMessage()));
        gallery.pause().stop().destroy();

        // with the right key again the snap shows: the failure was not kept
        ((SnapApplication) screen.activity.getApplication()).setCryptHelper(screen.activity.getCryptHelper());
        GalleryActivity again = openFromList("Obcy klucz");
        await(() -> shown(again) != null);
        // Width 64 again: a successful reopen shows the posted image.
        assertEquals(64, shown(again).getWidth());
    }

    @Test
    public void mySnapsOpensTheLocalCopy() throws Exception {
        startInClub(Backend.register("Ala", Backend.newEmail(), "secret1"));
        screen.open(R.string.menu_snaps_action);
        sendFromCamera(false, "Moje zdjęcie");
        screen.open(R.string.menu_my_snaps_action);
        await(() -> rows(R.id.snap_name).contains("Moje zdjęcie"));
        snapList().findViewHolderForAdapterPosition(rows(R.id.snap_name).indexOf("Moje zdjęcie")).itemView.performClick();
        await(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen.activity).getNextStartedActivity();
        gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup();
        await(() -> shown(gallery.get()) != null);
        // The local copy is the saved 1080-wide photo, not a downloaded image.
        assertEquals(1080, shown(gallery.get()).getWidth());
        // Kept copies end in a newline followed by the extension.
        File kept = screen.activity.getFilesDir().listFiles((dir, name) -> name.endsWith("\n.jpg"))[0];
        // The kept file must equal the server's ciphertext for the only own snap.
        assertArrayEquals(new Device(user).download(user, api("POST", "api/media/own", user.getApi_token(), "{}")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsLong())[1], Files.readAllBytes(kept.toPath()));

        // a download refused after the screen was left shows nothing
        screen.activity.getCryptHelper().setToken("unknown");
        // The tap goes out with the unknown token, and the screen is destroyed before the answer.
        snapList().findViewHolderForAdapterPosition(rows(R.id.snap_name).indexOf("Moje zdjęcie")).itemView.performClick();
        screen.controller.pause().stop().destroy();
        screen = null;
        MainScreen.settle();
        // After everything settles, no dialog was raised for the refused download.
        assertNull(dialogMessage());
    }
}
