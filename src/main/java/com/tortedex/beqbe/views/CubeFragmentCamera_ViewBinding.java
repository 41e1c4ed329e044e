/*
 * Binds CubeFragmentCamera's fields to views in its layout and sends seven button clicks to
 * fragment methods: photo and video capture, stopping a recording, flash and camera switching,
 * opening the gallery and closing. The constructor resolves each id once and fails on a missing or
 * mistyped view. It keeps each clicked view so unbind can detach its listener. unbind nulls the
 * fourteen fragment fields and the seven kept views, and a second call throws.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.flurgle.camerakit.CameraView;
import com.tortedex.beqbe.creditagricolenx.R;

public class CubeFragmentCamera_ViewBinding implements Unbinder {
    /**
     * Null after unbind; that null is how a repeated unbind is detected.
     */
    private CubeFragmentCamera target;

    /**
     * Each kept view is the same object as the matching fragment field; it is held here so its
     * listener can still be removed after unbind clears the fragment side.
     */
    private View viewCapturePhoto;

    private View viewCaptureVideo;

    private View viewToggleFlash;

    private View viewStopRecording;

    private View viewOpenGallery;

    private View viewCloseCamera;

    private View viewToggleCamera;

    /**
     * findRequiredView throws with the field's name in the message, so a layout without, for
     * example, R.id.camera fails as soon as this binding is constructed.
     */
    public CubeFragmentCamera_ViewBinding(final CubeFragmentCamera target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.capturePhoto, "field 'capturePhoto' and method 'capturePhoto'");
        target.capturePhoto = Utils.castView(view, R.id.capturePhoto, "field 'capturePhoto'", AppCompatImageButton.class);
        viewCapturePhoto = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.capturePhoto();
            }
        });
        view = Utils.findRequiredView(source, R.id.captureVideo, "field 'captureVideo' and method 'captureVideo'");
        target.captureVideo = Utils.castView(view, R.id.captureVideo, "field 'captureVideo'", AppCompatImageButton.class);
        viewCaptureVideo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.captureVideo();
            }
        });
        // The stopRecording id fills the stopVideo field, while the click calls the fragment's
        // stopRecording method.
        view = Utils.findRequiredView(source, R.id.stopRecording, "field 'stopVideo' and method 'stopRecording'");
        target.stopVideo = Utils.castView(view, R.id.stopRecording, "field 'stopVideo'", AppCompatImageButton.class);
        viewStopRecording = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.stopRecording();
            }
        });
        view = Utils.findRequiredView(source, R.id.toggleFlash, "field 'flashButton' and method 'toggleFlash'");
        target.flashButton = Utils.castView(view, R.id.toggleFlash, "field 'flashButton'", AppCompatImageButton.class);
        viewToggleFlash = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.toggleFlash();
            }
        });
        // The CameraView is only looked up as a field and gets no click handler.
        target.camera = Utils.findRequiredViewAsType(source, R.id.camera, "field 'camera'", CameraView.class);
        view = Utils.findRequiredView(source, R.id.openGallery, "field 'openGallery' and method 'openGallery'");
        target.openGallery = Utils.castView(view, R.id.openGallery, "field 'openGallery'", AppCompatImageButton.class);
        viewOpenGallery = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.openGallery();
            }
        });
        // The four layout containers and the duration text below are plain fields with no click
        // handling.
        target.galleryParent = Utils.findRequiredViewAsType(source, R.id.galleryParent, "field 'galleryParent'", RelativeLayout.class);
        target.buttonsParent = Utils.findRequiredViewAsType(source, R.id.btns_parent, "field 'buttonsParent'", LinearLayout.class);
        target.cameraParent = Utils.findRequiredViewAsType(source, R.id.cameraParent, "field 'cameraParent'", FrameLayout.class);
        target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
        target.recordTextParent = Utils.findRequiredViewAsType(source, R.id.record_duration_text_parent, "field 'recordTextParent'", LinearLayout.class);
        // The close button's click goes to closeActivity, the same method the audio binding wires
        // to its cancel button.
        view = Utils.findRequiredView(source, R.id.closeCamera, "field 'closeCamera' and method 'closeActivity'");
        target.closeCamera = Utils.castView(view, R.id.closeCamera, "field 'closeCamera'", AppCompatImageButton.class);
        viewCloseCamera = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.closeActivity();
            }
        });
        view = Utils.findRequiredView(source, R.id.toggleCamera, "field 'toggleCamera' and method 'toggleCamera'");
        target.toggleCamera = Utils.castView(view, R.id.toggleCamera, "field 'toggleCamera'", AppCompatImageButton.class);
        viewToggleCamera = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.toggleCamera();
            }
        });
        target.recordDurationText = Utils.findRequiredViewAsType(source, R.id.record_duration_text, "field 'recordDurationText'", TextView.class);
    }

    /**
     * Fragment fields are nulled first; the kept view references still allow the listeners to be
     * removed after that.
     */
    @Override
    public void unbind() {
        CubeFragmentCamera target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.capturePhoto = null;
        target.captureVideo = null;
        target.stopVideo = null;
        target.flashButton = null;
        target.camera = null;
        target.openGallery = null;
        target.galleryParent = null;
        target.buttonsParent = null;
        target.cameraParent = null;
        target.footerParent = null;
        target.recordTextParent = null;
        target.closeCamera = null;
        target.toggleCamera = null;
        target.recordDurationText = null;

        // Removing each listener stops clicks from reaching the fragment once its view has been
        // torn down.
        viewCapturePhoto.setOnClickListener(null);
        viewCapturePhoto = null;
        viewCaptureVideo.setOnClickListener(null);
        viewCaptureVideo = null;
        viewStopRecording.setOnClickListener(null);
        viewStopRecording = null;
        viewToggleFlash.setOnClickListener(null);
        viewToggleFlash = null;
        viewOpenGallery.setOnClickListener(null);
        viewOpenGallery = null;
        viewCloseCamera.setOnClickListener(null);
        viewCloseCamera = null;
        viewToggleCamera.setOnClickListener(null);
        viewToggleCamera = null;
    }
}
