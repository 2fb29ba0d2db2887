/*
 * Shows one coupon's details over a blurred copy of the window and runs a five-minute redemption
 * countdown. The coupon arrives as JSON in the fragment arguments: newInstance writes it and
 * onCreate reads it back. onCreateView then binds and fills the views. The countdown starts from
 * the yes button, or on its own when UserPreferences already holds an end time for this coupon. A
 * first redemption calls the server and stores that end time, so a later opening resumes from it.
 * When the time runs out, the stored counter is removed and a dialog asks the owning screen to
 * refresh before closing this one.
 */
package pl.wm.snapclub.modules.coupon;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import pl.wm.snapclub.R;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.api.responses.MBase;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.model.Coupon;
import pl.wm.snapclub.model.CouponCounter;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;
import pl.wm.snapclub.user.UserPreferences;

public class CouponInfoFragment extends BaseFragment {

    public static final String TAG = "CouponInfoFragment";
    public static final String JSON = "CouponInfoFragment.JSON";
    /**
     * Countdown length in milliseconds (five minutes). getTimeDifference also returns it to mean
     * "no running counter".
     */
    public static final int TIME_REMAIN_MS = 300000;

    /**
     * Taken from the target fragment in getTarget. It stays null when there is no target, and then
     * refreshes go through EventBus instead.
     */
    private CouponInterface callback;
    private Coupon coupon;

    private CountDownTimer timer;

    LinearLayout buttonsContainer;
    RelativeLayout counterContainer;
    RelativeLayout questionContainer;

    private TextView title;
    private TextView description;
    private TextView procent;
    private ImageView image;
    private BlurView blurView;
    private FrameLayout closeButton;
    private TextView counter;
    private TextView yesButton;
    private TextView noButton;
    /**
     * True from setCounter until the countdown finishes.
     */
    private boolean timerIsCounting;

    public static CouponInfoFragment newInstance(Coupon coupon) {

        // The coupon is stored as a JSON string so it fits in the argument Bundle and survives
        // re-creation.
        String json = FragmentCreator.getJsonFromObject(coupon);
        Bundle bundle = new Bundle(2);
        CouponInfoFragment fragment = new CouponInfoFragment();
        bundle.putString(JSON, json);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads back the string written by newInstance. The TypeToken supplies the generic
            // type for deserialising.
            coupon = FragmentCreator.getObjectFromJson(getArguments().getString(JSON), new TypeToken<Coupon>() {
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_info, container, false);
        // bind must run before setupViews, which uses every bound field.
        bind(view);
        setupViews();
        return view;
    }

    @Override
    protected void bind(View view) {
        title = (TextView) view.findViewById(R.id.title);
        description = (TextView) view.findViewById(R.id.description);
        procent = (TextView) view.findViewById(R.id.procent);
        image = (ImageView) view.findViewById(R.id.image);
        blurView = (BlurView) view.findViewById(R.id.blurView);
        closeButton = (FrameLayout) view.findViewById(R.id.close_button);
        counter = (TextView) view.findViewById(R.id.counter);
        yesButton = (TextView) view.findViewById(R.id.yes);
        noButton = (TextView) view.findViewById(R.id.no);
        buttonsContainer = (LinearLayout) view.findViewById(R.id.buttons_container);
        counterContainer = (RelativeLayout) view.findViewById(R.id.counter_container);
        questionContainer = (RelativeLayout) view.findViewById(R.id.question_container);
    }

    @Override
    protected void setupViews() {
        getTarget();
        setBlur();

        timerIsCounting = false;
        // Any value other than TIME_REMAIN_MS means a stored counter is still running, so the
        // question is skipped and the countdown resumes. If the stored end time has already
        // passed, the call itself clears it and shows the time-up dialog.
        if (getTimeDifference(Calendar.getInstance()) != TIME_REMAIN_MS) {
            buttonsContainer.setVisibility(View.GONE);
            questionContainer.setVisibility(View.GONE);
            counterContainer.setVisibility(View.VISIBLE);
            setCounter();
        }

        if (coupon.hasImage()) {
            // On failed or cancelled loads the image falls back to plain white, as it does when
            // the coupon has no image.
            ImageLoader.getInstance().displayImage(coupon.getImage(), image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    image.setImageResource(R.color.white);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    image.setImageResource(R.color.white);
                }
            });
        } else {
            image.setImageResource(R.color.white);
        }

        title.setText(coupon.getTitle());
        description.setText(coupon.getDescription());
        // A discount of 20, unit "%" and signature "off" gives "20% off". A null unit becomes an
        // empty string rather than the text "null".
        procent.setText(MessageFormat.format("{0}{1} {2}", coupon.getDiscount(), coupon.getUnit() != null ? coupon.getUnit() : "", coupon.getSignature()));

        // Confirming hides the question and starts redemption. setCounter calls the server only if
        // no end time is stored yet.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonsContainer.setVisibility(View.GONE);
                questionContainer.setVisibility(View.GONE);
                counterContainer.setVisibility(View.VISIBLE);
                setCounter();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // Declining just leaves the screen, with nothing stored or sent.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void getTarget() {

        // The target must be a CouponListFragment or a ClubInfoFragment. Any other type fails the
        // cast and throws ClassCastException.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof CouponListFragment) {
                callback = (CouponListFragment) getTargetFragment();
            } else {
                callback = ((ClubInfoFragment) getTargetFragment()).getCouponInterface();
            }
        }
    }

    private void setBlur() {

        if (getActivity() == null) {
            return;
        }

        // The blur samples the activity's content view, with the window background drawn beneath
        // it.
        View decorView = getActivity().getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        blurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(getActivity()))
                .blurRadius(12f)
                .setOverlayColor(ContextCompat.getColor(getActivity(), R.color.amarant_10))
                .setHasFixedTransformationMatrix(true);

        // With auto update off, the blurred image is not recomputed on every redraw of the content
        // behind it.
        blurView.setBlurAutoUpdate(false);
    }

    private void setCounter() {
        timerIsCounting = true;
        // No stored counter means this coupon has not been redeemed here yet, so the server is
        // asked first. Otherwise the stored end time is reused.
        if (UserPreferences.getInstance().getCouponCounter(coupon.getId()) == null) {
            Connection.get().realizeCoupon(coupon.getId(), new BaseCallback<BaseResponse<MBase>>() {
                @Override
                public void onMError(String message) {

                    // A null error message shows no dialog at all.
                    if (message != null) {
                        show(message, false);
                    }
                }

                @Override
                protected void onMSuccess(BaseResponse<MBase> data) {

                    // One Calendar serves as the start for both the countdown length and the
                    // stored end time, so the two agree.
                    Calendar calendar = Calendar.getInstance();
                    // No counter is stored yet at this point, so this returns the full
                    // TIME_REMAIN_MS.
                    long timeInMillis = getTimeDifference(calendar);

                    // Cancelling the old timer keeps two timers from writing to the same counter
                    // text.
                    if (timer != null) {
                        timer.cancel();
                    }

                    // Ticks once a second. With 299000 ms left, the counter shows "04:59".
                    timer = new CountDownTimer(timeInMillis, 1000) {
                        public void onTick(long millisUntilFinished) {
                            counter.setText(getDate(millisUntilFinished, "mm:ss"));
                        }

                        public void onFinish() {

                            // The stored counter is removed before the dialog, so the next opening
                            // asks the question again.
                            UserPreferences.getInstance().removeCouponCounter(coupon.getId());
                            showTimeUpDialog();
                            timerIsCounting = false;
                        }
                    };
                    // A screen closed before the answer only keeps the end time for its next opening
                    if (isAdded())
                        timer.start();
                    // The end time is saved even when the fragment is no longer added: start plus
                    // TIME_REMAIN_MS, for example 12:00:00 becomes 12:05:00.
                    UserPreferences.getInstance().setCouponCounter(new CouponCounter(coupon.getId(), getFinish(calendar)));
                }
            });
        } else {
            // Resumes with the time left until the stored end. An end at 12:05:00 checked at
            // 12:03:30 gives 90000 ms, shown as "01:30".
            long timeInMillis = getTimeDifference(Calendar.getInstance());
            if (timer != null) {
                timer.cancel();
            }
            timer = new CountDownTimer(timeInMillis, 1000) {
                public void onTick(long millisUntilFinished) {
                    counter.setText(getDate(millisUntilFinished, "mm:ss"));
                }

                public void onFinish() {

                    UserPreferences.getInstance().removeCouponCounter(coupon.getId());
                    showTimeUpDialog();
                    timerIsCounting = false;
                }
            };
            timer.start();
        }
    }

    /**
     * popBack decides whether the screen closes after OK. Because the dialog cannot be cancelled,
     * OK is the only way to dismiss it.
     */
    public void show(String message, final boolean popBack) {

        // When detached there is no context, so neither the dialog nor the refresh happens.
        if (getContext() == null) {
            return;
        }

        new AlertDialog.Builder(getContext(), R.style.AlertsDialogTheme)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The owning fragment refreshes directly when known. Otherwise an empty
                        // CouponCounter is posted on the default EventBus from the UI thread.
                        if (callback != null) {
                            callback.onRefreshlist();
                        } else if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new CouponCounter());
                                }
                            });
                        }

                        if (getActivity() != null && popBack) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Stops any running timer first. Otherwise an expiry found by getTimeDifference could leave a
     * countdown ticking under the dialog.
     */
    private void showTimeUpDialog() {
        if (timer != null) {
            timer.cancel();
        }

        String message = getString(R.string.coupon_time_up);

        show(message, true);
    }

    /**
     * Returns the milliseconds from calendarStart to this coupon's stored end time. With nothing
     * stored, it returns TIME_REMAIN_MS. It also returns TIME_REMAIN_MS when the end time is not
     * after calendarStart, and in that case it first deletes the counter and shows the time-up
     * dialog.
     */
    private long getTimeDifference(Calendar calendarStart) {
        CouponCounter counter = UserPreferences.getInstance().getCouponCounter(coupon.getId());
        if (counter == null) {
            return TIME_REMAIN_MS;
        }
        Calendar calendarTimeTo = counter.getCalendarTimeTo();
        if (calendarTimeTo.after(calendarStart)) {
            return calendarTimeTo.getTimeInMillis() - calendarStart.getTimeInMillis();
        }
        UserPreferences.getInstance().removeCouponCounter(coupon.getId());
        showTimeUpDialog();
        return TIME_REMAIN_MS;
    }

    private Calendar getFinish(Calendar calendarStart) {
        // Cloning leaves the caller's Calendar unchanged while the copy is moved forward.
        Calendar calendarTimeTo = (Calendar) calendarStart.clone();
        calendarTimeTo.add(Calendar.MILLISECOND, TIME_REMAIN_MS);
        return calendarTimeTo;
    }

    /**
     * The duration is formatted as an instant in UTC, so any time zone gives "01:30" for 90000.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // The "mm:ss" pattern drops whole hours, so 3660000 ms would show "01:00". Countdowns here
        // never exceed five minutes.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    @Override
    public String getToolbarTittle() {
        // Falls back to the generic coupon menu name when no coupon was read from the arguments.
        return coupon != null ? coupon.getTitle() : getString(R.string.menu_coupon_name);
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    @Override
    public void onDestroy() {
        // Stops the timer's callbacks once the fragment is destroyed. The stored end time stays in
        // UserPreferences, so reopening resumes the countdown.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int getBackPressType() {
        return 1;
    }

}
