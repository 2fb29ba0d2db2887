/*
 * Supplies a fixed list of club-detail page fragments to a pager and pushes party, contact and
 * menu data into the pages at positions 3, 4 and 1 when they become the primary item. The setters
 * only store copies of the data and reset mCurrentPosition to -1, and notifyChange asks the pager
 * to refresh. After each delivery to a page that has a view, a ClubViewPager container is asked to
 * measure that page and the ScrollInterface callback is asked to scroll.
 */
package pl.wm.snapclub.modules.clubs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.ClubContact;
import pl.wm.snapclub.model.ClubMenu;
import pl.wm.snapclub.model.Party;
import pl.wm.snapclub.modules.clubs.contact.ClubContactFragment;
import pl.wm.snapclub.modules.clubs.menu.ClubMenuFragment;
import pl.wm.snapclub.modules.clubs.utils.ScrollInterface;
import pl.wm.snapclub.modules.clubs.views.ClubViewPager;
import pl.wm.snapclub.modules.party.PartyListFragment;

public class ClubPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;
    private FragmentManager fragmentManager;
    private ScrollInterface callback;

    private List<Party> partyList;
    private List<ClubContact> contactList;
    private List<ClubMenu> menuList;
    private Club club;
    /**
     * -1 matches no page, so it means the current page has not yet received the latest data.
     */
    private int mCurrentPosition = -1;

    public ClubPagerAdapter(FragmentManager fragmentManager, List<Fragment> items,
                            ScrollInterface callback) {
        super(fragmentManager);
        this.fragmentList = new ArrayList<>(items);
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    /**
     * The club is not applied to the parties here. setPrimaryItem sets it on each party right
     * before handing the list to the party page.
     */
    public void setPartyList(List<Party> list, Club club){
        partyList = new ArrayList<>(list);
        this.club = club;
        mCurrentPosition = -1;
    }

    public void notifyChange(){
        notifyDataSetChanged();
    }

    public void setContactList(List<ClubContact> list){
        contactList = new ArrayList<>(list);
        mCurrentPosition = -1;
    }

    public void setMenuList(List<ClubMenu> list){
        menuList = new ArrayList<>(list);
        mCurrentPosition = -1;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    /**
     * Runs on every primary-item call. mCurrentPosition limits the work to a page change or to new
     * data, which the setters mark by clearing it.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (position != mCurrentPosition && container instanceof ClubViewPager) {
            Fragment fragment = (Fragment) object;
            View view = fragment != null ? fragment.getView() : null;

            ClubViewPager clubPager = (ClubViewPager) container;
            // The container's tag must hold an Integer, because unboxing a missing tag throws.
            int pos = (int) container.getTag();

            // These casts depend on the order of the fragment list: index 3 must be a
            // PartyListFragment, 4 a ClubContactFragment and 1 a ClubMenuFragment. A list that is
            // null for its page is simply skipped.
            if (position == 3 && partyList != null) {
                PartyListFragment f = (PartyListFragment)fragment;
                for(Party p : partyList){
                    p.setClub(club);
                }
                f.onDataChanged(partyList);
            } else if(position == 4 && contactList != null){
                ClubContactFragment f = (ClubContactFragment)fragment;
                f.onDataChanged(contactList);
            } else if(position == 1 && menuList != null){
                ClubMenuFragment f = (ClubMenuFragment)fragment;
                f.onDataChanged(menuList);
            }

            // The position is recorded only when the page has a view. If the view is not created
            // yet, the next primary-item call delivers the data again.
            if (view != null) {
                mCurrentPosition = position;
                clubPager.measureCurrentView(view, pos);
                callback.onScrollRequest();

            }
        }
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
