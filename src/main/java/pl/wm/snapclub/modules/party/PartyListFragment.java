/*
 * Shows a list of parties, either a list handed in through the arguments or through onDataChanged,
 * or one fetched from the server around the device location. Fetched results can be filtered by
 * party type from a toolbar submenu and searched by text in a blurred overlay. Every list goes
 * through sort(), which wraps each party in a DistanceParty, and the result feeds both the adapter
 * and, after a fetch, the toSearchList index that searchHashMap and sendFiltredToAdapter read. The
 * isFromClub flag, read in onCreate, turns off search, pull-to-refresh, type filtering,
 * location-driven distance updates and the banner. The location is seeded in onStart and updated
 * by the location listener, and typeIdList and clubIdList go with every fetch.
 */
package pl.wm.snapclub.modules.party;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialize.util.KeyboardUtil;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.FontFactory;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.ProximityManager;
import pl.wm.snapclub.interfaces.AddInterface;
import pl.wm.snapclub.interfaces.MLocationListener;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.Category;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.Party;
import pl.wm.snapclub.modules.clubs.utils.DataTransfer;
import pl.wm.snapclub.modules.clubs.views.ClubRecyclerView;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.KeyboardDetectorRelativeLayout;
import pl.wm.snapclub.view.NSTypefaceSpan;

/**
 * Implements the callbacks through which the location manager, the list adapter, a parent data
 * source, the keyboard-detecting layout and the hosting activity call back into this screen.
 */
public class PartyListFragment extends BaseFragment implements MLocationListener, OnItemFromAdapterClick<DistanceParty>, DataTransfer<Party>, KeyboardDetectorRelativeLayout.IKeyboardChanged, AddInterface {


    /**
     * Argument key for the boolean that selects club mode; a missing key reads as false, which
     * means normal list mode.
     */
    public static final String CLUB_LIST = "PartyListFragment.CLUB_LIST";
    /**
     * Argument key for the party list serialized to JSON by newInstance(List).
     */
    public static final String JSON = "PartyListFragment.JSON";
    public static final String TAG = "PartyListFragment";
    public static final int SUBMENU_ID = -999;
    /**
     * Used both as the group id of every filter submenu item and as the item id of the show-all
     * entry. Selecting that entry clears the type filter.
     */
    public static final int GROUP_ID = -111;
    /**
     * Separator inside toSearchList keys, which are built as party name + club name + separator +
     * list index. Searching splits on the quoted separator to get the text back, and the index
     * keeps keys distinct when two parties share a name. Example: "Night", "Club" and index 3 give
     * "NightClub.@.3", and the searchable text is "NightClub".
     */
    public static final String REGEX = ".@.";
    public static final String FOUND = "Znaleziono";

    private ClubRecyclerView partyRecycler;
    private TextView emptyList;
    private PartyListAdapter partyListAdapter;
    /**
     * Non-null when a fixed list was supplied, which makes downloadData show that list instead of
     * fetching.
     */
    private List<Party> partyList;
    /**
     * Sorted list last given to the adapter; sendFiltredToAdapter takes its display order from
     * here.
     */
    private List<DistanceParty> currentPartyList = new ArrayList<>();
    /**
     * Stays null until a location source reports a fix; fetches then send (0, 0) instead.
     */
    private LatLng currentLocation;
    private Menu menu;
    /**
     * Sent with every fetch; this class never adds to it, so it stays empty here.
     */
    private List<Long> clubIdList = new ArrayList<>();
    /**
     * Holds at most one category id, set from the filter submenu. An empty list means all types.
     */
    private List<Long> typeIdList = new ArrayList<>();

    private boolean isFromClub;
    private List<Category> types;

    private KeyboardDetectorRelativeLayout parent;
    private boolean keyboardIsShown;

    /**
     * Search index rebuilt on every successful fetch.
     */
    private ArrayMap<String, DistanceParty> toSearchList;
    /**
     * Null means nothing has been typed since the last fetch; otherwise it holds the entries that
     * match the current query.
     */
    private ArrayMap<String, DistanceParty> searchedList;

    private BlurView blurView;
    private RelativeLayout searchView;
    private RelativeLayout inputContainer;
    private EditText input;
    private ImageView sendButton;
    private TextView found;
    private Button hideButton;
    private RelativeLayout container;
    private SwipeRefreshLayout refreshLayout;
    private Handler handler = new Handler();
    /**
     * Guards showSearchView and hideSearchView so a second open or close is ignored while an
     * animation is still running.
     */
    private boolean isAnimating;
    private ImageView adds;
    private ConstraintLayout addsLayout;


    /**
     * A null list stores no JSON entry, so the fragment falls through to server fetching unless
     * club mode is set.
     */
    public static PartyListFragment newInstance(@Nullable List<Party> list) {

        Bundle args = new Bundle(1);

        PartyListFragment partyListFragment = new PartyListFragment();

        if (list != null)
            args.putString(JSON, FragmentCreator.getJsonFromObject(list));


        partyListFragment.setArguments(args);

        return partyListFragment;
    }

    /**
     * Club mode starts without a list; the parties arrive later through onDataChanged.
     */
    public static PartyListFragment newInstance(boolean isFromClub) {

        Bundle args = new Bundle(1);

        PartyListFragment partyListFragment = new PartyListFragment();
        args.putBoolean(CLUB_LIST, isFromClub);

        partyListFragment.setArguments(args);

        return partyListFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are read whichever factory built the fragment; the absent one keeps its
        // default.
        if (getArguments() != null) {
            partyList = FragmentCreator.getObjectFromJson(
                    getArguments().getString(JSON),
                    new TypeToken<List<Party>>() {
                    });
            isFromClub = getArguments().getBoolean(CLUB_LIST);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so showTypes can fill the filter submenu when the types response arrives. The menu
        // and that response can come in either order, so showTypes is called from both places.
        this.menu = menu;
        if (isFromClub)
            inflater.inflate(R.menu.menu_club_info, menu);
        else {
            inflater.inflate(R.menu.menu_coupons, menu);
            showTypes();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The search item only opens the overlay. In non-club mode any other item first closes an
        // open overlay and then is matched against the categories.
        if (item.getItemId() == R.id.toolbar_menu_search && !isFromClub) {
            showSearchView();
        } else if (!isFromClub) {
            if (searchView != null) {
                if (searchView.getVisibility() == View.VISIBLE)
                    hideSearchView();
            }

            if (types != null && !types.isEmpty()) {
                for (Category category : types) {
                    // A matching category replaces the filter with that single id and refetches.
                    // The early return skips the show-all check below.
                    if (item.getItemId() == category.getId()) {
                        typeIdList = new ArrayList<>();
                        typeIdList.add(category.getId());
                        getPartyList();
                        return super.onOptionsItemSelected(item);
                    }

                }
            }
            // The show-all entry clears the type filter and refetches.
            if (item.getItemId() == GROUP_ID) {
                typeIdList = new ArrayList<>();
                getPartyList();

            }


        }


        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: bind finds the views, setupViews creates the adapter, and
        // downloadData needs both.
        View rootView = inflater.inflate(R.layout.fragment_party_list, container, false);

        bind(rootView);
        setupViews();
        downloadData();

        return rootView;
    }

    @Override
    protected void bind(View rootView) {

        emptyList = (TextView) rootView.findViewById(R.id.empty_list);
        partyRecycler = (ClubRecyclerView) rootView.findViewById(R.id.party_list);
        parent = (KeyboardDetectorRelativeLayout) rootView.findViewById(R.id.parent);
        blurView = (BlurView) rootView.findViewById(R.id.blurView);
        searchView = (RelativeLayout) rootView.findViewById(R.id.search_view);
        inputContainer = (RelativeLayout) rootView.findViewById(R.id.input_container);
        input = (EditText) rootView.findViewById(R.id.input);
        sendButton = (ImageView) rootView.findViewById(R.id.send);
        found = (TextView) rootView.findViewById(R.id.found);
        hideButton = (Button) rootView.findViewById(R.id.hide_button);
        container = (RelativeLayout) rootView.findViewById(R.id.container);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        adds = (ImageView) rootView.findViewById(R.id.adds);
        addsLayout = (ConstraintLayout) rootView.findViewById(R.id.adds_layout);


    }

    @Override
    protected void setupViews() {
        UserPreferences.getInstance().getIsRegisteredInClub();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        partyListAdapter = new PartyListAdapter(this, linearLayoutManager, isFromClub);
        partyRecycler.setLayoutManager(linearLayoutManager);
        partyRecycler.setAdapter(partyListAdapter);

        // Search, refresh and keyboard handling are set up only outside club mode.
        if (!isFromClub) {

            keyboardIsShown = false;
            isAnimating = false;
            input.setText("");
            found.setVisibility(View.INVISIBLE);

            // Registers with the activity as well as with the layout below, so keyboard changes
            // can arrive from either source.
            if (getActivity() != null) {
                ((SnapActivity) getActivity()).addKeyboardListener(this);
            }
            parent.setBackgroundResource(R.color.white);

            parent.addKeyboardStateChangedListener(this);
            parent.setActivity(getActivity());
            setBlur();


            // Applies the current search to the list, closes the overlay and unregisters from
            // location updates until the next onStart registers again.
            if (sendButton != null)
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFiltredToAdapter();
                        hideSearchView();
                        LocationManager.get().unregisterListener(PartyListFragment.this);
                    }
                });

            refreshLayout.setEnabled(true);
            // Hides the spinner at once and refetches with an empty type list; typeIdList itself
            // is kept, so the next getPartyList applies the old filter again. The search text and
            // count are cleared.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(false);
                    getWholePartyList();
                    input.setText("");
                    found.setVisibility(View.INVISIBLE);

                }
            });
        }

        setupAdds();
    }

    /**
     * Shows the banner only outside club mode and only while the activity reports a positive value
     * from getAddsTime. Otherwise, for example in club mode, the whole banner layout is hidden.
     */
    private void setupAdds() {
        if (adds != null && !isFromClub) {

            int drawableId;
            int max = 3;
            Random random = new Random();
            // nextInt(3) gives 0 to 2, so rand is 1 to 3 and each of the three drawables is picked
            // equally often.
            int rand = random.nextInt(max) + 1;

            switch (rand) {
                case 1:
                    drawableId = R.drawable.b1;
                    break;
                case 2:
                    drawableId = R.drawable.b2;
                    break;
                case 3:
                    drawableId = R.drawable.b3;
                    break;
                default:
                    drawableId = R.drawable.b1;
            }

            adds.setImageDrawable(getResources().getDrawable(drawableId));

            adds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getActivity() != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://developer.example/"));
                        getActivity().startActivity(i);

                    }
                }
            });
            if (getActivity() == null)
                return;

            adds.setVisibility(((SnapActivity) getActivity()).getAddsTime(this) > 0 ? View.VISIBLE : View.GONE);
        } else {
            addsLayout.setVisibility(View.GONE);
        }
    }

    private void downloadData() {
        // Fixed-list mode, used when a list was supplied or in club mode. Pull-to-refresh and
        // scrolling are disabled. In club mode with no list yet, sort returns an empty list and
        // the empty label is shown.
        if (partyList != null || isFromClub) {

            refreshLayout.setEnabled(false);
            partyRecycler.allowScroll(false);
            currentPartyList = new ArrayList<>(sort(partyList));
            partyListAdapter.setData(currentPartyList);
            mEmptyList().setVisibility(partyList != null && !partyList.isEmpty() ? View.GONE : View.VISIBLE);
            if (getContext() != null)
                parent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));


        } else {
            partyRecycler.allowScroll(true);

            // Seeds the location as onStart does: the best proximity fix first, then the location
            // manager's current fix if it has one.
            if (currentLocation == null) {
                LatLng bestLocation = ProximityManager.getCurentBestLocation();


                if (bestLocation != null) {
                    currentLocation = bestLocation;
                }

                Location location = LocationManager.get().getCurrentLocation();

                if (location != null)
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
            if (getContext() != null)
                parent.setBackground(ContextCompat.getDrawable(getContext(), R.color.white));

            // Parties and types are requested independently, and their responses can arrive in any
            // order.
            getPartyList();


            Connection.get().getPartyTypes(new BaseCallback<BaseListResponse<Category>>() {
                @Override
                protected void onMSuccess(BaseListResponse<Category> response) {
                    if (response != null) {

                        types = new ArrayList<>(response.getItem());

                        // Types are stored even when the menu is not built yet; onCreateOptionsMenu
                        // adds them to the submenu then.
                        showTypes();


                    }
                }

                // On error the types stay unset, so the filter submenu keeps whatever it showed
                // before.
                @Override
                public void onMError(String error) {

                }
            });
        }

    }

    /** Fills the filter submenu with the stored types, once both the menu and the types exist. */
    private void showTypes() {
        if (menu == null || types == null)
            return;

        MenuItem filterItem = menu.findItem(R.id.toolbar_menu_filter);
        Typeface font = FontFactory.getInstance().getFont(getString(R.string.font_app_regular), getContext());

        if (filterItem == null)
            return;

        SubMenu subMenu = filterItem.getSubMenu();

        if (subMenu == null)
            return;

        // Cleared first so that calling this from both onCreateOptionsMenu and the types response
        // does not add the entries twice.
        subMenu.clear();

        for (Category category : types) {
            // Category ids are cast to int to become item ids, which onOptionsItemSelected then
            // compares with the long category id.
            subMenu.add(GROUP_ID, (int) category.getId(), Menu.NONE, category.getName());

        }

        // The show-all entry is always added last, after the categories.
        subMenu.add(GROUP_ID, GROUP_ID, Menu.NONE, getString(R.string.category_all_parties));

        // Every title, the show-all entry included, is restyled with the app's regular font and a
        // dark gray color.
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new NSTypefaceSpan("", font), 0, s.length(), 0);
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_gray_dark)), 0, s.length(), 0);
            item.setTitle(s);
        }
    }

    /**
     * When the view is missing, returns a detached TextView so callers can set text and visibility
     * without null checks. Otherwise it rewrites the layout rules on each call: centered in the
     * parent in normal mode, or at the top and centered horizontally in club mode.
     */
    TextView mEmptyList() {
        if (emptyList == null)
            return new TextView(getContext());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyList.getLayoutParams();

        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        if (!isFromClub)
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }

        emptyList.setLayoutParams(params);


        return emptyList;
    }

    public void getPartyList() {
        // With no fix yet, (0, 0) is sent as the location.
        LatLng location = currentLocation != null ? currentLocation : new LatLng(0, 0);

        Connection.get().getPartyList(clubIdList, typeIdList, location.latitude, location.longitude, getPartyCallback());
    }

    /**
     * Same request as getPartyList, but with an empty type list.
     */
    public void getWholePartyList() {
        LatLng location = currentLocation != null ? currentLocation : new LatLng(0, 0);

        Connection.get().getPartyList(clubIdList, new ArrayList<Long>(), location.latitude, location.longitude, getPartyCallback());
    }


    /**
     * Each fetch gets its own callback instance.
     */
    @NonNull
    private BaseCallback<BaseListResponse<Party>> getPartyCallback() {
        return new BaseCallback<BaseListResponse<Party>>() {
            @Override
            public void onMError(String errorDescription) {
                // The error text is shown in the empty-list label.
                mEmptyList().setVisibility(View.VISIBLE);
                mEmptyList().setText(errorDescription);

            }

            @Override
            protected void onMSuccess(BaseListResponse<Party> partyBaseListResponse) {

                if (partyBaseListResponse.getItem() != null) {
                    // A successful response replaces the displayed list and rebuilds the search
                    // index. Resetting searchedList to null makes a later send use the whole
                    // index.
                    currentPartyList = new ArrayList<>(sort(partyBaseListResponse.getItem()));

                    toSearchList = new ArrayMap<>();
                    searchedList = null;

                    for (int i = 0; i < currentPartyList.size(); i++) {
                        DistanceParty party = currentPartyList.get(i);
                        // A party without a club contributes an empty club name to its key.
                        String clubName = party.getClub() == null ? "" : party.getClub().getName();
                        toSearchList.put(party.getName() + clubName + REGEX + i, party);
                    }

                    partyListAdapter.setData(currentPartyList);


                    if (!partyBaseListResponse.getItem().isEmpty())
                        mEmptyList().setVisibility(View.GONE);
                    else
                        mEmptyList().setVisibility(View.VISIBLE);
                } else
                    mEmptyList().setVisibility(View.VISIBLE);

            }
        };
    }


    /**
     * Returns an empty list for null or empty input. Parties keep distance -1 and are ordered by
     * start date when there is no location, in club mode, or when any party lacks a club.
     */
    private List<DistanceParty> sort(List<Party> list) {

        List<DistanceParty> disList = new ArrayList<>();

        if (list != null && !list.isEmpty()) {
            // distances can only be computed when every party has a club
            boolean allHaveClub = true;
            for (Party party : list) {
                if (party.getClub() == null)
                    allHaveClub = false;
            }

            if (currentLocation == null || isFromClub || !allHaveClub) {
                for (Party party : list) {
                    disList.add(new DistanceParty(-1, party));
                }

                Collections.sort(disList, new Comparator<DistanceParty>() {
                    @Override
                    public int compare(DistanceParty o1, DistanceParty o2) {
                        return o1.getStartdateDate().compareTo(o2.getStartdateDate());
                    }
                });

            } else {

                List<DistanceParty> parties = new ArrayList<>();
                List<DistanceParty> allParties = new ArrayList<>();

                // The range is in meters, so 20 000 means 20 km.
                int RANGE = 20 * 1000;

                for (Party party : list) {

                    LatLng location = party.getClub().getLocation();
                    // Casting truncates the meters. Example: 1 500.7 m becomes 1 500 and falls
                    // within range, while 25 000 m goes to the far group.
                    int distance = (int) SphericalUtil.computeDistanceBetween(currentLocation, location);

                    if (distance <= RANGE) {
                        parties.add(new DistanceParty(distance, party));
                    } else {
                        allParties.add(new DistanceParty(distance, party));
                    }
                }
                // Parties within range come first, nearest first; the rest follow by start date.
                if (!parties.isEmpty()) {
                    Collections.sort(parties, new Comparator<DistanceParty>() {
                        @Override
                        public int compare(DistanceParty o1, DistanceParty o2) {
                            return Integer.valueOf(o1.getDistance()).compareTo(o2.getDistance());
                        }
                    });

                    disList.addAll(parties);
                }

                if (!allParties.isEmpty()) {
                    Collections.sort(allParties, new Comparator<DistanceParty>() {
                        @Override
                        public int compare(DistanceParty o1, DistanceParty o2) {
                            return o1.getStartdateDate().compareTo(o2.getStartdateDate());
                        }
                    });

                    disList.addAll(allParties);
                }


            }
        }


        return disList;
    }

    @Override
    public void onItemClick(DistanceParty party) {

        // Opens the detail screen for the tapped party through the activity.
        if (getActivity() != null)
            ((SnapActivity) getActivity()).attach(PartyInfoFragment.newInstance(party), "PartyInfoFragment", true);
    }

    @Override
    public String getToolbarTittle() {

        Fragment parentFragment = getParentFragment();

        // When nested, takes the parent's title; the cast requires that parent to be a
        // BaseFragment.
        return parentFragment != null ? ((BaseFragment) parentFragment).getToolbarTittle() : getString(R.string.menu_party_name);
    }

    @Override
    public String getToolbarSubtittle() {

        Club club = UserPreferences.getInstance().getClubObject();

        // The subtitle shows the stored club's name only for a user registered in a club, and
        // never in club mode.
        return !UserPreferences.getInstance().getIsRegisteredInClub() || club == null || isFromClub ? null : club.getName();
    }

    @Override
    public void onDataChanged(List<Party> data) {
        // The data is copied. Before the views exist the adapter is null, so no refresh runs here
        // and onCreateView's downloadData shows the list instead.
        partyList = new ArrayList<>(data);

        if (partyListAdapter != null) {
            downloadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on every start and unregistered in onStop, which keeps location callbacks
        // limited to the visible period.
        LocationManager.get().registerListener(this);

        LatLng bestLocation = ProximityManager.getCurentBestLocation();


        if (bestLocation != null) {
            currentLocation = bestLocation;
        }

        Location location = LocationManager.get().getCurrentLocation();

        if (location != null)
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStop() {

        LocationManager.get().unregisterListener(this);
        super.onStop();

        if (getActivity() != null)
            ((SnapActivity) getActivity()).setAddInterface(null);
    }

    @Override
    public void onLocationChanged(Location location) {

        if (isFromClub)
            return;

        if (location != null) {
            // The location is stored even when the list is empty, so the next fetch or sort uses
            // it.
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

            if (partyListAdapter == null || currentPartyList == null || currentPartyList.isEmpty())
                return;

            // Only the distances are refreshed; the list is not re-sorted, so the order from the
            // last sort stays.
            partyListAdapter.refreshLocation(refreshListLocation(currentPartyList));
        }
    }

    /**
     * Updates each DistanceParty's distance in place and returns them in the same order. At the
     * first party without a club it returns the input list, and the parties before it keep their
     * new distances.
     */
    private List<DistanceParty> refreshListLocation(List<DistanceParty> list) {

        List<DistanceParty> parties = new ArrayList<>();

        if (currentLocation != null) {
            for (DistanceParty party : list) {
                if (party.getClub() == null)
                    return list;

                LatLng location = party.getClub().getLocation();
                int distance = (int) SphericalUtil.computeDistanceBetween(currentLocation, location);
                party.setDistance(distance);
                parties.add(party);
            }
        } else
            parties = new ArrayList<>(list);


        return parties;
    }


    @Override
    public int getBackPressType() {
        return 1;
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    /**
     * The search overlay fades in over 300 ms. The container is nudged up 100 px in 20 ms and then
     * returned in 180 ms, and the blur appears when the return starts. At the end of the return
     * the animation flag is cleared, the count is shown and the keyboard is opened on the input.
     */
    private void showSearchView() {

        if (isAnimating)
            return;

        isAnimating = true;
        searchView.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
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

        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(container, "translationY", -100f);
        yAnimator.setDuration(20);
        yAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                ObjectAnimator returnAnimator = ObjectAnimator.ofFloat(container, "translationY", 0f);
                returnAnimator.setDuration(180);
                returnAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        blurView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        isAnimating = false;

                        if (toSearchList != null) {

                            // The count shown first is the adapter's current size, so after an
                            // earlier search it shows the size of that filtered list.
                            setCount(partyListAdapter.getList().size());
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

                returnAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        yAnimator.start();

        hideButton.setVisibility(View.VISIBLE);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimating) {
                    hideSearchView();
                }
            }
        });


        // Each keystroke only recounts the matches; the list itself changes only through
        // sendFiltredToAdapter.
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

                // The keyboard's done action does the same as the send button; other actions are
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendFiltredToAdapter();
                    hideSearchView();
                    LocationManager.get().unregisterListener(PartyListFragment.this);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hides the blur and hide button at once, fades the overlay out over 200 ms, and clears the
     * animation flag only when the fade ends. Calls made during that fade are ignored.
     */
    private void hideSearchView() {

        if (isAnimating)
            return;

        isAnimating = true;

        hideButton.setOnClickListener(null);
        hideButton.setVisibility(View.GONE);
        blurView.setVisibility(View.GONE);

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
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
        if (getActivity() != null)
            KeyboardUtil.hideKeyboard(getActivity());

    }

    private void setBlur() {

        if (getActivity() == null)
            return;

        final View decorView = getActivity().getWindow().getDecorView();

        final ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);

        final Drawable windowBackground = decorView.getBackground();

        // The blur samples the activity's content root with the window background behind it, at
        // radius 20, and is not auto-updated.
        blurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(getContext()))
                .blurRadius(20f)
                .setHasFixedTransformationMatrix(true);
        blurView.setBlurAutoUpdate(false);

    }

    private int searchHashMap(CharSequence chars) {

        // A new result map is made on every call, so earlier matches never carry over.
        searchedList = new ArrayMap<>();

        // With no index yet, a fetch is started and 0 matches are reported.
        if (toSearchList == null || toSearchList.isEmpty()) {
            getPartyList();
            return 0;
        }

        Object[] keys = toSearchList.keySet().toArray();

        if (keys.length == 0)
            return 0;


        for (Object key : keys) {
            String name = ((String) key).split(Pattern.quote(REGEX))[0];

            // Case-insensitive substring match on name plus club name, lowercased in the default
            // locale. Example: the query "club" matches the key "NightClub.@.3".
            if (name.toLowerCase().contains(chars.toString().toLowerCase())) {
                searchedList.put((String) key, toSearchList.get(key));
            }
        }


        return searchedList.size();
    }

    private void setCount(int size) {
        Log.i("toSearchList", "DISPLAYED SIZE: " + size);

        found.setText(String.format(Locale.getDefault(), "%s: %d", FOUND, size));

        // Zero matches show the empty-list label, and any match hides it.
        if (size == 0)
            emptyList.setVisibility(View.VISIBLE);
        else
            emptyList.setVisibility(View.GONE);

    }

    private void sendFiltredToAdapter() {

        List<DistanceParty> list = new ArrayList<>();
        // If nothing was typed since the last fetch, every indexed party passes.
        if (searchedList == null) searchedList = new ArrayMap<>(toSearchList);

        // Entries reach the adapter in the order built by sort(), not the ArrayMap's own order.
        for (DistanceParty party : currentPartyList) {
            if (searchedList.containsValue(party))
                list.add(party);
        }


        partyListAdapter.setData(list);

    }

    @Override
    public void onResume() {
        // The keyboard listener is re-added on resume and removed on pause. In non-club mode the
        // pause side assumes the layout was bound.
        if (parent != null && !isFromClub)
            parent.addKeyboardStateChangedListener(PartyListFragment.this);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (!isFromClub)
            parent.removeKeyboardStateChangedListener(PartyListFragment.this);
        super.onPause();
    }

    @Override
    public void onKeyboardShown() {
        if (!keyboardIsShown)
            keyboardIsShown = true;
    }

    /**
     * A keyboard that closes while it is shown also closes the search overlay. During an
     * animation, hideSearchView's own guard ignores the call.
     */
    @Override
    public void onKeyboardHidden() {
        if (keyboardIsShown) {
            keyboardIsShown = false;
            hideSearchView();
        }
    }

    @Override
    public void hideAdd() {
        // Called by the activity through AddInterface to hide the banner image.
        adds.setVisibility(View.GONE);
    }
}
