// Stand-in for CameraView 1.x (not served; the camera is a device that is not here): keeps the
// facing, session type, gestures and maximum video length it is given; a picture is a JPEG of a
// plain generated frame, and a video file is written when the recording stops.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private SessionType sessionType = SessionType.PICTURE;
    private Facing facing = Facing.BACK;
    private long videoMaxDuration;
    private boolean started;
    private File videoFile;
    private final Runnable stopAtMaxDuration = new Runnable() {
        @Override
        public void run() {
            stopCapturingVideo();
        }
    };

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public boolean isStarted() {
        return started;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Facing getFacing() {
        return facing;
    }

    /**
     * Gestures are only stored here and no touch handling reads them, whereas CameraView zooms,
     * focuses or captures when a mapped gesture is made.
     */
    public void mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
    }

    public GestureAction getGestureAction(Gesture gesture) {
        GestureAction action = gestures.get(gesture);
        return action != null ? action : GestureAction.NONE;
    }

    public void setVideoMaxDuration(long videoMaxDuration) {
        this.videoMaxDuration = videoMaxDuration;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void capturePicture() {
        final byte[] jpeg = frame();
        post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) listener.onPictureTaken(jpeg);
            }
        });
    }

    public void startCapturingVideo(File file) {
        videoFile = file;
        if (videoMaxDuration > 0) postDelayed(stopAtMaxDuration, videoMaxDuration);
    }

    public void stopCapturingVideo() {
        removeCallbacks(stopAtMaxDuration);
        final File file = videoFile;
        if (file == null) return;
        videoFile = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file gets a single JPEG frame, not the encoded video that CameraView records, so
            // only its presence and not its content matches a real recording.
            out.write(frame());
        } catch (IOException e) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) listener.onVideoTaken(file);
            }
        });
    }

    /**
     * A plain frame: grey from the back camera, blue-grey from the front one.
     */
    private byte[] frame() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(facing == Facing.FRONT ? Color.rgb(90, 110, 140) : Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
