/*
 * A layout that fades in over 400 ms while pressed and fades out over 2000 ms on release or
 * cancel, consuming every touch itself. Since setOnClickListener only stores the listener, clicks
 * come only from onClickIfNeed, which fires it when a press lasts under 300 ms from down to up.
 */
package pl.wm.snapclub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

public class NSShowHideView extends LinearLayout{

    public NSShowHideView(Context context) {
        super(context);
    }
    public NSShowHideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NSShowHideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void reset() {
        ViewPropertyAnimator animate = animate();
        // Duration 0 hides it at once; zeroing both times keeps the next check from counting an
        // old press.
        animate.alpha(0f).setDuration(0).start();

        eventStartTime = 0;
        eventEndTime = 0;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Not passed to super, so the view's standard click handling never sees this listener.
        onClickListener = l;
    }

    long eventStartTime = 0;
    long eventEndTime = 0;
    private View.OnClickListener onClickListener;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                eventStartTime = ev.getEventTime();
                showView();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel sets no end time, so a cancelled press cannot produce a click.
                hideView();
                break;
            case MotionEvent.ACTION_UP:
                eventEndTime = ev.getEventTime();
                hideView();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                eventStartTime = ev.getEventTime();
                showView();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                eventEndTime = ev.getEventTime();
                hideView();
                break;
        }

        // Checked after every event: down at 1000 and up at 1200 give 200, a click; up at 1400
        // gives 400, none; on a new down, the old end time makes the difference negative.
        onClickIfNeed();

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void showView() {
        ViewPropertyAnimator animate = animate();
        animate.alpha(1f).setDuration(400).start();
    }

    private void hideView() {
        ViewPropertyAnimator animate = animate();
        animate.alpha(0f).setDuration(2000).start();
    }

    private void onClickIfNeed() {
        long eventDuration = eventEndTime - eventStartTime;
        if (eventDuration > 0 && eventDuration < 300) {
            // One click per press: until the next touch starts, later ups and moves come out negative
            eventStartTime = Long.MAX_VALUE;
            if (onClickListener != null)
                onClickListener.onClick(this);
        }
    }
}
