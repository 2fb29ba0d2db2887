/*
 * Sizes the pager to the height of one page view passed in through measureCurrentView, plus an
 * extra margin. Until a view is set, it measures like a plain ViewPager.
 */
package pl.wm.snapclub.modules.clubs.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Adjust height
 */

public class ClubViewPager extends ViewPager {

    private View currentView;
    private int minHeight;

    public ClubViewPager(@NonNull Context context) {
        super(context);
    }

    public ClubViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // An UNSPECIFIED height lets the page report its full content height instead of being
        // squeezed into the pager's current bounds.
        currentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int scale = currentView.getMeasuredHeight();

        if (scale <= 0) {
            scale = 0;
        }

        // A page measured at 300 with minHeight 20 gives 320. An empty page (0) gives 40, twice
        // the margin.
        int viewHeight = scale + (scale == 0 ? minHeight * 2 : minHeight ); //adjust height

        int newHeight = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newHeight);
    }

    public void measureCurrentView(View currentView, int minHeight) {
        this.currentView = currentView;
        this.minHeight = minHeight;
        // Forces a new measure pass, so the new page's height takes effect at once.
        requestLayout();
    }
}
