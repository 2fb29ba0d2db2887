/*
 * Starts SnapActivity under Robolectric and drives it as a user would: through the drawer, the
 * toolbar menu and GPS fixes. Most actions end by draining the main looper with idle, so posted
 * work runs before the caller asserts. view, text and pull look up views in the current fragment
 * only, while title reads the activity's title view. close lets pending answers arrive, then
 * pauses, stops and destroys the activity.
 */
package pl.wm.snapclub;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.wm.snapclub.base.BaseFragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen of a signed-in user, driven as a user would: the drawer, the toolbar, location. */
final class MainScreen {
    final ActivityController<SnapActivity> controller;
    final SnapActivity activity;

    private MainScreen(Intent intent) {
        // setup takes the activity through create, start, resume and visible before idle runs the
        // work they posted.
        controller = Robolectric.buildActivity(SnapActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    static MainScreen start() {
        return new MainScreen(new Intent());
    }

    static MainScreen start(Intent intent) {
        return new MainScreen(intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the location permissions and sends a GPS fix, as the device would. */
    static void locationAt(double latitude, double longitude) {
        // Permissions are granted on every call, so the app's permission checks pass even for the
        // first fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Both the wall clock and the elapsed-realtime clock carry the current time, so the fix is
        // new by either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow sends the fix to registered listeners; idle then runs what they posted.
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** The text of one view in each row of a list that shows on screen. */
    static java.util.List<String> rows(android.support.v7.widget.RecyclerView recycler, int textId) {
        idle();
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            android.support.v7.widget.RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            // Rows without a holder are off screen and are skipped, so the result can be shorter
            // than the item count.
            if (holder != null) texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    void open(int action) {
        // Drawer items are found by a tag equal to the action's string, and assertNotNull fails if
        // none matches.
        View item = ((ViewGroup) activity.findViewById(R.id.navigationView)).findViewWithTag(activity.getString(action));
        assertNotNull(item);
        item.performClick();
        idle();
    }

    BaseFragment current() {
        return activity.getCurrentFragment();
    }

    View view(int id) {
        return current().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** Pulls a list down as a user does; the layout keeps its listener private. */
    void pull(int id) throws Exception {
        // The support SwipeRefreshLayout keeps its refresh listener in the private field
        // mListener. Calling onRefresh on it directly runs the same reload a pull would.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(view(id))).onRefresh();
        idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Lets the answers still on their way arrive while the screen is up. */
    static void settle() throws InterruptedException {
        // Five 50 ms sleeps, each followed by idle, give about 250 ms for results from other
        // threads to post to the main looper and be run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    void close() throws InterruptedException {
        settle();
        controller.pause().stop().destroy();
    }
}
