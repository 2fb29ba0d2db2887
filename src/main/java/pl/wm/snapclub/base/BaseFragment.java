/*
 * Base fragment that connects each screen to its BaseActivity host. On creation it takes the
 * host's action-bar interface and registers itself as the back-press handler. When the options
 * menu is built, it empties the menu, asks the SnapActivity host to refresh its home button, and
 * then sends the subclass's title, subtitle, elevation and below-toolbar mode to the action bar,
 * in that order. The club-list toolbar item opens a ClubListFragment, and the other items go to
 * hooks that do nothing unless a subclass overrides them.
 */
package pl.wm.snapclub.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.helpers.KeyboardManager;
import pl.wm.snapclub.helpers.SOHelper;
import pl.wm.snapclub.helpers.location.LocationUtils;
import pl.wm.snapclub.interfaces.ActionBarsInterface;
import pl.wm.snapclub.interfaces.OnBackPressInterface;
import pl.wm.snapclub.modules.clubs.ClubListFragment;

public abstract class BaseFragment extends Fragment implements OnBackPressInterface {

    public abstract int getHomeType();

    protected ActionBarsInterface actionBarsInterface;
    private Context context;

    private LocationUtils utils;

    /**
     * Created on the first call from the current activity and reused on later calls.
     */
    public LocationUtils getLocationUtils() {
        if (utils == null) {
            utils = LocationUtils.get(getActivity());
        }
        return utils;
    }

    /**
     * Defaults to null; subclasses override it to pass keyboard callbacks into getKeyboardManager.
     */
    public KeyboardManager.KeyboardActions getKeyboardActions() {
        return null;
    }

    public KeyboardManager getKeyboardManager() {
        // Calls KeyboardManager.getInstance on every call, passing the current activity and
        // getKeyboardActions().
        return KeyboardManager.getInstance(getActivity(), getKeyboardActions());
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Context getContext() {
        // Prefers the context saved in onAttach and falls back to the framework's value before
        // attachment.
        if (context == null) {
            return super.getContext();
        } else {
            return context;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity, or the cast fails. Registering here makes the fragment
        // created last the handler used for back-press type 2.
        if (getActivity() != null) {
            actionBarsInterface = ((BaseActivity) getActivity()).getActionBarInterface();
            ((BaseActivity) getActivity()).setOnBackPressInterface(this);
        }
        // Needed so that onCreateOptionsMenu runs, because that is where the toolbar state gets
        // applied.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu before the toolbar is set up for this fragment.
        menu.clear();


        // Here the host must also be a SnapActivity.
        if (getActivity() != null) {
            ((SnapActivity) getActivity()).refreshHomeButton();
        }
        // These calls rely on actionBarsInterface having been set in onCreate.
        setTittle();

        setSubittle();

        setToolbarElevation();

        setBelowToolbarMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The club-list item replaces the container content, since addToStack is false, and uses
        // getFavoriteClubList. The result always comes from the superclass, so the item is not
        // reported as handled by this method.
        switch (item.getItemId()) {
            case R.id.toolbar_menu_club_list:
                attach(ClubListFragment.newInstance(getFavoriteClubList()), "ClubListFragment", false);
                break;
            case R.id.toolbar_menu_map_all_club:
                toolbarActionAllClub();
                break;
            case R.id.toolbar_menu_map_initial:
                toolbarActionInitialPosition();
                break;
            case R.id.toolbar_menu_show_all:
                toolbarActionShowAll();
                break;
            case R.id.toolbar_menu_show_register:
                toolbarActionShowRegister();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean backPress() {
        return false;
    }

    public void toolbarActionAllClub() {

    }

    public void toolbarActionShowAll() {

    }

    public void toolbarActionInitialPosition() {

    }

    public void toolbarActionShowRegister() {

    }

    public void attach(Fragment fragment, String tag, boolean addToStack) {
        // Does nothing when the fragment has no activity.
        if (getActivity() != null) {
            ((SnapActivity) getActivity()).attach(fragment, tag, addToStack);
        }
    }

    public int getArrowIcon() {
        return R.drawable.ic_arrow_back;
    }

    public int getBurgerIcon() {
        return R.drawable.ic_burger;
    }

    /**
     * BaseActivity.onBackPressed reads this value each time back is pressed while this fragment
     * fills the container.
     */
    public abstract int getBackPressType();

    public boolean showFooter() {
        return true;
    }

    public abstract String getToolbarTittle();

    private void setTittle() {
        actionBarsInterface.setTitle(getToolbarTittle());
    }

    public abstract String getToolbarSubtittle();

    private void setSubittle() {
        actionBarsInterface.setSubtitle(getToolbarSubtittle());
    }

    /**
     * Passed to ClubListFragment.newInstance when the club-list toolbar item is chosen.
     */
    public boolean getFavoriteClubList() {
        return false;
    }

    private void setBelowToolbarMode() {
        actionBarsInterface.setBelowToolbarMode(isbelowToolbarMode());
    }

    private void setToolbarElevation() {
        // Without a context the action bar's elevation is left unchanged.
        if (getContext() == null) return;
        // getElevation's value passes through SOHelper.dpToPx with the current context before it
        // reaches the action bar.
        actionBarsInterface.setElevation(SOHelper.dpToPx(getContext(), getElevation()));
    }

    public float getElevation() {
        return 7f;
    }

    protected abstract void bind(View view);

    protected abstract void setupViews();

    /**
     * Sent to the action bar each time the options menu is built.
     */
    public boolean isbelowToolbarMode() {
        return false;
    }

}
