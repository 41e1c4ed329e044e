// Stand-in for the CameraKit library (com.flurgle.camerakit), which no registry serves. A camera is a
// device: this view shows a plain preview colour, its capture hands back a real JPEG of that preview,
// and its recording writes a real file (the preview frames as JPEGs) under the app's files directory.
package com.flurgle.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 1120 - w in frame() makes a fixed frame: 640 by 480 at 0 or 180 degrees, 480 by 640 at 90 or
 * 270.
 */
public class CameraView extends FrameLayout {
    private CameraListener listener = new CameraListener() {};
    private int facing = CameraKit.Constants.FACING_BACK;
    private int flash = CameraKit.Constants.FLASH_OFF;
    private int orientation;
    private File videoFile;
    private FileOutputStream videoOut;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    /** Degrees the recorded picture is turned by. */
    public void setCameraOrientation(int degrees) {
        orientation = degrees;
    }

    public void start() {
        listener.onCameraOpened();
    }

    public void stop() {
        if (videoOut != null) stopRecordingVideo();
        listener.onCameraClosed();
    }

    private byte[] frame() {
        int w = orientation % 180 == 0 ? 640 : 480;
        Bitmap bitmap = Bitmap.createBitmap(w, 1120 - w, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(facing == CameraKit.Constants.FACING_BACK ? Color.GRAY : Color.LTGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    public void captureImage() {
        final byte[] jpeg = frame();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPictureTaken(jpeg);
            }
        });
    }

    public void startRecordingVideo() {
        // The .mp4 file gets two JPEG frames back to back, not the encoded video that a real
        // recording writes.
        videoFile = new File(getContext().getFilesDir(), "video_" + System.currentTimeMillis() + ".mp4");
        try {
            videoOut = new FileOutputStream(videoFile);
            videoOut.write(frame());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        listener.onVideoRecordingStarted();
    }

    public void stopRecordingVideo() {
        try {
            videoOut.write(frame());
            videoOut.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        videoOut = null;
        final File file = videoFile;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoTaken(file);
            }
        });
    }

    public int toggleFacing() {
        facing = facing == CameraKit.Constants.FACING_BACK ? CameraKit.Constants.FACING_FRONT : CameraKit.Constants.FACING_BACK;
        return facing;
    }

    public int toggleFlash() {
        // Flash only cycles here; no capture uses it.
        flash = (flash + 1) % 3;
        return flash;
    }
}
