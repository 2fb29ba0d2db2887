/*
 * Builds the club map's marker icons from one drawable, scaled to a third of its width. init
 * creates the single instance once under a class lock, and get returns it afterwards, or null
 * before init runs.
 */
package pl.wm.snapclub.modules.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import pl.wm.snapclub.R;
import pl.wm.snapclub.helpers.MediaUtils;

public class MarkerIconCreator {
    private static MarkerIconCreator INSTANCE;
    private Paint paint = new Paint();
    private Bitmap background_default, background_special;
    /**
     * Created on first use and reused afterwards; getSpecialIcon instead makes a new descriptor on
     * every call.
     */
    private BitmapDescriptor defaultIcon;

    public static MarkerIconCreator init(Context context){
        if (INSTANCE == null){
            synchronized (MarkerIconCreator.class){
                if (INSTANCE == null){
                    INSTANCE = new MarkerIconCreator(context);
                }
            }
        }
        return INSTANCE;
    }

    public static MarkerIconCreator get(){
        return INSTANCE;
    }

    /**
     * Decodes the drawable twice, once per icon, and scales each to a target of a third of its
     * width, so 300 px becomes 100 px.
     */
    public MarkerIconCreator(Context context) {
        paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        background_default = BitmapFactory.decodeResource(context.getResources(), R.drawable.note);
        background_default = MediaUtils.scaleBitmap(background_default,background_default.getWidth()/3);
        background_special = BitmapFactory.decodeResource(context.getResources(), R.drawable.note);
        background_special = MediaUtils.scaleBitmap(background_special,background_special.getWidth()/3);
    }

    public BitmapDescriptor getDefaultIcon() {
        if (defaultIcon ==null){
            defaultIcon = BitmapDescriptorFactory.fromBitmap(background_default);
        }
        return defaultIcon;
    }

    public BitmapDescriptor getSpecialIcon() {
        return BitmapDescriptorFactory.fromBitmap(background_special);
    }
}
