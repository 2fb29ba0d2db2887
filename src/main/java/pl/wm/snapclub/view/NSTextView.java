/*
 * A text view that sets its typeface from a font key, given by the fontName attribute, a string,
 * or a string resource id, each resolved through FontFactory, and shows a fixed small error icon
 * on setError. Each font-changing method keeps the current typeface when FontFactory finds
 * nothing.
 */
package pl.wm.snapclub.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.mikepenz.iconics.utils.Utils;

import pl.wm.snapclub.R;
import pl.wm.snapclub.helpers.FontFactory;

public class NSTextView extends AppCompatTextView {
    public NSTextView(Context context) {
        super(context);
    }

    public NSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs, 0);
    }

    public NSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs, defStyleAttr);
    }

    private void initFont(Context context, AttributeSet attrs, int defStyleAttr) {
        if (isInEditMode())
            return;

        // Same styleable as the other NS widgets; defaults may come from defStyleAttr.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NSTextView, defStyleAttr, 0);

        if (array != null) {
            // The fontName attribute holds the font key that FontFactory resolves.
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
            // Loaded once per view and cached; the 14 dp square bounds are needed because setError
            // draws the icon at its set bounds.
            errorDrawable = getResources().getDrawable(R.drawable.ic_error_outline);
            errorDrawable.setBounds(0,0, Utils.convertDpToPx(getContext(), 14), Utils.convertDpToPx(getContext(), 14));
        }
        return errorDrawable;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        Drawable drawable = null;
        // Any icon the caller passes is dropped; only a non-null error shows the cached one.
        if (error != null) {
            drawable = getErrorDrawable();
        }
        super.setError(error, drawable);
    }

    public void setText(String text, String fontStyle) {
        Context context = getContext();
        // The text is set before the context check, so it changes even when no font is applied.
        this.setText(text);
        if (context == null)
            return;

        Typeface typeface = FontFactory.getInstance().getFont(fontStyle, context);

        if (typeface != null) {
            setTypeface(typeface);
        }

    }
    /**
     * Here fontStyle is a string resource id whose text is the font key handed to FontFactory.
     */
    public void setText(String text, int fontStyle) {
        Context context = getContext();
        this.setText(text);
        if (context == null)
            return;

        String fontStyleText = context.getString(fontStyle);
        Typeface typeface = FontFactory.getInstance().getFont(fontStyleText, context);

        if (typeface != null) {
            setTypeface(typeface);
        }

    }
    /**
     * Both arguments are resource ids: the text goes through TextView's resource setText, and
     * fontStyle is resolved to a font key.
     */
    public void setText(int text, int fontStyle) {
        Context context = getContext();
        this.setText(text);
        if (context == null)
            return;

        String fontStyleText = context.getString(fontStyle);
        Typeface typeface = FontFactory.getInstance().getFont(fontStyleText, context);

        if (typeface != null) {
            setTypeface(typeface);
        }

    }
    /**
     * Changes only the typeface, from a font key resource, and leaves the text as it is.
     */
    public void setFont(int fontStyle) {
        Context context = getContext();
        if (context == null)
            return;

        String fontStyleText = context.getString(fontStyle);
        Typeface typeface = FontFactory.getInstance().getFont(fontStyleText, context);

        if (typeface != null) {
            setTypeface(typeface);
        }
    }

}
