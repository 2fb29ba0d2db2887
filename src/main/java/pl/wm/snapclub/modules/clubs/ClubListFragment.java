/*
 * Shows the club list in a RecyclerView, ordered nearest first from the user's location, with a
 * blurred search overlay that filters by name, swipe-to-refresh, a random banner and a timer that
 * refreshes user counts on visible rows. refreshClubList first shows the cached list from
 * ClubPreferences, then asks the server and shows that result. showClubList sorts the clubs into
 * listToPass and indexes them in toSearchList, and typing fills searchedList through
 * searchHashMap. sendFiltredToAdapter pushes the filtered, sorted list with distances to the
 * adapter. currentLocation is shared by sort and refreshListLocation, isAnimating serializes the
 * overlay animations, and isFiltredOrSearched skips one reload or poll start after a search.
 */
package pl.wm.snapclub.modules.clubs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialize.util.KeyboardUtil;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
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
import pl.wm.snapclub.api.interfaces.OnItemClickListener;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.base.ClubPreferences;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.ProximityManager;
import pl.wm.snapclub.interfaces.AddInterface;
import pl.wm.snapclub.interfaces.MLocationListener;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.modules.clubs.utils.ReloadClubList;
import pl.wm.snapclub.modules.map.ClubMapFragment;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.KeyboardDetectorRelativeLayout;

/**
 * Receives location updates, adapter row clicks, keyboard show and hide events from the root
 * layout, and the activity's request to hide the banner.
 */
public class ClubListFragment extends BaseFragment implements MLocationListener, OnItemClickListener<Integer>, KeyboardDetectorRelativeLayout.IKeyboardChanged, AddInterface {

    public final static String TAG = "ClubListFragment";
    /**
     * Argument key for the favorites flag; onCreate reads it, and the flag selects which list the
     * server returns and is passed on to the map and info screens.
     */
    public static final String FAVORITE = "ClubListFragment.FAVORITE";
    public static final String CLUB_LIST = "ClubListFragment.CLUB_LIST";
    /**
     * Prefix of the result counter text built in setCount.
     */
    public static final String FOUND = "Znaleziono";
    /**
     * Milliseconds between user-count polls started in onResume, so 10000 means one poll every 10
     * seconds.
     */
    public static final int DELAY = 10000;
    /**
     * Literal separator, not used as a pattern: it joins name and index in toSearchList keys and
     * joins club ids for the map; searchHashMap splits with Pattern.quote so the dot is not a
     * wildcard.
     */
    public static final String REGEX = ".@.";
    /**
     * Stays null until a location source supplies a value; while null, sort keeps the input order
     * and refreshListLocation leaves distances untouched.
     */
    private LatLng currentLocation;
    private LinearLayoutManager manager;


    /**
     * The flag goes into the arguments bundle so it survives fragment recreation; onCreate reads
     * it back with false as default.
     */
    public static ClubListFragment newInstance(boolean favoriteClubs) {
        Bundle args = new Bundle(1);
        args.putBoolean(FAVORITE, favoriteClubs);
        ClubListFragment fragment = new ClubListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Button hideButton;
    private EditText input;
    private RelativeLayout searchView;
    private ImageView sendButton, adds;
    private TextView emptyList, found;
    private RelativeLayout inputContainer, container;
    private RecyclerView recycler;
    private ClubListAdapter adapter;
    private KeyboardDetectorRelativeLayout parent;
    /**
     * The list the adapter currently shows; onItemClick and the poller index it by adapter
     * position, so every adapter data change also replaces this field.
     */
    private List<Club> listToPass;
    private boolean favorite;
    /**
     * Lets onKeyboardHidden react only to a shown-to-hidden change, not to repeated hidden events.
     */
    private boolean keyboardIsShown;
    private BlurView blurView;
    private Menu menu;
    /**
     * True while the overlay open or close animation runs; showSearchView, hideSearchView and the
     * hide button all return early while it is set.
     */
    private boolean isAnimating;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onStart() {
        super.onStart();
        // Lets ReloadClubList events posted elsewhere reach refreshClubList on the main thread;
        // onStop unregisters to keep calls balanced.
        EventBus.getDefault().register(this);
        LocationManager.get().registerListener(this);
        LatLng best_location = ProximityManager.getCurentBestLocation();
        if (best_location != null)
            currentLocation = best_location;

        // The LocationManager fix, when present, overrides the ProximityManager estimate taken
        // just before.
        Location userLocation = LocationManager.get().getCurrentLocation();
        if (userLocation != null)
            currentLocation = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        LocationManager.get().unregisterListener(this);
        // Clears the activity's AddInterface reference to this fragment while it is stopped.
        if (getActivity() != null)
            ((SnapActivity) getActivity()).setAddInterface(null);
    }

    private UserPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = UserPreferences.getInstance();
        if (getArguments() != null) {
            favorite = getArguments().getBoolean(FAVORITE, false);
        }
        // Clearing the flag makes the first setupViews load the list.
        isFiltredOrSearched = false;
    }

    /**
     * toSearchList holds every loaded club keyed by name, separator and index; searchedList holds
     * the last search hits, and null means no search since the last load.
     */
    private HashMap<String, Club> searchedList, toSearchList;

    private View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so inflate and bind run once while
        // setupViews runs each time the view is handed out again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_club_list, container, false);
            bind(view);
        }
        setupViews();
        return view;
    }

    @Override
    protected void bind(View view) {
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        emptyList = (TextView) view.findViewById(R.id.empty_list);
        parent = (KeyboardDetectorRelativeLayout) view.findViewById(R.id.parent);
        blurView = (BlurView) view.findViewById(R.id.blurView);
        searchView = (RelativeLayout) view.findViewById(R.id.search_view);
        inputContainer = (RelativeLayout) view.findViewById(R.id.input_container);
        input = (EditText) view.findViewById(R.id.input);
        sendButton = (ImageView) view.findViewById(R.id.send);
        found = (TextView) view.findViewById(R.id.found);
        hideButton = (Button) view.findViewById(R.id.hide_button);
        container = (RelativeLayout) view.findViewById(R.id.container);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        adds = (ImageView) view.findViewById(R.id.adds);
        progress = view.findViewById(R.id.progress);
    }
    private ProgressBar progress;

    @Override
    protected void setupViews() {
        keyboardIsShown = false;
        isAnimating = false;
        // Each setup starts with an empty query and a hidden counter.
        input.setText("");
        found.setVisibility(View.INVISIBLE);
        if (getActivity() != null)
            ((SnapActivity) getActivity()).addKeyboardListener(this);
        parent.addKeyboardStateChangedListener(this);
        parent.setActivity(getActivity());
        setBlur();
        if (sendButton != null)
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the current search result to the list, closes the overlay and
                    // cancels the pending poll.
                    sendFiltredToAdapter();
                    hideSearchView();
                    handler.removeCallbacks(runnable);
                }
            });

        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once; the empty label and progress view set by showClubList
                // show the loading state instead.
                refreshLayout.setRefreshing(false);
                refreshClubList(new ReloadClubList(favorite));
                input.setText("");
                found.setVisibility(View.INVISIBLE);
            }
        });
        // Right after a search, skips one reload so the filtered list survives the view coming
        // back; the flag is consumed so the next setup reloads.
        if (isFiltredOrSearched) {
            isFiltredOrSearched = false;
        } else
            refreshClubList(new ReloadClubList(favorite));
        setupAdds();
    }

    private void setupAdds() {
        if (adds == null) return;
        // nextInt(3) + 1 gives 1, 2 or 3, and each value picks one banner drawable; b1 is also the
        // default.
        int reference = new Random().nextInt(3) + 1;
        Drawable drawable = getResources().getDrawable(R.drawable.b1);
        switch (reference) {
            case 1: {
                drawable = getResources().getDrawable(R.drawable.b1);
                break;
            }
            case 2: {
                drawable = getResources().getDrawable(R.drawable.b2);
                break;
            }
            case 3: {
                drawable = getResources().getDrawable(R.drawable.b3);
                break;
            }
        }
        adds.setImageDrawable(drawable);
        adds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/")));
            }
        });
        if (getActivity() == null) return;
        // The activity's value for this fragment decides the banner: positive shows it, zero or
        // negative hides it.
        int addsTime = ((SnapActivity) getActivity()).getAddsTime(this);
        if (addsTime > 0) {
            adds.setVisibility(View.VISIBLE);
        } else
            adds.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_filter_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_menu_search)
            showSearchView();
        else {
            // Before opening the map, the search overlay is closed if it is open.
            if (item.getItemId() == R.id.toolbar_menu_map) {
                if (searchView != null && searchView.getVisibility() == View.VISIBLE)
                    hideSearchView();
                // Joins the ids of the last search hits, so ids 4 and 9 give "4" + separator + "9"
                // in HashMap iteration order; with no hits the map gets only the favorites flag.
                if (searchedList != null && !searchedList.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String delimiter = "";
                    for (Club club : searchedList.values()) {
                        stringBuilder.append(delimiter).append(club.getId());
                        delimiter = REGEX;
                    }
                    String idList = stringBuilder.toString();
                    if (idList.isEmpty())
                        attach(ClubMapFragment.newInstance(null, getFavoriteClubList()), "ClubMapFragment", false);
                    else
                        attach(ClubMapFragment.newInstance(null, getFavoriteClubList(), idList), "ClubMapFragment", false);

                } else
                    attach(ClubMapFragment.newInstance(null, getFavoriteClubList()), "ClubMapFragment", false);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setBlur() {
        if (getActivity() == null) return;
        View decorView = getActivity().getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        // Blurs the activity content root with the window background behind transparent areas at
        // radius 20, with automatic blur updates off.
        blurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(getContext()))
                .blurRadius(20)
                .setHasFixedTransformationMatrix(true);
        blurView.setBlurAutoUpdate(false);
    }

    private void setCount(int size) {
        Log.i("toSearchList", "DISPLAYED SIZE: " + size);
        // Formats with the default locale, so a size of 3 shows the prefix, a colon and 3.
        found.setText(String.format(Locale.getDefault(), "%s: %d", FOUND, size));
    }

    /**
     * Rebuilds searchedList on every call and returns its size; with nothing loaded it starts a
     * reload and returns 0. Only the name part before the separator is matched, case-insensitively
     * by substring, so for key "Blue Room" + separator + "2" the query "room" matches while "2"
     * does not. An empty query matches every club because contains("") is true.
     */
    private int searchHashMap(CharSequence charSequence) {
        searchedList = new HashMap<>();
        if (toSearchList == null || toSearchList.isEmpty()) {
            refreshClubList(new ReloadClubList(favorite));
            return 0;
        }
        Object[] keySet = toSearchList.keySet().toArray();
        if (keySet.length == 0) return 0;
        for (Object aKeySet : keySet) {
            String key = (String) aKeySet;
            String[] keyArray = key.split(Pattern.quote(REGEX));
            String keyZero = keyArray[0].toLowerCase();
            if (keyZero.contains(charSequence.toString().toLowerCase())) {
                searchedList.put(key, toSearchList.get(key));
            }
        }
        return searchedList.size();

    }

    private void showSearchView() {
        if (isAnimating) return;
        // With no data loaded, a reload starts instead of the overlay opening.
        if (toSearchList == null || toSearchList.isEmpty()) {
            refreshClubList(new ReloadClubList(favorite));
            return;
        }
        // Set before animating and cleared only when the second container animation ends.
        isAnimating = true;
        searchView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        searchView.setAnimation(alphaAnimation);
        // Nudges the container up 100 px over 20 ms, then back to 0 over 180 ms; the blur appears
        // when the return starts and the counter, focus and keyboard follow when it ends.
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
                        if (toSearchList != null) {
                            // Shows the adapter's current list size; typing then replaces it with
                            // the search count.
                            setCount(adapter.getList().size());
                            found.setVisibility(View.VISIBLE);
                        }
                        input.requestFocus();
                        if (getActivity() != null) {
                            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (manager != null)
                                manager.showSoftInput(input, 1);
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
        // The hide button listener is set on each open and removed by hideSearchView.
        hideButton.setVisibility(View.VISIBLE);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimating) return;
                hideSearchView();
            }
        });
        // Each keystroke reruns searchHashMap over the whole toSearchList and updates only the
        // counter; the list changes only on send or Done.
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
                // The keyboard Done key does the same as the send button and consumes the event.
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

    /**
     * Removes the hide listener and blur at once, fades the overlay over 200 ms, and sets it GONE
     * and clears isAnimating when the fade ends.
     */
    private void hideSearchView() {
        if (isAnimating) return;
        isAnimating = true;
        hideButton.setOnClickListener(null);
        hideButton.setVisibility(View.GONE);
        blurView.setVisibility(View.GONE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        searchView.setAnimation(alphaAnimation);
        if (getActivity() != null)
            KeyboardUtil.hideKeyboard(getActivity());
    }

    /**
     * Shows searchedList, or all clubs when no search ran since the last load. Empty results
     * replace toSearchList with an empty map, so the next search tap reloads instead of opening
     * the overlay. Hits are sorted by distance and given fresh distances, and the flag keeps the
     * result through the next setup or resume.
     */
    private void sendFiltredToAdapter() {
        List<Club> clubs = new ArrayList<>();
        if (searchedList == null)
            searchedList = new HashMap<>(toSearchList);
        if (searchedList.isEmpty()) {
            toSearchList = new HashMap<>();
            emptyList.setVisibility(View.VISIBLE);
        } else
            emptyList.setVisibility(View.GONE);
        for (Map.Entry<String, Club> item : searchedList.entrySet())
            clubs.add(item.getValue());
        listToPass = !clubs.isEmpty() ? new ArrayList<>(refreshListLocation(sort(clubs))) : clubs;
        adapter.setData(listToPass);
        isFiltredOrSearched = true;

    }

    /**
     * Reapplies the shown list with the new position so order and distances follow the user, but
     * only once the adapter exists and a list is shown.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            if (adapter != null) {
                if (listToPass != null && !listToPass.isEmpty())
                    sendFiltredToAdapter();
            }
        }
    }

    /**
     * Writes the distance in whole meters into each Club object in place, keeping order, and
     * returns a new list; without a location it returns an unchanged copy, and null or empty input
     * gives an empty list.
     */
    private List<Club> refreshListLocation(List<Club> list) {
        if (list == null || list.isEmpty()) return new ArrayList<>();
        List<Club> clubs = new ArrayList<>();
        if (currentLocation != null) {
            for (Club item : list) {
                LatLng position = item.getLocation();
                int distance = (int) SphericalUtil.computeDistanceBetween(currentLocation, position);
                item.setDistance(distance);
                clubs.add(item);
            }
        } else
            clubs = new ArrayList<>(list);
        return clubs;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshClubList(ReloadClubList reloadClubList) {
        // The cached list is shown first so the screen is filled while the request runs.
        showClubList(ClubPreferences.getInstance().getClubList());
        // A missing location is filled from the same two sources, in the same order, as in
        // onStart.
        if (currentLocation == null) {
            LatLng best_location = ProximityManager.getCurentBestLocation();
            if (best_location != null)
                currentLocation = best_location;
            Location userLocation = LocationManager.get().getCurrentLocation();
            if (userLocation != null)
                currentLocation = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }
        Connection.get().getClubsList(reloadClubList.isFavorite(), new BaseCallback<BaseListResponse<Club>>() {
            @Override
            public void onMError(String message) {
                // On a request error the adapter is emptied and listToPass reset with it, so row
                // indexes stay valid.
                emptyList.setVisibility(View.VISIBLE);
                if (adapter != null)
                    adapter.setData(listToPass = new ArrayList<>());
            }

            @Override
            protected void onMSuccess(BaseListResponse<Club> response) {
                if (response == null) return;
                List<Club> clubList = response.getItem();
                // The cache gets a sorted copy; showClubList sorts again with the current location
                // anyway.
                ClubPreferences.getInstance().save(sort(new ArrayList<>(clubList)));
                showClubList(clubList);
            }
        });
    }

    /**
     * Sorts a copy into listToPass, rebuilds the search index and resets search hits, since old
     * keys point at old indexes. Null or empty input shows the empty label and progress and clears
     * the adapter.
     */
    public void showClubList(List<Club> clubs) {
        if (clubs != null && !clubs.isEmpty()) {
            progress.setVisibility(View.GONE);
            listToPass = sort(new ArrayList<>(clubs));
            toSearchList = new HashMap<>();
            searchedList = null;
            for (int i = 0; i < listToPass.size(); i++) {
                Club item = listToPass.get(i);
                // A null item is still indexed, under an empty name; the index suffix keeps keys
                // unique, so two clubs named "Club" at 0 and 3 get keys ending in 0 and 3.
                String name = "";
                if (item != null)
                    name = item.getName();

                toSearchList.put(name + REGEX + i, item);
            }
            Log.i("toSearchList", "SIZE: " + toSearchList.size());
            setUpRecycler();
            emptyList.setVisibility(View.GONE);
        } else {
            emptyList.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            if (adapter != null)
                adapter.setData(listToPass = new ArrayList<>());
        }
    }

    /**
     * The adapter is created once and later calls only replace its data. refreshListLocation keeps
     * order and the same Club objects, so adapter positions keep matching listToPass.
     */
    private void setUpRecycler() {
        if (adapter == null) {
            adapter = new ClubListAdapter(refreshListLocation(listToPass), this, preferences);
            recycler.setHasFixedSize(true);
            recycler.setScrollContainer(true);
            manager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(manager);
            recycler.setAdapter(adapter);
        } else {
            listToPass = refreshListLocation(listToPass);
            adapter.setData(listToPass);
        }

    }

    @Override
    public int getBackPressType() {
        return 1;
    }

    @Override
    public String getToolbarTittle() {
        return getString(R.string.title_clubs_list);
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public void onItemClick(Integer position) {
        // The position is an index in listToPass. It is only valid while the adapter shows that
        // same list in the same order.
        Club club = listToPass.get(position);
        FragmentActivity activity = getActivity();
        if (activity == null || club == null)
            return;
        // The favorites flag goes to the info screen along with the clicked club.
        ClubInfoFragment fragment = ClubInfoFragment.newInstance(club, favorite);
        ((SnapActivity) activity).attach(fragment, "ClubInfoFragment", true);
    }

    /**
     * Sorts a copy in ascending whole-meter distance; Collections.sort is stable, so 1500.7 m and
     * 1500.2 m both become 1500 and keep their input order. Without a location the copy keeps the
     * input order.
     */
    private List<Club> sort(List<Club> list) {
        List<Club> sortedList = new ArrayList<>(list);
        if (currentLocation != null) {
            Collections.sort(sortedList, new Comparator<Club>() {
                @Override
                public int compare(final Club lhs, Club rhs) {
                    return Integer.valueOf((int) SphericalUtil.computeDistanceBetween(currentLocation, lhs.getLocation()))
                            .compareTo((int) SphericalUtil.computeDistanceBetween(currentLocation, rhs.getLocation()));
                }
            });
        }
        return sortedList;
    }

    /**
     * Created with the fragment, so it posts to the looper of the creating thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Set by sendFiltredToAdapter; whichever of setupViews or onResume runs next clears it and
     * skips its reload or poll start.
     */
    private boolean isFiltredOrSearched;

    @Override
    public void onPause() {
        // Stops polling and keyboard callbacks while paused; onResume starts both again.
        handler.removeCallbacks(runnable);
        parent.removeKeyboardStateChangedListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (parent != null)
            parent.addKeyboardStateChangedListener(this);
        if (isFiltredOrSearched) {
            isFiltredOrSearched = false;
            super.onResume();
            return;
        }
        // Every DELAY ms, fetches each club from the first visible row to the last fully visible
        // one and writes its user count straight into that row's view, bypassing the adapter.
        // Positions below 0 (no rows) are clamped to 0. The runnable reposts itself, so it runs
        // until removeCallbacks.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                if (manager != null) {
                    int first = manager.findFirstVisibleItemPosition();
                    if (first < 0) first = 0;
                    int last = manager.findLastCompletelyVisibleItemPosition();
                    if (last < 0) last = 0;
                    if (listToPass != null && !listToPass.isEmpty()) {
                        for (int i = first; i <= last; i++) {
                            Club item = listToPass.get(i);
                            Connection.get().getClub(item.getId(), new BaseCallback<BaseResponse<Club>>() {
                                @Override
                                protected void onMSuccess(BaseResponse<Club> response) {
                                    Club club = response.getItem();
                                    if (club == null) return;
                                    // The response is matched by id because listToPass may be
                                    // reordered before it arrives; only the first matching row
                                    // that has a view is updated.
                                    for (int i = 0; i < listToPass.size(); i++) {
                                        Club listed = listToPass.get(i);
                                        if (listed.getId() == club.getId()) {
                                            View child = manager.findViewByPosition(i);
                                            if (child != null) {
                                                ((TextView) child.findViewById(R.id.registered_numer)).setText(String.valueOf(club.getCountUser()));
                                                return;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onMError(String message) {

                                }
                            });
                        }
                    }
                }
                handler.postDelayed(runnable, DELAY);
            }
        }, DELAY);
        super.onResume();
    }

    @Override
    public boolean getFavoriteClubList() {
        return favorite;
    }

    @Override
    public void onKeyboardShown() {
        if (!keyboardIsShown)
            keyboardIsShown = true;
    }

    @Override
    public void onKeyboardHidden() {
        // Losing the keyboard while it was shown also closes the search overlay.
        if (keyboardIsShown) {
            keyboardIsShown = false;
            hideSearchView();
        }
    }

    @Override
    public void hideAdd() {
        // Hides the banner when the activity asks.
        adds.setVisibility(View.GONE);
    }
}
