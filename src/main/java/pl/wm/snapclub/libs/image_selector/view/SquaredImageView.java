/*
 * AppCompatImageView that lets the normal measure pass compute its width, then replaces its height
 * with that width.
 */
package pl.wm.snapclub.libs.image_selector.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 强制以宽度为基准，{@link #setMeasuredDimension(int measuredWidth, int measuredHeight)}<br/>
 * 高度设置为宽度，所以，这个imageview一定是<b>正方形</b>
 * 
 * @see AppCompatImageView
 *
 */
public class SquaredImageView extends AppCompatImageView {

	public SquaredImageView(Context context) {
		super(context);
	}

	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure must run first, because getMeasuredWidth is valid only after it; the
		// height it chose is then discarded.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 设置为正方形
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
