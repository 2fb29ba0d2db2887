/*
 * Plays one video whose location arrives as a fragment argument. A local URI is handed straight to
 * the BetterVideoPlayer. An address starting with http is downloaded through Connection, decrypted
 * into a single temp.mp4 in the app's files directory and played from that file. Decrypted bytes
 * are kept in the application-wide downloaded-snap map, so a repeat download skips decryption and
 * rewrites temp.mp4 from memory. The fragment is its own player callback and drives a reset
 * overlay: it is hidden when playback starts, shown when it completes, and tapping it restarts the
 * video.
 */
package pl.wm.snapclub.modules.media.video;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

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
import pl.wm.snapclub.modules.media.gallery.GalleryActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoFragment extends Fragment implements BetterVideoCallback{

    public static final String URL = "VideoFragment.URL";

    public static final String TAG = "VideoFragment";
    private String video_url;
    private BetterVideoPlayer betterVideoPlayer;
    private RelativeLayout reset;

    /**
     * Stores the URL under the URL key; onCreate reads it back, and setupViews needs it to be
     * non-null.
     */
    public static VideoFragment newInstance(String url){
        Bundle bundle = new Bundle(1);
        VideoFragment videoFragment = new VideoFragment();
        bundle.putString(URL, url);
        videoFragment.setArguments(bundle);
        return videoFragment;
    }


    public VideoFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            video_url = getArguments().getString(URL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // betterVideoPlayer is assigned in bind, which onCreateView runs before the fragment can
        // reach onPause.
        betterVideoPlayer.pause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        bind(view);
        setupViews();
        return view;
    }

    public void bind(View view){
        betterVideoPlayer = (BetterVideoPlayer) view.findViewById(R.id.bvp);
        reset = (RelativeLayout) view.findViewById(R.id.reset);
    }

    public void setupViews(){
        // The "http" prefix also matches https addresses; these are fetched and decrypted
        // asynchronously, and anything else is parsed as a URI and played at once.
        if(video_url.startsWith("http"))
            Connection.get().getFile(video_url, getVideoCallback());
        else {
            betterVideoPlayer.setSource(Uri.parse(video_url));
        }
        betterVideoPlayer.setCallback(this);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                betterVideoPlayer.start();
            }
        });
    }

    public Callback<ResponseBody> getVideoCallback(){
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The response can arrive after the fragment has detached, so without a context
                // and an activity the download is dropped.
                if(getContext() != null && getActivity() != null){
                    try {
                        HashMap<String, byte[]> downloadedSnap = ((SnapApplication) getActivity().getApplication()).getDownloadedSnap();
                        // The cache key is the URL's last 12 characters; for a 40-character URL
                        // this is substring(28), characters 28 to 39.
                        String cacheKey = video_url.substring(video_url.length() - 12);
                        File file;
                        // On a cache hit the downloaded body is never read, and the cached
                        // decrypted bytes are written out to temp.mp4 instead.
                        if(downloadedSnap.containsKey(cacheKey)){
                            byte[] data = downloadedSnap.get(cacheKey);
                            file = AESCrypt.bytesToFile(getContext().getFilesDir() + File.separator + "temp.mp4", data);
                            Log.i("TEST_FILE", file.getTotalSpace() + " - " + file.getName());
                        }else{
                            file = getDecodeFile(response.body().bytes());
                            // A failed decryption leaves the file empty, and nothing is cached
                            if (file.length() > 0)
                                ((SnapApplication) getActivity().getApplication()).addDownladSnap(cacheKey, getBytes(file));
                        }
                        // Both branches leave a file on disk, so the player always receives a file
                        // URI built by toURI.
                        betterVideoPlayer.setSource(Uri.parse(file.toURI().toString()));
                    } catch (Exception e) {
                        // Any failure in this block, including the host-activity cast inside
                        // getDecodeFile, is only logged and leaves the player without a source.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        };
    }

    /**
     * Deletes and recreates temp.mp4, then lets AESCrypt decrypt the input into it and returns the
     * resulting file. Without a context it returns a File with an empty path, and without an
     * activity it returns the path without touching it. If decryption throws, an error dialog is
     * shown whose button leaves the screen.
     */
    private File getDecodeFile(byte[] input){
        if(getContext() == null) return new File("");
        File file = new File(getContext().getFilesDir() + File.separator + "temp.mp4");
        if(getActivity() != null){
            // The key comes from the hosting GalleryActivity, so the fragment must live in that
            // activity; this cast sits outside the try, and another host makes it throw to
            // onResponse.
            byte[] key =  ((GalleryActivity)getActivity()).getKey();
            try {
                if(file.exists()) file.delete();
                file.createNewFile();
                AESCrypt aesCrypt = new AESCrypt("");
                file = aesCrypt.decrypt(input, file.getPath(), key);

            } catch (Exception e) {
                AlertDialogManager.get().show(getContext(), getString(R.string.decrypt_error), getErrorClick());
                e.printStackTrace();
            }
        }
        return file;
    }

    public byte[] getBytes(File file){
        // The array is sized from file.length() cast to int. If the file cannot be opened or read,
        // an error dialog is shown and the array is returned as it stands.
        byte[] output = new byte[(int) file.length()];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(output, 0, output.length);
            bis.close();
        } catch (FileNotFoundException e) {
            AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
            e.printStackTrace();
        } catch (IOException e) {
            AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
            e.printStackTrace();
        }
        return output;
    }

    private DialogInterface.OnClickListener getErrorClick(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog can outlive the fragment's attachment to its activity, hence the null
                // check before going back.
                if(getActivity() != null)
                    getActivity().onBackPressed();
            }
        };
    }

    @Override
    public void onStarted(BetterVideoPlayer player) {
        reset.setVisibility(View.GONE);
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {

    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {
    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {
        // Autoplay is switched on only once the player reports that the source is prepared.
        player.setAutoPlay(true);
    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
        // The overlay appears only at the end of playback, and onStarted hides it again after a
        // replay.
        reset.setVisibility(View.VISIBLE);
    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

    }
}
