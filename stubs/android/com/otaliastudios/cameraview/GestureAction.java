// Stand-in for CameraView's GestureAction (CameraView 1.x is not served).
package com.otaliastudios.cameraview;

public enum GestureAction {
    NONE, ZOOM, FOCUS_WITH_MARKER, CAPTURE
}
