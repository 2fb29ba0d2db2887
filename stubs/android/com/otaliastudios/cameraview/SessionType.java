// Stand-in for CameraView's SessionType (CameraView 1.x is not served).
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
