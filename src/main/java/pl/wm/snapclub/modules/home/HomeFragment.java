/*
 * Runs the home screen: four text tiles each open another screen in the hosting SnapActivity, and
 * a banner shows the club the user is registered in. onCreateView binds the views and then calls
 * setupViews, which wires the tiles and calls initClub; initClub asks the server for the
 * registered club, saves the result in UserPreferences and calls updateHomeBottomInfo. That method
 * redraws the banner from the saved preferences and is also reached through EventBus
 * ReloadHomeBottomInfo events and through the activity listener registered in onResume. When the
 * preferences allow it, the banner plays an entrance animation once, after layout, and the flag is
 * then cleared.
 */
package pl.wm.snapclub.modules.home;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.ProximityManager;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;
import pl.wm.snapclub.modules.clubs.utils.ReloadHomeBottomInfo;
import pl.wm.snapclub.modules.clubs.utils.UpdateHomeBottomInfoListener;
import pl.wm.snapclub.modules.coupon.CouponListFragment;
import pl.wm.snapclub.modules.map.ClubMapFragment;
import pl.wm.snapclub.modules.party.PartyListFragment;
import pl.wm.snapclub.modules.snaps.SnapsListFragment;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.NSTextView;

/**
 * Implements UpdateHomeBottomInfoListener so the hosting activity can ask this fragment to redraw
 * the club banner.
 */
public class HomeFragment extends BaseFragment implements UpdateHomeBottomInfoListener {

    public static final String TAG = "HomeFragment";

    /**
     * Creates the fragment with an empty arguments bundle; nothing is read back from it.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private NSTextView couponTextView;
    private NSTextView fotoTextView;
    private NSTextView partyTextView;
    private NSTextView mapTextView;

    private RelativeLayout registeredClubLayout;
    private ImageView clubImage;
    private NSTextView clubName;
    private NSTextView clubPrefix;
    private View whiteForeground;

    private ImageView couponIcon;
    private ImageView fotoVideoIcon;
    private ImageView partyIcon;
    private ImageView mapIcon;

    /**
     * Assigned in setupViews; the server callbacks and the banner code all read and write
     * registration state through it.
     */
    private UserPreferences preferences;
    /**
     * Filled lazily by locationEnabled and kept afterwards, so later calls reuse the first fix
     * found.
     */
    private LatLng currentLocation;

    public HomeFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // bind must run before setupViews, because setupViews sets listeners on the fields that
        // bind assigns.
        bind(view);
        setupViews();
        return view;
    }

    @Override
    public void bind(View view) {
        couponTextView = (NSTextView) view.findViewById(R.id.home_item_text_coupon);
        fotoTextView = (NSTextView) view.findViewById(R.id.home_item_text_foto);
        partyTextView = (NSTextView) view.findViewById(R.id.home_item_text_party);
        mapTextView = (NSTextView) view.findViewById(R.id.home_item_text_map);
        registeredClubLayout = (RelativeLayout) view.findViewById(R.id.register_club);
        // The banner's image, name, prefix and white overlay are looked up inside the banner
        // layout, not the whole view.
        clubImage = (ImageView) registeredClubLayout.findViewById(R.id.image);
        clubName = (NSTextView) registeredClubLayout.findViewById(R.id.title);
        clubPrefix = (NSTextView) registeredClubLayout.findViewById(R.id.prefix);
        whiteForeground = registeredClubLayout.findViewById(R.id.white_foreground);
    }

    @Override
    public void setupViews() {
        // Must be set before initClub below, since its callbacks and updateHomeBottomInfo use
        // preferences.
        preferences = UserPreferences.getInstance();

        couponTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null while the fragment is detached; the cast requires the host
                // to be a SnapActivity.
                if (getActivity() != null) {
                    ((SnapActivity) getActivity()).attach(CouponListFragment.newInstance(-1L), "CouponListFragment", true);
                }
            }
        });

        partyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((SnapActivity) getActivity()).attach(PartyListFragment.newInstance(false), "PartyListFragment", true);
                }
            }
        });

        mapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((SnapActivity) getActivity()).attach(ClubMapFragment.newInstance(), "ClubMapFragment", false);
                }
            }
        });

        fotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((SnapActivity) getActivity()).attach(SnapsListFragment.newInstance(-1L), "SnapsListFragment", true);
                }
            }
        });

        // Called last, so all tile listeners exist before the server request is sent.
        initClub();
    }


    /**
     * Prepares the banner for display: it either shows it at once or hides it and schedules
     * initAnim for after the next layout pass.
     */
    public void initObserver() {
        if (!preferences.canAnimateHome()) {
            // No animation wanted: the banner, name and prefix are made fully visible and opaque
            // straight away.
            registeredClubLayout.setVisibility(View.VISIBLE);
            registeredClubLayout.setAlpha(1);
            clubName.setAlpha(1);
            clubPrefix.setAlpha(1);
            clubName.setVisibility(View.VISIBLE);
            clubPrefix.setVisibility(View.VISIBLE);

        } else {
            // Banner, name and prefix start hidden at alpha 0, so nothing flashes before the
            // animation moves the banner off-screen.
            endAnim();
            registeredClubLayout.setVisibility(View.INVISIBLE);
            clubName.setAlpha(0);
            clubPrefix.setAlpha(0);
            clubName.setVisibility(View.INVISIBLE);
            clubPrefix.setVisibility(View.INVISIBLE);

            // Waits for layout because initAnim reads the banner's height, width and x, which are
            // only valid once it has been measured.
            registeredClubLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    initAnim();
                    // Clearing the flag makes later refreshes take the plain branch; removing the
                    // listener stops initAnim from rerunning on every later layout pass.
                    preferences.setAnimateHome(false);
                    registeredClubLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Entrance sequence: the banner is shrunk to 20% height and moved left off-screen in 1 ms
     * steps, then it slides back over 300 ms while the white overlay shows. Next the overlay fades
     * out as the height grows back, and finally name and prefix fade in. Example: height 500,
     * width 400 gives a collapsed height of 100 and a start x of -440.
     */
    public void initAnim() {
        final int height = registeredClubLayout.getHeight();
        final int width = registeredClubLayout.getWidth();
        final float originalX = registeredClubLayout.getX();

        // The int cast truncates, so a height of 333 collapses to 66.
        final int collapsedHeight = (int) (height * 0.2);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) registeredClubLayout.getLayoutParams();

        ValueAnimator slideInAnimator = ValueAnimator.ofInt(height, collapsedHeight);
        // A 1 ms duration makes the collapse effectively instant.
        slideInAnimator.setDuration(1);
        slideInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                registeredClubLayout.setLayoutParams(params);
            }
        });
        slideInAnimator.start();

        // An x of -1.1 times the width puts even the banner's right edge left of x = 0, so the
        // banner starts fully out of view.
        registeredClubLayout.animate().x(-1.1f * width).setDuration(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Made visible and opaque only once the banner is off-screen, so the jump to the
                // left is never seen.
                registeredClubLayout.setVisibility(View.VISIBLE);
                registeredClubLayout.setAlpha(1);

                registeredClubLayout.animate().x(originalX).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The white overlay covers the banner content while it slides in.
                        whiteForeground.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AlphaAnimation mAlphaAnimationOut = new AlphaAnimation(1f, 0f);
                        mAlphaAnimationOut.setDuration(300);
                        // fillAfter keeps the overlay at alpha 0 after the fade ends instead of
                        // snapping back to opaque.
                        mAlphaAnimationOut.setFillAfter(true);
                        mAlphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AlphaAnimation mAlphaAnimationIn = new AlphaAnimation(0f, 1f);
                                mAlphaAnimationIn.setDuration(300);
                                mAlphaAnimationIn.setFillAfter(true);
                                mAlphaAnimationIn.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // The view alpha was 0 from initObserver and a view
                                        // animation multiplies with it, so alpha must be 1 here
                                        // for the fade-in to show.
                                        clubName.setVisibility(View.VISIBLE);
                                        clubPrefix.setVisibility(View.VISIBLE);
                                        clubName.setAlpha(1);
                                        clubPrefix.setAlpha(1);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                    }


                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                // The same AlphaAnimation instance runs on both views so they fade
                                // in together.
                                clubName.startAnimation(mAlphaAnimationIn);
                                clubPrefix.startAnimation(mAlphaAnimationIn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        whiteForeground.startAnimation(mAlphaAnimationOut);

                        // Restores the full height measured before the collapse, running alongside
                        // the overlay fade.
                        ValueAnimator slideOutAnimator = ValueAnimator.ofInt(collapsedHeight, height);
                        slideOutAnimator.setDuration(300);
                        slideOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                params.height = (Integer) animation.getAnimatedValue();
                                registeredClubLayout.setLayoutParams(params);
                            }
                        });

                        slideOutAnimator.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on every resume so the activity can trigger banner refreshes
        // while this fragment is shown.
        FragmentActivity activity = getActivity();
        if (activity != null)
            ((SnapActivity) activity).registerUpdateHomeBottomInfoListener(this);
    }

    /**
     * Hides the banner only through alpha; visibility is left to the callers.
     */
    private void endAnim() {
        registeredClubLayout.setAlpha(0);
    }

    /**
     * Every branch ends in updateHomeBottomInfo, so the banner reflects the server's answer
     * whether it succeeds, has no club, or fails.
     */
    public void initClub() {
        Connection.get().getRegisteredClub(new BaseCallback<BaseResponse<Club>>() {
            @Override
            protected void onMSuccess(BaseResponse<Club> response) {
                if (response != null) {
                    Club club = response.getItem();
                    if (club != null) {
                        // The club, its id and its location are saved so the banner and other
                        // screens can read them from preferences.
                        preferences.setIsRegisteredInClub(true);
                        preferences.setClubObject(club);
                        preferences.setRegisteredInClubId(club.getId());
                        preferences.setRegisteredInClubLocation(club.getLocation());
                        updateHomeBottomInfo(new ReloadHomeBottomInfo());
                        // Requests the full club record, which replaces the saved club object when
                        // it arrives; the banner has already been drawn from this first response.
                        getClub(club.getId());
                    } else {
                        preferences.setIsRegisteredInClub(false);
                        updateHomeBottomInfo(new ReloadHomeBottomInfo());
                    }
                } else {
                    preferences.setIsRegisteredInClub(false);
                    updateHomeBottomInfo(new ReloadHomeBottomInfo());
                }
            }

            @Override
            public void onMError(String msg) {
                preferences.setIsRegisteredInClub(false);
                updateHomeBottomInfo(new ReloadHomeBottomInfo());
            }
        });
    }

    /**
     * Runs on the main thread when a ReloadHomeBottomInfo event is posted, and is also called
     * directly; the event object carries nothing that is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateHomeBottomInfo(ReloadHomeBottomInfo ignored) {
        Club club = preferences.getClubObject();

        // Both the saved club and the registered flag are needed, so clearing the flag alone hides
        // the banner even while a club object is still stored.
        if (club != null && preferences.getIsRegisteredInClub()) {
            // Runs on every refresh, so the animation plays whenever the preferences still allow
            // it.
            initObserver();

            ImageLoader.getInstance().displayImage(club.getImage(), clubImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed or cancelled load falls back to the gradient drawable instead of
                    // leaving an empty image.
                    clubImage.setImageResource(R.drawable.background_gradient);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    clubImage.setImageResource(R.drawable.background_gradient);
                }
            });

            clubName.setText(club.getName());
            // The click handler reads the club from the tag, so a later refresh that changes the
            // tag also changes which club opens.
            registeredClubLayout.setTag(club);
            registeredClubLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Club clubObj = (Club) v.getTag();
                        ((SnapActivity) getActivity()).attach(ClubInfoFragment.newInstance(clubObj, false), "ClubInfoFragment", true);
                    }
                }
            });
        } else {
            // Without a registered club the banner is hidden, made unclickable and set to alpha 0.
            registeredClubLayout.setVisibility(View.INVISIBLE);
            registeredClubLayout.setOnClickListener(null);
            endAnim();
        }
    }

    /**
     * Fills the cached location from ProximityManager and then from LocationManager; when both
     * return a value, the LocationManager fix wins because it is assigned second.
     */
    private boolean locationEnabled() {
        if (currentLocation == null) {
            LatLng gpsLatLng = ProximityManager.getCurentBestLocation();
            if (gpsLatLng != null)
                currentLocation = gpsLatLng;

            Location networkLocation = LocationManager.get().getCurrentLocation();
            if (networkLocation != null)
                currentLocation = new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude());
        }

        // A position of exactly 0,0 is treated the same as no fix: the user sees the no-location
        // dialog and false is returned.
        if (currentLocation == null || (currentLocation.longitude == 0 && currentLocation.latitude == 0)) {
            AlertDialogManager.get().show(getContext(), getString(R.string.no_location_dialog));
            return false;
        }
        return true;
    }

    /**
     * Unregisters from the club at the current position; it returns without a request when no
     * usable location is found.
     */
    private void doApiCheckOut(long clubId) {
        if (!locationEnabled())
            return;

        Connection.get().unregisterInClub(currentLocation.latitude, currentLocation.longitude, clubId, new BaseCallback<BaseResponse<Club>>() {
            @Override
            protected void onMSuccess(BaseResponse<Club> response) {
                // A null response changes nothing; otherwise any server message is shown, the flag
                // is cleared and the banner redraws, which hides it.
                if (response != null) {
                    if (response.getMessage() != null)
                        AlertDialogManager.get().show(getContext(), response.getMessage());
                    preferences.setIsRegisteredInClub(false);
                    updateHomeBottomInfo(new ReloadHomeBottomInfo());
                }
            }

            @Override
            public void onMError(String msg) {
                if (msg != null) {
                    AlertDialogManager.get().show(getContext(), msg);
                }
                // checkout failed, so the user is still registered in the club
                preferences.setIsRegisteredInClub(true);
            }
        });
    }

    /**
     * Replaces the saved club with the server's full record; an error leaves the saved club
     * unchanged.
     */
    private void getClub(long clubId) {
        Connection.get().getClub(clubId, new BaseCallback<BaseResponse<Club>>() {
            @Override
            protected void onMSuccess(BaseResponse<Club> response) {
                if (response != null) {
                    Club club = response.getItem();
                    // If the response has no item, the saved club becomes whatever getItem
                    // returns, possibly null, and updateHomeBottomInfo then hides the banner.
                    preferences.setClubObject(club);
                }
            }

            @Override
            public void onMError(String msg) {

            }
        });

    }

    /**
     * Activity-driven refresh, routed through the same method as the EventBus event.
     */
    @Override
    public void onUpdateHomeBottomInfo() {
        updateHomeBottomInfo(new ReloadHomeBottomInfo());
    }

    /**
     * The overrides below return fixed values to BaseFragment's configuration queries; both
     * toolbar texts are null.
     */
    @Override
    public int getHomeType() {
        return 1;
    }

    @Override
    public boolean isbelowToolbarMode() {
        return true;
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public String getToolbarTittle() {
        return null;
    }

    @Override
    public int getBackPressType() {
        return 0;
    }
}
