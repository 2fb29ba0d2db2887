/*
 * A ScrollView whose interception of touch events can be switched off with allowScroll(false).
 * While it is off, onInterceptTouchEvent returns false, so touches reach the child views instead
 * of being taken over by the ScrollView. Interception is enabled by default.
 */
package pl.wm.snapclub.modules.clubs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ClubLockedScrollView extends ScrollView {
    private boolean allow = true;

    public ClubLockedScrollView(Context context) {
        super(context);
    }

    public ClubLockedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClubLockedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClubLockedScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag is read on each event, so a change applies from the next touch event on.
        if (!allow)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    public void allowScroll(boolean allow) {
        this.allow = allow;
    }
}
