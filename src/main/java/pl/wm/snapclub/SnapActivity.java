/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one fragment container that
 * starts with the home fragment, plus a notification fragment when launched from a push that
 * carries an id. The fragment in the container sets the toolbar's home icon, the up action and
 * back handling through its home type and back-press type. Each resume starts a
 * CryptHelperAsyncTask, and createCryptHelper sends the helper's public key to the server, stores
 * the returned values and retries every five seconds on error. Between onStart and onStop it
 * receives location updates and event-bus alerts. If the user is registered in a club and stays 50
 * m or more away for five minutes, it checks them out on the server, reloads the club state and
 * refreshes the home bottom info.
 */
package pl.wm.snapclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialize.util.KeyboardUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Client;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.request.PublicKeyRequest;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.base.BaseActivity;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.MenuSelectAction;
import pl.wm.snapclub.helpers.location.CheckoutObject;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.LocationUtils;
import pl.wm.snapclub.interfaces.ActionBarsInterface;
import pl.wm.snapclub.interfaces.AddInterface;
import pl.wm.snapclub.interfaces.MLocationListener;
import pl.wm.snapclub.interfaces.OnBackPressInterface;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.EventAlert;
import pl.wm.snapclub.model.PublicKey;
import pl.wm.snapclub.modules.clubs.utils.ReloadHomeBottomInfo;
import pl.wm.snapclub.modules.clubs.utils.UpdateHomeBottomInfoListener;
import pl.wm.snapclub.modules.home.HomeFragment;
import pl.wm.snapclub.modules.notification.NotificationFragment;
import pl.wm.snapclub.modules.settings.SSettingsFragment;
import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.KeyboardDetectorRelativeLayout;

public class SnapActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, MLocationListener {
    /**
     * Request code checked in onActivityResult; an OK result for it refreshes the drawer header
     * with the stored user.
     */
    public static final int LOGIN_REQUEST = 294;
    public static final String FOR_RESULT = "FOR_RESULT";
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private KeyboardDetectorRelativeLayout rootLayout;
    private View menuLayout;
    private Toolbar toolbar;
    private int statusbarHeight;
    private TextView title;
    private TextView subtitle;
    /**
     * Stays null until createCryptHelper runs, so getCryptHelper and the RSA callbacks see null
     * before the first exchange.
     */
    private CryptHelper cryptHelper;

    /**
     * Created when the activity is built, so the delayed check-out runs on the main thread.
     */
    private Handler unregisterHandler = new Handler();
    /**
     * Non-null exactly while a check-out is pending; onLocationChanged uses it to avoid scheduling
     * a second one.
     */
    private Runnable unregisterRunnable;
    private AddInterface addInterface;
    private View tint;
    private UpdateHomeBottomInfoListener listener;

    @Override
    public void setOnBackPressInterface(OnBackPressInterface onBackPressInterface) {
        this.onBackPressInterface = onBackPressInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap);
        bind();
        setupViews();
        Connection.get().registerGCM(FirebaseInstanceId.getInstance().getToken());
    }



    @Override
    public ActionBarsInterface getActionBarInterface() {
        return this;
    }

    public void bind() {
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        rootLayout = (KeyboardDetectorRelativeLayout) findViewById(R.id.rootLayout);
        // Inflated without a parent; setupViews adds it to the navigation view, and refreshHeader
        // finds the user name and email views inside it.
        menuLayout = getLayoutInflater().inflate(R.layout.menu_layout, null);
        // Must run before any getSupportActionBar call, or the home-icon setters below find no
        // action bar and do nothing.
        setSupportActionBar(toolbar);
    }

    public void setupViews() {
        UserPreferences preferences = UserPreferences.getInstance();
        // These two preferences are reset on every creation of this activity.
        preferences.setAnimateHome(true);
        preferences.setRequestedLocationPermission(false);
        statusbarHeight = 0;
        this.navigationView.addView(menuLayout);
        refreshHeader();
        // The home fragment is attached before startAfterPush, so a notification fragment from a
        // push is attached after it.
        attach(HomeFragment.newInstance(), "HomeFragment", true);


        startAfterPush();

    }

    /**
     * Seconds left before the ad is hidden, counted down from 30 by startHandler.
     */
    private int addsTime = 30;
    private boolean addsCounting;

    /**
     * Posts a runnable every 1000 ms that lowers addsTime by one; after 30 ticks, about 30
     * seconds, it calls hideAdd on the last interface given and stops reposting itself.
     */
    private void startHandler() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addsTime--;
                if (addsTime <= 0) {
                    if (addInterface != null) addInterface.hideAdd();
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    public void setAddInterface(AddInterface addInterface) {
        this.addInterface = addInterface;
    }

    /**
     * Registers the interface so the countdown can reach it, and returns the seconds left; a call
     * made 12 seconds after the countdown began returns 18.
     */
    public int getAddsTime(AddInterface addInterface) {
        setAddInterface(addInterface);
        // The countdown starts only once, while addsTime still holds its start value of 30, and
        // addsTime is never reset, so it runs at most once per activity instance.
        if (addsTime == 30 && !addsCounting) {
            addsCounting = true;
            startHandler();
        }
        return addsTime;
    }

    /**
     * Reads the launch intent's extras; title and body default to empty, and a fragment is shown
     * only when notification_id is present and non-empty.
     */
    public void startAfterPush() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;

        String title = extras.getString("title", "");
        String body = extras.getString("body", "");
        String id = extras.getString("notification_id");
        if (id != null && id.length() != 0) {
            attach(NotificationFragment.newInstance(title, body), "NotificationFragment", true);
        }
    }

    public void setupNavigationView() {
        // Drops the first header view and routes item selection to onNavigationItemSelected.
        this.navigationView.removeHeaderView(this.navigationView.getHeaderView(0));
        this.navigationView.setNavigationItemSelectedListener(this);
    }


    /**
     * Like the arrow variant, it locks the drawer closed so a swipe can't open it; all three
     * setters do nothing when there is no action bar.
     */
    public void setEmptyHome() {
        Drawable drawable = getResources().getDrawable(R.drawable.empty_home);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void setArrowHome() {
        // The icon comes from the current fragment, so the container must hold a BaseFragment.
        Drawable drawable = getResources().getDrawable(getCurrentFragment().getArrowIcon());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void setBurgerHome() {
        Drawable drawable = getResources().getDrawable(getCurrentFragment().getBurgerIcon());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            // Only the burger mode unlocks the drawer, which matches onSupportNavigateUp opening
            // it for home type 1.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * A home type outside 0 to 2 leaves both the indicator and the drawer lock as they were.
     */
    public void refreshHomeButton() {
        // home types: 0 = empty, 1 = burger, 2 = arrow
        switch (getCurrentFragment().getHomeType()) {
            case 1:
                setBurgerHome();
                break;
            case 0:
                setEmptyHome();
                break;
            case 2:
                setArrowHome();
                break;
        }
    }

    public void refreshHeader() {
        // Without a stored user, the header keeps whatever text it showed before.
        if (UserPreferences.getInstance().hasUser()) {
            User user = UserPreferences.getInstance().getUser();
            ((TextView) menuLayout.findViewById(R.id.user_name)).setText(user.getNick());
            ((TextView) menuLayout.findViewById(R.id.user_email)).setText(user.getEmail());
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false for every item means no menu item is shown as selected.
        return false;
    }

    @Override
    public void setTitle(String title) {
        setToolbarTitle(title);
    }

    @Override
    public void setElevation(float elevation) {
        if (toolbar != null) {
            toolbar.setElevation(elevation);
        }
    }

    @Override
    public void setBelowToolbarMode(boolean isCollapsing) {
        // Collapsing mode passes 0 as the anchor, which clears the BELOW rule so the container can
        // sit under the toolbar. Otherwise the container is pinned below the toolbar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(getIdFragmentContainer()).getLayoutParams();
        params.addRule(RelativeLayout.BELOW, isCollapsing ? 0 : R.id.toolbar);
        // Setting the params again makes the changed rule take effect in layout.
        findViewById(getIdFragmentContainer()).setLayoutParams(params);
        if (isCollapsing) {
            // A transparent toolbar lets the collapsing content show through; the other mode
            // restores the gradient background.
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            toolbar.setBackground(getResources().getDrawable(R.drawable.toolbar_gradient));
        }
    }

    public void setToolbarTitle(String title) {
        // A null or empty title hides the view instead of showing a blank line; the subtitle
        // setter below follows the same rule.
        if (title != null && title.length() != 0) {
            this.title.setText(title);
            this.title.setVisibility(View.VISIBLE);
        } else {
            this.title.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSubtitle(String subtitle) {
        setToolbarSubtitle(subtitle);
    }

    public void setToolbarSubtitle(String subtitle) {
        if (subtitle != null && subtitle.length() != 0) {
            this.subtitle.setText(subtitle);
            this.subtitle.setVisibility(View.VISIBLE);
        } else {
            this.subtitle.setVisibility(View.GONE);
        }
    }

    public BaseFragment getCurrentFragment() {
        // Callers assume the container holds a BaseFragment; the result is null while the
        // container is empty.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(getIdFragmentContainer());
    }

    @Override
    public int getIdFragmentContainer() {
        return R.id.main_fragment_id;
    }

    @Override
    public DialogInterface.OnClickListener getCloseAppClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SnapActivity.this.finish();
            }
        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        // home types: 0 = empty, 1 = burger, 2 = arrow
        switch (getCurrentFragment().getHomeType()) {
            case 1:
                drawerLayout.openDrawer(Gravity.START);
                return true;
            case 0:
                return false;
            case 2:
                onBackPressed();
                return true;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The burger icon is shown at first; refreshHomeButton can later switch it to match the
        // current fragment.
        setBurgerHome();
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    public void onCustomMenuClick(View view) {
        // The clicked view decides the action, and the drawer closes afterwards in every case.
        MenuSelectAction.selectMenuAction(this, view);
        drawerLayout.closeDrawers();
    }


    @Override
    public void onBackPressed() {
        // The keyboard is hidden before any back handling, so it does not stay open over the next
        // screen or dialog.
        KeyboardUtil.hideKeyboard(this);
        Fragment fragment = getSupportFragmentManager().findFragmentById(getIdFragmentContainer());

        // back press types: 0 = close drawer or ask to close app, 1 = default back, 2 = custom handler
        int backPressType = fragment instanceof BaseFragment ? ((BaseFragment) fragment).getBackPressType() : 1;
        switch (backPressType) {
            case 1:
                super.onBackPressed();
                break;
            case 2:
                // Relies on setOnBackPressInterface having been called; the default back runs only
                // when the handler returns true.
                if (onBackPressInterface.backPress()) {
                    super.onBackPressed();
                }
                break;
            case 0:
                // With the drawer closed, a confirmation dialog appears whose click listener
                // finishes the activity.
                if (this.drawerLayout.isDrawerOpen(this.navigationView)) {
                    drawerLayout.closeDrawers();
                } else {
                    AlertDialogManager.get().show(SnapActivity.this, getString(R.string.close_app), getCloseAppClickListener());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 199: location settings request
        if (requestCode == 199 && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.localisation_not_enabled, Toast.LENGTH_LONG).show();
        }
        // The location toast above is shown even for a cancelled result; everything below needs
        // RESULT_OK.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case LOGIN_REQUEST:
                refreshHeader();
                break;
        }
        // OK results are also passed on to every SSettingsFragment held by the fragment manager.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The null check covers a fragment manager that has no fragment list yet.
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof SSettingsFragment) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task is started on every resume, so the key exchange repeats each time the screen
        // comes back.
        new CryptHelperAsyncTask(this).execute();
        if (menuLayout != null) {
            // Refreshing here shows a user who logged in or changed while the activity was in the
            // background.
            refreshHeader();
        }
    }

    /**
     * The field must be set before the request, because the RSA callbacks read this.cryptHelper,
     * not the argument. The helper is also handed to the application.
     */
    public void createCryptHelper(CryptHelper cryptHelper) {
        this.cryptHelper = cryptHelper;
        ((SnapApplication) getApplication()).setCryptHelper(cryptHelper);
        Connection.get().syncCryptRSA(new PublicKeyRequest(this.cryptHelper.getStringPublicKey()), getRSACall());
    }

    /**
     * Each call builds a new callback, so every retry gets its own instance.
     */
    private BaseCallback<BaseResponse<PublicKey>> getRSACall() {
        return new BaseCallback<BaseResponse<PublicKey>>() {
            @Override
            public void onMError(String message) {
                // On error the same public key is sent again with a fresh callback after five
                // seconds, while this screen lives; each resume starts a new exchange anyway.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry is skipped once the activity is destroyed, which ends the
                        // retry chain.
                        if (!isDestroyed()) {
                            Connection.get().syncCryptRSA(new PublicKeyRequest(SnapActivity.this.cryptHelper.getStringPublicKey()), getRSACall());
                        }
                    }
                }, 5000);
            }

            @Override
            protected void onMSuccess(BaseResponse<PublicKey> publicKeyBaseResponse) {
                // Three values from the response item are stored in the helper, and its token is
                // set on the API client for later requests.
                SnapActivity.this.cryptHelper.setSpk(publicKeyBaseResponse.getItem().getPubkey());
                SnapActivity.this.cryptHelper.setToken(publicKeyBaseResponse.getItem().getToken());
                SnapActivity.this.cryptHelper.setSprivate(publicKeyBaseResponse.getItem().getPrivkey());
                Client.get().getClient().setCryptToken(SnapActivity.this.cryptHelper.getToken());
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates, the location listener and the event bus are started here and released
        // in onStop, so alerts and distance checks happen only while visible.
        LocationUtils.get(this).startRequest();
        LocationManager.get().registerListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationManager.get().unregisterListener(this);
        // The request is stopped only when hasPermissions(false) reports permissions.
        if (LocationUtils.get(this).hasPermissions(false)) {
            LocationUtils.get(this).stopRequest();
        }
        EventBus.getDefault().unregister(this);
        ((SnapApplication) getApplication()).deleteFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the location permission request code is handled, and grantResults are not read
        // here.
        if (requestCode == LocationUtils.PERMISSIONS_REQUEST) {
            LocationUtils.get(this).onLocationPermissionsGranted();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        UserPreferences preferences = UserPreferences.getInstance();
        // No check is made unless the user is registered in a club and its location is stored,
        // which initClub provides.
        if (!preferences.getIsRegisteredInClub()) return;
        LatLng clubLocation = preferences.getRegisteredInClubLocation();
        if (clubLocation == null) return;
        double distanceBetween = SphericalUtil.computeDistanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), clubLocation);
        // schedule a check-out after 5 minutes spent at least 50 m away from the club
        if (distanceBetween >= 50.0) {
            if (unregisterRunnable == null) {
                // The position saved here is the first far one, and it is the position sent with
                // the check-out, not the latest.
                unregisterRunnable = getUnregisterRunnable(new CheckoutObject(getString(R.string.unregister_distance_alert_message), new LatLng(location.getLatitude(), location.getLongitude())));
                unregisterHandler.postDelayed(unregisterRunnable, 300000L);
            }
        } else {
            if (unregisterRunnable == null) return;
            unregisterHandler.removeCallbacks(unregisterRunnable);
            unregisterRunnable = null;
        }
    }

    private Runnable getUnregisterRunnable(final CheckoutObject checkoutObject) {
        return new Runnable() {
            @Override
            public void run() {
                doRemoteCheckOut(checkoutObject);
                // Clearing the field after the run lets a later far reading schedule a new
                // check-out.
                unregisterRunnable = null;
            }
        };
    }

    private void doRemoteCheckOut(CheckoutObject checkoutObject) {
        String message = checkoutObject.getMessage();
        final UserPreferences preferences = UserPreferences.getInstance();
        LatLng latLng = checkoutObject.getLocation();
        // The saved coordinates are sent with the stored club id.
        Connection.get().unregisterInClub(latLng.latitude, latLng.longitude, preferences.getRegisteredInClubId(), new BaseCallback<BaseResponse<Club>>() {
            @Override
            public void onMError(String errorMessage) {
                if (errorMessage != null) {
                    Toast.makeText(SnapActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_LONG).show();
                }
                // On error the user is still marked as registered, and initClub then resyncs the
                // flag from the server.
                preferences.setIsRegisteredInClub(true);
                initClub();
            }

            @Override
            protected void onMSuccess(BaseResponse<Club> info) {
                // A non-null response marks the user as unregistered, shows any server message and
                // reloads club data. A null response only reloads club data.
                if (info != null) {
                    preferences.setIsRegisteredInClub(false);
                    if (info.getMessage() != null) {
                        AlertDialogManager.get().show(SnapActivity.this, info.getMessage());
                    }
                    initClub();
                    SnapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadHomeBottomInfoOnUIThread();
                        }
                    });
                } else {
                    initClub();
                }
            }
        });
    }

    /**
     * Asks the server for the user's current club. A returned item stores the flag, object, id and
     * location that onLocationChanged reads; any other outcome clears the flag. Every branch ends
     * by reloading the home bottom info.
     */
    public void initClub() {
        final UserPreferences preferences = UserPreferences.getInstance();
        Connection.get().getRegisteredClub(new BaseCallback<BaseResponse<Club>>() {
            @Override
            public void onMError(String message) {
                preferences.setIsRegisteredInClub(false);
                reloadHomeBottomInfoOnUIThread();
            }

            @Override
            protected void onMSuccess(BaseResponse<Club> clubBaseResponse) {
                if (clubBaseResponse != null) {
                    Club item = clubBaseResponse.getItem();
                    if (item != null) {
                        preferences.setIsRegisteredInClub(true);
                        preferences.setClubObject(item);
                        preferences.setRegisteredInClubId(item.getId());
                        preferences.setRegisteredInClubLocation(item.getLocation());
                        SnapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadHomeBottomInfoOnUIThread();
                            }
                        });
                    } else {
                        preferences.setIsRegisteredInClub(false);
                        reloadHomeBottomInfoOnUIThread();
                    }
                } else {
                    preferences.setIsRegisteredInClub(false);
                    reloadHomeBottomInfoOnUIThread();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A pending check-out is removed so it does not run after the activity is gone.
        if (unregisterRunnable != null) {
            unregisterHandler.removeCallbacks(unregisterRunnable);
            unregisterRunnable = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread: it posts a ReloadHomeBottomInfo event for subscribers and calls the
     * one registered listener, if any.
     */
    public void reloadHomeBottomInfoOnUIThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ReloadHomeBottomInfo());
                if (listener != null) listener.onUpdateHomeBottomInfo();
            }
        });
    }

    public void registerUpdateHomeBottomInfoListener(UpdateHomeBottomInfoListener listener) {
        // Only one listener is kept; a new registration replaces the previous one.
        this.listener = listener;
    }

    public void unregisterUpdateHomeBottomInfoListener() {
        this.listener = null;
    }

    public void addKeyboardListener(KeyboardDetectorRelativeLayout.IKeyboardChanged callback) {
        // Keyboard show and hide callbacks come from the root layout, which tracks the keyboard
        // state.
        rootLayout.addKeyboardStateChangedListener(callback);
    }

    public void removeKeyboardListener(KeyboardDetectorRelativeLayout.IKeyboardChanged callback) {
        rootLayout.removeKeyboardStateChangedListener(callback);
    }

    /**
     * Delivered on the main thread while the activity is between onStart and onStop. Code 401 logs
     * the user out without a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowAlert(EventAlert event) {
        String message = event.getMessage();
        if (event.getCode() == 401) {
            logout();
            return;
        }
        // A null or empty message is replaced by a default text that includes the code.
        if (message == null || message.isEmpty())
            message = "Kod: " + event.getCode() + " Nastąpiło wymeldowanie z klubu, z powodu braku aktywności.";
        AlertDialogManager.get().show(this, message);
    }

    /**
     * Clears the stored user, finishes this activity and opens the login screen.
     */
    private void logout() {
        UserPreferences.getInstance().logout();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Returns null until createCryptHelper has run.
     */
    public CryptHelper getCryptHelper() {
        return this.cryptHelper;
    }
}
