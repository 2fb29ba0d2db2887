/*
 * Shows and edits the stored user's settings: the avatar, email and nick, two notification
 * checkboxes, an avatar picker and account deletion. Every checkbox change or picked photo ends in
 * saveSettings, which sends the checkbox states and the newAvatar file through Connection. The
 * returned user is stored in UserPreferences, and the avatar and the host activity's header are
 * redrawn from it. The picker path runs from getMorePictures through the selector activity to
 * onActivityResult, then showMedia, then saveSettings. The isConnecting flag is shared by these
 * paths so that only one save request runs at a time.
 */
package pl.wm.snapclub.modules.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.api.responses.MBase;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.MediaUtils;
import pl.wm.snapclub.libs.image_selector.MultiImageSelectorActivity;
import pl.wm.snapclub.libs.image_selector.utils.PhotoUtils;
import pl.wm.snapclub.modules.start.LoginActivity;
import pl.wm.snapclub.user.User;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.ProgressDialogManager;

public class SSettingsFragment extends BaseFragment {
    public static final String TAG = "SSettingsFragment";

    ImageView userImage;
    TextView userEmail;
    TextView changeAvatarBtn;
    TextView removeAccBtn;
    TextView userName;
    CheckBox checkBoxAll;
    CheckBox checkBoxFavorite;
    /**
     * Set true while a saveSettings request is pending and reset in both callbacks; it stops the
     * nested listener calls from sending twice.
     */
    boolean isConnecting = false;

    public static SSettingsFragment newInstance() {
        Bundle fragmentBundle = new Bundle();
        SSettingsFragment fragment = new SSettingsFragment();
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ssettings, container, false);
        bind(v);
        setupViews();
        return v;
    }

    @Override
    protected void bind(View v) {
        userImage = (ImageView) v.findViewById(R.id.user_image);
        userEmail = (TextView) v.findViewById(R.id.user_email);
        userName = (TextView) v.findViewById(R.id.user_name);
        changeAvatarBtn = (TextView) v.findViewById(R.id.avatar_button);
        removeAccBtn = (TextView) v.findViewById(R.id.remove_account_button);
        checkBoxAll = (CheckBox) v.findViewById(R.id.check_notifications_all);
        checkBoxFavorite = (CheckBox) v.findViewById(R.id.check_notifications_favorite);
    }

    @Override
    protected void setupViews() {

        // Reset here because each new view starts with no pending request. setupViews runs only
        // after bind, so the views it uses are already set.
        isConnecting = false;

        User user = UserPreferences.getInstance().getUser();

        // With no stored user, nothing is filled or wired and the checkboxes keep their layout
        // defaults.
        if (user != null) {
            changeAvatar(user);
            userEmail.setText(user.getEmail());
            userName.setText(user.getNick());
            changeAvatarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMorePictures();
                }
            });
            removeAccBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // The runnable runs deleteAccount; the request is only sent from here,
                        // after the user answers the dialog.
                        AlertDialogManager.get().showActionNegative(getActivity(), "Czy na pewno chcesz usunąć to konto?", new Runnable() {
                            @Override
                            public void run() {
                                deleteAccount();
                            }
                        });
                    }
                }
            });

            setCheckBoxes(user);
        }
    }

    /**
     * The checkboxes act as exclusive choices. If both user flags are true, the favourites flag
     * wins and "all" is shown unchecked.
     */
    private void setCheckBoxes(User user) {
        if (user.isAllclubs()) {
            checkBoxAll.setChecked(true);
        } else {
            checkBoxAll.setChecked(false);
        }

        if (user.isLikeclubs()) {
            checkBoxFavorite.setChecked(true);
            checkBoxAll.setChecked(false);
        } else {
            checkBoxFavorite.setChecked(false);
        }

        // Listeners are attached only after the initial setChecked calls, so loading the stored
        // state does not send a save request.
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Example: with Favourite checked, the user checks All. setChecked(false) fires
                // Favourite's listener first, and its saveSettings sends clubs=true, like=false
                // and sets isConnecting. The saveSettings call that follows here then returns
                // early. Unchecking a box leaves the other box as it is, so both may end up false.
                if (isChecked) {
                    if (checkBoxFavorite.isChecked()) {
                        checkBoxFavorite.setChecked(false);
                    }
                }

                saveSettings();
            }
        });
        checkBoxFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    if (checkBoxAll.isChecked()) {
                        checkBoxAll.setChecked(false);
                    }
                }

                saveSettings();
            }
        });
    }

    /**
     * A change made while a request is pending is dropped at this guard and is not sent later.
     */
    public void saveSettings() {

        if (isConnecting) {
            return;
        }

        ProgressDialogManager.get().show(getContext());
        isConnecting = true;

        // The states are read at call time, so a save started from a nested listener already sees
        // the other box's new state.
        boolean clubs = checkBoxAll.isChecked();
        boolean like = checkBoxFavorite.isChecked();


        // newAvatar is null until a photo is processed. It keeps its value afterwards, so a picked
        // avatar file goes with every later save from this fragment.
        Connection.get().saveSettings(newAvatar, clubs, like, new BaseCallback<BaseResponse<User>>() {
            @Override
            public void onMError(String error) {
                ProgressDialogManager.get().dismiss();
                isConnecting = false;

                // A null error only clears the progress state and shows nothing.
                if(error == null) {
                    return;
                }

                // The context is checked because the response can arrive after the fragment has
                // been detached.
                if (getContext() != null) {
                    AlertDialogManager.get().show(getContext(), error);
                }
            }

            @Override
            protected void onMSuccess(BaseResponse<User> response) {
                ProgressDialogManager.get().dismiss();
                isConnecting = false;
                if (response != null) {
                    User user = response.getItem();


                    // The server's copy of the user replaces the stored one, so a new avatar URL
                    // from the response is shown right away.
                    if (user != null) {
                        UserPreferences.getInstance().save(user);
                        changeAvatar(user);

                        // The host is cast to SnapActivity, so this fragment works only inside
                        // that activity.
                        final Activity a = getActivity();
                        if (a != null) {
                            ((SnapActivity) a).refreshHeader();
                        }

                    }
                }
            }
        });

    }

    /**
     * Without an avatar, or when the load fails or is cancelled, the placeholder drawable is
     * shown. A successful load is left to ImageLoader to set on userImage.
     */
    public void changeAvatar(User user) {
        if (user.hasAvatar()) {
            ImageLoader.getInstance().displayImage(user.getAvatar(), userImage
                    , new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            userImage.setImageResource(R.drawable.user_placeholder);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            userImage.setImageResource(R.drawable.user_placeholder);
                        }
                    });
        } else {
            userImage.setImageResource(R.drawable.user_placeholder);
        }
    }

    @Override
    public String getToolbarTittle() {
        return getString(R.string.menu_settings_name);
    }


    //Photo picker
    File newAvatar;
    /**
     * Request code for the permission prompt. The prompt asks for storage and camera together.
     */
    private static final int MY_PERMISSIONS = 5;
    /**
     * Request code matched in onActivityResult to tell the selector's result apart.
     */
    private static final int PHOTOS_INTENT = 666;
    /**
     * Only one avatar can be chosen. The selector's limit is MAX_COUNT minus the number of uris
     * already held.
     */
    private static final int MAX_COUNT = 1;
    /**
     * Longest allowed side in pixels. A 1440x1080 photo exceeds it and is scaled down; a 720x720
     * one is kept as it is.
     */
    private static final int MAX_PHOTO_SIZE = 720;
    private ArrayList<Uri> urisList = new ArrayList<>();
    private ArrayList<String> selectedPicturesPathsList = new ArrayList<>();

    /**
     * urisList is cleared first, so each pick starts from zero and the selector opens with a limit
     * of MAX_COUNT.
     */
    private void getMorePictures() {
        urisList.clear();
        // If either permission is missing, both are requested and the selector is not opened on
        // this tap.
        if (!hasWriteExternalPermission()) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, MY_PERMISSIONS);
        } else {
            if (getAvailablePicturesCount() == 0) {
                Toast.makeText(getContext(), "Maksymalna dodana ilość zdjęć.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getContext(), MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", getAvailablePicturesCount());
                intent.putExtra("select_count_mode", 1);
                intent.putStringArrayListExtra("default_list", selectedPicturesPathsList);
                startActivityForResult(intent, PHOTOS_INTENT);
            }
        }
    }

    @Override
    public int getBackPressType() {
        return 1;
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    private int getAvailablePicturesCount() {
        return MAX_COUNT - getSelectedPicturesCount();
    }

    private int getSelectedPicturesCount() {
        return urisList.size();
    }

    /**
     * Returns true only when both storage and camera access are granted.
     */
    private boolean hasWriteExternalPermission() {
        int storagePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        return (storagePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED);
    }

    public void showMedia() {
        try (java.io.InputStream in = getContext().getContentResolver().openInputStream(Uri.parse("file://" + urisList.get(0)))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return;
            }
            if (bitmap.getWidth() > MAX_PHOTO_SIZE || bitmap.getHeight() > MAX_PHOTO_SIZE) {
                bitmap = MediaUtils.scaleBitmap(bitmap, MAX_PHOTO_SIZE);
            }
            Bitmap bitmapRotated = PhotoUtils.rotateBitmap("" + urisList.get(0), bitmap);
            newAvatar = PhotoUtils.saveBitmapAsFile(new File("" + urisList.get(0)), bitmapRotated);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves urisList and newAvatar unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case PHOTOS_INTENT:
                List<String> imagesPath = data.getStringArrayListExtra("select_result");

                if (imagesPath == null) return;

                for (int i = 0; i < imagesPath.size(); i++) {
                    urisList.add(Uri.parse(imagesPath.get(i)));
                }
                // showMedia must run before saveSettings, because it sets the newAvatar file that
                // the save request sends with the current checkbox states.
                showMedia();
                saveSettings();
                break;
            default:
                break;
        }
    }

    /**
     * No progress dialog is shown and isConnecting is not used, so this request is independent of
     * saves.
     */
    private void deleteAccount() {

        Connection.get().deleteAccount(new BaseCallback<BaseResponse<MBase>>() {
            @Override
            public void onMError(String error) {
                if (error == null) {
                    return;
                }

                if (getContext() != null) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onMSuccess(BaseResponse<MBase> response) {
                if (response != null) {
                    String message = response.getMessage();


                    if (message != null) {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Logout and navigation happen only for a non-null response and an attached
                    // activity. The intent uses the application context because the activity is
                    // finished before it starts LoginActivity.
                    final Activity a = getActivity();
                    if (a != null) {
                        UserPreferences.getInstance().logout();
                        Intent intent = new Intent(a.getApplicationContext(), LoginActivity.class);
                        a.finish();
                        a.startActivity(intent);
                    }
                }
            }
        });

    }
}
