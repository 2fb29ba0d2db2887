/*
 * Lists the current user's snaps whose encrypted media is already stored on the device, and opens
 * one when it is tapped. setupViews requests the snap list, and its callback keeps only entries
 * that have a matching file in the app files directory. A tap turns on crypt-token mode in the
 * shared client and requests that item's media. The media callback decrypts the per-snap key with
 * the activity's CryptHelper, stores it in key, then decrypts the stored file into the cache and
 * opens it in the gallery. clickedSnap and key carry state from the tap to that callback, and
 * onDestroy turns the token mode back off.
 */
package pl.wm.snapclub.modules.snaps.my_snaps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.wm.snapclub.CryptHelper;
import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Client;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.request.FilterRequest;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AESCrypt;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.SOHelper;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.Media;
import pl.wm.snapclub.model.Snap;
import pl.wm.snapclub.modules.clubs.ClubListFragment;
import pl.wm.snapclub.modules.media.camera.CameraFragment;
import pl.wm.snapclub.modules.media.gallery.GalleryActivity;
import pl.wm.snapclub.modules.snaps.SnapsListAdapter;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.NSEditText;
import pl.wm.snapclub.view.ProgressDialogManager;

public class MySnapsListFragment extends BaseFragment implements OnItemFromAdapterClick<Snap> {

    public static final String TAG = "MySnapsListFragment";

    private RecyclerView mediaList;
    private TextView emptyList;
    private SnapsListAdapter snapsListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout addSnapContainer;

    /**
     * Set by the media callback immediately before createFile needs it, since getDecodeFile reads
     * this field rather than taking the key as a parameter; it is never cleared.
     */
    private byte[] key;
    /**
     * Set in onItemClick after the media request is sent. The media callback and showMedia read it
     * to find the stored file and to decide whether to play it as video.
     */
    private Snap clickedSnap;
    private ImageView adds;

    public static MySnapsListFragment newInstance() {
        Bundle bundle = new Bundle();
        MySnapsListFragment fragment = new MySnapsListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_snaps_list, container, false);

        // bind must run before setupViews, because setupViews uses the views that bind looks up.
        bind(v);
        setupViews();

        return v;
    }

    @Override
    protected void bind(View v) {
        mediaList = v.findViewById(R.id.media_list);
        emptyList = v.findViewById(R.id.empty_list);
        swipeRefreshLayout = v.findViewById(R.id.refresh);
        addSnapContainer = v.findViewById(R.id.add_snap_container);
        adds = v.findViewById(R.id.adds);
    }


    @Override
    protected void setupViews() {
        // The fragment itself is the click listener, so taps on rows arrive in onItemClick.
        snapsListAdapter = new SnapsListAdapter(this, null);

        LinearLayoutManager mediaListManager = new LinearLayoutManager(getContext());
        mediaList.setLayoutManager(mediaListManager);
        mediaList.setAdapter(snapsListAdapter);
        // Pull-to-refresh is switched off, so the list is loaded by the call below or by an
        // outside call to the public downloadSnaps.
        swipeRefreshLayout.setEnabled(false);

        // Starts the request with an empty club id list; the results are handled by the callback
        // from getCallback.
        downloadSnaps(new ArrayList<>());

        if (addSnapContainer != null) {
            addSnapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Users registered in a club go on to the nickname check and then the camera;
                    // other users are sent to the club list first.
                    if (UserPreferences.getInstance().getIsRegisteredInClub()) {
                        checkNick();
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        ((SnapActivity) activity).attach(ClubListFragment.newInstance(false), "ClubListFragment", true);
                    }
                }
            });
        }

        setupAdds();
    }

    private void setupAdds() {
        if (adds == null) return;

        // nextInt(3) yields 0 to 2, so adding one gives 1 to 3, and each case picks one banner.
        // For example, 0 becomes 1 and picks b1. The initial b1 value is used only if no case
        // matches.
        int random = new Random().nextInt(3) + 1;
        int drawableId = R.drawable.b1;

        switch (random) {
            case 1:
                drawableId = R.drawable.b1;
                break;
            case 2:
                drawableId = R.drawable.b2;
                break;
            case 3:
                drawableId = R.drawable.b3;
                break;
        }

        adds.setImageDrawable(getResources().getDrawable(drawableId));

        // Tapping the banner opens a fixed web address through an ACTION_VIEW intent, but only
        // while the fragment has an activity.
        adds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/")));
                }
            }
        });
    }

    private void checkNick() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        User user = UserPreferences.getInstance().getUser();
        // A user who already has a nickname goes straight to the camera. Otherwise a one-line
        // input dialog asks for a nickname first.
        if(user.hasNick()) {
            ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
        } else {
            final NSEditText editText = new NSEditText(activity, getString(R.string.font_app_regular));
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            editText.setPadding(SOHelper.dpToPx(activity, 24), SOHelper.dpToPx(activity, 20),
                    SOHelper.dpToPx(activity, 24), SOHelper.dpToPx(activity, 16));
            editText.setTextColor(ContextCompat.getColor(activity, R.color.indygo_dark));
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setHint(R.string.nickname);
            editText.setHintTextColor(ContextCompat.getColor(activity, R.color.alternative));

            AlertDialogManager.get().showActionNegativeWithInput(activity, getString(R.string.nickname_alert_message), new Runnable() {
                @Override
                public void run() {
                    String nick = editText.getText().toString();
                    // An empty entry is rejected locally with an alert, and no request is sent.
                    if(!nick.isEmpty()) {
                        Connection.get().changeNickname(nick, new BaseCallback<BaseResponse<User>>() {
                            @Override
                            public void onMError(String errorMessage) {
                                if(errorMessage != null) {
                                    if(getContext() != null) AlertDialogManager.get().show(getContext(), errorMessage);
                                }
                            }

                            @Override
                            protected void onMSuccess(BaseResponse<User> baseResponse) {
                                // The camera is attached as soon as a response arrives, before the
                                // returned user is saved. The header refresh runs only after the
                                // new user has been written to preferences.
                                if(baseResponse != null) {
                                    if (getActivity() != null)
                                        ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
                                    User user = baseResponse.getItem();
                                    if(user != null) {
                                        UserPreferences.getInstance().save(user);
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            ((SnapActivity) activity).refreshHeader();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        AlertDialogManager.get().show(getContext(), getString(R.string.nickname_alert_empty_error));
                    }
                }
            }, editText);
        }
    }

    /**
     * Wraps the club ids in a FilterRequest and loads the user's snaps; the response is handled by
     * the callback returned from getCallback.
     */
    public void downloadSnaps(List<Long> clubs) {
        FilterRequest request = new FilterRequest();
        request.setClubs_id_list(clubs);

        Connection.get().getMySnaps(request, getCallback());
    }


    public BaseCallback<BaseListResponse<Snap>> getCallback() {
        return new BaseCallback<BaseListResponse<Snap>>() {
            @Override
            public void onMError(String errorMessage) {
                // Any request error only shows the empty-state text and leaves the adapter's
                // current content unchanged.
                emptyList.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onMSuccess(BaseListResponse<Snap> baseResponse) {
                // A null list and an empty list both show the empty-state text; otherwise the list
                // is filtered and the empty-state text is hidden.
                List<Snap> snaps = baseResponse.getItem();
                if (snaps == null || snaps.isEmpty()) {
                    emptyList.setVisibility(View.VISIBLE);
                } else {
                    addSnapWithExistFile(snaps);
                    emptyList.setVisibility(View.GONE);
                }
            }
        };
    }

    // Only snaps whose encrypted file is stored on the device are listed
    private void addSnapWithExistFile(List<Snap> snaps) {
        List<Snap> snapsToAdd = new ArrayList<>();
        for (Snap snap : snaps) {
            if (createFileForAdd(snap).exists()) {
                snapsToAdd.add(snap);
            }
        }

        // Replaces the adapter contents with the filtered list; it does not append to what was
        // shown before.
        snapsListAdapter.setDataWithoutHeader(snapsToAdd);
    }

    /**
     * Builds the stored file's path in the app files directory from the snap token plus an
     * extension chosen by isVideo: .mp4 for video, .jpg otherwise. The list filter and createFile
     * both call it, so they look for the same name.
     */
    private File createFileForAdd(Snap snap) {
        String fileType = snap.isVideo() ? ".mp4" : ".jpg";
        return new File(getContext().getFilesDir() + File.separator + snap.getToken() + "\n" + fileType);
    }

    /**
     * Reads the stored encrypted bytes, decrypts them into a copy using the key set by the media
     * callback, and shows the copy.
     */
    private File createFile(Snap snap) {
        File file = createFileForAdd(snap);

        byte[] fileByte = getBytes(file);
        // Decrypted into the cache under the same name; the stored file stays encrypted
        File mediaFile = getDecodeFile(fileByte, getContext().getCacheDir() + File.separator + file.getName());
        showMedia(mediaFile);
        return mediaFile;
    }

    public byte[] getBytes(File file) {
        // The buffer is sized from the file length cast to int and filled with a single read. If
        // opening or reading fails, an alert is shown and the buffer is returned as allocated, so
        // the caller still gets an array as long as the file.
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

    private File getDecodeFile(byte[] fileByte, String path) {
        if (getContext() == null) return new File("");
        AESCrypt crypt;
        File file = new File(path);
        if (getActivity() != null) {
            try {
                // The cache file is created before decryption. AESCrypt.decrypt receives its path
                // and the key and returns the File to use. If anything throws, the stack trace is
                // printed and the plain cache File is returned, and showMedia then decides based
                // on whether it exists.
                if (!file.exists()) {
                file.createNewFile();
                }
                crypt = new AESCrypt("");
                file = crypt.decrypt(fileByte, file.getPath(), key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    @Override
    public String getToolbarTittle() {
        return getString(R.string.menu_my_snaps_name);
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public void onItemClick(Snap item) {
        if (item != null && getActivity() != null) {
            // The activity's CryptHelper token is set on the shared client and its flag is enabled
            // before the download request is made; onDestroy resets the flag.
            CryptHelper helper = ((SnapActivity) getActivity()).getCryptHelper();
            Client.get().getClient().setCryptToken(helper.getToken());
            Client.get().getClient().setAddCryptToken(true);
            // The progress dialog opened here is dismissed in both the success and the error
            // branch of getMediaCallback.
            Connection.get().downloadMedia(item.getId(), getMediaCallback());
            ProgressDialogManager.get().show(getContext());
            clickedSnap = item;
        }
    }

    private void showMedia(File mediaFile) {
        // If the decrypted file exists, it opens in GalleryActivity as video or image according to
        // clickedSnap. Otherwise the user goes to the camera when registered in a club, or to the
        // club list when not.
        if (mediaFile.exists()) {
            GalleryActivity.start(getActivity(), mediaFile, clickedSnap.isVideo());
        } else {
            if (UserPreferences.getInstance().getIsRegisteredInClub()) {
                if (getActivity() != null) {
                    ((SnapActivity) getActivity()).attach(CameraFragment.newInstance(), "CameraFragment", true);
                }
            } else {
                if (getActivity() != null) {
                    ((SnapActivity) getActivity()).attach(ClubListFragment.newInstance(false), "ClubListFragment", true);
                }
            }
        }
    }


    public BaseCallback<BaseResponse<Media>> getMediaCallback() {
        return new BaseCallback<BaseResponse<Media>>() {
            @Override
            public void onMError(String errorMessage) {
                ProgressDialogManager.get().dismiss();
                if (isAdded())
                    AlertDialogManager.get().show(getContext(), getString(R.string.decrypt_error));
            }

            @Override
            protected void onMSuccess(BaseResponse<Media> baseResponse) {
                ProgressDialogManager.get().dismiss();
                Media media = baseResponse.getItem();
                // The order matters: key must be set before createFile runs, because getDecodeFile
                // reads the field.
                key = decryptKey(media);
                createFile(clickedSnap);
            }
        };
    }

    private byte[] decryptKey(Media media) {
        // The fallback array has one byte per character of the Base64 key string, and it is
        // returned unchanged if decoding or decryption throws. With no activity, a one-byte array
        // is returned instead.
        byte[] decodedKey = new byte[media.getKey().length()];
        if (getActivity() == null) return new byte[1];
        CryptHelper helper = ((SnapActivity) getActivity()).getCryptHelper();
        try {
            // The server's key is Base64 text. It is decoded, then decrypted with the helper's
            // private key to get the raw key bytes passed to AESCrypt.
            byte[] encodedKey = CryptHelper.decryptBASE64(media.getKey());
            decodedKey = helper.decryptByPrivateKey(encodedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedKey;
    }


    @Override
    public void onDestroy() {
        // Turns off the token flag set in onItemClick, so later requests through the shared client
        // no longer have it enabled.
        Client.get().getClient().setAddCryptToken(false);
        super.onDestroy();
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    @Override
    public int getBackPressType() {
        return 1;
    }
}
