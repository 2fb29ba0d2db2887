/*
 * Robolectric tests that drive a signed-in user's club screens through MainScreen and check what
 * they show against the server's HTTP API. Most tests sign a user in with Backend.signedIn, send a
 * GPS fix with locationAt and then start the main screen into the inherited screen field, so that
 * distance ordering and the 50 m check-in rule see a known position; startAt bundles these steps.
 * The helpers wait for the club list, open a row, pick a club tab's child fragment and collect
 * every TextView text under a view. Tests use them to compare the screens with server state such
 * as the checked-in club, favourites and user counts.
 */
package pl.wm.snapclub;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;
import pl.wm.snapclub.modules.clubs.ClubListAdapter;
import pl.wm.snapclub.modules.clubs.ClubListFragment;
import pl.wm.snapclub.modules.clubs.contact.ClubContactFragment;
import pl.wm.snapclub.modules.clubs.menu.ClubMenuFragment;
import pl.wm.snapclub.modules.home.HomeFragment;
import pl.wm.snapclub.modules.coupon.CouponListFragment;
import pl.wm.snapclub.modules.map.ClubMapFragment;
import pl.wm.snapclub.modules.map.MarkerIconCreator;
import pl.wm.snapclub.modules.party.PartyListFragment;
import pl.wm.snapclub.modules.snaps.SnapsListFragment;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.wm.snapclub.Backend.api;
import static pl.wm.snapclub.Backend.await;
import static pl.wm.snapclub.Backend.dialogMessage;
import static pl.wm.snapclub.Backend.signedIn;
import static pl.wm.snapclub.MainScreen.idle;
import static pl.wm.snapclub.MainScreen.locationAt;

public class ClubsTest extends AppTest {
    // Klub Neon is at 52.2297, 21.0122 in the seed data; these points are 33 m and 145 m from it
    static final double NEAR = 52.2300, FAR = 52.2310, LNG = 21.0122;
    /** The body that checks a user into Klub Neon from NEAR. */
    static final String CHECK_IN = "{\"latitude\":52.2300,\"longitude\":21.0122}";

    /**
     * Set by startAt, or directly by a test. Its api_token authorises the direct server calls,
     * such as registeredClub.
     */
    private User user;

    /**
     * The fix is sent before the activity starts, so a position already exists when it first asks.
     * It is sent again afterwards, so listeners registered while the activity started get an
     * update.
     */
    private void startAt(double latitude) throws Exception {
        user = signedIn();
        locationAt(latitude, LNG);
        screen = MainScreen.start();
        locationAt(latitude, LNG);
    }

    /**
     * Tests read items.id when the user is checked in, and a JSON null items when not.
     */
    private JsonObject registeredClub() throws Exception {
        return api("GET", "api/account/register/club", user.getApi_token(), null);
    }

    /**
     * Reads the adapter's list rather than the row views, so rows off screen count too and the
     * order is the adapter's order.
     */
    private List<String> names(RecyclerView recycler) {
        List<String> names = new ArrayList<>();
        for (Club club : ((ClubListAdapter) recycler.getAdapter()).getList()) names.add(club.getName());
        return names;
    }

    /**
     * Waits until the adapter exists and holds exactly count items. It then drains the main looper
     * so view holders are laid out for findViewHolderForAdapterPosition.
     */
    private RecyclerView clubList(int count) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.view(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == count);
        idle();
        return recycler;
    }

    /**
     * Assumes the three seed clubs. With the fix at NEAR, rows 0, 1 and 2 are Klub Neon, Klub Jazz
     * and Klub Port.
     */
    private ClubInfoFragment openClub(int row) throws Exception {
        RecyclerView recycler = clubList(3);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        await(() -> screen.current() instanceof ClubInfoFragment);
        return (ClubInfoFragment) screen.current();
    }

    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        startAt(NEAR);
        Object[][] tiles = {{R.id.home_item_text_coupon, CouponListFragment.class}, {R.id.home_item_text_party, PartyListFragment.class},
                {R.id.home_item_text_map, ClubMapFragment.class}, {R.id.home_item_text_foto, SnapsListFragment.class}};
        for (Object[] tile : tiles) {
            // Pops everything above the back-stack entry named HomeFragment but keeps that entry
            // (flag 0). Each tile is therefore clicked from home, not from the screen the previous
            // tile opened.
            screen.activity.getSupportFragmentManager().popBackStackImmediate("HomeFragment", 0);
            screen.view((Integer) tile[0]).performClick();
            idle();
            // Compares exact classes, so a subclass of the expected fragment fails.
            assertEquals(tile[1], screen.current().getClass());
        }
    }

    @Test
    public void homeCardOfTheCheckedInClubOpensIt() throws Exception {
        user = signedIn();
        // The check-in exists on the server before the app starts, so the home screen loads it and
        // titles its club card with Klub Neon.
        api("POST", "api/clubs/register-in/1", user.getApi_token(), CHECK_IN);
        locationAt(NEAR, LNG);
        screen = MainScreen.start();
        await(() -> "Klub Neon".equals(screen.text(R.id.title)));
        screen.view(R.id.register_club).performClick();
        idle();
        assertEquals(ClubInfoFragment.class, screen.current().getClass());
        assertEquals("Klub Neon", screen.title());
    }

    @Test
    public void homeCardShowsAtFullAlphaWhenNotAnimated() throws Exception {
        startAt(NEAR);
        // With no check-in, the card waits hidden at alpha 0. The test then checks in on the
        // server and reloads the card with animation off, expecting it fully visible at once, with
        // no fade.
        await(() -> screen.view(R.id.register_club).getAlpha() == 0);
        api("POST", "api/clubs/register-in/1", user.getApi_token(), CHECK_IN);
        UserPreferences.getInstance().setAnimateHome(false);
        ((HomeFragment) screen.current()).initClub();
        await(() -> "Klub Neon".equals(screen.text(R.id.title)));
        assertEquals(android.view.View.VISIBLE, screen.view(R.id.register_club).getVisibility());
        // A delta of 0 demands exactly 1.0, not a value part-way through a fade.
        assertEquals(1, screen.view(R.id.register_club).getAlpha(), 0);
    }

    @Test
    public void clubListNearestFirstSearchAndOpen() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        RecyclerView recycler = clubList(3);
        // Nearest first: Klub Neon is 33 m from NEAR, which is the distance text checked next.
        assertEquals(java.util.Arrays.asList("Klub Neon", "Klub Jazz", "Klub Port"), names(recycler));
        assertEquals("33 m", ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.distance)).getText().toString());

        screen.menu(R.id.toolbar_menu_search);
        // Lets one second of main-looper time pass after opening search, so work posted with a
        // delay while the search opens runs before the text is typed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) screen.view(R.id.input)).setText("jaz");
        // The found count updates while typing, before send; "jaz" matches one club, and send then
        // narrows the list to it.
        assertEquals(ClubListFragment.FOUND + ": 1", screen.text(R.id.found));
        screen.view(R.id.send).performClick();
        idle();
        assertEquals(java.util.Arrays.asList("Klub Jazz"), names(recycler));

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(ClubInfoFragment.class, screen.current().getClass());
        assertEquals("Klub Jazz", screen.title());
    }

    @Test
    public void clubListCountRefreshesWhileShown() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        RecyclerView recycler = clubList(3);
        // Six seconds pass so that the next fix comes more than 5 s after the previous one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locationAt(NEAR + 0.0001, LNG); // 11 m on, past the app's 5 s and 5 m between fixes
        User other = Backend.register("Ola", Backend.newEmail(), "secret1");
        api("POST", "api/clubs/register-in/1", other.getApi_token(), CHECK_IN);
        // Eleven seconds of main-looper time let the shown list pick up the other user's check-in
        // without a manual refresh.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The expected count is read from the server rather than assumed, so check-ins left by
        // earlier tests don't change the outcome.
        String count = api("GET", "api/clubs/club/1", other.getApi_token(), null).getAsJsonObject("items").get("count_user").getAsString();
        await(() -> count.equals(((TextView) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.registered_numer)).getText().toString()));
        // after a reload, a fix keeps the reloaded clubs, not those the earlier fix filtered
        screen.pull(R.id.refresh);
        // Waits on the adapter's data, not the row view, so the check holds once the pull's reload
        // has landed.
        await(() -> count.equals(String.valueOf(((ClubListAdapter) recycler.getAdapter()).getList().get(0).getCountUser())));
        locationAt(NEAR, LNG);
        assertEquals(count, ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.registered_numer)).getText().toString());
    }

    @Test
    public void favouriteTogglesAndMyClubsFollow() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        // Row 1 is Klub Jazz, as the list order is nearest first from NEAR.
        openClub(1);
        screen.menu(R.id.toolbar_menu_favorite_club_info);
        await(() -> "Dodano klub do ulubionych".equals(dialogMessage()));
        screen.open(R.string.menu_my_clubs_action);
        RecyclerView recycler = (RecyclerView) screen.view(R.id.recycler);
        // My clubs lists only favourites, so after the toggle it holds just Klub Jazz.
        await(() -> recycler.getAdapter() != null && names(recycler).equals(java.util.Collections.singletonList("Klub Jazz")));

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        await(() -> screen.current() instanceof ClubInfoFragment);
        screen.menu(R.id.toolbar_menu_favorite_club_info);
        await(() -> "Usunięto klub z ulubionych".equals(dialogMessage()));
        // The server confirms the removal: the favourites-only query ("my": true) returns no
        // items.
        assertEquals(0, api("POST", "api/clubs", user.getApi_token(), "{\"my\":true}").getAsJsonArray("items").size());
    }

    @Test
    public void mapShowsAMarkerPerClubAndOpensThem() throws Exception {
        user = signedIn();
        api("POST", "api/clubs/register-in/1", user.getApi_token(), CHECK_IN);
        // Adds club 2 to the user's favourites. The My clubs map later shows it as the single
        // marker, Klub Jazz.
        api("GET", "api/clubs/add-like/2", user.getApi_token(), null);
        locationAt(NEAR, LNG);
        screen = MainScreen.start();
        locationAt(NEAR, LNG);
        // Waits until the app has stored the check-in, so the map can give Klub Neon its own icon.
        await(() -> UserPreferences.getInstance().getIsRegisteredInClub());
        screen.open(R.string.menu_map_action);
        // A one-slot array lets the lambda store the map, since lambdas may capture only
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.view(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // One marker per seed club.
        await(() -> map[0] != null && map[0].getMarkers().size() == 3);
        Marker neon = null;
        // Every marker except Klub Neon's must keep the default icon, and Klub Neon's must not.
        for (Marker m : map[0].getMarkers()) {
            if (m.getTitle().equals("Klub Neon")) neon = m;
            else assertSame(MarkerIconCreator.get().getDefaultIcon(), m.getIcon());
        }
        assertNotSame(MarkerIconCreator.get().getDefaultIcon(), neon.getIcon());

        screen.menu(R.id.toolbar_menu_map_initial);
        // The initial view centres on the user's fix, within 0.001°.
        assertEquals(NEAR, map[0].getCameraPosition().target.latitude, 0.001);
        screen.menu(R.id.toolbar_menu_map_all_club);
        // Showing all clubs centres on the midpoint of the latitudes: (52.2297 + 54.3520) / 2 =
        // 53.29085.
        assertEquals((52.2297 + 54.3520) / 2, map[0].getCameraPosition().target.latitude, 0.001);

        map[0].clickInfoWindow(neon);
        idle();
        assertEquals(ClubInfoFragment.class, screen.current().getClass());
        assertEquals("Klub Neon", screen.title());

        screen.open(R.string.menu_my_clubs_action);
        screen.menu(R.id.toolbar_menu_map);
        ((MapView) screen.view(R.id.mapView)).getMapAsync(m -> map[0] = m);
        await(() -> map[0].getMarkers().size() == 1);
        assertEquals("Klub Jazz", map[0].getMarkers().get(0).getTitle());
        screen.menu(R.id.toolbar_menu_club_list);
        assertEquals(ClubListFragment.class, screen.current().getClass());
    }

    /**
     * Clicks the tab, then returns the view of the last child fragment of the given class. If none
     * matches it falls back to the first child, and the assertion fails.
     */
    private android.view.View page(ClubInfoFragment club, int tab, Class<?> type) {
        screen.view(tab).performClick();
        idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.view(R.id.pager);
        android.support.v4.app.Fragment page = club.getChildFragmentManager().getFragments().get(0);
        for (android.support.v4.app.Fragment f : club.getChildFragmentManager().getFragments()) if (type.isInstance(f)) page = f;
        assertEquals(type, page.getClass());
        return page.getView();
    }

    /**
     * Depth-first over the view tree. Subclasses such as Button and EditText are TextViews, so
     * their texts are included.
     */
    private List<String> texts(android.view.View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView) texts.add(((TextView) root).getText().toString());
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) root).getChildAt(i)));
        return texts;
    }

    @Test
    public void clubDetailsTabsAndContacts() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        ClubInfoFragment club = openClub(0);
        assertEquals("Klub Neon", screen.title());
        // page runs inside each await poll, so the tab is clicked again on every try until the
        // text loads.
        await(() -> texts(page(club, R.id.tab_info, pl.wm.snapclub.modules.clubs.info.ClubSnapsFragment.class))
                .contains("Klub z muzyką elektroniczną w centrum miasta."));
        await(() -> texts(page(club, R.id.tab_menu, pl.wm.snapclub.modules.clubs.menu.ClubMenuFragment.class))
                .containsAll(java.util.Arrays.asList("Drinki", "Mojito", "22 zł", "Piwo", "Lager 0,5 l")));
        await(() -> texts(page(club, R.id.tab_promo, CouponListFragment.class))
                .containsAll(java.util.Arrays.asList("Drugi drink gratis", "Wejście bez kolejki")));
        await(() -> texts(page(club, R.id.tab_parties, PartyListFragment.class)).contains("Noc elektroniki"));
        android.view.View contacts = page(club, R.id.tab_contact, pl.wm.snapclub.modules.clubs.contact.ClubContactFragment.class);
        await(() -> texts(contacts).contains("+48 600 100 200"));

        // Contact rows are tagged with their value, which is how the phone and e-mail rows are
        // found.
        contacts.findViewWithTag("+48 600 100 200").performClick();
        Intent dial = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the tel: URI is the number exactly as shown.
        assertEquals("+48 600 100 200", dial.getData().getSchemeSpecificPart());
        contacts.findViewWithTag("neon@clubs.example").performClick();
        Intent mail = shadowOf(screen.activity).getNextStartedActivity();
        // The started intent wraps ACTION_SEND in EXTRA_INTENT, as a chooser does.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("neon@clubs.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        screen.menu(R.id.toolbar_menu_map_club_info);
        Intent navigate = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // A geo: URI queries the club's coordinates.
        assertTrue(navigate.getData().toString().startsWith("geo:0,0?q=52.2297,21.0122"));
    }

    @Test
    public void clubPagesRebindWithoutRepeatsAndAnEmptyMenuClears() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        ClubInfoFragment club = openClub(0);
        android.view.View menu = page(club, R.id.tab_menu, ClubMenuFragment.class);
        await(() -> texts(menu).contains("Mojito"));
        ((RecyclerView) menu.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(1, java.util.Collections.frequency(texts(menu), "Mojito"));
        android.view.View contacts = page(club, R.id.tab_contact, ClubContactFragment.class);
        await(() -> texts(contacts).contains("+48 600 100 200"));
        ((RecyclerView) contacts.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(1, java.util.Collections.frequency(texts(contacts), "+48 600 100 200"));

        android.view.View emptied = page(club, R.id.tab_menu, ClubMenuFragment.class);
        for (android.support.v4.app.Fragment f : club.getChildFragmentManager().getFragments())
            if (f instanceof ClubMenuFragment) ((ClubMenuFragment) f).onDataChanged(new ArrayList<>());
        idle();
        assertFalse(texts(emptied).contains("Mojito"));
    }

    @Test
    public void clubWithoutImageShowsTheFallback() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        openClub(2);
        assertEquals("Klub Port", screen.title());
        // Klub Port has no image, so the header is drawn from home_bg_short.
        assertEquals(R.drawable.home_bg_short,
                shadowOf(((android.widget.ImageView) screen.view(R.id.image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkInWithin50mAndCheckOut() throws Exception {
        startAt(NEAR);
        screen.open(R.string.menu_clubs_action);
        openClub(0);
        // plus_anim toggles check-in. From NEAR the club is 33 m away, within 50 m.
        screen.view(R.id.plus_anim).performClick();
        await(() -> "Zameldowano w klubie Klub Neon".equals(dialogMessage()));
        assertEquals(1, registeredClub().getAsJsonObject("items").get("id").getAsInt());
        // The shown count must equal the server's count once the check-in is added.
        assertEquals(api("GET", "api/clubs/club/1", user.getApi_token(), null).getAsJsonObject("items").get("count_user").getAsString(),
                screen.text(R.id.registered_numer));

        // Two seconds pass before the second click, which checks the user out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.view(R.id.plus_anim).performClick();
        await(() -> "Wymeldowano z klubu Klub Neon".equals(dialogMessage()));
        assertTrue(registeredClub().get("items").isJsonNull());
        assertFalse(UserPreferences.getInstance().getIsRegisteredInClub());
    }

    @Test
    public void checkOutWithoutALocationFixAsksForOne() throws Exception {
        user = signedIn();
        api("POST", "api/clubs/register-in/1", user.getApi_token(), CHECK_IN);
        // a fresh start, before the device has any fix
        java.lang.reflect.Field current = pl.wm.snapclub.helpers.location.LocationManager.class.getDeclaredField("currentLocation");
        current.setAccessible(true);
        current.set(pl.wm.snapclub.helpers.location.LocationManager.get(), null);
        java.lang.reflect.Field best = pl.wm.snapclub.helpers.location.ProximityManager.class.getDeclaredField("bestLocation");
        best.setAccessible(true);
        best.set(null, null);
        screen = MainScreen.start();
        await(() -> "Klub Neon".equals(screen.text(R.id.title)));
        screen.view(R.id.register_club).performClick();
        idle();
        screen.view(R.id.plus_anim).performClick();
        idle();
        assertEquals(screen.activity.getString(R.string.no_location_dialog), dialogMessage());
        // Without a fix the app only asks for one, so the server check-in remains.
        assertFalse(registeredClub().get("items").isJsonNull());
    }

    @Test
    public void checkInFartherThan50mShowsTheNote() throws Exception {
        startAt(FAR);
        screen.open(R.string.menu_clubs_action);
        openClub(0);
        // From FAR the club is 145 m away, beyond 50 m.
        screen.view(R.id.plus_anim).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.activity.getString(R.string.distance_to_club_note), dialogMessage());
        assertTrue(registeredClub().get("items").isJsonNull());
    }

    @Test
    public void fiveMinutesAwayChecksOutAndComingBackCancels() throws Exception {
        user = signedIn();
        api("POST", "api/clubs/register-in/1", user.getApi_token(), CHECK_IN);
        locationAt(NEAR, LNG);
        screen = MainScreen.start();
        await(() -> UserPreferences.getInstance().getIsRegisteredInClub());

        locationAt(FAR, LNG);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        locationAt(NEAR, LNG);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Four minutes away and then a return: two minutes later the check-in still stands, so a
        // return within five minutes cancels the check-out.
        assertFalse(registeredClub().get("items").isJsonNull());

        locationAt(FAR, LNG);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Five full minutes at FAR end the check-in on the server, and the app reports it in a
        // dialog.
        await(() -> registeredClub().get("items").isJsonNull());
        await(() -> "Wymeldowano z klubu Klub Neon".equals(dialogMessage()));
    }
}
