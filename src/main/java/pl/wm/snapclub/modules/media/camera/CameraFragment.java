/*
 * Shows a live camera preview that records a video of at most five seconds or takes a photo, saves
 * the capture in the app's files directory under a name built by getToken, and then opens
 * SummaryFragment with that file. The record button's listener depends on the mode that setSession
 * applies. isRecording, token, time and the shared handler carry state between taps, the stopwatch
 * and the camera callbacks. SummaryFragment gets this fragment as its target and calls onResume on
 * it when the user goes back, which resets the controls and restarts the preview.
 */
package pl.wm.snapclub.modules.media.camera;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.otaliastudios.cameraview.SessionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.DateSingleton;

public class CameraFragment extends BaseFragment {

  /**
   * Argument key for the starting mode; newInstance always sets it to true, so the fragment opens
   * in video mode.
   */
  public static final String IS_VIDEO = ".IS_VIDEO";

  public static final String TAG = "CameraFragment";

  /**
   * Request code passed with setTargetFragment when SummaryFragment is opened.
   */
  public static final int TARGET = 0x102;

  private CameraView cameraView;

  private ImageView cameraType;

  private ImageView switchType;

  private ImageView switchCamera;

  private RelativeLayout record;

  private TextView stopwatch;

  private boolean isVideo;

  private RelativeLayout switchRelative;

  private RelativeLayout cameraFrontLayout;

  private boolean isRecording = false;

  private boolean isFront = false;

  /**
   * Becomes true 1500 ms after recording starts; until then a second tap on the record button is
   * ignored.
   */
  private boolean isCanCameraStop;

  /**
   * Seconds shown by the stopwatch; reset to zero only in onResume.
   */
  private int time = 0;

  private Handler handler = new Handler();

  private String token;

  /**
   * Stopwatch tick: with time starting at 0 it shows 0/5 at once, then 1/5 through 5/5 one second
   * apart, and it stops re-posting after showing 5/5, leaving time at 6.
   */
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      stopwatch.setText(time + "/5");
      if (time < 5) {
        handler.postDelayed(this, 1000);
      }
      time++;
    }
  };

  public static CameraFragment newInstance() {
    Bundle args = new Bundle();
    CameraFragment fragment = new CameraFragment();
    args.putBoolean(IS_VIDEO, true);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      isVideo = getArguments().getBoolean(IS_VIDEO);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_camera, container, false);
    bind(view);
    setupViews();
    return view;
  }

  @Override
  protected void bind(View view) {
    cameraView = (CameraView) view.findViewById(R.id.camera);
    switchRelative = (RelativeLayout) view.findViewById(R.id.switch_relative);
    record = (RelativeLayout) view.findViewById(R.id.record);
    cameraType = (ImageView) view.findViewById(R.id.type_camera);
    switchType = (ImageView) view.findViewById(R.id.switch_type);
    stopwatch = (TextView) view.findViewById(R.id.stopwatch);
    switchCamera = (ImageView) view.findViewById(R.id.switch_camera);
    cameraFrontLayout = (RelativeLayout) view.findViewById(R.id.front_relative);
  }

  @Override
  protected void setupViews() {
    // The session starts as video here; setSession only swaps the icons and the record listener,
    // and captureVideo switches a picture session back to video.
    cameraView.setSessionType(SessionType.VIDEO);
    setSession(isVideo);
    switchRelative.setOnClickListener(switchSession());
    cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
    cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);
    cameraView.mapGesture(Gesture.LONG_TAP, GestureAction.CAPTURE);
    cameraView.setVideoMaxDuration(5000);
    cameraFrontLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        isFront = !isFront;
        switchCamera.setImageDrawable(getResources().getDrawable(!isFront ? R.drawable.ic_camera_front : R.drawable.ic_camera_rear));
        cameraView.setFacing(isFront ? Facing.FRONT : Facing.BACK);
      }
    });
    // Both callbacks are skipped when the fragment is no longer attached, and both stop the
    // preview before handing the file to SummaryFragment; onVideoTaken also re-enables the mode
    // switch that captureVideo turned off.
    cameraView.addCameraListener(new CameraListener() {
      @Override
      public void onPictureTaken(byte[] jpeg) {
        super.onPictureTaken(jpeg);
        if (getActivity() != null) {
          File file = createFile(jpeg);
          cameraView.stop();
          startSummary(file);
        }
      }

      @Override
      public void onVideoTaken(File video) {
        super.onVideoTaken(video);
        if (getActivity() != null) {
          cameraView.stop();
          switchRelative.setEnabled(true);
          startSummary(video);
        }
      }
    });
  }

  private void startSummary(File file) {
    // The token of the latest capture goes with the file, and this fragment becomes the target so
    // SummaryFragment can reach it on back press.
    Fragment fragment = SummaryFragment.newInstance(isVideo, file, token);
    fragment.setTargetFragment(this, TARGET);
    ((SnapActivity) getActivity()).attach(fragment, SummaryFragment.TAG, true);
  }

  /**
   * Called at setup, by each delayed mode toggle and from onResume; it also hides the stopwatch
   * and shows the mode icon again.
   */
  public void setSession(boolean isVideo) {
    this.isVideo = isVideo;
    cameraType.setImageDrawable(getResources().getDrawable(isVideo ? R.drawable.ic_video : R.drawable.ic_camera));
    switchType.setImageDrawable(getResources().getDrawable(isVideo ? R.drawable.ic_switch_camera : R.drawable.ic_switch_video));
    record.setOnClickListener(isVideo ? captureVideo() : capturePicture());
    cameraType.setVisibility(View.VISIBLE);
    stopwatch.setVisibility(View.GONE);
  }

  public View.OnClickListener capturePicture() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cameraView.capturePicture();
      }
    };
  }

  public View.OnClickListener switchSession() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The mode changes 1000 ms after the tap. Each tap queues its own toggle, so two quick
        // taps cancel out. A recording started meanwhile keeps its mode, and onDestroy drops
        // what is still queued.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!isRecording)
              setSession(!isVideo);
          }
        }, 1000);
      }
    };
  }

  public void startStopwatch() {
    cameraType.setVisibility(View.GONE);
    stopwatch.setVisibility(View.VISIBLE);
    // Posted with no delay, so the stopwatch shows its first value immediately.
    handler.post(runnable);
  }

  public View.OnClickListener captureVideo() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // While recording, the stop tap is dropped until the 1500 ms delay from setCameraCanStop
        // has passed.
        if (isRecording && !canStopCamera()) {
          return;
        }
        if (cameraView.getSessionType() == SessionType.PICTURE) {
          cameraView.setSessionType(SessionType.VIDEO);
        }
        if (!isRecording) {
          // A new token for each recording names the .mp4 file and is later passed to
          // SummaryFragment.
          token = getToken();
          File file = new File(getContext().getFilesDir() + File.separator + token + ".mp4");
          cameraView.startCapturingVideo(file);
          startStopwatch();
          setCameraCanStop();
        } else {
          cameraView.stopCapturingVideo();
          handler.removeCallbacks(runnable);
        }
        // These flips rely on both controls being enabled before recording starts: a start
        // disables mode switching and camera facing, and a stop enables them again.
        switchRelative.setEnabled(!switchRelative.isEnabled());
        cameraFrontLayout.setEnabled(!cameraFrontLayout.isEnabled());
        isRecording = !isRecording;
      }
    };
  }

  private boolean canStopCamera() {
    return isCanCameraStop;
  }

  private void setCameraCanStop() {
    isCanCameraStop = false;
    // Uses its own Handler, so removeCallbacks and removeCallbacksAndMessages on the handler field
    // do not cancel it.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        isCanCameraStop = true;
      }
    }, 1500);
  }

  @Nullable
  @Override
  public String getToolbarSubtittle() {
    return null;
  }

  @Nullable
  @Override
  public String getToolbarTittle() {
    return null;
  }

  /**
   * Writes the JPEG bytes to the files directory as the token plus .jpg and updates token for the
   * summary; an I/O error is only logged, and the File is returned either way.
   */
  public File createFile(byte[] bytes) {
    token = getToken();
    File file = new File(getContext().getFilesDir() + File.separator + token + ".jpg");
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      try (FileOutputStream fos = new FileOutputStream(file)) {
        fos.write(bytes);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return file;
  }

  public String getToken() {
    Date today = new Date();
    // The current time formatted as yyyyMMddHHmmss plus the device serial is hashed, so two tokens
    // made within the same second on one device are equal.
    String hash = DateSingleton.get().getCustomDayFormat("yyyyMMddHHmmss", DateSingleton.get().getDateInString(today)) + Build.SERIAL;
    String md5 = createMD5(hash);
    // The 32-character hex digest is Base64 encoded as text, then the padding and any plus or
    // slash characters are dropped before the result is used in a file name.
    return Base64.encodeToString(md5.getBytes(), Base64.DEFAULT).replace("=", "").replace("+", "").replace("/", "");
  }

  public static final String createMD5(String s) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update(s.getBytes());
      byte[] digest = messageDigest.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte aDigest : digest) {
        // Masking with 0xFF turns a negative byte into 0 to 255, and the loop pads to two digits:
        // byte -1 gives ff and byte 10 gives 0a.
        String h = Integer.toHexString(0xFF & aDigest);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  @Override
  public boolean isbelowToolbarMode() {
    return true;
  }

  @Override
  public int getHomeType() {
    return 2;
  }

  @Override
  public int getBackPressType() {
    return 1;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Also called directly by SummaryFragment.backPress, so it resets the stopwatch, the recording
    // state, the facing button and the mode before restarting the preview.
    time = 0;
    stopwatch.setText(time + "/5");
    isRecording = false;
    cameraFrontLayout.setEnabled(true);
    setSession(isVideo);
    cameraView.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pending stopwatch ticks are removed, but delayed mode toggles stay queued until onDestroy.
    cameraView.stop();
    isRecording = false;
    handler.removeCallbacks(runnable);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    handler.removeCallbacksAndMessages(null);
    cameraView.destroy();
  }

}
