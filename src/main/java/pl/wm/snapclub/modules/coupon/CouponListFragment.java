/*
 * Shows a list of coupons in one of two modes, chosen by the club id passed to newInstance: with
 * an id above -1 it shows that club's coupons as a fixed list with no scrolling, refreshing or
 * searching; otherwise it shows all coupons, with a category filter menu, pull-to-refresh and a
 * text search. downloadData fetches coupons through Connection and hands them to setupRecycler,
 * which builds a new CouponListAdapter each time. In list mode every download also rebuilds
 * toSearchList, and the search box filters that map into searchedList, which sendFiltredToAdapter
 * pushes into the adapter. The shared isAnimating flag keeps the show and hide animations of the
 * search box from overlapping and blocks item clicks while they run.
 */
package pl.wm.snapclub.modules.coupon;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.materialize.util.KeyboardUtil;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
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
import pl.wm.snapclub.api.request.CouponRequest;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.FontFactory;
import pl.wm.snapclub.interfaces.AddInterface;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.Category;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.Coupon;
import pl.wm.snapclub.model.CouponCounter;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;
import pl.wm.snapclub.modules.clubs.views.ClubRecyclerView;
import pl.wm.snapclub.view.KeyboardDetectorRelativeLayout;
import pl.wm.snapclub.view.NSTypefaceSpan;

public class CouponListFragment extends BaseFragment implements OnItemFromAdapterClick<Coupon>, KeyboardDetectorRelativeLayout.IKeyboardChanged,CouponInterface, AddInterface {

    /**
     * Request code given to setTargetFragment when a coupon's detail fragment is opened.
     */
    public static final int TARGET = 455;

    public static final String TAG = "CouponListFragment";

    /**
     * Separator placed between a coupon's searchable text and its index in each toSearchList key;
     * searchHashMap matches only the text before it.
     */
    public static final String REGEX = ".@.";

    /**
     * Label prefix for the match counter, written by setCount as "FOUND: n".
     */
    public static final String FOUND = "Znaleziono";

    /**
     * Argument key under which newInstance stores the club id that selects the mode.
     */
    public static final String CLUB_LIST = "CouponListFragment.CLUB_LIST";

    /**
     * May be absent from the layout; mEmptyList substitutes a detached TextView so that callers
     * can set its visibility without a null check.
     */
    @Nullable
    private TextView emptyList;
    private SwipeRefreshLayout refreshLayout;

    private RelativeLayout searchView;
    private RelativeLayout inputContainer;
    private EditText input;
    private ImageView sendButton;
    private TextView found;
    private RelativeLayout container;
    /**
     * Tracks the last keyboard state reported to onKeyboardShown and onKeyboardHidden, so the
     * search box is hidden only when the keyboard goes from shown to hidden.
     */
    private boolean keyboardIsShown;
    private BlurView blurView;
    private KeyboardDetectorRelativeLayout parent;
    private Button hideButton;

    /**
     * Every coupon from the last list-mode download, keyed by discount + signature + title + club
     * name + REGEX + list index; the index keeps keys unique even when two coupons have the same
     * text.
     */
    private HashMap<String,Coupon> toSearchList;
    /**
     * Matches from the last search, or null right after a download; sendFiltredToAdapter treats
     * null as "no filter" and uses the whole of toSearchList.
     */
    private HashMap<String,Coupon> searchedList;
    private CouponListAdapter adapter;

    private ClubRecyclerView recycler;
    private Handler handler = new Handler();
    /**
     * Set while the search box is animating in or out; showSearchView, hideSearchView, the hide
     * button and onItemClick all return early while it is true.
     */
    private boolean isAnimating;

    private List<Category> types;
    private Menu menu;

    private ImageView adds;
    private ConstraintLayout addsLayout;


    private List<Long> idList = new ArrayList<>();

    private List<Long> typeIdList = new ArrayList<>();

    /**
     * Stays 0 when the fragment has no arguments, which the checks against -1 treat as club mode.
     */
    private long passedId;

    /**
     * Stores the club id in the arguments so onCreate can restore it after the fragment is
     * recreated.
     */
    public static CouponListFragment newInstance(long clubID) {

        Bundle args = new Bundle(1);
        args.putLong(CLUB_LIST, clubID);
        CouponListFragment fragment = new CouponListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            passedId = getArguments().getLong(CLUB_LIST);
        }
    }

    @Override
    protected void bind(View v) {
        emptyList = v.findViewById(R.id.empty_list);
        recycler = v.findViewById(R.id.coupon_list);
        parent = v.findViewById(R.id.parent);
        blurView = v.findViewById(R.id.blurView);
        searchView = v.findViewById(R.id.search_view);
        inputContainer = v.findViewById(R.id.input_container);
        input = v.findViewById(R.id.input);
        sendButton = v.findViewById(R.id.send);
        found = v.findViewById(R.id.found);
        hideButton = v.findViewById(R.id.hide_button);
        container = v.findViewById(R.id.container);
        refreshLayout = v.findViewById(R.id.refresh);
        adds = v.findViewById(R.id.adds);
        addsLayout = v.findViewById(R.id.adds_layout);

    }

    /**
     * When run, reloads the unfiltered list and posts itself again after 10000 ms, repeating until
     * it is removed from handler; the send button and the Done key remove it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            downloadData(null);
            handler.postDelayed(this, 10000);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coupon, container, false);
        bind(v);
        setupViews();
        // The first load starts before the view is returned, so the callback may land before the
        // fragment is attached.
        downloadData(null);

        return v;
    }


    @Override
    protected void setupViews() {
        // Club mode: the list is embedded in another screen, so pull-to-refresh and scrolling are
        // turned off and the background is left transparent.
        if (passedId > -1) {
            refreshLayout.setEnabled(false);
            recycler.allowScroll(false);
            parent.setBackgroundResource(R.color.transparent);

        } else {
            keyboardIsShown = false;
            isAnimating = false;
            // Clears any text left from an earlier view so the search starts empty and the counter
            // stays hidden until the box is opened.
            input.setText("");
            found.setVisibility(View.INVISIBLE);
            if (getActivity() != null) {
                ((SnapActivity)getActivity()).addKeyboardListener(this);
            }
            recycler.allowScroll(true);
            parent.setBackgroundResource(R.color.white);
            parent.addKeyboardStateChangedListener(this);
            parent.setActivity(getActivity());
            // The blur has to be configured before showSearchView makes blurView visible.
            setBlur();
            if (sendButton != null) {
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Applies the current matches to the list before the box closes; removing
                        // the runnable stops any periodic reload from overwriting the filtered
                        // result.
                        sendFiltredToAdapter();
                        hideSearchView();
                        handler.removeCallbacks(runnable);
                    }
                });
            }

            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped at once instead of waiting for the download; the
                    // query and counter are cleared because the new data replaces what they
                    // referred to.
                    refreshLayout.setRefreshing(false);
                    downloadData(null);
                    input.setText("");
                    found.setVisibility(View.INVISIBLE);
                }
            });
        }
        setupAdds();
    }

    /**
     * Shows one of three banner images chosen at random when not in club mode; any other case
     * hides the whole banner layout.
     */
    private void setupAdds(){
        if (adds != null && passedId <= 0) {
            Random random = new Random();
            // nextInt(3) returns 0 to 2, so number is 1 to 3 and each banner drawable is picked
            // with equal chance; b1 is the default if the switch matches nothing.
            int number = random.nextInt(3) + 1;
            int drawableId = R.drawable.b1;
            switch (number) {
                case 1:
                    drawableId = R.drawable.b1;
                    break;
                case 2:
                    drawableId = R.drawable.b2;
                    break;
                case 3:
                    drawableId = R.drawable.b3;
                    break;
            }
            adds.setImageDrawable(getResources().getDrawable(drawableId));
            adds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // Opens a fixed web address in whatever app handles ACTION_VIEW for it.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://agency.example/")));
                    }
                }
            });
            if (getActivity() == null) {
                return;
            }
            // The banner stays visible only while the activity reports a positive ad time for this
            // fragment.
            boolean shown = ((SnapActivity) getActivity()).getAddsTime(this) > 0;
            adds.setVisibility(shown ? View.VISIBLE : View.GONE);
        } else {
            addsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the coupon categories and fills the filter submenu with one item per category plus
     * an "all" item, each title set in the app font and colour.
     */
    private void getCategories() {
        Connection.get().getCouponTypes(new BaseCallback<BaseListResponse<Category>>() {
            @Override
            protected void onMSuccess(BaseListResponse<Category> response) {
                if (response != null) {
                    // Categories are stored even when the menu is not ready yet, so
                    // onOptionsItemSelected can still match ids.
                    types = new ArrayList<>(response.getItem());
                        if (menu != null) {
                            MenuItem type = menu.findItem(R.id.toolbar_menu_filter);
                            if (type == null) return;

                            final String fontName = getString(R.string.font_app_regular);
                            final Typeface font = FontFactory.getInstance().getFont(fontName, getContext());
                            SubMenu typesMenu = type.getSubMenu();
                            typesMenu.clear();
                            for (Category c : types) {
                                // Each category item uses the category id, cast to int, as its
                                // item id, which is how onOptionsItemSelected maps a selection
                                // back to a category; group -111 holds them all.
                                typesMenu.add(-111, (int) c.getId(), 0, c.getName());
                            }
                            // The "all" entry uses id -111, the value that onOptionsItemSelected
                            // treats as clearing the filter.
                            typesMenu.add(-111, -111, 0, getString(R.string.category_all_parties));

                            // change font & color
                            int len = typesMenu.size();
                            for (int i = 0; i < len; i++) {
                                MenuItem change = typesMenu.getItem(i);
                                //NEW FONT
                                SpannableString mNewTitle = new SpannableString(change.getTitle());
                                // Two separate SpannableStrings are built so the colour span is
                                // applied on top of the font span, and the result replaces the
                                // title.
                                mNewTitle.setSpan(new NSTypefaceSpan("", font), 0, mNewTitle.length(), 0);
                                //NEW COLOR
                                SpannableString coloredTitle = new SpannableString(mNewTitle);
                                ForegroundColorSpan fgTrue = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.fuksja));
                                coloredTitle.setSpan(fgTrue, 0, coloredTitle.length(), 0);
                                change.setTitle(coloredTitle);
                            }
                        }

                }
            }

            @Override
            public void onMError(String message) {
            }
        });
    }

    /**
     * The menu is kept in a field because the category submenu is filled later, when getCategories
     * returns; club mode inflates a different menu and loads no categories.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        if (passedId > -1){
            inflater.inflate(R.menu.menu_club_info, menu);
        }else {
            inflater.inflate(R.menu.menu_coupons, menu);
            getCategories();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so reloadData receives CouponCounter events
        // only while the fragment is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Clears the activity's ad callback set elsewhere, so hideAdd is not called on a stopped
        // fragment.
        if (getActivity() != null) {
            ((SnapActivity)getActivity()).setAddInterface(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The search item opens the search box only in list mode; in club mode every selection
        // goes straight to the superclass.
        if (item.getItemId() == R.id.toolbar_menu_search && passedId <= -1){
            showSearchView();
            return super.onOptionsItemSelected(item);
        }
        if (passedId > -1){
            return super.onOptionsItemSelected(item);
        }
        // Choosing a category while searching closes the search box first, so the old query does
        // not sit over the new list.
        if (searchView != null) {
            final boolean isVisible = searchView.getVisibility() == View.VISIBLE;
            if (isVisible) {
                hideSearchView();
            }
        }
        if (types != null && !types.isEmpty()) {
            for (Category c : types) {
                if (item.getItemId() == c.getId()) {
                    // The filter holds a single category: a new selection replaces the previous
                    // one instead of adding to it.
                    typeIdList = new ArrayList<>();
                    typeIdList.add(c.getId());
                    downloadData(typeIdList);
                    return super.onOptionsItemSelected(item);
                }
            }
        }
        // The "all" entry resets the filter and reloads without categories.
        if (item.getItemId() == -111) {
            typeIdList = new ArrayList<>();
            downloadData(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any CouponCounter event reloads the unfiltered list on the main thread, dropping an active
     * category filter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reloadData(CouponCounter count){
        downloadData(null);
    }

    /**
     * Returns the empty-list label repositioned for the current mode: centred in the parent in
     * list mode, or at the top and centred horizontally in club mode.
     */
    TextView mEmptyList(){
        if (emptyList == null) return new TextView(getContext());
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) emptyList.getLayoutParams();
            par.removeRule(RelativeLayout.CENTER_VERTICAL);
        if (passedId <= -1) par.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        else{
            par.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
            par.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        }
        emptyList.setLayoutParams(par);
        return emptyList;
    }

    /**
     * In club mode loads that club's coupons and ignores ids; in list mode loads all coupons,
     * filtered to ids when the list is non-empty, and rebuilds the search index.
     */
    private void downloadData(@Nullable List<Long> ids) {

        CouponRequest couponRequest = new CouponRequest();
        if (passedId > -1){
            List<Long> list = new ArrayList<>();
            list.add(passedId);
            couponRequest.setClubs(list);
            Connection.get().getClubCouponList(passedId, new BaseCallback<BaseListResponse<Coupon>>() {
                @Override
                public void onMError(String message) {
                    mEmptyList().setVisibility(View.VISIBLE);
                }

                @Override
                protected void onMSuccess(BaseListResponse<Coupon> response) {
                        if (response != null) {
                            List<Coupon> list = new ArrayList<> (response.getItem());
                            setupRecycler(list);
                            mEmptyList().setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        }else {mEmptyList().setVisibility(View.VISIBLE);}
                }
            });

        }else {
            // A null or empty list sends the request with no categories set, so all coupons are
            // returned.
            if (ids != null && !ids.isEmpty()) {
                couponRequest.setCategories(new ArrayList<Long>(ids));
            }
            Connection.get().getCoupons(couponRequest, new BaseCallback<BaseListResponse<Coupon>>() {
                @Override
                protected void onMSuccess(BaseListResponse<Coupon> response) {
                    if (response != null) {
                        final List<Coupon> list = new ArrayList<>(response.getItem());
                        toSearchList = new HashMap<>();
                        // The old matches refer to the previous data, so they are dropped; until a
                        // new search runs, sendFiltredToAdapter falls back to the full map.
                        searchedList = null;
                        String clubName;
                        for (int i = 0; i < list.size(); i++) {
                            Coupon coupon = list.get(i);
                            clubName = "";
                            Club club = coupon.getClub();
                            if (club != null)clubName = club.getName();
                            // Example: discount "20%", signature "A", title "Pizza", club "Bar" at
                            // index 3 gives the key "20%APizzaBar.@.3"; a coupon with no club adds
                            // an empty string in place of the name.
                            toSearchList.put(coupon.getDiscount() + coupon.getSignature() + coupon.getTitle() + clubName + REGEX + i, coupon);
                        }
                        Log.i("toSearchList", "SIZE: " + toSearchList.size());
                        setupRecycler(list);
                        if (list.isEmpty()) mEmptyList().setVisibility(View.VISIBLE);
                        else mEmptyList().setVisibility(View.GONE);
                    }else { mEmptyList().setVisibility(View.VISIBLE);}
                }

                @Override
                public void onMError(String message) {
                    mEmptyList().setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Replaces the layout manager and adapter on every load, so scroll position and any filter
     * applied through adapter.setData are reset.
     */
    private void setupRecycler(List<Coupon> list) {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        adapter = new CouponListAdapter(list, this);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);
        // re-apply scrolling mode shortly after the adapter is set
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scrolling is set again 100 ms later, after the recycler has taken the new
                // adapter, using the same mode rule as setupViews.
                if (passedId > -1) {
                    recycler.allowScroll(false);
                }else {recycler.allowScroll(true);}
            }
        },100);
    }

    /* Animate showing searchBox and set up the hide button, TextWatcher and editor
    action for the EditText. */
    private void showSearchView() {
        if (isAnimating) return;

        // With nothing to search yet, the box does not open; a download is started instead, and
        // the user must press search again once it arrives.
        if (toSearchList == null || toSearchList.isEmpty()) {
            downloadData(null);
            return;
        }
        isAnimating = true;
        searchView.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(300);
        alpha.setAnimationListener(new Animation.AnimationListener() {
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
        searchView.setAnimation(alpha);
        // The content container jumps up 100 px in 20 ms and then slides back to 0 over 180 ms;
        // the blur appears as the slide back starts.
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(container, "translationY", -100f);
        animator.setDuration(20);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator animator = ObjectAnimator
                        .ofFloat(container, "translationY", 0f);
                animator.setDuration(180);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        blurView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the end of the slide the counter shows how many coupons the adapter
                        // currently lists, and focus plus the soft keyboard move to the input.
                        isAnimating = false;
                     if (toSearchList != null) {
                          setCount(adapter.getList().size());
                         found.setVisibility(View.VISIBLE);
                      }
                        input.requestFocus();
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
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
                if (!isAnimating)
                    hideSearchView();
            }
        });
        // Each keystroke re-runs the search over the full index and updates the counter; the list
        // itself changes only when the search is submitted.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setCount(searchHashMap(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts like the send button: apply the matches, close the box
                // and stop the periodic reload.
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

    /* Animate hiding searchBox and hiding BlurView. */
    private void hideSearchView() {
        // The button, blur and keyboard go away at once, while the box fades out over 200 ms;
        // isAnimating is cleared only when the fade ends and the box is set to GONE.
        if (isAnimating) return;

        isAnimating = true;
        hideButton.setOnClickListener(null);
        hideButton.setVisibility(View.GONE);
        blurView.setVisibility(View.GONE);

        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(200);
        alpha.setAnimationListener(new Animation.AnimationListener() {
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
        searchView.setAnimation(alpha);
        if (getActivity() != null) {
            KeyboardUtil.hideKeyboard(getActivity());
        }
    }

    /* Set up BlurView over the activity's content view with the window background,
    RenderScript blur and radius 20. */
    private void setBlur() {
        if (getActivity() == null) return;

        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();
        //Activity's root View. Can also be root.getRootView(),
        //but that will cover the full screen, including status bar.
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        //The windowBackground of the window.
        Drawable windowBackground = decorView.getBackground();

        // A fixed transformation matrix and no auto-update mean the blurred image is taken from
        // the content view rather than redrawn as it changes.
        blurView.setupWith(rootView).windowBackground(windowBackground).blurAlgorithm(new RenderScriptBlur(getContext()))
                .blurRadius(20).setHasFixedTransformationMatrix(true);

        blurView.setBlurAutoUpdate(false);
    }

    /* Collect coupons whose search key (the part before ".@.") contains the given text,
    case-insensitively, into searchedList.

    @return: number of matching coupons */
    private int searchHashMap(CharSequence s) {
        // searchedList is replaced on every call, so it always holds only the matches for the
        // latest text.
        searchedList = new HashMap<>();
        String actual;
        // An empty index triggers a new download and reports zero matches.
        if (toSearchList == null || toSearchList.isEmpty()) {
            downloadData(null);
            return 0;
        }
        Object[] keys = toSearchList.keySet().toArray();
        if (keys.length == 0) return 0;

        for (Object key : keys) {
            actual = (String) key;
            // Pattern.quote makes the dots in REGEX match literally; element 0 is everything
            // before the first separator, and the index after it is never searched.
            String altKeys[] = actual.split(Pattern.quote(REGEX));
            actual = altKeys[0].toLowerCase();
            // Both sides are lowercased, so "pizza" matches "20%APizzaBar"; an empty query matches
            // every key and returns the full count.
            if (actual.contains(s.toString().toLowerCase())) {
                searchedList.put((String) key,toSearchList.get(key));
            }
        }
        return searchedList.size();
    }

    @SuppressLint("DefaultLocale")
    private void setCount(int count) {
        Log.i("toSearchList", "DISPLAYED SIZE: " + count);
        found.setText(String.format(Locale.getDefault(), "%s: %d", FOUND, count));
    }

    /**
     * Puts the current matches into the adapter; their order follows HashMap iteration, not the
     * order of the download.
     */
    private void sendFiltredToAdapter() {
        List<Coupon> filtered =  new ArrayList<>();
        // With no search since the last download, every coupon in the index is shown.
        if (searchedList == null) searchedList = new HashMap<>(toSearchList);
       if (searchedList.isEmpty()) {
            // When nothing matched, the index is emptied, so the next showSearchView or search
            // starts a fresh download instead of searching stale data.
            toSearchList = new HashMap<>();
            mEmptyList().setVisibility(View.VISIBLE);
        }
        else {
           mEmptyList().setVisibility(View.GONE);
        }
       for (Map.Entry<String, Coupon> entry : searchedList.entrySet()) {
           filtered.add(entry.getValue());

       }
       adapter.setData(filtered);
    }

    @Override
    public void onItemClick(Coupon coupon) {
        if (isAnimating) return;
        if (getActivity() == null) return;

        // In list mode the detail fragment targets this fragment; in club mode it targets the
        // parent, which is registered to forward coupon callbacks back here.
        Fragment info = CouponInfoFragment.newInstance(coupon);
        if (passedId < 0) info.setTargetFragment(this, TARGET);
        else {
            if (getParentFragment() != null) {
                ((ClubInfoFragment) getParentFragment()).setCouponInterface(this);
                info.setTargetFragment(getParentFragment(), TARGET);
            }
        }
        attach(info, "CouponInfoFragment", true);
    }

    @Override
    public void onKeyboardShown() {
        if (!this.keyboardIsShown) {
            this.keyboardIsShown = true;
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Only the shown-to-hidden change closes the search box; repeated hidden reports do
        // nothing.
        if (this.keyboardIsShown) {
            this.keyboardIsShown = false;
            hideSearchView();
        }
    }

    @Override
    public void onResume(){
        // The keyboard listener is attached again on resume because onPause removes it, but only
        // in list mode, where setupViews set it up.
        if (parent != null && passedId <= -1){
            parent.addKeyboardStateChangedListener(this);
        }
        super.onResume();
    }

    @Override
    public String getToolbarTittle() {
        // Embedded in a parent fragment, the toolbar title comes from that parent.
        if (getParentFragment() != null) return ((BaseFragment)getParentFragment()).getToolbarTittle();
        return getString(R.string.menu_coupon_name);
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
    public void onPause(){
        // Mirrors onResume: the keyboard listener exists only in list mode, so it is removed only
        // there.
        if (passedId <= -1) {
            parent.removeKeyboardStateChangedListener(this);
        }
        super.onPause();
    }

    @Override
    public void toolbarActionShowAll() {
        // Clears idList and reloads without a category filter; typeIdList is left as it was.
        idList.clear();
        downloadData(null);
    }

    @Override
    public void onRefreshlist() {
        // Goes through the same reload as an EventBus CouponCounter event, with a fresh counter
        // object.
        reloadData(new CouponCounter());
    }

    @Override
    public void hideAdd() {
        // Hides only the banner image; the surrounding adds layout keeps its visibility.
        adds.setVisibility(View.GONE);
    }
}
