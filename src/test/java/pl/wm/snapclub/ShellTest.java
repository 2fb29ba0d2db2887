/*
 * Covers the main activity's shell rather than any one list: drawer navigation and toolbar
 * styling, back and logout handling, alert events posted on EventBus, push messages handled by
 * LFirebaseMessagingService, the regulations link, retrying the key exchange and the keyboard
 * listener. Most tests sign in and call start, which starts MainScreen with a given intent and
 * stores it in the screen field inherited from AppTest. The push tests drive the messaging service
 * directly and read what it posted to the NotificationManager. One push test then starts the
 * activity from the notification's saved intent.
 */
package pl.wm.snapclub;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.HashMap;
import java.util.Map;

import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.KeyboardManager;
import pl.wm.snapclub.model.EventAlert;
import pl.wm.snapclub.modules.about_app.AboutAppFragment;
import pl.wm.snapclub.modules.clubs.ClubListFragment;
import pl.wm.snapclub.modules.coupon.CouponListFragment;
import pl.wm.snapclub.modules.fcm.LFirebaseMessagingService;
import pl.wm.snapclub.modules.map.ClubMapFragment;
import pl.wm.snapclub.modules.notification.NotificationFragment;
import pl.wm.snapclub.modules.party.PartyListFragment;
import pl.wm.snapclub.modules.settings.SSettingsFragment;
import pl.wm.snapclub.modules.snaps.SnapsListFragment;
import pl.wm.snapclub.modules.snaps.my_snaps.MySnapsListFragment;
import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.wm.snapclub.Backend.await;
import static pl.wm.snapclub.Backend.dialogMessage;
import static pl.wm.snapclub.Backend.signedIn;

public class ShellTest extends AppTest {


    /**
     * The intent decides where the activity opens; an empty one gives the home screen.
     */
    private SnapActivity start(Intent intent) {
        screen = MainScreen.start(intent);
        return screen.activity;
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() throws Exception {
        // The drawer header shows the signed-in user's nick and email.
        User user = signedIn();
        SnapActivity activity = start(new Intent());
        assertEquals(user.getNick(), ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals(user.getEmail(), ((TextView) activity.findViewById(R.id.user_email)).getText().toString());

        // Each row holds a drawer action, the fragment class it must open and the string resource
        // of the title it must show.
        Object[][] items = {
                {R.string.menu_map_action, ClubMapFragment.class, R.string.menu_map_name},
                {R.string.menu_clubs_action, ClubListFragment.class, R.string.title_clubs_list},
                {R.string.menu_my_clubs_action, ClubListFragment.class, R.string.title_clubs_list},
                {R.string.menu_party_action, PartyListFragment.class, R.string.menu_party_name},
                {R.string.menu_snaps_action, SnapsListFragment.class, R.string.menu_snaps_name},
                {R.string.menu_my_snaps_action, MySnapsListFragment.class, R.string.menu_my_snaps_name},
                {R.string.menu_coupon_action, CouponListFragment.class, R.string.menu_coupon_name},
                {R.string.menu_settings_action, SSettingsFragment.class, R.string.menu_settings_name},
                {R.string.menu_about_app_action, AboutAppFragment.class, R.string.menu_about_app_name},
        };
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int actions = 0;
        for (Object[] item : items) {
            screen.open((Integer) item[0]);
            BaseFragment current = activity.getCurrentFragment();
            assertEquals(item[1], current.getClass());
            assertEquals(activity.getString((Integer) item[2]), screen.title());
            // The title is shown through screen.title(), while the toolbar's own title stays
            // empty.
            assertEquals("", String.valueOf(toolbar.getTitle()));
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView) {
                    android.view.ViewGroup menu = (android.view.ViewGroup) toolbar.getChildAt(i);
                    for (int j = 0; j < menu.getChildCount(); j++) {
                        // The pre-increment counts every text action in the toolbar menu before
                        // checking that its color is white. The check after the loop needs at
                        // least one across all screens, so the color check cannot pass on empty
                        // menus.
                        if (menu.getChildAt(j) instanceof TextView && ++actions > 0) {
                            assertEquals(android.graphics.Color.WHITE, ((TextView) menu.getChildAt(j)).getCurrentTextColor());
                        }
                    }
                }
            }
        }
        assertTrue(actions > 0);
        // The key exchange must have finished, leaving the crypt helper with a token.
        await(() -> activity.getCryptHelper() != null && activity.getCryptHelper().getToken() != null);
    }

    @Test
    public void adCountdownOutlivesTheListScreen() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        screen.open(R.string.menu_clubs_action);
        screen.open(R.string.menu_settings_action);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertEquals(SSettingsFragment.class, activity.getCurrentFragment().getClass());
    }

    @Test
    public void backOnHomeAsksToCloseTheApp() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.close_app), dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutFromTheDrawerForgetsTheUser() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        screen.open(R.string.menu_logout_action);
        assertFalse(UserPreferences.getInstance().hasUser());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unauthorizedAnswerLogsOut() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        // Swaps the stored user for one with a stale token. The request made on opening the clubs
        // list must then log out and return to sign-in.
        UserPreferences.getInstance().login(Backend.GSON.fromJson("{\"email\":\"x@clubs.example\",\"api_token\":\"stale\"}", User.class));
        screen.open(R.string.menu_clubs_action);
        await(activity::isFinishing);
        assertFalse(UserPreferences.getInstance().hasUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAlertsShowTheirMessageOrTheCode() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        EventBus.getDefault().post(new EventAlert("Komunikat", 402));
        assertEquals("Komunikat", dialogMessage());
        EventBus.getDefault().post(new EventAlert("", 402));
        assertTrue(dialogMessage().startsWith("Kod: 402"));
        assertTrue(UserPreferences.getInstance().hasUser());
    }

    @Test
    public void pushShowsANotificationThatOpensTheNotificationScreen() throws Exception {
        signedIn();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Nowa impreza");
        data.put("body", "Dziś o 22:00");
        data.put("notification_id", "7");
        Robolectric.buildService(LFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, null));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertNotNull(notification);
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        SnapActivity activity = start(pending.getSavedIntent());
        assertEquals(NotificationFragment.class, activity.getCurrentFragment().getClass());
        assertEquals("Nowa impreza", ((TextView) activity.getCurrentFragment().getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Dziś o 22:00", ((TextView) activity.getCurrentFragment().getView().findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void pushWithANotificationBlockIsPostedInTheAppChannel() {
        Robolectric.buildService(LFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("Klub", "Zapraszamy")));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void pushWithoutIdShowsNothing() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Bez numeru");
        Robolectric.buildService(LFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, null));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void regulationsOpenTheExternalViewer() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        screen.open(R.string.menu_regulations_action);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getData().toString().contains("regulamin"));
    }

    @Test
    public void aRefusedKeyExchangeIsSentAgainAfterFiveSeconds() throws Exception {
        signedIn();
        SnapActivity activity = start(new Intent());
        await(() -> activity.getCryptHelper() != null && activity.getCryptHelper().getToken() != null);
        int[] sent = {0};
        activity.createCryptHelper(new CryptHelper() {
            @Override
            public String getStringPublicKey() {
                sent[0]++;
                return "bad";
            }
        });
        // Settling several times sends the bad key once, with no immediate retry. Only after five
        // seconds of looper time is it sent a second time.
        for (int i = 0; i < 4; i++) MainScreen.settle();
        assertEquals(1, sent[0]);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        await(() -> sent[0] == 2);
    }

    @Test
    public void keyboardListenerFollowsTheRecreatedScreenAndAttachesAgain() throws Exception {
        signedIn();
        int[] calls = {0};
        KeyboardManager.KeyboardActions actions = new KeyboardManager.KeyboardActions() {
            @Override
            public void onShowKeyboard(int keyboardHeight) {
                calls[0]++;
            }

            @Override
            public void onHideKeyboard() {
                calls[0]++;
            }
        };
        KeyboardManager.getInstance(start(new Intent()), actions);
        screen.close();
        SnapActivity recreated = start(new Intent());
        KeyboardManager manager = KeyboardManager.getInstance(recreated, actions);
        manager.attachKeyboardListeners();
        manager.detachKeyboardListeners();
        manager.attachKeyboardListeners();
        // One layout pass gives exactly one callback. A count of two would mean a duplicate
        // registration, and zero would mean the listener still follows the closed activity.
        recreated.findViewById(R.id.rootLayout).getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, calls[0]);
    }
}
