/*
 * Draws map marker icons: a background bitmap at half its size, with an optional square image
 * tinted white near its top, returned as a Maps BitmapDescriptor. The selected and default
 * backgrounds are decoded from the same drawable, so selected and plain icons look the same.
 */
package pl.wm.snapclub.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import pl.wm.snapclub.R;

public class MarkerIconCreator {
    private Bitmap background_selected, background_default;
    private Paint paint = new Paint();
    private long selected_shop_id = -1;

    public MarkerIconCreator(Resources resources, long selectedShopId) {
        this.selected_shop_id = selectedShopId;
        // SRC_IN with white keeps the drawn image's alpha and paints each visible pixel white.
        paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        background_selected = BitmapFactory.decodeResource(resources, R.drawable.note);
        background_default = BitmapFactory.decodeResource(resources, R.drawable.note);
    }

    private Bitmap createBitmap(Bitmap resource, long shop_id, boolean selected) {
        Bitmap bg = selected ? background_selected : background_default;

        // Example: a 200×240 background gives a 100×120 icon, a 41 px square image and an offset
        // of 29 px.
        int w = bg.getWidth() / 2, h = bg.getHeight() / 2;
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        bg = Bitmap.createScaledBitmap(bg, w, h, true);
        canvas.drawBitmap(bg, 0, 0, null);

        int marker_h = (int) (w * 0.41);

        int marker_x = (w - marker_h) / 2;
        if (resource != null) {
            resource = Bitmap.createScaledBitmap(resource, marker_h, marker_h, true);
            // The same offset is used for x and y, so the image sits as far from the top as from
            // each side.
            canvas.drawBitmap(resource, marker_x, marker_x, paint);
            // Recycles the scaled copy after drawing; the result bitmap already holds its pixels.
            resource.recycle();
        }
        return result;
    }

    public void setSelected_shop_id(long selected_shop_id) {
        this.selected_shop_id = selected_shop_id;
    }

    public BitmapDescriptor getIcon(long tag) {
        return BitmapDescriptorFactory.fromBitmap(createBitmap(null, tag, false));
    }

    public BitmapDescriptor setSelected() {

        return BitmapDescriptorFactory.fromBitmap(createBitmap(null, 0,true));
    }

    public BitmapDescriptor getIcon(Bitmap resource, long tag) {
        return BitmapDescriptorFactory.fromBitmap(createBitmap(resource, tag, false));
    }
}
