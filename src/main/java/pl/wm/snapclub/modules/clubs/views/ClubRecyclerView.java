/*
 * A RecyclerView with the same switchable touch interception as ClubLockedScrollView. When a child
 * view is removed while a SnapsListAdapter is attached, it also calls that adapter's stopHandler
 * with the child's index.
 */
package pl.wm.snapclub.modules.clubs.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pl.wm.snapclub.modules.snaps.SnapsListAdapter;

public class ClubRecyclerView extends RecyclerView {
    private boolean allow = true;


    public ClubRecyclerView(Context context) {
        super(context);
    }

    public ClubRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ClubRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!allow)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    public void allowScroll(boolean allow) {
        this.allow = allow;
    }

    @Override
    public void onViewRemoved(final View child) {
        Adapter adapter = this.getAdapter();
        // The exact class comparison means a subclass of SnapsListAdapter does not match. A null
        // adapter, or any other adapter, skips the call.
        if (adapter != null && adapter.getClass() == SnapsListAdapter.class)
            ((SnapsListAdapter) adapter).stopHandler(this.indexOfChild(child));
        // stopHandler runs before the base class handles the removal.
        super.onViewRemoved(child);
    }
}
