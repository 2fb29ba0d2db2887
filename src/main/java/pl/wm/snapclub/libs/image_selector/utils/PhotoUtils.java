/*
 * Static bitmap helpers that keep no state. They rotate a bitmap by a matrix, turn a decoded photo
 * upright from its file's EXIF orientation tag, download and decode an image over HTTP, and write
 * a bitmap to a file as PNG. rotateBitmap builds on rotateImage, and the other methods stand
 * alone.
 */
package pl.wm.snapclub.libs.image_selector.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoUtils {

	/**
	 * 旋转图片，角度：Exif.getAttribute(Exif.TAG_ORIENTATION)<br/>
	 * 旋转后图片内存很大，注意bitmap及时recycle。
	 */
	public static Bitmap rotateImage(Bitmap bm, final float orientationDegree) {
		// createBitmap applies the rotation to the whole source with filtering on, so a 90 or 270
		// degree turn swaps the sides: 400x300 becomes 300x400.
		Matrix m = new Matrix();
		m.postRotate(orientationDegree);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
			int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			// Only the three pure rotation tags change the bitmap. Flipped, transposed or
			// undefined orientations, and an unreadable file, return the input unchanged.
			switch (result) {
			case ExifInterface.ORIENTATION_NORMAL:

				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateImage(bitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateImage(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateImage(bitmap, 270);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	//zwraca z podanego stringu bitmapę
	public static Bitmap getBitmapFromURL(String src) {
		try {
			java.net.URL url = new java.net.URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			// The stream is closed and the connection disconnected on both paths, and any
			// IOException yields null.
			try (java.io.InputStream in = connection.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}

		} catch (IOException e) {
			return null;
		}
	}
	//zapisuje podaną bitmapę do podanego pliku
	public static File saveBitmapAsFile(File file, Bitmap bitmap){
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// PNG is a lossless format, the compression factor (100) is ignored
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The same File is returned whether or not the write succeeded, because errors are only
		// printed.
		return file;
	}
}
