// Stand-in for CameraView's Gesture (CameraView 1.x is not served).
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH, TAP, LONG_TAP
}
