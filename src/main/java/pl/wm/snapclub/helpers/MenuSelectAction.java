/*
 * Routes a navigation menu click to its destination. The clicked view's tag is compared with
 * action strings from resources. A match either attaches a fragment to the given SnapActivity
 * under a fixed tag name, signs the user out and restarts at the login screen, or opens the
 * regulations page through ACTION_VIEW. A tag that matches none of the strings does nothing.
 */
package pl.wm.snapclub.helpers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.modules.about_app.AboutAppFragment;
import pl.wm.snapclub.modules.clubs.ClubListFragment;
import pl.wm.snapclub.modules.coupon.CouponListFragment;
import pl.wm.snapclub.modules.map.ClubMapFragment;
import pl.wm.snapclub.modules.party.PartyListFragment;
import pl.wm.snapclub.modules.settings.SSettingsFragment;
import pl.wm.snapclub.modules.snaps.SnapsListFragment;
import pl.wm.snapclub.modules.snaps.my_snaps.MySnapsListFragment;
import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.user.UserPreferences;

public class MenuSelectAction {
    /**
     * The view must carry a non-null tag, because toString is called on it directly. The checks
     * are separate ifs, not else-if, so every string is compared even after a match. The method
     * only performs a single action while the resource strings all differ from one another.
     */
    public static void selectMenuAction(SnapActivity activity, final View view) {
        String menu_action = view.getTag().toString();
        if (menu_action.equals(activity.getString(R.string.menu_map_action))) {
            activity.attach(ClubMapFragment.newInstance(), "ClubMapFragment", true);
        }
        if (menu_action.equals(activity.getString(R.string.menu_clubs_action))) {
            activity.attach(ClubListFragment.newInstance(false), "ClubListFragment", false);
        }
        if (menu_action.equals(activity.getString(R.string.menu_party_action))) {
            activity.attach(PartyListFragment.newInstance(false), "PartyListFragment", true);
        }
        if (menu_action.equals(activity.getString(R.string.menu_snaps_action))) {
            activity.attach(SnapsListFragment.newInstance(-1L), "SnapsListFragment", true);
        }
        if (menu_action.equals(activity.getString(R.string.menu_coupon_action))) {
            activity.attach(CouponListFragment.newInstance(-1L), "CouponListFragment", true);
        }
        if (menu_action.equals(activity.getString(R.string.menu_my_snaps_action))) {
            activity.attach(MySnapsListFragment.newInstance(), "MySnapsListFragment", true);
        }
        if (menu_action.equals(activity.getString(R.string.menu_logout_action))) {
            // Preferences are cleared before the login screen starts, so that screen opens signed
            // out. finish removes this activity from the stack, so going back does not return to
            // it.
            UserPreferences.getInstance().logout();
            Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
            activity.finish();
            activity.startActivity(intent);
        }
        // Uses the same fragment tag name as the clubs entry; only the flag passed to newInstance
        // tells the two lists apart.
        if (menu_action.equals(activity.getString(R.string.menu_my_clubs_action))) {
            activity.attach(ClubListFragment.newInstance(true), "ClubListFragment", false);
        }
        if (menu_action.equals(activity.getString(R.string.menu_settings_action))) {
            activity.attach(SSettingsFragment.newInstance(), "SSettingsFragment", false);
        }
        if (menu_action.equals(activity.getString(R.string.menu_about_app_action))) {
            activity.attach(AboutAppFragment.newInstance(), "AboutAppFragment", false);
        }
        if (menu_action.equals(activity.getString(R.string.menu_regulations_action))) {
            // Hands the viewer page to whichever app handles ACTION_VIEW; this call has no
            // ActivityNotFoundException handling.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/viewerng/viewer?embedded=true&url=https://web.night.example/regulamin"));
            activity.startActivity(browserIntent);
        }
    }
}
