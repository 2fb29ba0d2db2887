/*
 * A check box that, when inflated from XML, applies the typeface FontFactory returns for its
 * fontName attribute; the context-only constructor leaves the default font.
 */
package pl.wm.snapclub.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import pl.wm.snapclub.R;
import pl.wm.snapclub.helpers.FontFactory;

public class NSCheckBox extends AppCompatCheckBox {
    public NSCheckBox(Context context) {
        super(context);
    }
    public NSCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs, 0);
    }
    public NSCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFont(context, attrs, defStyleAttr);
    }

    private void initFont(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inside the layout editor preview no custom font is loaded.
        if (isInEditMode())
            return;

        // Reads the fontName attribute shared through the NSTextView styleable, with defaults from
        // defStyleAttr.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NSTextView, defStyleAttr, 0);

        if (array != null) {
            // The fontName attribute holds the font key that FontFactory resolves.
            String typefaceAssetPath = array.getString(R.styleable.NSTextView_fontName);

            Typeface typeface = FontFactory.getInstance().getFont(typefaceAssetPath, context);

            // A null typeface leaves the check box's current font in place.
            if (typeface != null) {
                setTypeface(typeface);
            }
        }

        array.recycle();
    }
}
