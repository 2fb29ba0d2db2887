/*
 * Shows one image page. A value beginning with "http" is downloaded, decrypted with the key held
 * by the hosting GalleryActivity, and cached in the application under the URL's tail; any other
 * value is decoded as a local file path. Downloaded images pass through a temp.jpg file in the
 * app's files directory before being decoded into the PhotoView. The ImageLoadingListener methods
 * resume the postponed enter transition once an image loads, and only a transition instance tags
 * its view with the shared element name.
 */
package pl.wm.snapclub.modules.media.gallery;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.photoview.PhotoView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapApplication;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.helpers.AESCrypt;
import pl.wm.snapclub.helpers.AlertDialogManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalleryPhotoFragment extends Fragment implements ImageLoadingListener {
    private static final String TAG = GalleryPhotoFragment.class.getSimpleName();
    private static final String IMAGE_URL = "GalleryPhotoFragment.IMAGE_URL";
    private static final String TRANSITION_ENABLED = "GalleryPhotoFragment.TRANSITION_ENABLED";

    private PhotoView mPhotoView;
    private String mImageUrl;
    private boolean mTransitionEnabled;
    /**
     * Guards startPostponedEnterTransition so it runs at most once per fragment.
     */
    private boolean mTransitionLaunched;

    public static GalleryPhotoFragment newInstance(String imageUrl) {
        GalleryPhotoFragment fragment = new GalleryPhotoFragment();
        Bundle args = new Bundle(1);
        args.putString(IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public static GalleryPhotoFragment newTransitionInstance(String imageUrl) {
        GalleryPhotoFragment fragment = new GalleryPhotoFragment();
        Bundle args = new Bundle(2);
        args.putString(IMAGE_URL, imageUrl);
        args.putBoolean(TRANSITION_ENABLED, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing URL becomes empty text, which setupViews then treats as a local path.
            mImageUrl = getArguments().getString(IMAGE_URL, "");
            mTransitionEnabled = getArguments().getBoolean(TRANSITION_ENABLED, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRootView = inflater.inflate(R.layout.fragment_page_photo, container, false);
        bind(fragmentRootView);
        setupViews();
        return fragmentRootView;
    }

    private void bind(View view) {
        mPhotoView = (PhotoView) view.findViewById(R.id.photoView);
    }

    private void setupViews() {
        // Anything not starting with "http", such as the absolute path from GalleryActivity's file
        // intent, is decoded at once while the view is created.
        if (mImageUrl.startsWith("http")) {
            Connection.get().getFile(mImageUrl, getFileCallback());
        } else {
            mPhotoView.setImageBitmap(BitmapFactory.decodeFile(mImageUrl));
        }
    }

    public Callback<ResponseBody> getFileCallback() {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The answer can arrive after the fragment has left its activity; without a
                // context there is nowhere to write or show the file.
                if (getContext() == null){
                    return;
                }
                HashMap<String, byte[]> downloadedSnap;
                try {
                    downloadedSnap = ((SnapApplication) getActivity().getApplication()).getDownloadedSnap();
                    // The last 12 characters of the URL key the cache of decrypted snaps
                    String cacheKey = mImageUrl.substring(mImageUrl.length() - 12);
                    File file;
                    if (downloadedSnap.containsKey(cacheKey)) {
                        // A cache hit skips decryption and writes the stored bytes to temp.jpg,
                        // the same file a miss writes, so each page shown replaces the previous
                        // page's file.
                        file = AESCrypt.bytesToFile(getContext().getFilesDir() + File.separator + "temp.jpg", downloadedSnap.get(cacheKey));
                    } else {
                        // The cache holds the decrypted file bytes, read back from disk after a
                        // decryption that wrote them; a failed one leaves the file empty.
                        file = getDecodeFile(response.body().bytes(), getContext().getFilesDir() + File.separator + "temp.jpg");
                        if (file.length() > 0)
                            ((SnapApplication) getActivity().getApplication()).addDownladSnap(cacheKey, getBytes(file));
                    }
                    if (file.exists()) {
                        mPhotoView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        };
    }

    /**
     * Returns a File for the empty path when detached, and the still unwritten file when there is
     * no activity. Otherwise it deletes the old temp file and creates an empty one, then AESCrypt
     * decrypts the bytes into it with the key from GalleryActivity, so the host must be a
     * GalleryActivity for the cast to hold. A decryption error shows the decrypt_error dialog,
     * whose button goes back, and returns the file as it stands.
     */
    private File getDecodeFile(byte[] bytes, String path) {
        if (getContext() == null) {
            return new File("");
        }

        File file = new File(path);
        byte[] key;
        if(getActivity() != null){
            key = ((GalleryActivity) getActivity()).getKey();
        }else{
            return file;
        }
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            file = new AESCrypt("").decrypt(bytes, file.getPath(), key);
        } catch (Exception e) {
            AlertDialogManager.get().show(getContext(), getString(R.string.decrypt_error), getErrorClick());
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Sizes the array from the file length and fills it with one read. On an open or read error it
     * shows the crypt_file_error dialog and returns the array, with zeros where nothing was read.
     */
    public byte[] getBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();

        } catch (FileNotFoundException e) {
            AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
            e.printStackTrace();
        } catch (IOException e) {
            AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
            e.printStackTrace();
        }

        return bytes;
    }


    /**
     * Leaves the screen through the activity's back handling, so the shared element return plays
     * when it applies.
     */
    private DialogInterface.OnClickListener getErrorClick() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };

    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        stopProgress();
    }

    @TargetApi(21)
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The listener can fire after the fragment was removed, and getString and getActivity need
        // it attached.
        if (!isAdded()) {
            return;
        }

        stopProgress();

        if (!GalleryActivity.supportsTransitions()) {
            return;
        }

        // Only an instance built by newTransitionInstance carries the name passed to
        // makeSceneTransitionAnimation, so one page per gallery is the shared element.
        if (mTransitionEnabled) {
            mPhotoView.setTransitionName(getString(R.string.default_transition_name));
        }

        if (!mTransitionLaunched) {
            // Resumes the enter transition that GalleryActivity postponed in onCreate.
            ActivityCompat.startPostponedEnterTransition(getActivity());
            mTransitionLaunched = true;
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        stopProgress();
    }

    private void stopProgress() {
    }
}
