/*
 * Exercises the settings screen of a signed-in user: profile fields, the two notification
 * checkboxes, changing the avatar through the image picker, and deleting the account. serverUser
 * reads the server's copy of the user by logging in again, so saved settings are checked on both
 * sides. For the avatar, openPicker clicks the avatar button, keeps the started intent in pick and
 * builds the picker activity. click then taps a grid cell, and avatarIsUploadedAndShown feeds the
 * picker's result back to Settings through pick before polling the server and the image view.
 * Images answers MediaStore queries with one row holding a file path, so the picker has a picture
 * to offer.
 */
package pl.wm.snapclub;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pl.wm.snapclub.libs.image_selector.MultiImageSelectorActivity;
import pl.wm.snapclub.modules.settings.SSettingsFragment;
import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.wm.snapclub.Backend.api;
import static pl.wm.snapclub.Backend.await;
import static pl.wm.snapclub.Backend.signedIn;
import static pl.wm.snapclub.MainScreen.idle;

public class SettingsTest extends AppTest {
    private User user;
    /**
     * Set by openPicker. It must be set before avatarIsUploadedAndShown, which hands the picker's
     * result back against this intent.
     */
    private ShadowActivity.IntentForResult pick;

    /**
     * Also assigns user, which serverUser and the delete test read.
     */
    private void openSettings() throws Exception {
        user = signedIn();
        screen = MainScreen.start();
        screen.open(R.string.menu_settings_action);
        assertEquals(SSettingsFragment.class, screen.current().getClass());
    }

    /**
     * Logs in again with the signed-in email and the fixed test password, then parses the items
     * object of the answer into a User.
     */
    private User serverUser() throws Exception {
        return Backend.GSON.fromJson(api("POST", "api/login", null,
                "{\"email\":\"" + user.getEmail() + "\",\"password\":\"secret1\"}").get("items"), User.class);
    }

    @Test
    public void profileShowsAndNotificationScopeIsSaved() throws Exception {
        openSettings();
        assertEquals(user.getEmail(), screen.text(R.id.user_email));
        assertEquals(user.getNick(), screen.text(R.id.user_name));
        // A user without an avatar shows the placeholder drawable.
        assertEquals(R.drawable.user_placeholder, shadowOf(((ImageView) screen.view(R.id.user_image)).getDrawable()).getCreatedFromResId());

        CheckBox all = (CheckBox) screen.view(R.id.check_notifications_all);
        CheckBox favourite = (CheckBox) screen.view(R.id.check_notifications_favorite);
        // Each checkbox change must reach both the stored user and the server, hence the polling
        // on both.
        all.setChecked(true);
        await(() -> UserPreferences.getInstance().getUser().isAllclubs() && serverUser().isAllclubs());
        favourite.setChecked(true);
        // The two scopes exclude each other: checking favourites unchecks "all" on screen, and the
        // server then reports likeclubs set and allclubs cleared.
        assertFalse(all.isChecked());
        await(() -> UserPreferences.getInstance().getUser().isLikeclubs() && serverUser().isLikeclubs() && !serverUser().isAllclubs());

        // Leaving settings and coming back rebuilds the checkboxes from the saved state.
        screen.open(R.string.menu_about_app_action);
        screen.open(R.string.menu_settings_action);
        assertTrue(((CheckBox) screen.view(R.id.check_notifications_favorite)).isChecked());
        assertFalse(((CheckBox) screen.view(R.id.check_notifications_all)).isChecked());
    }

    /** The device's image store, holding one picture. */
    public static class Images extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric. It is set before the
         * provider is registered.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row with only the DATA column set to path, whatever the uri,
            // selection or order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the picker from Settings → "Zmień zdjęcie". */
    private ActivityController<MultiImageSelectorActivity> openPicker() {
        // Permissions are granted first so the avatar button starts the picker instead of asking
        // for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        screen.view(R.id.avatar_button).performClick();
        pick = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is built from the very intent Settings started, so any extras it reads are
        // the real ones.
        return Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup();
    }

    private static void click(ActivityController<MultiImageSelectorActivity> picker, int position) {
        GridView grid = (GridView) shadowOf(picker.get()).getContentView();
        // The grid has no item views until they are populated, so a click by position needs this
        // first.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(position);
    }

    /** The picker's answer reaches Settings, which uploads the image as the avatar and shows it. */
    private void avatarIsUploadedAndShown(ActivityController<MultiImageSelectorActivity> picker, String path) throws Exception {
        // A pick finishes the picker. Its result carries the chosen paths as a list under
        // "select_result", and the first entry must be the expected file.
        assertTrue(picker.get().isFinishing());
        Intent result = shadowOf(picker.get()).getResultIntent();
        ArrayList<String> picked = result.getStringArrayListExtra("select_result");
        assertEquals(path, picked.get(0));

        // Hands the picker's answer to Settings as a successful result of the intent it started.
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        await(() -> serverUser().getAvatar().length() > 0 && UserPreferences.getInstance().getUser().hasAvatar());
        // The avatar address the server reports must serve bytes that decode as an image.
        byte[] stored = Backend.call("GET", serverUser().getAvatar(), null, null, null, null);
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length));
        ImageView avatar = (ImageView) screen.view(R.id.user_image);
        // The view must end up showing a bitmap rather than the placeholder.
        await(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.user_placeholder);
    }

    /**
     * Writes a 200x100 solid blue JPEG at quality 90. The stream is closed even if compressing
     * fails, so the caller passes ownership of it.
     */
    private static void writePhoto(OutputStream out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    @Test
    public void avatarPickedIsUploadedAndShown() throws Exception {
        openSettings();
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        writePhoto(new FileOutputStream(picture));
        Images.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);

        ActivityController<MultiImageSelectorActivity> picker = openPicker();
        click(picker, 1);
        avatarIsUploadedAndShown(picker, picture.getAbsolutePath());
    }

    @Test
    public void avatarTakenWithTheCameraCellIsUploaded() throws Exception {
        openSettings();
        ActivityController<MultiImageSelectorActivity> picker = openPicker();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera");
        click(picker, 0);
        Intent capture = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertEquals(1, folder.list().length);
        // Cancelling leaves the picker open and deletes the empty file made for the capture.
        shadowOf(picker.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertFalse(picker.get().isFinishing());
        assertEquals(0, folder.list().length);

        click(picker, 0);
        capture = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        // On the second try the photo is written through the content URI of the app's file
        // provider, and the OK result uploads the one file now in the folder.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().startsWith("content://pl.wm.snapclub.fileprovider/camera/"));
        writePhoto(picker.get().getContentResolver().openOutputStream(output));
        shadowOf(picker.get()).receiveResult(capture, Activity.RESULT_OK, null);
        avatarIsUploadedAndShown(picker, folder.listFiles()[0].getAbsolutePath());
    }

    @Test
    public void deleteAccountReturnsToSignIn() throws Exception {
        openSettings();
        screen.view(R.id.remove_account_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(() -> screen.activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserPreferences.getInstance().hasUser());
        assertFalse(api("POST", "api/login", null, "{\"email\":\"" + user.getEmail() + "\",\"password\":\"secret1\"}").get("success").getAsBoolean());
    }
}
