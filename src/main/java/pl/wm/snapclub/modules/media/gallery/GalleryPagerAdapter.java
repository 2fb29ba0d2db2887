/*
 * Supplies one GalleryPhotoFragment per image path to the gallery pager, and the page at the
 * selected index is a transition instance the first time only. Live fragments are tracked by
 * position through weak references, added in instantiateItem and removed in destroyItem, so
 * getItem can return a page still in memory.
 */
package pl.wm.snapclub.modules.media.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private int mSelectedIndex;
    private List<String> mImagesList;
    private boolean mTransitionLaunched;
    private SparseArray<WeakReference<Fragment>> mFragmentsArray = new SparseArray<WeakReference<Fragment>>();

    public GalleryPagerAdapter(FragmentManager fm, List<String> imagesList, int selectedIndex) {
        super(fm);
        mImagesList = imagesList;
        mSelectedIndex = selectedIndex;
    }

    @Override
    public Fragment getItem(int position) {
        // With selected index 2, the first getItem(2) returns a transition instance and sets
        // mTransitionLaunched; once page 2 is destroyed and rebuilt, it gets a plain instance.
        WeakReference<Fragment> cachedFragment = mFragmentsArray.get(position);
        Fragment fragment = cachedFragment != null ? cachedFragment.get() : null;
        if (fragment != null) {
            return fragment;
        } else {
            boolean selectedItem = position == mSelectedIndex;
            String imageUrl = getItemAt(position);
            fragment = selectedItem && !mTransitionLaunched ? GalleryPhotoFragment.newTransitionInstance(imageUrl) : GalleryPhotoFragment.newInstance(imageUrl);
            if (selectedItem) {
                mTransitionLaunched = true;
            }
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragmentsArray.put(position, new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragmentsArray.remove(position);
    }

    public String getItemAt(int position) {
        return mImagesList.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return mImagesList == null ? 0 : mImagesList.size();
    }
}
