// Stand-in for BlurView (not served): shows its children over a softened copy of what lies
// behind it in the given root view, or over the given window background.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private static final int SCALE = 8;

    private ViewGroup root;
    private Drawable windowBackground;
    private RenderScriptBlur algorithm;
    private float radius = 16;
    private int overlayColor;
    private boolean autoUpdate = true;
    private boolean capturing;
    private Bitmap blurred;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView setupWith(ViewGroup root) {
        this.root = root;
        blurred = null;
        return this;
    }

    public BlurView windowBackground(Drawable windowBackground) {
        this.windowBackground = windowBackground;
        return this;
    }

    public BlurView blurAlgorithm(RenderScriptBlur algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public BlurView blurRadius(float radius) {
        this.radius = radius;
        return this;
    }

    public BlurView setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }

    /**
     * The flag is ignored here; BlurView uses it to skip recomputing the captured root's position
     * and scale on every frame.
     */
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        return this;
    }

    public void setBlurAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        blurred = null;
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) blurred = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // the root is drawn into the copy below, and this view with it: skip that round
        if (capturing) return;
        if (getWidth() > 0 && getHeight() > 0 && (blurred == null || autoUpdate)) blurred = capture();
        if (blurred != null) canvas.drawBitmap(blurred, null, new Rect(0, 0, getWidth(), getHeight()), null);
        if (overlayColor != 0) canvas.drawColor(overlayColor);
        super.draw(canvas);
    }

    private Bitmap capture() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth() / SCALE), Math.max(1, getHeight() / SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        if (windowBackground != null) {
            windowBackground.setBounds(0, 0, getWidth(), getHeight());
            windowBackground.draw(canvas);
        }
        if (root != null) {
            int[] own = new int[2], rootAt = new int[2];
            getLocationOnScreen(own);
            root.getLocationOnScreen(rootAt);
            canvas.translate(rootAt[0] - own[0], rootAt[1] - own[1]);
            capturing = true;
            try {
                root.draw(canvas);
            } finally {
                capturing = false;
            }
        }
        return algorithm != null ? algorithm.blur(bitmap, radius / SCALE) : bitmap;
    }
}
