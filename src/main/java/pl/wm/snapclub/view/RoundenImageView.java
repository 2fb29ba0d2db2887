/*
 * An image view that clips its drawing to a rounded rectangle the size of the view. The corner
 * radius comes from the rounded_radius attribute, read in dp and converted to pixels; otherwise
 * the field's default is kept.
 */
package pl.wm.snapclub.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import pl.wm.snapclub.R;

public class RoundenImageView  extends AppCompatImageView {

    /**
     * Each view's own corner radius, from its radius attribute. The default 18 is used as pixels.
     */
    public float radius = 18.0f;

    public RoundenImageView(Context context) {
        super(context);
        // With no attribute set passed, this reads only theme values for the styleable.
        final TypedArray a = context.obtainStyledAttributes(R.styleable.RoundedImageView);
        // The rounded_radius attribute; the -1 default means no attribute, leaving
        // the default radius.
        final float radius = a.getFloat(R.styleable.RoundedImageView_rounded_radius, -1);
        // Only a positive value replaces the default, so 0 also keeps 18 px.
        if (radius > 0) {
            this.radius = dp2px(context, radius);
        }
        a.recycle();

    }

    public RoundenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        final float radius = a.getFloat(R.styleable.RoundedImageView_rounded_radius, -1);
        if (radius > 0) {
            this.radius = dp2px(context, radius);
        }
        a.recycle();
    }

    public RoundenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        final float radius = a.getFloat(R.styleable.RoundedImageView_rounded_radius, -1);
        if (radius > 0) {
            this.radius = dp2px(context, radius);
        }
        a.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path and rectangle are rebuilt on each draw, so the clip follows size changes.
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw rounds the image content; the background, drawn before
        // onDraw, is not clipped.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    public static float dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds half a pixel without truncating: 8 dp at density 2 gives 16.5.
        return dp * scale + 0.5f;
    }

}
