package pl.wm.snapclub.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from assets/fonts once and keeps them for the app's lifetime.
 */
public class FontFactory {

    private static final FontFactory INSTANCE = new FontFactory();
    private final Map<String, Typeface> fonts = new HashMap<>();

    public static FontFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The font file assets/fonts/name, or null for a null name.
     */
    public Typeface getFont(String name, Context context) {
        if (name == null) return null;
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            fonts.put(name, typeface);
        }
        return typeface;
    }
}
