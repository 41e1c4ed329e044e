// Stand-in for the CameraKit library's CameraListener (no registry serves it): the camera's callbacks.
package com.flurgle.camerakit;

import java.io.File;

public abstract class CameraListener {
    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }

    public void onVideoRecordingStarted() {
    }
}
