/*
 * Detects the soft keyboard showing or hiding by watching layout passes of the activity's root
 * layout view, and reports each change both to a listener and as a local broadcast. One shared
 * instance exists per activity. attachKeyboardListeners must run after the layout containing
 * R.id.rootLayout is set, and detachKeyboardListeners undoes it.
 */
package pl.wm.snapclub.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import pl.wm.snapclub.R;

public class KeyboardManager {

    private KeyboardActions listener;
    private Activity activity;
    private boolean keyboardListenersAttached = false;
    private ViewGroup rootLayout;
    private static KeyboardManager INSTANCE;


    public interface KeyboardActions {
        void onShowKeyboard(int keyboardHeight);
        void onHideKeyboard();
    }

    /**
     * A new instance is made only when the activity changes; calling again for the same activity
     * keeps the first listener and ignores the new one.
     */
    public static KeyboardManager getInstance(Activity activity, KeyboardActions listener) {
        if (INSTANCE == null || INSTANCE.activity != activity) {
            INSTANCE = new KeyboardManager(activity, listener);
        }

        return INSTANCE;
    }

    private KeyboardManager(Activity theAct, KeyboardActions listener) {
        activity = theAct;
        this.listener = listener;
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Height the root layout lost inside the window; e.g. a root view of 1920 px, a root
            // layout of 1100 px and a content top of 60 px give 820 px, which is above 60, so a
            // keyboard of 760 px is reported.
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            int contentViewTop = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
            // This runs on every global layout pass, so repeated hide events, or show events with
            // the same height, can arrive.
            if (heightDiff <= contentViewTop) {
                listener.onHideKeyboard();

                Intent intent = new Intent("KeyboardWillHide");
                broadcastManager.sendBroadcast(intent);
            } else {
                int keyboardHeight = heightDiff - contentViewTop;
                listener.onShowKeyboard(keyboardHeight);

                Intent intent = new Intent("KeyboardWillShow");
                intent.putExtra("KeyboardHeight", keyboardHeight);
                broadcastManager.sendBroadcast(intent);
            }
        }
    };

    public void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        // The view found here is kept so detach can remove the listener from the same view.
        rootLayout = (ViewGroup) activity.findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    public void detachKeyboardListeners() {
        if (keyboardListenersAttached) {
            removeOnGlobalLayoutListener(rootLayout, keyboardLayoutListener);
            keyboardListenersAttached = false;
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

}
