/*
 * An edit text that applies a custom typeface, either from the fontName attribute through
 * FontFactory or from a named asset file, and shows a fixed small error icon in place of any icon
 * passed to setError.
 */
package pl.wm.snapclub.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.mikepenz.iconics.utils.Utils;

import pl.wm.snapclub.R;
import pl.wm.snapclub.helpers.FontFactory;

public class NSEditText extends AppCompatEditText {
    public NSEditText(Context context) {
        super(context);
    }
    public NSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs, 0);
    }
    public NSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs, defStyleAttr);
    }
    public NSEditText(Context context, String font) {
        super(context);
        // Loads straight from assets, bypassing FontFactory: a font of a.ttf reads fonts/a.ttf.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        this.setTypeface(tf);
    }

    private void initFont(Context context, AttributeSet attrs, int defStyleAttr) {
        if (isInEditMode())
            return;

        // Shares the NSTextView styleable, so the same fontName attribute applies here.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NSTextView, defStyleAttr, 0);

        if (array != null) {
            String typefaceAssetPath = array.getString(R.styleable.NSTextView_fontName);

            Typeface typeface = FontFactory.getInstance().getFont(typefaceAssetPath, context);

            if (typeface != null) {
                setTypeface(typeface);
            }
        }

        array.recycle();
    }

    private Drawable errorDrawable = null;

    private Drawable getErrorDrawable() {
        if (errorDrawable == null) {
            // Loaded once per view and kept; the bounds are set to a 14 dp square because setError
            // draws the icon at its bounds.
            errorDrawable = getResources().getDrawable(R.drawable.ic_error_outline);
            errorDrawable.setBounds(0,0, Utils.convertDpToPx(getContext(), 14), Utils.convertDpToPx(getContext(), 14));
        }
        return errorDrawable;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        Drawable drawable = null;
        // The passed icon is ignored; a non-null error gets the cached icon, and a null error
        // clears the error with no icon.
        if (error != null) {
            drawable = getErrorDrawable();
        }
        super.setError(error, drawable);
    }
}
