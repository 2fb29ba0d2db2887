/*
 * Shows a notification's title and content, taken from the fragment arguments, in two TextViews.
 * It supplies the BaseFragment toolbar and footer hooks: a fixed toolbar title, no subtitle and no
 * footer.
 */
package pl.wm.snapclub.modules.notification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.wm.snapclub.R;
import pl.wm.snapclub.base.BaseFragment;

public class NotificationFragment extends BaseFragment {

    public static final String TITLE = "NotificationFragment.TITLE";
    public static final String CONTENT = "NotificationFragment.CONTENT";

    public static final String TAG = "NotificationFragment";

    private String title, content;
    private TextView tvTitle, tvContent;

    public static NotificationFragment newInstance(String title, String content){
        // Stores title and content as arguments so onCreate can restore them after the fragment is
        // recreated.
        Bundle bundle = new Bundle(5);
        NotificationFragment notificationFragment = new NotificationFragment();
        bundle.putString(TITLE,title);
        bundle.putString(CONTENT, content);
        notificationFragment.setArguments(bundle);
        return notificationFragment;
    }


    public NotificationFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
            content = getArguments().getString(CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        bind(view);
        setupViews();
        return view;
    }

    @Override
    public void bind(View view) {
        tvTitle = (TextView) view.findViewById(R.id.title);
        tvContent = (TextView) view.findViewById(R.id.content);
    }

    @Override
    public void setupViews() {
        // Both fields stay null when no arguments were set, and the TextViews are then given null.
        tvTitle.setText(title);
        tvContent.setText(content);
    }

    @Override
    public String getToolbarTittle() {
        return getString(R.string.notification_toolbar);
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public int getBackPressType() {
        // Returns the same back-press and home codes as PartyInfoFragment.
        return 1;
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    @Override
    public boolean showFooter() {
        return false;
    }
}
