/*
 * Shows a list of snaps in one of two modes chosen by the club id argument: a full-screen tray (id
 * -1 or less) with pull-to-refresh, a search overlay and an ad banner, or an embedded club view
 * (id above -1) that shows at most six snaps and a "more" row. downloadSnaps sends a
 * FilterRequest, and its callback compares the response with the adapter's list; only when they
 * differ does it rebuild toSearchList, keyed by description plus REGEX plus index, and push the
 * list through sendProperAmount to the adapter. In the tray, typed text fills searchedList through
 * searchHashMap, and pressing send or Done sorts that result and pushes it the same way. A handler
 * runnable downloads again every 10 seconds between onResume and onPause, and an EventBus event
 * received between onStart and onStop rebuilds the whole view state through setupViews. The shared
 * isAnimating flag blocks opening or closing the overlay and item clicks while an animation runs.
 */
package pl.wm.snapclub.modules.snaps;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.materialize.util.KeyboardUtil;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.request.FilterRequest;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.SOHelper;
import pl.wm.snapclub.interfaces.AddInterface;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.Snap;
import pl.wm.snapclub.modules.clubs.ClubListFragment;
import pl.wm.snapclub.modules.clubs.info.SnapExpireInterface;
import pl.wm.snapclub.modules.clubs.utils.ReloadHomeBottomInfo;
import pl.wm.snapclub.modules.clubs.views.ClubRecyclerView;
import pl.wm.snapclub.modules.media.camera.CameraFragment;
import pl.wm.snapclub.modules.media.gallery.GalleryActivity;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.KeyboardDetectorRelativeLayout;
import pl.wm.snapclub.view.NSEditText;

/**
 * Acts as the adapter's click target, the host's keyboard and add-banner listener, and the
 * receiver of snap-expiry callbacks, all wired up in setupViews.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class SnapsListFragment extends BaseFragment
        implements OnItemFromAdapterClick<Snap>,
        KeyboardDetectorRelativeLayout.IKeyboardChanged,
        SnapExpireInterface, AddInterface {

    public static final String TAG = "SnapsListFragment";
    /**
     * Argument key for the club id; the value read from it decides between tray mode and club mode
     * everywhere in this class.
     */
    public static final String CLUB_LIST = "SnapsListFragment.CLUB_LIST";

    /**
     * Pass -1 for the tray and a real club id for the club view. If a fragment is built without
     * arguments, onCreate never sets the id, so it keeps its default 0, which counts as club mode.
     */
    public static SnapsListFragment newInstance(long clubId) {
        Bundle args = new Bundle(1);
        args.putLong(CLUB_LIST, clubId);
        SnapsListFragment fragment = new SnapsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Separator put between a snap's description and its list index to build unique search keys;
     * it is always split on with Pattern.quote, so its characters are matched literally.
     */
    public static final String REGEX = ".@.";
    /**
     * Prefix of the match-count label written by setCount.
     */
    public static final String FOUND = "Znaleziono";

    private ClubRecyclerView mediaList;

    private SwipeRefreshLayout refreshLayout;

    private KeyboardDetectorRelativeLayout parent;

    private BlurView blurView;
    private TextView found, emptyList;

    private Button hideButton;

    private EditText input;

    public SnapsListAdapter snapsListAdapter;
    /**
     * Club ids sent as the request filter, but only when isInAllSnapsMode is false; both toolbar
     * actions clear it before refilling it.
     */
    private List<Long> idList = new ArrayList<>();

    /**
     * Only toSearchList starts out as a map. searchedList is null until the first keystroke and is
     * set back to null whenever new data arrives, and sendFiltredToAdapter reads null as "no
     * search yet, show everything".
     */
    private HashMap<String, Snap> searchedList, toSearchList = new HashMap<>();

    private ImageView sendButton;

    private RelativeLayout addSnapContainer, container, inputContainer, searchView;

    /**
     * Runs the periodic refresh runnable; callbacks are posted in onResume and on pull-to-refresh
     * and removed in onPause or when a search result is applied.
     */
    private Handler handler = new Handler();
    public RelativeLayout moreRL;

    /**
     * -1 or less means tray mode, and any larger value means club mode with this club id.
     */
    public long parsedClubId;
    /**
     * When true, downloadSnaps sends no club filter; toolbarActionShowRegister sets it to false.
     */
    private boolean isInAllSnapsMode;
    private boolean keyboardIsShown = false;
    /**
     * Set while the search overlay fades in or out; the show, hide and item-click paths return
     * early while it is true.
     */
    private boolean isAnimating = false;

    private ImageView adds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key falls back to -1, so arguments without the id give tray mode.
        if (getArguments() != null)
            parsedClubId = getArguments().getLong(CLUB_LIST, -1);

        // Club mode overrides this right away in setupViews through toolbarActionShowRegister.
        isInAllSnapsMode = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_snaps_list, container, false);

        bind(view);
        setupViews();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The embedded club view adds no toolbar items.
        if (parsedClubId > -1) {
            return;
        }

        // Registered users also get the filter item, and everyone else gets search only.
        inflater.inflate((UserPreferences.getInstance().getIsRegisteredInClub()) ? R.menu.menu_filter_search
                : R.menu.menu_only_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item opens the overlay only in tray mode, and the event is always passed on
        // to the superclass.
        if (item.getItemId() == R.id.toolbar_menu_search) {
            if (parsedClubId > -1) {
                return super.onOptionsItemSelected(item);
            }

            showSearchView();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void bind(View view) {
        mediaList = view.findViewById(R.id.media_list);
        emptyList = view.findViewById(R.id.empty_list);
        refreshLayout = view.findViewById(R.id.refresh);
        parent = view.findViewById(R.id.parent);
        blurView = view.findViewById(R.id.blurView);
        searchView = view.findViewById(R.id.search_view);
        inputContainer = view.findViewById(R.id.input_container);
        input = view.findViewById(R.id.input);
        sendButton = view.findViewById(R.id.send);
        found = view.findViewById(R.id.found);
        hideButton = view.findViewById(R.id.hide_button);
        container = view.findViewById(R.id.container);
        moreRL = view.findViewById(R.id.more);
        addSnapContainer = view.findViewById(R.id.add_snap_container);
        adds = view.findViewById(R.id.adds);
    }

    @Override
    public void toolbarActionShowAll() {
        // Clearing the ids and setting the flag together make the next request unfiltered.
        idList.clear();
        isInAllSnapsMode = true;
        downloadSnaps();
    }

    /**
     * idList is filled anew here, and toolbarActionShowAll clears it. If neither a club id nor a
     * registration exists, the request is filtered by the empty list.
     */
    @Override
    public void toolbarActionShowRegister() {
        isInAllSnapsMode = false;
        idList.clear();

        // The club id from the arguments takes precedence over the user's registered club.
        if (parsedClubId > -1) {
            idList.add(parsedClubId);
        } else if (UserPreferences.getInstance().getIsRegisteredInClub()) {
            long registeredInClubId = UserPreferences.getInstance().getRegisteredInClubId();
            idList.add(registeredInClubId);
        }
        downloadSnaps();
    }

    TextView mEmptyList() {
        // Returns a detached TextView when the label is missing, so callers can set its visibility
        // without a null check.
        if (emptyList == null)
            return new TextView(getContext());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyList.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

        // The tray centres the label in the parent, and the club view pins it to the top, centred
        // horizontally; -1 is the value RelativeLayout uses for a rule that is switched on.
        if (parsedClubId <= -1) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        }
        emptyList.setLayoutParams(layoutParams);
        return emptyList;
    }

    @Override
    protected void setupViews() {
        keyboardIsShown = false;
        isAnimating = false;
        if (getActivity() != null)
            ((SnapActivity) getActivity()).addKeyboardListener(this);
        if (parsedClubId > -1) { //jestem w rekordzie
            // The club view keeps scrolling to its own parent and never installs refresh, search
            // or blur.
            mediaList.allowScroll(false);
            parent.setBackgroundResource(R.color.transparent);
            toolbarActionShowRegister();
        } else {  //jestem w tacce z snapami
            found.setVisibility(View.INVISIBLE);
            mediaList.allowScroll(true);
            parent.setBackgroundResource(R.color.white);
            parent.addKeyboardStateChangedListener(this);
            parent.setActivity(getActivity());
            setBlur();

            if (sendButton != null)
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Applies the current matches, closes the overlay and stops the periodic
                        // refresh. Without that stop, the next download would differ from the
                        // filtered adapter list and replace it with the full list.
                        sendFiltredToAdapter();
                        hideSearchView();
                        handler.removeCallbacks(runnable);
                    }
                });

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is cleared at once instead of waiting for the response. The
                    // query and count are reset, and posting the runnable restarts the 10-second
                    // loop that a search may have stopped.
                    refreshLayout.setRefreshing(false);
                    downloadSnaps();
                    input.setText("");
                    found.setVisibility(View.INVISIBLE);
                    handler.post(runnable);
                }
            });

            toolbarActionShowAll();
        }

        // The old adapter's handlers are stopped before it is dropped, so a rebuild does not leave
        // them running.
        if (snapsListAdapter != null)
            snapsListAdapter.stopHandlers();
        snapsListAdapter = new SnapsListAdapter(this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mediaList.setLayoutManager(linearLayoutManager);
        mediaList.setAdapter(snapsListAdapter);

        if (addSnapContainer != null)
            addSnapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registered users go to the camera, after a nickname check. Others are sent
                    // to the club list, but only from the tray; in club mode the click does
                    // nothing.
                    if (UserPreferences.getInstance().getIsRegisteredInClub()) {
                        checkNick();
                    } else {
                        if (parsedClubId > -1)
                            return;

                        final FragmentActivity activity = getActivity();
                        if (activity == null)
                            return;

                        ((SnapActivity) activity).attach(ClubListFragment.newInstance(false), "ClubListFragment", true);
                    }
                }
            });

        setupAdds();
    }

    private void setupAdds() {
        if (adds == null)
            return;

        // nextInt(3) returns 0 to 2, so random is 1 to 3 and picks one of three banner images; b1
        // is also the default.
        int random = new Random().nextInt(3) + 1;

        int resId = R.drawable.b1;

        switch (random) {
            case 1:
                resId = R.drawable.b1;
                break;
            case 2:
                resId = R.drawable.b2;
                break;
            case 3:
                resId = R.drawable.b3;
                break;
        }

        adds.setImageDrawable(getResources().getDrawable(resId));

        adds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/")));
            }
        });

        if (getActivity() == null)
            return;

        // The host decides whether the banner shows: a time above zero shows it, and zero or less
        // removes it from the layout.
        final int addsTime = ((SnapActivity) getActivity()).getAddsTime(this);
        adds.setVisibility(addsTime > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the camera straight away when the stored user has a nickname. Otherwise it asks for
     * one in a single-line field, and only a successful change request leads on to the camera.
     */
    private void checkNick() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        if (UserPreferences.getInstance().getUser().hasNick()) {
            ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
        } else {
            final NSEditText editText = new NSEditText(activity, getString(R.string.font_app_regular));
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            editText.setPadding(
                    SOHelper.dpToPx(activity, 24),
                    SOHelper.dpToPx(activity, 20),
                    SOHelper.dpToPx(activity, 24),
                    SOHelper.dpToPx(activity, 16));
            editText.setTextColor(ContextCompat.getColor(activity, R.color.indygo_dark));
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setHint(R.string.nickname);
            editText.setHintTextColor(ContextCompat.getColor(activity, R.color.alternative));

            AlertDialogManager.get().showActionNegativeWithInput(activity, getString(R.string.nickname_alert_message),
                    new Runnable() {
                        @Override
                        public void run() {
                            final String nickName = editText.getText().toString();
                            // An empty entry shows an error and sends nothing.
                            if (!nickName.isEmpty()) {
                                Connection.get().changeNickname(nickName, new BaseCallback<BaseResponse<User>>() {
                                    @Override
                                    public void onMError(String message) {
                                        if (message != null && getContext() != null)
                                            AlertDialogManager.get().show(getContext(), message);
                                    }

                                    @Override
                                    protected void onMSuccess(BaseResponse<User> response) {
                                        // The camera opens whenever a response arrives, even when
                                        // it carries no user. The stored user and the header are
                                        // updated only when a user is returned.
                                        if (response == null) return;

                                        if (getActivity() != null)
                                            ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);

                                        User user = response.getItem();
                                        if (user != null) {
                                            UserPreferences.getInstance().save(user);
                                            final FragmentActivity activity = getActivity();
                                            if (activity != null)
                                                ((SnapActivity) activity).refreshHeader();
                                        }
                                    }
                                });
                            } else {
                                AlertDialogManager.get().show(getContext(),
                                        getString(R.string.nickname_alert_empty_error));
                            }
                        }
                    }, editText);
        }
    }

    /**
     * Tray mode returns a copy of every snap. Club mode caps the list at six and shows the "more"
     * row only when snaps were cut off: 10 snaps give the first 6 with "more" visible, 4 snaps
     * give all 4 with it hidden.
     */
    List<Snap> sendProperAmount(List<Snap> snaps) {
        if (parsedClubId <= -1)
            return new ArrayList<>(snaps);

        List<Snap> result = new ArrayList<>();

        // A null or empty list yields an empty result and hides the "more" row.
        if (snaps == null || snaps.isEmpty()) {
            moreRL.setVisibility(View.GONE);
            return result;
        }

        int iterator = 6;

        if (snaps.size() > 6) {
            moreRL.setVisibility(View.VISIBLE);
        } else {
            moreRL.setVisibility(View.GONE);
            iterator = snaps.size();
        }

        for (int i = 0; i < iterator; i++) {
            result.add(snaps.get(i));
        }

        return result;
    }

    private void showSearchView() {
        // Returns when an animation is already running; otherwise it claims the flag, which the
        // end of the second translation releases.
        if (isAnimating)
            return;
        else
            isAnimating = true;

        searchView.setVisibility(View.VISIBLE);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchView.setAnimation(anim);

        // The content first jumps 100 px up in 20 ms and then settles back to 0 over 180 ms, and
        // the blur appears when the settle starts.
        ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY", -100);
        animator.setDuration(20);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY", 0);
                animator.setDuration(180);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        blurView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                        // Shows the total number of snaps as the count when the overlay opens with
                        // the count hidden, which is the state after pull-to-refresh or first
                        // setup.
                        if (toSearchList != null && found.getVisibility() == View.INVISIBLE) {
                            setCount(toSearchList.size());
                            found.setVisibility(View.VISIBLE);
                        }

                        // Focus goes to the input first, and then the soft keyboard is requested
                        // for it.
                        input.requestFocus();

                        final FragmentActivity activity = getActivity();
                        if (activity == null)
                            return;

                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();

        hideButton.setVisibility(View.VISIBLE);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the overlay is still opening.
                if (isAnimating)
                    return;
                hideSearchView();
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change of text rebuilds searchedList and updates the count, so the overlay
                // always shows how many snaps the current query would keep.
                setCount(searchHashMap(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts exactly like the send button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendFiltredToAdapter();
                    hideSearchView();
                    handler.removeCallbacks(runnable);
                    return true;
                }
                return false;
            }
        });
    }

    private void hideSearchView() {
        // This guard also absorbs the second call that arrives from onKeyboardHidden when hiding
        // the keyboard below fires the keyboard listener.
        if (isAnimating)
            return;
        else
            isAnimating = true;

        // The button and the blur go away at once, while the overlay fades for 200 ms and is set
        // to GONE only when the fade ends, which also releases isAnimating.
        hideButton.setOnClickListener(null);
        hideButton.setVisibility(View.GONE);
        blurView.setVisibility(View.GONE);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchView.setVisibility(View.GONE);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchView.setAnimation(anim);

        if (getActivity() != null)
            KeyboardUtil.hideKeyboard(getActivity());
    }

    private void setBlur() {
        if (getActivity() == null) return;

        // Blurs the activity's content view and uses the window background for areas the content
        // does not cover.
        final View rootView = getActivity().getWindow().getDecorView();
        final ViewGroup rootViewGroup = rootView.findViewById(Window.ID_ANDROID_CONTENT);
        final Drawable windowBackground = rootView.getBackground();

        blurView
                .setupWith(rootViewGroup)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(getContext()))
                .blurRadius(20f)
                .setHasFixedTransformationMatrix(true);

        // Automatic updates are turned off, so the blur is drawn from the content captured at
        // setup instead of being refreshed continuously.
        blurView.setBlurAutoUpdate(false);
    }

    /**
     * Search matches only the part of each key before the first REGEX, lower-cased on both sides.
     * An empty query is contained in every key, so it matches all snaps. REGEX is split on as
     * plain text, so an '@' inside a description stays searchable.
     */
    private int searchHashMap(CharSequence input) {
        // A new map on each call drops matches from the previous query.
        searchedList = new HashMap<>();

        // With no data loaded yet, it starts a download and reports 0; the count catches up only
        // on the next text change after the data arrives.
        if (toSearchList == null || toSearchList.isEmpty()) {
            downloadSnaps();
            return 0;
        }

        Object[] array = toSearchList.keySet().toArray();
        if (array.length == 0)
            return 0;

        for (Object aData : array) {
            String key = (String) aData;

            // The key "Night out.@.3" splits to "Night out", and the query "OUT" becomes "out" and
            // matches it. The index after the separator is never searched.
            if (key.split(Pattern.quote(REGEX))[0].toLowerCase().contains(input.toString().toLowerCase())) {
                searchedList.put(key, toSearchList.get(key));
            }
        }

        return searchedList.size();
    }

    private void sendFiltredToAdapter() {
        List<Snap> snapList = new ArrayList<>();
        // No search since the last data change means every loaded snap is shown.
        if (searchedList == null) searchedList = new HashMap<>(toSearchList);

        // The empty-list label follows the number of matches, not the number of loaded snaps.
        if (searchedList.isEmpty()) {
            mEmptyList().setVisibility(View.VISIBLE);
        } else {
            mEmptyList().setVisibility(View.GONE);
        }

        for (Map.Entry<String, Snap> entry : searchedList.entrySet()) {
            snapList.add(entry.getValue());
        }

        // Matches come out of a HashMap in no fixed order, so they are sorted by date before being
        // capped and shown.
        snapsListAdapter.setDataWithoutHeader(sendProperAmount(sort(snapList)));
    }

    private void setCount(int count) {
        // Produces the prefix, a colon and the count, for example 12 matches as "prefix: 12".
        found.setText(String.format(Locale.getDefault(), "%s: %d", FOUND, count));
    }

    private List<Snap> sort(List<Snap> snaps) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Snap> list = new ArrayList<>(snaps);

        Collections.sort(list, new Comparator<Snap>() {
            @Override
            public int compare(Snap o1, Snap o2) {
                Calendar calendar1 = o1.getCalendar();
                Calendar calendar2 = o2.getCalendar();

                // Snaps without a calendar go last
                if (calendar1 == null)
                    return calendar2 == null ? 0 : 1;
                if (calendar2 == null)
                    return -1;

                // Comparing the second item to the first gives newest first: when o1 is later than
                // o2, the result is negative and o1 is placed before o2.
                return (calendar2.compareTo(calendar1));
            }
        });

        return list;
    }

    // Refreshes the snaps every 10 seconds
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            downloadSnaps();
            // Reschedules itself, so the loop keeps running until removeCallbacks is called in
            // onPause, on send or on Done.
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onResume() {
        // Posting the runnable downloads at once and then restarts the 10-second loop.
        handler.post(runnable);
        if (snapsListAdapter != null)
            snapsListAdapter.startHandlers();
        // In tray mode, re-adds the keyboard listener that onPause removes.
        if (parent != null && parsedClubId <= -1) {
            parent.addKeyboardStateChangedListener(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the periodic download and the adapter's handlers while the fragment is not in the
        // foreground.
        handler.removeCallbacks(runnable);
        if (snapsListAdapter != null)
            snapsListAdapter.stopHandlers();
        if (parsedClubId <= -1) {
            parent.removeKeyboardStateChangedListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        final FragmentActivity activity = getActivity();
        // Clears the host's reference to this fragment as its AddInterface.
        if (activity != null)
            ((SnapActivity) getActivity()).setAddInterface(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateClub(ReloadHomeBottomInfo event) {
        // A club change rebuilds the whole view state, including a new adapter and a new download.
        setupViews();
    }

    @SuppressWarnings("unchecked")
    public void downloadSnaps() {
        // In all-snaps mode the request has no club filter; otherwise it carries idList, which may
        // be empty when no club is known.
        FilterRequest filterRequest = new FilterRequest();
        if (!isInAllSnapsMode)
            filterRequest.setClubs_id_list(idList);

        Connection.get().getSnaps(filterRequest, getSnapListCallback());
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public BaseCallback<BaseListResponse<Snap>> getSnapListCallback() {
        // Callbacks are skipped when the new list matches the adapter's current list item by item,
        // so the periodic refresh leaves an unchanged list alone.
        return new BaseCallback<BaseListResponse<Snap>>() {

            @Override
            public void onMError(String message) {
                // In club mode an error leaves the view as it is, and the tray shows the empty
                // label.
                if (parsedClubId > -1)
                    return;
                mEmptyList().setVisibility(View.VISIBLE);
            }

            @Override
            protected void onMSuccess(BaseListResponse<Snap> response) {
                List<Snap> itemList = response.getItem();
                if (itemList != null) {

                    List<Snap> adapterList = snapsListAdapter.getAdapterList();
                    // An empty response never counts as identical, so it always reaches the
                    // rebuild below. In club mode with more than six snaps, the adapter holds only
                    // six, so the sizes differ and the data is set again on every download.
                    boolean isIdentical = checkIfIdentical(itemList, adapterList);
                    Log.d("onSnapExpired", (isIdentical) ? "checkIfIdentical TRUE" : "checkIfIdentical FALSE");

                    if (!isIdentical) {
                        toSearchList = new HashMap<>();
                        // New data discards any earlier search result, so a later send shows the
                        // full new list unless the user types again.
                        searchedList = null;
                        for (int i = 0; i < itemList.size(); i++) {
                            Snap snap = itemList.get(i);
                            // The index keeps keys unique when snaps share a description: "Beach"
                            // at index 2 gets the key "Beach.@.2".
                            toSearchList.put(snap.getDescription() + REGEX + i, snap);
                        }

                        if (parsedClubId > -1) {
                            snapsListAdapter.setDataWithoutHeader(sendProperAmount(itemList));
                        } else {
                            snapsListAdapter.setDataWithoutHeader(sendProperAmount(itemList));
                        }


                        // The label follows the size of the full response, not of the capped list.
                        mEmptyList().setVisibility(itemList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                } else {
                    // A response without a list shows the empty label only in the tray.
                    if (parsedClubId <= -1) {
                        mEmptyList().setVisibility(View.VISIBLE);
                    }
                }

            }
        };
    }

    private boolean checkIfIdentical(List<Snap> newList, List<Snap> oldList) {
        // An empty or null list on either side counts as different, so a new download always
        // replaces an empty adapter.
        if (newList == null || newList.isEmpty() || oldList == null || oldList.isEmpty())
            return false;

        if (newList.size() != oldList.size())
            return false;

        // Compares position by position with isEqualTo, so the same snaps in a different order
        // count as different.
        for (int i = 0; i < newList.size(); i++) {
            if (!newList.get(i).isEqualTo(oldList.get(i))) {
                return false;
            }
        }


        return true;
    }

    @Override
    public void onItemClick(Snap item) {
        // Clicks during an overlay animation are ignored.
        if (isAnimating)
            return;

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // A snap opens in the gallery. A null item routes like the add-snap container, except that
        // the nickname check is skipped.
        if (item != null) {
            GalleryActivity.start(activity, item);
        } else {
            if (UserPreferences.getInstance().getIsRegisteredInClub()) {
                ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
            } else {
                if (parsedClubId > -1)
                    return;
                ((SnapActivity) getActivity()).attach(ClubListFragment.newInstance(false), "ClubListFragment", true);
            }
        }
    }

    @Override
    public String getToolbarTittle() {
        // When the fragment is nested, it uses the parent fragment's title, which assumes the
        // parent is a BaseFragment.
        final Fragment parent = getParentFragment();
        return parent != null ? (((BaseFragment) parent).getToolbarTittle())
                : getString(R.string.menu_snaps_name);
    }

    @Override
    public String getToolbarSubtittle() {
        Club club = UserPreferences.getInstance().getClubObject();
        // The subtitle is the club name only when the user is registered and a club object is
        // stored; otherwise there is none.
        if (UserPreferences.getInstance().getIsRegisteredInClub() && club != null)
            return club.getName();

        return null;
    }

    @Override
    public void onKeyboardShown() {
        // Only records the state, so the next hidden event can tell a real transition from a
        // repeat.
        if (!keyboardIsShown) {
            keyboardIsShown = true;
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Only a change from shown to hidden closes the search overlay, so dismissing the keyboard
        // also closes search.
        if (keyboardIsShown) {
            keyboardIsShown = false;
            hideSearchView();
        }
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
    public void onSnapExpired() {
        // An expired snap triggers a new download; the identity check in the callback decides
        // whether the list actually changes.
        Log.d("onSnapExpired", "called downloadSnaps()");
        downloadSnaps();
    }

    @Override
    public void hideAdd() {
        adds.setVisibility(View.GONE);
    }
}
