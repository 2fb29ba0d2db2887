/*
 * Previews a photo or video captured by CameraFragment, collects a description and an anonymity
 * flag, and sends the media encrypted. On send, cryptFile reads the file, encrypts it with an
 * AESCrypt built from getPassword and encrypts that key through the activity's CryptHelper,
 * storing the results in cryptedFile and cryptedKey. The add-snap request carries the encrypted
 * key, and its response supplies the URL to which the encrypted bytes are then uploaded. After a
 * successful upload the encrypted bytes are written for the file's path and the screen is closed.
 */
package pl.wm.snapclub.modules.media.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialize.util.KeyboardUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

import pl.wm.snapclub.CryptHelper;
import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Client;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.request.SendSnapRequest;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.api.responses.MBase;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.AESCrypt;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.DateSingleton;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.helpers.MediaUtils;
import pl.wm.snapclub.model.UploadLink;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.ProgressDialogManager;

public class SummaryFragment extends BaseFragment {

  public static final String TAG = "SummaryFragment";

  public static final String MEDIA = "SummaryFragment.MEDIA";

  public static final String IS_VIDEO = "SummaryFragment.IS_VIDEO";

  public static final String TOKEN = "SummaryFragment.TOKEN";

  private File file;
  private VideoView video;
  private ImageView photo;
  private EditText description;
  private CheckBox anonime;
  private boolean isVideo;
  private TextView send;
  private LinearLayout parent;
  private String token;
  /**
   * Encrypted media bytes, set on each send and reused by the upload and by the file written
   * afterwards.
   */
  private byte[] cryptedFile;
  /**
   * Server-key-encrypted AES key in Base64, or null when encryption failed or the fragment was
   * detached.
   */
  private String cryptedKey;

  /**
   * The File travels through the arguments as JSON made by FragmentCreator and is rebuilt in
   * onCreate.
   */
  public static SummaryFragment newInstance(boolean isVideo, File file, String token) {
    Bundle args = new Bundle(2);
    String media = FragmentCreator.getJsonFromObject(file);
    SummaryFragment fragment = new SummaryFragment();
    args.putString(MEDIA, media);
    args.putString(TOKEN, token);
    args.putBoolean(IS_VIDEO, isVideo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      file = FragmentCreator.getObjectFromJson(getArguments().getString(MEDIA), new TypeToken<File>() {
      });
      isVideo = getArguments().getBoolean(IS_VIDEO);
      token = getArguments().getString(TOKEN);
    }
    if (file == null) {
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_summary, container, false);
    bind(view);
    setupViews();
    return view;
  }

  @Override
  protected void bind(View view) {
    parent = (LinearLayout) view.findViewById(R.id.parent);
    send = (TextView) view.findViewById(R.id.send);
    description = (EditText) view.findViewById(R.id.description);
    anonime = (CheckBox) view.findViewById(R.id.anonime);
    photo = (ImageView) view.findViewById(R.id.photo);
    video = (VideoView) view.findViewById(R.id.video);
  }

  @Override
  protected void setupViews() {
    if (file != null) {

      if (isVideo) {
        photo.setVisibility(View.GONE);
        video.setVideoPath(file.getPath());
        // Positions the video at 10 ms without starting playback.
        video.seekTo(10);
      }
      else {
        video.setVisibility(View.GONE);
        // The decoded photo goes through MediaUtils.scaleBitmap and rotateBitmap, and file is
        // replaced by what saveBitmapAsFile returns, so the upload uses the processed image.
        Bitmap bitmap = MediaUtils.scaleBitmap(BitmapFactory.decodeFile(file.getPath()), 1080);
        bitmap = MediaUtils.rotateBitmap(file.getPath(), bitmap);
        photo.setImageBitmap(bitmap);
        this.file = MediaUtils.saveBitmapAsFile(file, bitmap);
      }
    }
    parent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() != null) {
          KeyboardUtil.hideKeyboard(getActivity());
        }
      }
    });
    send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() != null) {
          KeyboardUtil.hideKeyboard(getActivity());
        }
        // getSnapRequest encrypts the file first, which sets cryptedFile and cryptedKey for the
        // check below and for the upload callback.
        SendSnapRequest request = getSnapRequest();
        // Nothing is sent when the file could not be read or encrypted with its key
        if (cryptedFile.length == 0 || cryptedKey == null) {
          AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
          return;
        }
        Connection.get().addSnap(request, getAddSnapCallback());
        // The progress dialog stays up until one of the callbacks dismisses it.
        ProgressDialogManager.get().show(getContext());
      }
    });
    description.setHint(R.string.snap_summary_hint);
  }

  private SendSnapRequest getSnapRequest() {
    String description = this.description.getText().toString();
    cryptedFile = cryptFile(file);
    // cryptFile must run before this line because it is what sets cryptedKey.
    return new SendSnapRequest(isVideo, description, anonime.isChecked(), token, cryptedKey);
  }

  public BaseCallback<BaseResponse<UploadLink>> getAddSnapCallback() {
    return new BaseCallback<BaseResponse<UploadLink>>() {
      @Override
      protected void onMSuccess(BaseResponse<UploadLink> response) {
        // The source base is used as the signed upload URL and the source path as the upload path;
        // when the base is null or a single character, the progress dialog is closed and nothing
        // is uploaded or shown.
        String signedUrl = response.getItem().getSource().getBase();
        String uploadUrl = response.getItem().getSource().getPath();
        if (signedUrl != null && signedUrl.length() > 1) {
          Connection.get().uploadFile(signedUrl, uploadUrl, cryptedFile, file.getName(), getUploadCallback());
        }
        else {
          ProgressDialogManager.get().dismiss();
        }
      }
      @Override
      public void onMError(String message) {
        // An error from either request closes the dialog and shows the returned message.
        ProgressDialogManager.get().dismiss();
        AlertDialogManager.get().show(getContext(), message);
      }
    };
  }

  public BaseCallback<MBase> getUploadCallback() {
    return new BaseCallback<MBase>() {

      @Override
      protected void onMSuccess(MBase base) {
        ProgressDialogManager.get().dismiss();
        AlertDialogManager.get().show(getContext(), base.getMessage());
        if (getActivity() != null) {
          try {
            // The encrypted bytes are passed with the media file's path to AESCrypt.bytesToFile;
            // an I/O error there is only logged and the screen still closes.
            AESCrypt.bytesToFile(file.getPath(), cryptedFile).createNewFile();
          } catch (IOException e) {
            e.printStackTrace();
          }
          ((SnapActivity) getActivity()).doubleBackPress();
        }
      }
      @Override
      public void onMError(String message) {
        ProgressDialogManager.get().dismiss();
        AlertDialogManager.get().show(getContext(), message);
      }
    };
  }

  @Override
  public boolean backPress() {
    // The target is set by CameraFragment.startSummary, and calling its onResume resets the
    // recording controls and restarts the camera preview.
    if (getTargetFragment() != null) {
      ((CameraFragment) getTargetFragment()).onResume();
    }
    return true;
  }


  @Override
  public String getToolbarTittle() {
    return getString(R.string.summary);
  }

  @Override
  public String getToolbarSubtittle() {
    return null;
  }

  @Override
  public int getBackPressType() {
    return 2;
  }

  @Override
  public int getHomeType() {
    return 2;
  }

  /**
   * Any exception is logged and an empty array is returned. cryptedKey is set anew, and stays null
   * when the key could not be encrypted.
   */
  public byte[] cryptFile(File file) {
    AESCrypt aesCrypt;
    byte[] encryptedFile = new byte[0];
    cryptedKey = null;
    try {
      // Each call builds a new AESCrypt from a newly generated password.
      aesCrypt = new AESCrypt(getPassword());
      encryptedFile = aesCrypt.encrypt(getBytes(file));
      // The key is encrypted only after the file, so a failure in encrypt leaves cryptedKey null.
      cryptAESKey(aesCrypt.getAesKey());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encryptedFile;
  }

  public byte[] getBytes(File file) {
    // The buffer is sized from the file length. On a read error an alert is shown and null is
    // returned, which the encryption refuses.
    byte[] result = new byte[(int) file.length()];
    try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
      buf.read(result, 0, result.length);
    } catch (FileNotFoundException e) {
      AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      AlertDialogManager.get().show(getContext(), getString(R.string.crypt_file_error));
      e.printStackTrace();
      return null;
    }
    return result;
  }

  private String getPassword() {
    Date date = new Date();
    String dateString = DateSingleton.get().getDateInString(date);
    // nextInt(89999) yields 0 to 89998, so the number lies between 10000 and 99998 inclusive.
    int number = new SecureRandom().nextInt(99999 - 10000) + 10000;
    // The password joins the current date string, that number and the user's stored token.
    return dateString + number + UserPreferences.getInstance().getToken();
  }

  private void cryptAESKey(String aesKey) {
    if (this.getActivity() == null) {
      return;
    }
    // The client is told to send the CryptHelper token with later requests; onDestroy turns this
    // off again.
    CryptHelper cryptHelper = ((SnapActivity) getActivity()).getCryptHelper();
    Client.get().getClient().setCryptToken(cryptHelper.getToken());
    Client.get().getClient().setAddCryptToken(true);
    try {
      // The AES key text is encrypted with the server key and Base64 encoded; on failure
      // cryptedKey stays null.
      this.cryptedKey = CryptHelper.encryptBASE64(cryptHelper.encryptBySerwerKey(aesKey.getBytes()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    // Turned off before the fragment goes away, so requests made afterwards no longer carry the
    // crypt token.
    Client.get().getClient().setAddCryptToken(false);
    super.onDestroy();
  }
}
