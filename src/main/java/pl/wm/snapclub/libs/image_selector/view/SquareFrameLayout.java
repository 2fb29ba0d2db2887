/*
 * FrameLayout whose height is set to its measured width, so it is always square and sized by the
 * width its parent allows.
 */
package pl.wm.snapclub.libs.image_selector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// This runs after super, so the width is already measured.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
