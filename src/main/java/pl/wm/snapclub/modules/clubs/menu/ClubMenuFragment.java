/*
 * Shows a club's menu as a list of categories with their products. newInstance serializes the list
 * to JSON in the arguments, and onCreate parses it back with FragmentCreator and a Gson TypeToken.
 * setupViews then shows either the empty label or a fresh ClubMenuAdapter over a copy of the list.
 * It always turns off the recycler's touch interception. onDataChanged swaps in a new list and
 * rebuilds the views only when they already exist.
 */
package pl.wm.snapclub.modules.clubs.menu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.ClubMenu;
import pl.wm.snapclub.modules.clubs.utils.DataTransfer;
import pl.wm.snapclub.modules.clubs.views.ClubRecyclerView;

public class ClubMenuFragment extends BaseFragment implements DataTransfer<ClubMenu>, OnItemFromAdapterClick<ClubMenu> {
    public static final String TAG = "ClubMenuFragment";

    public static final String JSON = "ClubMenuFragment.JSON";

    private List<ClubMenu> menu;
    private TextView emptyList;

    private ClubRecyclerView recycler;
    private ClubMenuAdapter adapter;


    /**
     * A null list stores no JSON entry, so onCreate passes null to the parser.
     */
    public static ClubMenuFragment newInstance(@Nullable List<ClubMenu> menuList) {
        Bundle arguments = new Bundle(1);
        ClubMenuFragment fragment = new ClubMenuFragment();
        if (menuList != null)
            arguments.putString(JSON, FragmentCreator.getJsonFromObject(menuList));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }

        String menuList = getArguments().getString(JSON);
        // The anonymous TypeToken subclass keeps the full type List<ClubMenu> available to Gson at
        // runtime.
        menu = FragmentCreator.getObjectFromJson(menuList, new TypeToken<List<ClubMenu>>() {
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Unlike ClubSnapsFragment, this fragment adds the club-info menu unconditionally.
        inflater.inflate(R.menu.menu_club_info, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_club_menu, container, false);
        bind(v);
        setupViews();
        return v;
    }

    @Override
    protected void bind(View v) {
        recycler = (ClubRecyclerView) v.findViewById(R.id.recycler);
        emptyList = (TextView) v.findViewById(R.id.empty_list);
    }

    @Override
    protected void setupViews() {

        // Null and empty lists both show the empty label and take the old adapter off the recycler.
        if (menu != null && !menu.isEmpty()) {
            emptyList.setVisibility(View.GONE);
            // The adapter gets its own copy, so a later replacement of menu changes nothing on
            // screen until setupViews builds a new adapter.
            List<ClubMenu> item = new ArrayList<>(menu);
            adapter = new ClubMenuAdapter(item, this);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(mLayoutManager);
            recycler.setAdapter(adapter);
        } else {
            emptyList.setVisibility(View.VISIBLE);
            recycler.setAdapter(null);
        }

        // Runs in both branches, so the recycler never intercepts touches for scrolling while rows
        // still receive them.
        recycler.allowScroll(false);
    }

    @Override
    public String getToolbarTittle() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null)
            return ((BaseFragment) parentFragment).getToolbarTittle();
        else
            return getString(R.string.menu_party_name);
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public void onDataChanged(List<ClubMenu> data) {
        this.menu = data;
        // Before onCreateView the recycler is null; the stored list is shown later, when
        // onCreateView calls setupViews.
        if (recycler != null) {
            setupViews();
        }
    }

    @Override
    public int getBackPressType() {
        return 1;
    }

    @Override
    public void onItemClick(ClubMenu value) {
    }

    @Override
    public int getHomeType() {
        return 2;
    }
}
