package pl.wm.snapclub.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout that tells its listeners when the soft keyboard shows or hides. The window
 * shrinks by the keyboard's height when it shows, so each change of size compares the visible
 * part of the window with the whole of it.
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout {

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private final List<IKeyboardChanged> keyboardListeners = new ArrayList<>();
    private Activity activity;
    private boolean keyboardShown;

    public KeyboardDetectorRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        if (!keyboardListeners.contains(listener)) keyboardListeners.add(listener);
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        View root = activity != null ? activity.getWindow().getDecorView() : getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // A keyboard covers more than a quarter of the screen; smaller changes are bars.
        boolean shown = root.getHeight() - visible.height() > root.getHeight() / 4;
        if (shown == keyboardShown) return;
        keyboardShown = shown;
        for (IKeyboardChanged listener : new ArrayList<>(keyboardListeners)) {
            if (shown) listener.onKeyboardShown();
            else listener.onKeyboardHidden();
        }
    }
}
