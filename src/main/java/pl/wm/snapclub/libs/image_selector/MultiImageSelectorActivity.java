/*
 * Builds a three-column grid of image paths read from MediaStore, newest first, optionally
 * preceded by a null entry that marks the camera cell. Tapping a path finishes at once with a
 * one-element result list. Tapping the camera cell creates an empty JPEG under files/camera,
 * shares it through the FileProvider and starts the capture app. onActivityResult then either
 * returns that file's path or deletes the file.
 */
package pl.wm.snapclub.libs.image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.wm.snapclub.R;
import pl.wm.snapclub.libs.image_selector.view.SquaredImageView;

/**
 * Lists the device's images, newest first, and returns the picked one as an absolute path in the
 * "select_result" list. With "show_camera" the grid starts with a camera cell, whose photo is
 * returned the same way.
 */
public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_CAMERA = 100;
    /**
     * The photo file of the capture in progress: set by openCamera and read when the camera's
     * result returns.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> paths = loadImagePaths();
        if (getIntent().getBooleanExtra("show_camera", false)) {
            // The adapter and the click listener both test for null, so with the camera cell at
            // index 0 the paths still line up with grid positions.
            paths.add(0, null);
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (getItem(position) == null) {
                    // The camera cell is inflated anew on every call rather than recycled.
                    return getLayoutInflater().inflate(R.layout.image_selector_camera, parent, false);
                }
                // Reuses convertView only when it is an ImageView, so a recycled camera cell never
                // ends up showing a photo.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new SquaredImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage("file://" + getItem(position), image);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (paths.get(position) == null) {
                    openCamera();
                } else {
                    finishWith(paths.get(position));
                }
            }
        });
        setContentView(grid);
    }

    private void finishWith(String path) {
        ArrayList<String> result = new ArrayList<>();
        result.add(path);
        // The extra is a list, but it always holds exactly one path.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        finish();
    }

    private void openCamera() {
        // The folder must lie under a path that the FileProvider for packageName.fileprovider
        // declares, or getUriForFile throws.
        File folder = new File(getFilesDir(), "camera");
        try {
            folder.mkdirs();
            cameraFile = File.createTempFile("photo", ".jpg", folder);
        } catch (IOException e) {
            // Without a file there is nowhere for the photo to go, so the camera is not opened.
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request is handled here.
        if (requestCode != REQUEST_CAMERA) return;
        if (resultCode == RESULT_OK) {
            finishWith(cameraFile.getAbsolutePath());
        } else {
            // On cancel the empty temp file is removed, so files/camera does not collect
            // leftovers.
            cameraFile.delete();
        }
    }

    private ArrayList<String> loadImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid empty, apart from the camera cell when one was asked for.
        if (cursor == null) return paths;
        while (cursor.moveToNext()) {
            // Column 0 is DATA, the file path of each image.
            paths.add(cursor.getString(0));
        }
        cursor.close();
        return paths;
    }
}
