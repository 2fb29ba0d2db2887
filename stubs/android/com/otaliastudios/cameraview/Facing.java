// Stand-in for CameraView's Facing (CameraView 1.x is not served).
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
