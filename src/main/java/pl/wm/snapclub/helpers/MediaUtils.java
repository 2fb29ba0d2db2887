/*
 * Prepares bitmaps for storage and display: it scales one to fit a size bound, writes one to a PNG
 * file, and turns a photo upright using the orientation tag stored in its source file.
 * rotateBitmap reads that tag and hands the actual turn to rotateImage. Every method is static and
 * keeps no state between calls.
 */
package pl.wm.snapclub.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaUtils {

    /**
     * Sets the longer side to max and derives the other side from the aspect ratio, truncating it.
     * For example, 400x200 with max 100 gives a ratio of 2 and a size of 100x50. A square image
     * takes the else branch and becomes max by max, and a smaller image is enlarged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int max) {
        if (bitmap == null)
            return null;
        int width;
        int height;
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        if (aspectRatio > 1) {
            width = max;
            height = (int) (max / aspectRatio);
        } else {
            width = (int) (max * aspectRatio);
            height = max;
        }
        // Filtering is off, so the resize samples pixels without smoothing.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * Failures are only printed, and the same file is returned whether or not the write succeeded.
     */
    public static File saveBitmapAsFile(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when compress throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The matrix turns about the origin and createBitmap sizes the result to the turned
        // bounds, so 90 and 270 swap width and height; the final true turns on filtering.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Returns image unchanged when the file cannot be opened, when the tag is missing (read as 0),
     * or when it holds any value other than the three plain rotations, such as the mirrored ones.
     */
    public static Bitmap rotateBitmap(String media_path, Bitmap image) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(media_path);
        } catch (IOException e) {
            e.printStackTrace();
            return image;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        Bitmap rotate_image = image;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                rotate_image = rotateImage(image, 90);
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_180: {
                rotate_image = rotateImage(image, 180);
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_270: {
                rotate_image = rotateImage(image, 270);
            }
            break;
            default:
                break;
        }
        return rotate_image;
    }
}
