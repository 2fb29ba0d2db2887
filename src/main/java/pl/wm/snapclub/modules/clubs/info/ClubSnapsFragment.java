/*
 * Shows a club's description above the snaps list inherited from SnapsListFragment, plus a control
 * that opens the full snaps list. newInstance packs the club id and description into the
 * arguments, and onCreate unpacks them into parsedClubId and description. onCreateView then binds
 * the views and fills them in. The club id also decides whether the club-info options menu is
 * added. When notified through DataTransfer, the fragment asks the inherited list to download its
 * snaps again.
 */
package pl.wm.snapclub.modules.clubs.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.modules.clubs.utils.DataTransfer;
import pl.wm.snapclub.modules.snaps.SnapsListFragment;

public class ClubSnapsFragment extends SnapsListFragment implements DataTransfer<Integer> {
    public static final String TAG = "ClubSnapsFragment";

    /**
     * Key under which newInstance stores the description string and onCreate reads it back.
     */
    public static final String JSON = "ClubSnapsFragment.JSON";
    /**
     * Key under which newInstance stores the club id as a long.
     */
    public static final String CLUB_LIST = "ClubSnapsFragment.CLUB_LIST";

    private TextView descriptionTextView;

    private String description;

    public static ClubSnapsFragment newInstance(long clubId, String description) {
        Bundle arguments = new Bundle(2);
        ClubSnapsFragment fragment = new ClubSnapsFragment();
        arguments.putString(JSON, description);
        arguments.putLong(CLUB_LIST, clubId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Only ids of zero or more get the menu: newInstance(7, ...) adds it, while a missing id
        // falls back to -1 and adds none.
        if (parsedClubId > -1)
            inflater.inflate(R.menu.menu_club_info, menu);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields are left as they are, so description stays null and
        // setupViews skips setting the text.
        if (getArguments() == null) {
            return;
        }
        parsedClubId = getArguments().getLong(CLUB_LIST, -1);
        // Bundle returns the default both for a missing key and for a stored null, so description
        // is never null once arguments exist.
        description = getArguments().getString(JSON, "");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_club_snaps, container, false);
        // bind must run first, because setupViews uses descriptionTextView and moreRL, which bind
        // assigns.
        bind(v);
        setupViews();
        return v;
    }


    @Override
    protected void bind(View v) {
        super.bind(v);
        descriptionTextView = (TextView) v.findViewById(R.id.description);
        moreRL = (RelativeLayout) v.findViewById(R.id.more);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        if (description != null) {
            descriptionTextView.setText(description);
        }
        moreRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes -1L, the same value onCreate uses when no club id was given.
                attach(SnapsListFragment.newInstance(-1L), "SnapsListFragment", true);
            }
        });
    }


    @Override
    public String getToolbarTittle() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null)
            return ((BaseFragment) parentFragment).getToolbarTittle();
        return " ";
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public void onDataChanged(List<Integer> data) {
        // The list contents are ignored; the refresh only happens once the inherited adapter
        // exists.
        if (snapsListAdapter != null) {
            downloadSnaps();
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
}
