/*
 * Drives the party and coupon screens of the app and checks what the user sees. Each UI test first
 * calls start to sign a user in, fix the device location and start MainScreen into the screen
 * field inherited from AppTest. It then opens a screen from the drawer and polls with await until
 * the list shows the expected rows. Only after that does it filter, search, pull to refresh or
 * open a detail. The coupon tests also cover redeeming: the confirmation countdown, how it
 * survives leaving and reopening the coupon, and the refusal of a second redeem. One test checks
 * only how a filter request's location is serialized.
 */
package pl.wm.snapclub;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.wm.snapclub.api.Client;
import pl.wm.snapclub.api.request.FilterRequest;
import pl.wm.snapclub.api.request.LocationRequest;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;
import pl.wm.snapclub.modules.coupon.CouponInfoFragment;
import pl.wm.snapclub.modules.coupon.CouponListFragment;
import pl.wm.snapclub.modules.party.PartyInfoFragment;
import pl.wm.snapclub.modules.party.PartyListFragment;
import pl.wm.snapclub.user.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.wm.snapclub.Backend.await;
import static pl.wm.snapclub.Backend.dialogMessage;
import static pl.wm.snapclub.Backend.signedIn;
import static pl.wm.snapclub.MainScreen.idle;
import static pl.wm.snapclub.MainScreen.locationAt;
import static pl.wm.snapclub.MainScreen.rows;

public class PartyCouponTest extends AppTest {
    /**
     * Kept so a test can call the API directly with this user's token.
     */
    private User user;

    /**
     * Must run before any other helper, because it assigns both user and screen.
     */
    private void start() throws Exception {
        user = signedIn();
        // The location is set both before and after the screen starts, so reads made during
        // start-up and reads made later see the same point.
        locationAt(ClubsTest.NEAR, ClubsTest.LNG);
        screen = MainScreen.start();
        locationAt(ClubsTest.NEAR, ClubsTest.LNG);
    }

    private RecyclerView list(int id) {
        return (RecyclerView) screen.view(id);
    }

    /**
     * Polls until an adapter is attached and the given text column matches the expected titles in
     * order. The null check keeps rows from reading a recycler that has no adapter yet.
     */
    private void awaitRows(RecyclerView recycler, int textId, List<String> expected) throws Exception {
        await(() -> recycler.getAdapter() != null && rows(recycler, textId).equals(expected));
    }

    /** Chooses a category once the filter menu lists them, as the user sees them. */
    private void filter(int id) throws Exception {
        // The options menu is null until the activity builds it, and its filter submenu fills in
        // later, so the click waits until the wanted item exists.
        await(() -> {
            android.view.Menu menu = shadowOf(screen.activity).getOptionsMenu();
            return menu != null && menu.findItem(R.id.toolbar_menu_filter).getSubMenu().findItem(id) != null;
        });
        screen.menu(id);
    }

    /**
     * Opens the search box, types the text and sends it, then idles so the filtered list is in
     * place when this returns.
     */
    private void search(String text) {
        screen.menu(R.id.toolbar_menu_search);
        // One second of main-looper time lets the search input appear before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) screen.view(R.id.input)).setText(text);
        screen.view(R.id.send).performClick();
        idle();
    }

    @Test
    public void partiesNearFirstFilterSearchAndOpen() throws Exception {
        start();
        screen.open(R.string.menu_party_action);
        RecyclerView parties = list(R.id.party_list);
        List<String> all = Arrays.asList("Noc elektroniki", "Wieczór jazzowy", "Rejs z muzyką");
        awaitRows(parties, R.id.event_name, all);
        // The nearest party comes first, and its distance is shown as "33 m".
        assertEquals("33 m", rows(parties, R.id.distance).get(0));

        // Category 1 narrows the three parties to the jazz evening alone.
        filter(1);
        awaitRows(parties, R.id.event_name, Collections.singletonList("Wieczór jazzowy"));
        screen.activity.invalidateOptionsMenu(); // a menu built again still lists the types
        idle();
        // Choosing the group's own id brings back all three parties.
        filter(PartyListFragment.GROUP_ID);
        awaitRows(parties, R.id.event_name, all);

        // Searching "port" leaves only the cruise. Pull-to-refresh then drops the search and
        // reloads the full list.
        search("port");
        assertEquals(Collections.singletonList("Rejs z muzyką"), rows(parties, R.id.event_name));
        screen.pull(R.id.refresh);
        awaitRows(parties, R.id.event_name, all);

        // Opening the first row shows its detail in PartyInfoFragment, with the club, type, date,
        // description and the same distance as the list.
        parties.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(PartyInfoFragment.class, screen.current().getClass());
        assertEquals("Noc elektroniki", screen.title());
        assertEquals("Klub Neon", screen.text(R.id.party_name));
        assertEquals("Impreza taneczna", screen.text(R.id.type));
        assertEquals("10.01.30, 22:00", screen.text(R.id.date));
        assertEquals("Całą noc DJ-e.", screen.text(R.id.description));
        assertEquals("33 m", screen.text(R.id.distance));

        // The note action in the toolbar leads on to the info screen of the party's club.
        screen.menu(R.id.toolbar_menu_party_note);
        await(() -> screen.current() instanceof ClubInfoFragment);
        assertEquals("Klub Neon", screen.title());
    }

    @Test
    public void sendBeforeTypingKeepsTheWholeList() throws Exception {
        start();
        screen.open(R.string.menu_party_action);
        RecyclerView parties = list(R.id.party_list);
        awaitRows(parties, R.id.event_name, Arrays.asList("Noc elektroniki", "Wieczór jazzowy", "Rejs z muzyką"));
        screen.menu(R.id.toolbar_menu_search);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.view(R.id.send).performClick();
        idle();
        assertEquals(3, parties.getAdapter().getItemCount());
    }

    @Test
    public void partyFilterCarriesThePosition() {
        String json = ((Client<?>) pl.wm.snapclub.api.Connection.get().getClient()).getGson()
                .toJson(new FilterRequest(null, null, new LocationRequest(52.23, 21.01)));
        assertTrue(json, json.contains("\"location\":{\"latitude\":52.23,\"longitude\":21.01}"));
    }

    @Test
    public void couponsFilterSearchAndRefresh() throws Exception {
        start();
        screen.open(R.string.menu_coupon_action);
        RecyclerView coupons = list(R.id.coupon_list);
        List<String> all = Arrays.asList("Drugi drink gratis", "Tańsze wejście", "Wejście bez kolejki");
        await(() -> coupons.getAdapter() != null && new java.util.HashSet<>(rows(coupons, R.id.title)).equals(new java.util.HashSet<>(all)));
        int row = rows(coupons, R.id.title).indexOf("Tańsze wejście");
        View cheaper = coupons.findViewHolderForAdapterPosition(row).itemView;
        // For a coupon with a unit, the amount and the unit text appear in separate views,
        // together with the club name.
        assertEquals("10zł", ((TextView) cheaper.findViewById(R.id.procent)).getText().toString());
        assertEquals("na bilet", ((TextView) cheaper.findViewById(R.id.subprocent)).getText().toString());
        assertEquals("Klub Jazz", ((TextView) cheaper.findViewById(R.id.club)).getText().toString());

        filter(1);
        awaitRows(coupons, R.id.title, Collections.singletonList("Drugi drink gratis"));
        // The -111 filter id brings all three coupons back.
        filter(-111);
        await(() -> rows(coupons, R.id.title).size() == 3);

        // Searching "bez kol" keeps only the queue-skip coupon, and a refresh restores all three.
        search("bez kol");
        assertEquals(Collections.singletonList("Wejście bez kolejki"), rows(coupons, R.id.title));
        screen.pull(R.id.refresh);
        await(() -> rows(coupons, R.id.title).size() == 3);
    }

    /**
     * Shared by the redeem tests. It waits until the title is listed, clicks the row at that
     * title's current position and returns the detail fragment that opens.
     */
    private CouponInfoFragment openCoupon(String title) throws Exception {
        screen.open(R.string.menu_coupon_action);
        RecyclerView coupons = list(R.id.coupon_list);
        await(() -> coupons.getAdapter() != null && rows(coupons, R.id.title).contains(title));
        coupons.findViewHolderForAdapterPosition(rows(coupons, R.id.title).indexOf(title)).itemView.performClick();
        idle();
        return (CouponInfoFragment) screen.current();
    }

    @Test
    public void redeemCountsDownAcrossReopeningThenTimesUp() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour offset
        try {
            start();
            openCoupon("Drugi drink gratis");
            assertEquals("50% na drinki", screen.text(R.id.procent));
            screen.view(R.id.yes).performClick();
            // Right after confirming, the counter reads 05:00 or has dropped into the 04:5x range.
            await(() -> screen.text(R.id.counter).startsWith("04:5") || screen.text(R.id.counter).equals("05:00"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }

        screen.activity.onBackPressed();
        idle();
        // Real time passes while the coupon is closed. On reopening, the counter is shown in place
        // of the yes/no buttons and, one idled second later, is below 04:59, so it resumes from
        // the stored end rather than restarting.
        Thread.sleep(1100);
        openCoupon("Drugi drink gratis");
        assertEquals(View.VISIBLE, screen.view(R.id.counter_container).getVisibility());
        assertEquals(View.GONE, screen.view(R.id.buttons_container).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.text(R.id.counter), screen.text(R.id.counter).compareTo("04:59") < 0);

        // Idling past the five minutes ends the countdown with the time-up dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(screen.activity.getString(R.string.coupon_time_up), dialogMessage());
    }

    @Test
    public void leavingBeforeTheRedeemAnswerStartsNoCountdownButKeepsItsEnd() throws Exception {
        start();
        openCoupon("Drugi drink gratis");
        screen.view(R.id.yes).performClick();
        screen.controller.pause().stop().destroy();
        MainScreen.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertNull(dialogMessage());

        screen = MainScreen.start();
        openCoupon("Drugi drink gratis");
        assertEquals(View.VISIBLE, screen.view(R.id.counter_container).getVisibility());
    }

    @Test
    public void couponWithoutUnitThenNoGoesBackAndASecondRedeemIsRefused() throws Exception {
        start();
        openCoupon("Wejście bez kolejki");
        assertEquals("VIP wejście", screen.text(R.id.procent));
        screen.view(R.id.no).performClick();
        idle();
        assertEquals(CouponListFragment.class, screen.current().getClass());

        // Coupon 3 is redeemed through the API with the user's token, so the app's own later
        // redeem gets the already-used message as a dialog.
        Backend.api("POST", "api/coupons/realize/3", user.getApi_token(), null);
        openCoupon("Wejście bez kolejki");
        screen.view(R.id.yes).performClick();
        await(() -> "Ten kupon został już wykorzystany".equals(dialogMessage()));
    }
}
