/*
 * Shows one club's detail screen: a header image, the checked-in user count, five child pages in a
 * ViewPager driven by a row of tab views, a check-in/check-out button and a snap button. The club
 * arrives as JSON in the arguments. While the fragment is resumed it is re-fetched from the server
 * every 10 seconds. Check-in and check-out run only after a spring animation on the pressed button
 * finishes, then call the API if a usable location exists and no request is in flight. Results are
 * saved in UserPreferences and announced through EventBus, HomeFragment and SnapActivity. Between
 * onStart and onStop location fixes arrive here, and a checked-in user who moves more than 50
 * meters away gets an automatic check-out five minutes later.
 */
package pl.wm.snapclub.modules.clubs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.api.responses.MBase;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.helpers.SOHelper;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.ProximityManager;
import pl.wm.snapclub.interfaces.MLocationListener;
import pl.wm.snapclub.interfaces.RefreshInterface;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.ClubContact;
import pl.wm.snapclub.model.ClubMenu;
import pl.wm.snapclub.model.Party;
import pl.wm.snapclub.modules.clubs.contact.ClubContactFragment;
import pl.wm.snapclub.modules.clubs.info.ClubSnapsFragment;
import pl.wm.snapclub.modules.clubs.menu.ClubMenuFragment;
import pl.wm.snapclub.modules.clubs.utils.ReloadClubList;
import pl.wm.snapclub.modules.clubs.utils.ReloadHomeBottomInfo;
import pl.wm.snapclub.modules.clubs.utils.ScrollInterface;
import pl.wm.snapclub.modules.coupon.CouponInterface;
import pl.wm.snapclub.modules.coupon.CouponListFragment;
import pl.wm.snapclub.modules.home.HomeFragment;
import pl.wm.snapclub.modules.media.camera.CameraFragment;
import pl.wm.snapclub.modules.party.PartyListFragment;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.NSEditText;
import pl.wm.snapclub.view.RoundenImageView;

public class ClubInfoFragment extends BaseFragment implements MLocationListener, RefreshInterface, ScrollInterface {

    public static final String TAG = "ClubInfoFragment";
    /**
     * Argument key under which newInstance stores the club serialized to JSON.
     */
    public static final String JSON = TAG + ".JSON";

    /**
     * Argument key for whether the screen was opened from the favourites list; the flag is sent
     * back in ReloadClubList events.
     */
    public static final String FAVORITE = TAG + ".FAVORITE";
    /**
     * Asset folder prefix joined with a font file name from string resources in setTypefaceBold
     * and setTypefaceLight.
     */
    public static final String FONT_PATH = "fonts/";

    /**
     * Singleton that persists check-in state: the flag, the club id and location, and the last
     * club object returned by a check-in or check-out.
     */
    private UserPreferences preferences;

    /**
     * Replaced as a whole by the club returned from downloadClub and from a successful check-out;
     * after a check-in only its addSnap flag is copied over.
     */
    private Club club;

    /**
     * The highlighted tab, kept so selectTab can dim it before highlighting another.
     */
    private View currentTab;
    private RelativeLayout addSnapButton, checkInButton, snapButtonContainer;
    private RoundenImageView snapColor;
    private ImageView checkInImage, imageView;
    private TextView countTextView;
    private TextView testTV;
    private ViewPager pager;

    private View tabInfo, tabContact, tabMenu, tabPromo, tabParties;
    /**
     * Child pages in pager order: 0 snaps, 1 menu, 2 coupons, 3 parties, 4 contact. The download
     * callbacks cast entries by these indexes, so the order must not change.
     */
    private List<Fragment> fragments;
    private ClubPagerAdapter adapter;

    /**
     * True while a check-in or check-out request is running, so a second press cannot send an
     * overlapping request; both callbacks clear it.
     */
    private boolean isWorking;
    private boolean isFromFavoriteList;
    /**
     * Recomputed from preferences by checkIsRegistered and set directly by the check-in and
     * check-out callbacks.
     */
    public boolean isRegisteredInClub;

    private Menu menu;

    private ScrollView nestedScrollView;
    /**
     * Shared by every button, so only one spring animation, and therefore one queued action, can
     * run at a time.
     */
    private boolean isAnimating;

    private List<Party> partyList;

    private CouponInterface couponInterface;

    /**
     * Stops the 10-second refresh from starting a getClub request while the previous one is
     * unanswered.
     */
    private boolean isDownloadingClub;

    /**
     * Null until onStart or onLocationChanged supplies a fix; locationEnabled also treats exactly
     * (0,0) as no location.
     */
    private LatLng currentLocation;

    /***************************** PARTY UPDATE********************************/

    private Handler handler = new Handler();
    /**
     * Reassigned on every onResume so that onPause removes the chain that is actually pending.
     */
    private Runnable runnable;
    /**
     * Refresh interval in milliseconds, i.e. 10 seconds.
     */
    public final int DELAY = 10000;

    @Override
    public void onPause() {
        // Stops the periodic club refresh while the fragment is not in the foreground.
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first refresh fires 10000 ms after resume and each run posts itself again, giving a
        // download every 10 seconds until onPause; downloadClub skips a round if the previous
        // request is still open.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                downloadClub();
                handler.postDelayed(runnable, DELAY);
            }
        }, DELAY);
    }

    /***************************** CREATOR ********************************/

    public static ClubInfoFragment newInstance(Club club, boolean isFavorite){
        // Capacity 2 matches the two entries put below.
        Bundle bundle = new Bundle(2);
        ClubInfoFragment infoFragment = new ClubInfoFragment();
        // The club is stored as JSON and rebuilt in onCreate with a TypeToken, so the fragment
        // gets its own deserialized copy.
        bundle.putString(JSON, FragmentCreator.getJsonFromObject(club));
        bundle.putBoolean(FAVORITE, isFavorite);
        infoFragment.setArguments(bundle);
        return infoFragment;
    }

    /***************************** CREATE, CREATE VIEW ********************************/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // club is only set from these arguments, and the rest of the fragment reads it, so the
        // fragment relies on being created through newInstance.
        if(getArguments() != null) {
            club = FragmentCreator.getObjectFromJson(getArguments().getString(JSON), new TypeToken<Club>(){});
            isFromFavoriteList = getArguments().getBoolean(FAVORITE, false);
        }
        preferences = UserPreferences.getInstance();
        isDownloadingClub = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so toggleHeart can change the heart icon later, when a favourite request completes
        // outside the menu callbacks.
        this.menu = menu;
        inflater.inflate(R.menu.menu_club_info, menu);
        toggleHeart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.toolbar_menu_favorite_club_info:
               setFavourite();
               break;
            case R.id.toolbar_menu_map_club_info:
                if(club != null) {
                    // Builds a geo URI with a 0,0 centre and a query of "lat,lng(name)", which
                    // asks the maps app for a labelled pin; for latitude 52.23, longitude 21.01
                    // and name X it becomes geo:0,0?q=52.23,21.01(X). The coordinates are
                    // converted with String.valueOf first, so the default locale does not change
                    // their decimal separator.
                    Uri gmmIntentUri = Uri.parse(String.format(Locale.getDefault(), "geo:0,0?q=%s,%s(%s)",
                            String.valueOf(club.getLat()), String.valueOf(club.getLng()), club.getName()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Limits the intent to the Google Maps app package.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                break;
        }
        // Both handled items still fall through to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs whenever the menu is invalidated and picks the same icon as toggleHeart from the
        // club's current favourite flag.
        MenuItem itemHeart = menu.findItem(R.id.toolbar_menu_favorite_club_info);
        if(itemHeart != null){
            if(club.isFavourite())
                itemHeart.setIcon(R.drawable.ic_favorite);
            else
                itemHeart.setIcon(R.drawable.ic_not_favorite);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the stored menu field, so it needs onCreateOptionsMenu to have run first.
     */
    public void toggleHeart(){
        MenuItem itemHeart = menu.findItem(R.id.toolbar_menu_favorite_club_info);
        if(itemHeart != null){
            if(club.isFavourite())
                itemHeart.setIcon(R.drawable.ic_favorite);
            else
                itemHeart.setIcon(R.drawable.ic_not_favorite);
        }
    }

    private void setFavourite(){
        //usuwamy
        if(club.isFavourite()){
            // The local flag, heart icon and club list event change only on a successful, non-null
            // response, so a failed request leaves the screen showing the old state.
            Connection.get().removeFavourite(club.getId(), new BaseCallback<BaseResponse<MBase>>() {
                @Override
                protected void onMSuccess(BaseResponse<MBase> baseResponse) {
                    if(baseResponse != null){
                        club.setFavourite(false);
                        toggleHeart();
                        // Posts a ReloadClubList event so club lists elsewhere pick up the changed
                        // favourite.
                        reloadClubList();
                        String message = baseResponse.getMessage();
                        if(message != null)
                            AlertDialogManager.get().show(getContext(), message);
                    }
                }

                @Override
                public void onMError(String message) {
                    // The error dialog is shown only while the fragment is attached.
                    if (message != null && isAdded())
                        AlertDialogManager.get().show(getContext(), message);
                }
            });
        } else {
            // Mirror of the removal branch: on success the club is marked favourite and the same
            // refresh steps follow.
            Connection.get().addFavourite(club.getId(), new BaseCallback<BaseResponse<MBase>>() {
                @Override
                protected void onMSuccess(BaseResponse<MBase> baseResponse) {
                    if(baseResponse != null){
                        club.setFavourite(true);
                        toggleHeart();
                        reloadClubList();
                        String message = baseResponse.getMessage();
                        if(message != null)
                            AlertDialogManager.get().show(getContext(), message);
                    }
                }

                @Override
                public void onMError(String message) {
                    if (message != null && isAdded())
                        AlertDialogManager.get().show(getContext(), message);
                }
            });
        }
    }

    /**
     * The coupon interface is held here for callers to set and read.
     */
    public CouponInterface getCouponInterface() {
        return couponInterface;
    }

    public void setCouponInterface(CouponInterface couponInterface) {
        this.couponInterface = couponInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: bind finds the views, setupViews uses them and creates the pager adapter,
        // and only then do the downloads start, because the list callbacks write into that
        // adapter.
        View rootView = inflater.inflate(R.layout.fragment_club_info, container, false);
        bind(rootView);
        setupViews();
        downloadClub();
        getData();
        return rootView;
    }

    @Override
    protected void bind(View rootView) {
        imageView = rootView.findViewById(R.id.image);

        countTextView = rootView.findViewById(R.id.registered_numer);

        tabInfo = rootView.findViewById(R.id.tab_info);
        tabContact = rootView.findViewById(R.id.tab_contact);
        tabMenu = rootView.findViewById(R.id.tab_menu);
        tabPromo = rootView.findViewById(R.id.tab_promo);
        tabParties = rootView.findViewById(R.id.tab_parties);

        pager = rootView.findViewById(R.id.pager);

        checkInButton = rootView.findViewById(R.id.plus_anim);
        checkInImage = rootView.findViewById(R.id.plus_image);

        addSnapButton = rootView.findViewById(R.id.snap_anim);
        snapButtonContainer = rootView.findViewById(R.id.snap_container);

        nestedScrollView = rootView.findViewById(R.id.nested_scroll);

        snapColor = rootView.findViewById(R.id.snap_color);

        testTV = rootView.findViewById(R.id.test);
    }

    /**
     * Three independent requests for the party, contact and menu pages; their responses may arrive
     * in any order and each fills only its own page.
     */
    public void getData(){
        downloadPartyData();
        downloadContactData();
        downloadMenuData();
    }

    @Override
    protected void setupViews() {
        nestedScrollView.setSmoothScrollingEnabled(true);
        nestedScrollView.setEnabled(true);

        ((TextView)tabInfo.findViewById(R.id.name)).setText(getString(R.string.tab_name_info));
        ((TextView)tabContact.findViewById(R.id.name)).setText(getString(R.string.tab_name_contact));
        ((TextView)tabMenu.findViewById(R.id.name)).setText(getString(R.string.tab_name_menu));
        ((TextView)tabPromo.findViewById(R.id.name)).setText(getString(R.string.tab_name_promo));
        ((TextView)tabParties.findViewById(R.id.name)).setText(getString(R.string.tab_name_parties));

        // Each tab's tag is its pager position and must agree with getTabByPosition and the
        // fragments list: info 0, menu 1, promo 2, parties 3, contact 4.
        tabInfo.setTag(0);
        tabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        });
        tabParties.setTag(3);
        tabParties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        });
        tabPromo.setTag(2);
        tabPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        });
        tabMenu.setTag(1);
        tabMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        });
        tabContact.setTag(4);
        tabContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        });

        // Must run before the styling choice below, because it refreshes isRegisteredInClub from
        // preferences.
        checkIsRegistered();
        // Resets the animation guard so a newly created view never starts out blocked.
        isAnimating = false;

        if(isRegisteredInClub){
            styleForCheckedIn();
        } else {
            styleForCheckedOut();
        }
        // currentTab is still null on the first pass, so selectTab dims nothing; the other four
        // tabs are dimmed explicitly.
        selectTab(tabInfo);
        deselectTab(tabContact);
        deselectTab(tabMenu);
        deselectTab(tabPromo);
        deselectTab(tabParties);

        // Falls back to the bundled background when the club has no image, or when loading fails
        // or is cancelled.
        if(club.hasImage()){
            String url = club.getImage();
            ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    imageView.setImageResource(R.drawable.home_bg_short);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    imageView.setImageResource(R.drawable.home_bg_short);
                }
            });
        }
        else {
            imageView.setImageResource(R.drawable.home_bg_short);
        }

        // Colours the snap indicator from the club's addSnap flag.
        setAddSnapColor();

        countTextView.setText(String.valueOf(club.getCountUser()));
        // Built last, after the tabs are configured, because the page-change listener selects
        // tabs.
        setPagerAdapter();
    }

    /**
     * When preferences are missing it returns the cached flag. Otherwise the user counts as
     * checked in here only if the stored flag is set and the stored club id equals this club's id;
     * checked in at club 7 while viewing club 9 gives false.
     */
    private boolean checkIsRegistered() {
        if(preferences == null) {
            return isRegisteredInClub;
        }
        boolean isRegistered = preferences.getIsRegisteredInClub();
        if(isRegistered){
            long id = preferences.getRegisteredInClubId();
            isRegisteredInClub = club.getId() == id;
        } else {
            isRegisteredInClub = false;
        }
        return isRegisteredInClub;
    }

    /**
     * Prefers the club saved by the last check-in or check-out over this screen's club, so the
     * colour follows the party state at the club the user actually joined.
     */
    private void setAddSnapColor() {
        Club club = preferences.getClubObject();
        if(club == null){
            club = this.club;
        }
        snapColor.setImageResource(club.isAddSnap() ? R.color.accent : R.color.popielaty);
    }

    /**
     * A null location, or latitude and longitude both exactly 0, is treated as no fix: a dialog is
     * shown and false returned.
     */
    private boolean locationEnabled(){
        if(currentLocation != null && (currentLocation.longitude != 0 || currentLocation.latitude != 0)){
            return true;
        }
        AlertDialogManager.get().show(getContext(), getString(R.string.no_location_dialog));
        return false;
    }

    private void doApiCheckOut(){
        // Because of short-circuiting, locationEnabled and its dialog run only when no request is
        // pending and the user is checked in here.
        if(!isWorking && isRegisteredInClub && locationEnabled()) {

            isWorking = true;
            Connection.get().unregisterInClub(currentLocation.latitude, currentLocation.longitude, club.getId(), new BaseCallback<BaseResponse<Club>>() {
                @Override
                public void onMError(String message) {
                    isWorking = false;
                    if (message != null) {
                        AlertDialogManager.get().show(getContext(), message);
                    }
                    // On failure the stored state is set back to checked in, matching the
                    // unchanged screen.
                    preferences.setIsRegisteredInClub(true);
                }

                @Override
                protected void onMSuccess(BaseResponse<Club> clubBaseResponse) {
                    isWorking = false;
                    // Local state is cleared on any success, even when the response body is null.
                    isRegisteredInClub = false;
                    if (clubBaseResponse != null) {
                        if (clubBaseResponse.getMessage() != null) {
                            AlertDialogManager.get().show(getContext(), clubBaseResponse.getMessage());
                        }
                        Club club = clubBaseResponse.getItem();
                        // The server's copy of the club replaces the fragment's club and is saved
                        // in preferences below.
                        ClubInfoFragment.this.club = club;
                        countTextView.setText(String.valueOf(club.getCountUser()));

                        preferences.setIsRegisteredInClub(false);
                        preferences.setClubObject(club);
                    } else
                        countTextView.setText(String.valueOf(club.getCountUser() - 1));

                    styleForCheckedOut();
                    // Check-out stores false for the home animation flag; check-in stores true.
                    preferences.setAnimateHome(false);
                    // Tells the club lists, HomeFragment and the activity to refresh after the
                    // state change.
                    callFragments();
                }
            });
        }

    }

    private void doApiCheckIn() {
        // Unlike check-out this does not test isRegisteredInClub; the caller in makeScaleAnim has
        // already chosen check-in from that flag.
        if(locationEnabled()) {
            if (!isWorking) {
                isWorking = true;
                Connection.get().registerInClub(currentLocation.latitude, currentLocation.longitude, club.getId(), new BaseCallback<BaseResponse<Club>>() {
                    @Override
                    public void onMError(String message) {
                        isWorking = false;
                        if (message != null) {
                            AlertDialogManager.get().show(getContext(), message);
                        }
                        // On failure the stored state is reset to not checked in.
                        preferences.setIsRegisteredInClub(false);
                    }

                    @Override
                    protected void onMSuccess(BaseResponse<Club> clubBaseResponse) {
                        isRegisteredInClub = true;
                        isWorking = false;
                        if (clubBaseResponse != null) {
                            // The buttons switch to the checked-in style only when a body is
                            // returned.
                            styleForCheckedIn();
                            if (clubBaseResponse.getMessage() != null) {
                                AlertDialogManager.get().show(getContext(), clubBaseResponse.getMessage());
                            }
                            // The returned club supplies the count and is saved in preferences,
                            // while the fragment keeps its own club object and copies only addSnap
                            // below.
                            Club club = clubBaseResponse.getItem();
                            countTextView.setText(String.valueOf(club.getCountUser()));

                            preferences.setIsRegisteredInClub(true);
                            // The id and location saved here are what checkIsRegistered and later
                            // screens compare against.
                            preferences.setRegisteredInClubId(club.getId());
                            preferences.setRegisteredInClubLocation(club.getLocation());
                            preferences.setClubObject(club);

                            snapColor.setImageResource(club.isAddSnap() ? R.color.accent : R.color.popielaty);

                            ClubInfoFragment.this.club.setAddSnap(club.isAddSnap());

                        } else {
                            // Without a body the count is estimated locally by adding one, e.g. 12
                            // becomes 13.
                            countTextView.setText(String.valueOf(club.getCountUser() + 1));
                        }

                        preferences.setAnimateHome(true);
                        callFragments();
                    }
                });
            }
        }
    }

    /**
     * Shows the snap button with a fade-in. The snap button then opens the camera path, and the
     * check-in button, now showing the check-out icon, checks out once its spring ends, because
     * isRegisteredInClub is true by then.
     */
    private void styleForCheckedIn(){
        snapButtonContainer.setVisibility(View.VISIBLE);
        checkInImage.setImageResource(R.drawable.ic_register_out);
        makeEnterAnim(addSnapButton);

        addSnapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeScaleAnim(v, true, true);
            }
        });
         checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                makeScaleAnim(v, false, true);
            }
        });
    }

    /**
     * Hides the snap button and removes its listener; the check-in button now enforces the
     * distance rule before checking in.
     */
    private void styleForCheckedOut(){
        snapButtonContainer.setVisibility(View.GONE);
        checkInImage.setImageResource(R.drawable.ic_register_in);

        addSnapButton.setOnClickListener(null);

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                if(currentLocation != null) {
                    LatLng clubLocation = club.getLocation();
                    // computeDistanceBetween gives meters. At 120 m the distance note is shown and
                    // nothing animates; at 30 m the spring runs and then doApiCheckIn. Without a
                    // location the spring still runs, and doApiCheckIn's locationEnabled then
                    // shows the no-location dialog.
                    double distance = SphericalUtil.computeDistanceBetween(currentLocation, clubLocation);

                    if (distance > 50) {
                        AlertDialogManager.get().show(getContext(), getString(R.string.distance_to_club_note));
                    } else
                        makeScaleAnim(v, false, true);
                    } else
                    makeScaleAnim(v, false, true);

            }
        });
    }

    public void cameraButtonAction(){
        // Uses the club saved by the last check-in response; a missing club or one with addSnap
        // off shows the no_party dialog instead of the camera.
        Club clubObject = preferences.getClubObject();
        if(clubObject == null || !clubObject.isAddSnap()) {
            AlertDialogManager.get().show(getContext(), getString(R.string.no_party));
        } else {
            checkNick();
        }
    }

    public void showSnapListAfterSend(){
        // Position 0 is the snaps page.
        pager.setCurrentItem(0);
    }

    /**
     * Plays a spring bounce on the view and, if startAction is true, then runs either the camera
     * action or the check-in or check-out chosen by isRegisteredInClub at that moment. A call made
     * while another spring runs is dropped without any action.
     */
    private void makeScaleAnim(View v, final boolean snapAction, final boolean startAction){
        if(isAnimating){
            return;
        }
        isAnimating = true;
        // One value drives both scale axes, and the value is read back from scaleX, so the view
        // always scales uniformly.
        FloatPropertyCompat property = new FloatPropertyCompat<View>("") {
            @Override
            public float getValue(View view) {
                return view.getScaleX();
            }

            @Override
            public void setValue(View view, float value) {
                view.setScaleX(value);
                view.setScaleY(value);
            }
        };
        // The spring's final position is scale 1; the start velocity of 4 pushes the view past 1
        // and the damping ratio below 1 lets it bounce back and settle.
        SpringAnimation animation = new SpringAnimation(v, property, 1f);
        animation.getSpring().setStiffness(200f).setDampingRatio(0.65f);
        // A threshold of 0.002 suits scale values, which only move around 1.
        animation.setMinimumVisibleChange(0.002f).setStartVelocity(4);
        animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                // Cleared first so the action it triggers, or a later press, can start a new
                // spring. The action runs whenever the spring ends, whether or not it was
                // canceled.
                isAnimating = false;

                if(startAction){
                    if(snapAction){
                        cameraButtonAction();
                    } else {
                        if(isRegisteredInClub){
                            doApiCheckOut();
                        } else {
                            doApiCheckIn();
                        }
                    }
                }
            }
        });

        animation.start();
    }

    private void makeEnterAnim(final View v){
        // Fades the snap button from 0.3 to full opacity over 200 ms and keeps the final alpha,
        // then plays the spring once with no action.
        AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                makeScaleAnim(v, false, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(anim);
    }

    /**
     * Vibrates for 100 ms; nothing happens when the fragment is detached or no vibrator service is
     * available.
     */
    private void vibrate(){
        Context context = getContext();
        if(context == null){
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null) {
            vibrator.vibrate(100);
        }
    }

    public void selectTab(View tab){
        // Dims the previous tab first, so at most one tab stays highlighted.
        if(currentTab != null) deselectTab(currentTab);

        TextView text = tab.findViewById(R.id.name);
        View dot = tab.findViewById(R.id.color_view);

        setTypefaceBold(text);
        // ViewPropertyAnimator starts on its own, so no start call is needed; the dot fades and
        // stretches in over 500 ms.
        dot.animate()
                .alpha(1f)
                .scaleX(1f)
                .setDuration(500);

        currentTab = tab;
    }

    public void deselectTab(View tab){

        // Does not change currentTab; only selectTab moves it.
        TextView text = tab.findViewById(R.id.name);
        View dot = tab.findViewById(R.id.color_view);

        setTypefaceLight(text);
        dot.animate()
                .alpha(0f)
                .scaleX(0f)
                .setDuration(200);
    }

    public void setTypefaceBold(TextView textView){
        if (textView != null && getContext() != null) {
            // Creates a new Typeface from assets on every call; the file name comes from a string
            // resource under FONT_PATH.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), FONT_PATH + getString(R.string.font_app_bold));
            textView.setTypeface(font);
        }
    }

    public void setTypefaceLight(TextView textView){
        if (textView != null && getContext() != null) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), FONT_PATH + getString(R.string.font_app_light));
            textView.setTypeface(font);
        }
    }

    public void onTabClick(View v){
        selectTab(v);
        // The tag was set as an Integer in setupViews; the pager's onPageSelected then calls
        // selectTab again for the same tab.
        int position = (int) v.getTag();
        pager.setCurrentItem(position, true);
    }

    private View getTabByPosition(int position){
        // Any position outside 0 to 4 falls back to the info tab.
        switch (position){
            case 0:
            default:
                return tabInfo;
            case 1:
                return tabMenu;
            case 2:
                return tabPromo;
            case 3:
                return tabParties;
            case 4:
                return tabContact;
        }
    }

    private void setPagerAdapter(){
        fragments = new ArrayList<>();
        // The menu and contact pages start with null data and receive their lists later through
        // onDataChanged in the download callbacks.
        fragments.add(ClubSnapsFragment.newInstance(club.getId(), club.getDescription()));
        fragments.add(ClubMenuFragment.newInstance(null));
        fragments.add(CouponListFragment.newInstance(club.getId()));
        fragments.add(PartyListFragment.newInstance(true));
        fragments.add(ClubContactFragment.newInstance(null));

        if(getContext() != null) {
            pager.setTag(SOHelper.dpToPx(getContext(), 170));
        }
        adapter = new ClubPagerAdapter(getChildFragmentManager(), fragments, this);
        pager.setAdapter(adapter);
        // With nested scrolling, scroll-container behaviour and over-scroll all turned off, the
        // pager leaves vertical scrolling to the enclosing ScrollView.
        pager.setNestedScrollingEnabled(false);
        pager.setScrollContainer(false);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.setNestedScrollingEnabled(false);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the tab highlight in step when the user swipes between pages.
                selectTab(getTabByPosition(position));
            }
        });
    }

    private void downloadPartyData(){
        // Each request uses the club id current at call time.
        Connection.get().getClubPartyList(club.getId(), getPartyCallback());
    }

    private void downloadContactData(){
        Connection.get().getClubContactList(club.getId(), getContactCallback());
    }

    private void downloadMenuData(){
        Connection.get().getClubMenuList(club.getId(), getMenuCallback());
    }

    private BaseCallback<BaseListResponse<Party>> getPartyCallback(){
        return new BaseCallback<BaseListResponse<Party>>() {
            @Override
            protected void onMSuccess(BaseListResponse<Party> partyBaseListResponse) {
                // A null item list leaves the adapter's party data as it was; otherwise a copy is
                // handed to it together with the club.
                if(partyBaseListResponse.getItem() != null){
                    partyList = new ArrayList<>(partyBaseListResponse.getItem());
                    adapter.setPartyList(partyList, club);
                }
            }

            @Override
            public void onMError(String message) {

            }
        };
    }

    private BaseCallback<BaseListResponse<ClubContact>> getContactCallback(){
        return new BaseCallback<BaseListResponse<ClubContact>>() {
            @Override
            protected void onMSuccess(BaseListResponse<ClubContact> baseListResponse) {
                if(baseListResponse.getItem() != null){
                    List<ClubContact> list = new ArrayList<>(baseListResponse.getItem());
                    // The club's address, when present, is appended after the server's contacts as
                    // one more entry of ADRESS_TYPE.
                    String address = club.getAddress();
                    if(address != null) {
                        list.add(new ClubContact(ClubContact.ADRESS_TYPE, address));
                    }
                    // The same list goes to the adapter and to the contact page at index 4.
                    adapter.setContactList(list);
                    ((ClubContactFragment)fragments.get(4)).onDataChanged(list);
                }
            }

            @Override
            public void onMError(String message) {

            }
        };
    }

    private BaseCallback<BaseListResponse<ClubMenu>> getMenuCallback(){
        return new BaseCallback<BaseListResponse<ClubMenu>>() {
            @Override
            protected void onMSuccess(BaseListResponse<ClubMenu> menuBaseListResponse) {
                if(menuBaseListResponse.getItem() != null){
                    ArrayList<ClubMenu> list = new ArrayList<>(menuBaseListResponse.getItem());
                    // The same list goes to the adapter and to the menu page at index 1.
                    adapter.setMenuList(list);
                    ((ClubMenuFragment)fragments.get(1)).onDataChanged(list);
                }
            }

            @Override
            public void onMError(String message) {

            }
        };
    }

    @Override
    public String getToolbarTittle() {
        return club.getName();
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public int getBackPressType() {
        return 1;
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location updates reach onLocationChanged only between onStart and onStop.
        LocationManager.get().registerListener(this);
        // The proximity manager's best fix is taken first and then overwritten by
        // LocationManager's current location when that one exists.
        LatLng current = ProximityManager.getCurentBestLocation();

        if(current != null){
            currentLocation = current;
        }

        Location location = LocationManager.get().getCurrentLocation();

        if(location != null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onStop() {
        LocationManager.get().unregisterListener(this);
        super.onStop();
    }

    /************************* EVENT BUS ***************************/

    private void callFragments(){
        // The club list event is posted even when the fragment is detached; the other notices need
        // an activity.
        reloadClubList();
        if(getActivity() != null){
            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager != null){
                List<Fragment> fragments = fragmentManager.getFragments();

                if(fragments != null && !fragments.isEmpty()){
                    for(Fragment f : fragments){
                        String tag = f.getTag();
                        // HomeFragment is found by its tag, compared without regard to case, among
                        // the fragments of this fragment's manager.
                        if(tag != null && tag.equalsIgnoreCase("HomeFragment")){
                            ((HomeFragment)f).updateHomeBottomInfo(new ReloadHomeBottomInfo());
                        }
                    }
                }
            }
            ((SnapActivity)getActivity()).reloadHomeBottomInfoOnUIThread();
            // Besides the direct calls above, the same reload is broadcast for any other
            // subscriber.
            EventBus.getDefault().post(new ReloadHomeBottomInfo());
        }
    }

    private void reloadClubList(){
        // The event carries whether this screen came from the favourites list.
        EventBus.getDefault().post(new ReloadClubList(isFromFavoriteList));
    }

    /************************* LOCATION MANAGER ***************************/

    @Override
    public void onLocationChanged(Location location) {
        // Each fix updates currentLocation. While the user is checked in here and more than 50 m
        // from the club, one check-out is scheduled 5*60*1000 = 300000 ms (five minutes) later; a
        // fix within 50 m cancels it.
        if(location != null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            if (checkIsRegistered()) {
                double distance = SphericalUtil.computeDistanceBetween(currentLocation, club.getLocation());
                if (distance > 50) {
                    // The null check keeps later far-away fixes from restarting the timer, so the
                    // five minutes count from the first fix outside the radius.
                    if (unregisterRunnable == null) {
                        unregisterRunnable = getUnregisterRunnable();
                        unregisterHandler.postDelayed(unregisterRunnable, 5 * 60 * 1000);
                    }
                } else {
                    unregisterHandler.removeCallbacks(unregisterRunnable);
                    unregisterRunnable = null;
                }
            }
        }
    }

    /**
     * A handler separate from the periodic refresh one, so onPause does not cancel a pending
     * automatic check-out; only a fix back in range or onDestroy does.
     */
    private Handler unregisterHandler = new Handler();
    private Runnable unregisterRunnable;

    private Runnable getUnregisterRunnable(){
        return new Runnable() {
            @Override
            public void run() {
                // doApiCheckOut still applies its own guards; clearing the field afterwards lets a
                // later far-away fix schedule a new timer.
                doApiCheckOut();
                unregisterRunnable = null;
            }
        };
    }

    private void downloadClub(){
        // The flag is cleared in both callbacks, so after one failed or finished request the next
        // refresh can proceed.
        if(isDownloadingClub){
            return;
        }
        isDownloadingClub = true;
        Connection.get().getClub(club.getId(), new BaseCallback<BaseResponse<Club>>() {
            @Override
            public void onMError(String message) {
                isDownloadingClub = false;
            }

            @Override
            protected void onMSuccess(BaseResponse<Club> response) {
                isDownloadingClub = false;
                if(response != null){
                    Club item = response.getItem();
                    if(item != null) {
                        // Only a non-null club replaces the current one; the count and party list
                        // are then refreshed from it.
                        ClubInfoFragment.this.club = item;
                        refreshClubData();
                    }
                }
            }
        });
    }

    /**
     * Updates the count from the new club and reloads the party list; unlike getPartyCallback this
     * also calls notifyChange on the adapter.
     */
    private void refreshClubData(){
        countTextView.setText(String.valueOf(club.getCountUser()));

        Connection.get().getClubPartyList(club.getId(), new BaseCallback<BaseListResponse<Party>>() {
            @Override
            protected void onMSuccess(BaseListResponse<Party> response) {
                if (response.getItem() != null) {
                    ClubInfoFragment.this.partyList = new ArrayList<>(response.getItem());
                    adapter.setPartyList(ClubInfoFragment.this.partyList, club);
                    adapter.notifyChange();
                }
            }
            @Override
            public void onMError(String message) {

            }
        });
    }

    @Override
    public void refresh() {
        // This fragment is registered with SnapActivity as its refresh interface before the camera
        // opens; a refresh switches the pager to the snaps page.
        showSnapListAfterSend();
    }

    @Override
    public void onScrollRequest() {
        if(nestedScrollView != null){
            nestedScrollView.smoothScrollTo(nestedScrollView.getScrollX(), nestedScrollView.getScrollY());
        }
    }

    /**
     * Requires a nickname before the camera opens. A user without one is asked for it in a dialog;
     * a non-empty nickname is sent, and on success the camera is attached, this fragment is
     * registered for refresh, and the returned user is saved and the header refreshed. An empty
     * entry only shows an error.
     */
    private void checkNick(){
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        User user = UserPreferences.getInstance().getUser();
        boolean hasNick = user.hasNick();

        if (!hasNick) {
            // The input field is built in code and handed to the dialog, which shows it.
            final NSEditText editText = new NSEditText(activity, getString(R.string.font_app_regular));
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            editText.setPadding(SOHelper.dpToPx(activity, 24), SOHelper.dpToPx(activity, 20),
                    SOHelper.dpToPx(activity, 24), SOHelper.dpToPx(activity, 16));
            editText.setTextColor(ContextCompat.getColor(activity, R.color.indygo_dark));
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setHint(R.string.nickname);
            editText.setHintTextColor(ContextCompat.getColor(activity, R.color.alternative));

            AlertDialogManager.get().showActionNegativeWithInput(activity, getString(R.string.nickname_alert_message), new Runnable() {
                @Override
                public void run() {
                    // The text is read when the dialog's action runs, not when the field is built.
                    String nick = editText.getText().toString();
                    if (!nick.isEmpty()) {
                        Connection.get().changeNickname(nick, new BaseCallback<BaseResponse<User>>() {
                            @Override
                            protected void onMSuccess(BaseResponse<User> baseResponse) {
                                if (baseResponse != null) {
                                    // The camera opens on any non-null response, even if it
                                    // carries no user.
                                    if (getActivity() != null) {
                                        ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
                                        ((SnapActivity) getActivity()).setRefreshInterface(ClubInfoFragment.this);
                                    }
                                    User user = baseResponse.getItem();
                                    if (user != null) {
                                        // The saved user makes hasNick true next time, so the
                                        // dialog is skipped.
                                        UserPreferences.getInstance().save(user);
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            ((SnapActivity) activity).refreshHeader();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onMError(String message) {
                                if (message != null && getContext() != null) {
                                    AlertDialogManager.get().show(getContext(), message);
                                }
                            }
                        });

                    } else {
                        // An empty nickname sends no request and does not open the camera.
                        AlertDialogManager.get().show(getContext(), getString(R.string.nickname_alert_empty_error));
                    }
                }
            }, editText);
        } else {
            ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
            ((SnapActivity) getActivity()).setRefreshInterface(this);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending automatic check-out so it cannot run after the fragment is destroyed;
        // the periodic refresh was already stopped in onPause.
        if(unregisterRunnable != null){
            unregisterHandler.removeCallbacks(unregisterRunnable);
            unregisterRunnable = null;
        }
        super.onDestroy();
    }
}
