/*
 * Shows a static screen built only from the fragment_about_app layout. It binds no views and does
 * no setup, and its toolbar title comes from a string resource with no subtitle.
 */
package pl.wm.snapclub.modules.about_app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.wm.snapclub.R;
import pl.wm.snapclub.base.BaseFragment;

public class AboutAppFragment extends BaseFragment {

    public static final String TAG = "AboutAppFragment";

    /**
     * An empty Bundle is still attached, so getArguments() on this fragment is never null.
     */
    public static AboutAppFragment newInstance(){
        Bundle args = new Bundle();
        AboutAppFragment fragment = new AboutAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about_app, container, false);
    }

    @Override
    public String getToolbarTittle() {
        return getString(R.string.menu_about_app_name);
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    protected void bind(View v) {

    }

    @Override
    protected void setupViews() {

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
