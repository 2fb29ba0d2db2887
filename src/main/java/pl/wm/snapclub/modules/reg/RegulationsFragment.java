/*
 * Shows the regulations screen as a plain inflated layout with nothing bound or wired, and gives
 * the host a toolbar title from a string resource with no subtitle. The remaining overrides return
 * fixed values to the BaseFragment contract.
 */
package pl.wm.snapclub.modules.reg;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.wm.snapclub.R;
import pl.wm.snapclub.base.BaseFragment;

public class RegulationsFragment extends BaseFragment {
    public static final String TAG = "AboutAppFragment";

    /**
     * The argument bundle stays empty because the screen needs no input; it still gives the
     * fragment a non-null arguments object.
     */
    public static RegulationsFragment newInstance() {
        Bundle fragmentBundle = new Bundle();
        RegulationsFragment fragment = new RegulationsFragment();
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_regulations, container, false);
    }

    /**
     * Left empty because the layout has no views to look up; onCreateView here does not call bind
     * or setupViews.
     */
    @Override
    protected void bind(View v) {

    }

    @Override
    protected void setupViews() {

    }

    @Override
    public String getToolbarTittle() {
        return getString(R.string.menu_regulations_name);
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
}
