/*
 * Shows a camera preview for taking a photo, recording a video with a 20-second countdown, or
 * picking an image, video or audio file from the device, and hands the resulting file paths to the
 * host activity through OnMediaTakenListener. The camera callbacks scale, rotate and save photos
 * as JPEG in the app's files directory, and make a thumbnail for a recorded video. Picked files go
 * through onActivityResult: videos over the limits are sent to EditIngredientActivity, and the
 * rest are copied by MediaProcessTask. An orientation detector stores the latest device
 * orientation in lastOrientation, which drives both the rotation of the on-screen controls and the
 * rotation of photos and videos; the controls are not rotated while recording. The host must
 * implement the listener before attach, view sizes are measured once after the first layout pass,
 * and the camera starts in onResume only when permissions are granted.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.flurgle.camerakit.CameraKit;
import com.flurgle.camerakit.CameraView;
import com.flurgle.camerakit.DisplayOrientationDetector;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.helpers.JoystickCountdownTimer;
import com.tortedex.beqbe.itemtouch.ActionListener;
import com.tortedex.beqbe.itemtouch.TextListener;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

// -w clase que se encarga de mostrar la interfaz de la camara para tomar fotos y videos
public class CubeFragmentCamera extends Fragment implements TextListener {

    /**
     * Callbacks the host activity receives: finished media paths, the control layout in use (0, 1
     * or 2, as passed by applyCurrentLayout and applyOrientation), and camera open, close and
     * recording-start events. onClose, which closeActivity calls, is inherited from
     * ActionListener.
     */
    public interface OnMediaTakenListener extends ActionListener {
        void onOrientationChanged(int orientation);
        void onPathReceived(String audioPath);
        void onImageSelected(String imagePath);
        void onCropResult(String filePath, String videoPath, String title);
        void onPathPair(String thumbPath, String videoPath);
        void onImageCaptured(String imagePath);

        void onVideoRecordingStarted();
        void onCameraOpened();
        void onCameraClosed();
    }

    /**
     * Request code for the single runtime request of storage, audio and camera permissions;
     * onRequestPermissionsResult acts only on this code.
     */
    private final static int REQUEST_PERMISSIONS = 77;

    // -I Constantes para identificar la actividad que devuelve un resultado
    private final static int ADD_NEW_EDIT_MEDIA = 10077;
    private final static int ADD_NEW_MEDIA = 10011;

    // -I Contantes para identificar ciertos permisos de la aplicacion
    private final static String PERMISSION_CAMERA= "android.permission.CAMERA";

    FrameLayout cameraParent;

    LinearLayout buttonsParent;

    AppCompatImageButton captureVideo;

    AppCompatImageButton stopVideo;

    AppCompatImageButton capturePhoto;

    AppCompatImageButton flashButton;

    AppCompatImageButton openGallery;

    AppCompatImageButton toggleCamera;

    AppCompatImageButton closeCamera;

    TextView recordDurationText;

    /**
     * Camera preview; it is started in onResume and stopped in onPause, and its listener is set in
     * onCreateView.
     */
    CameraView camera;

    RelativeLayout galleryParent;

    LinearLayout recordTextParent;

    LinearLayout footerParent;

    private Unbinder unbinder;
    private OnMediaTakenListener listener;

    /**
     * Sizes of the overlay views, read once in the first global layout pass of onViewCreated; they
     * stay 0 until then, and the apply*Orientation methods use them to place the rotated views.
     */
    private int galleryHeight;
    private int recordTextHeight;
    private int recordTextWidth;
    private int galleryWidth;
    private int buttonsHeight;
    private int buttonsWidth;
    private int footerHeight;

    // -I 0: camara trasera, 1: camara frontal
    private int cameraFacing = CameraKit.Constants.FACING_BACK;

    /**
     * Set from the newInstance arguments in onCreate. isVideo starts the fragment in video mode
     * and changes the picker's types, while isThumb restricts the picker to images and is checked
     * before isVideo.
     */
    private boolean isVideo = false;
    private boolean isThumb = false;
    /**
     * Cleared by captureVideo and set again by onVideoTaken or resumeAfterRecording; while it is
     * false, orientation changes are stored but the controls are not rotated.
     */
    private boolean notRecording = true;

    /**
     * Display size in pixels, captured once in onCreate; used for the offsets and widths of the
     * rotated overlays.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Created afresh for each recording by startRecordingTimer and cancelled by stopRecording.
     */
    private JoystickCountdownTimer countDownTimer;
    /**
     * Latest value from the orientation detector. It is -1 until the first report, which falls to
     * the default branches of computeCameraRotation and applyOrientationState and matches no case
     * in captureVideo.
     */
    private int lastOrientation = -1;
    /**
     * Becomes true once applyOrientationState sees orientation 2, 3 or 4, and nothing in this
     * class sets it back; until then applyCurrentLayout only notifies the listener and leaves the
     * views as inflated.
     */
    private boolean layoutApplied = false;
    private com.flurgle.camerakit.DisplayOrientationDetector orientationListener;

    /**
     * Stores both flags in the arguments bundle so they survive the fragment being recreated;
     * onCreate reads them back under the same keys.
     */
    public static CubeFragmentCamera newInstance(boolean isVideo, boolean isThumb) {
        CubeFragmentCamera fragment = new CubeFragmentCamera();
        Bundle args = new Bundle();
        args.putBoolean("is_video", isVideo);
        args.putBoolean("is_thumb", isThumb);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both flags keep false, which gives photo mode with the full picker.
        if (getArguments() != null) {
            isVideo = getArguments().getBoolean("is_video");
            isThumb = getArguments().getBoolean("is_thumb");
        }
        // -I Obtenemos las dimensiones de la pantalla
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Reads the default display's size once, at creation; it is not read again, so these
        // values belong to the orientation in effect at onCreate.
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // -I Creamos en nuevo objeto para manejar los cambios de orientacion
        orientationListener = new com.flurgle.camerakit.DisplayOrientationDetector(getContext()) {
            @Override
            public void onDisplayOrientationChanged(int orientation) {
                // The value is stored even during recording, so resumeAfterRecording and the next
                // capture use the latest orientation.
                lastOrientation = orientation;

                // Returning here keeps the controls still while a video records; captureVideo has
                // already fixed the recording orientation from lastOrientation.
                if (!notRecording) {return;}

                applyOrientationState(lastOrientation);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cube_camera, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Video mode swaps the shutter for the record button and hides flash before the view is
        // first shown.
        if (isVideo) {showVideoMode();}

        // For this host the footer's height parameter is zeroed before the first layout pass;
        // footerHeight, which sets the gallery's upward shift, is measured after this change in
        // onViewCreated.
        if (getActivity() instanceof AddIngredientActivity) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) footerParent.getLayoutParams();
            params.height = 0;
        }

        // Turns camera events into UI updates and listener calls; every listener call is guarded
        // because onDetach sets listener to null.
        camera.setCameraListener(new com.flurgle.camerakit.CameraListener() {
            @Override
            public void onVideoRecordingStarted() {
                // The countdown starts only when the camera reports that recording has begun, not
                // when the record button is pressed.
                startRecordingTimer();

                if (listener != null) {
                    listener.onVideoRecordingStarted();
                }
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                if (listener != null) {
                    listener.onCameraClosed();
                }
            }

            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                if (listener != null) {
                    listener.onCameraOpened();
                }
            }

            @Override
            public void onPictureTaken(byte[] data) {
                super.onPictureTaken(data);

                // A bounds-only decode reads the JPEG's width and height without allocating
                // pixels; both are needed to choose the scale and the rotation correction.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(data, 0, data.length, options);

                String photoFilePath;
                File imageFl;
                // computeCameraRotation also rotates the on-screen controls to the current
                // orientation as a side effect.
                int cameraRotation = computeCameraRotation();

                float wfactor = 0;

                // A frame taller than it is wide gets a further quarter turn, minus for the back
                // camera and plus for the front; for example, default orientation with the back
                // camera gives 90, which becomes 0 here. The width is then the short side, so the
                // factor caps it at 1080.
                if (options.outHeight > options.outWidth) {
                    if (cameraFacing == CameraKit.Constants.FACING_BACK) {
                        cameraRotation -= 90;
                    } else {
                        cameraRotation += 90;
                    }
                    if (options.outWidth > 1080.0f) {
                        wfactor = 1080.0f / (float) options.outWidth;
                    }
                } else {
                    // For a landscape frame the height is the short side and is capped at 1080; a
                    // frame whose short side is already 1080 or less leaves wfactor at 0.
                    if (options.outHeight > 1080.0f) {
                        wfactor = 1080.0f / (float) options.outHeight;
                    }
                }

                // FileUtils picks a sample size for a 1080 by 1080 target. The second decode uses
                // it with inJustDecodeBounds off, and options.outWidth and outHeight then hold the
                // sampled size.
                options.inSampleSize = FileUtils.calculateInSampleSize(options, 1080, 1080);
                options.inJustDecodeBounds = false;
                // wfactor was taken from the full size; the decode below is already smaller by
                // inSampleSize, so that part of the scaling is taken out of it.
                wfactor *= options.inSampleSize;

                Bitmap correctBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                // Worked example: a 4000x3000 frame gives wfactor 1080/3000 = 0.36. If the sample
                // size is 2, wfactor becomes 0.72, and the 2000x1500 decode scales to 1440x1080. A
                // wfactor of 0 yields 0 here and triggers the fallback below.
                int newWidth = Math.round((float)options.outWidth * wfactor);
                int newHeight = Math.round((float)options.outHeight * wfactor);
                // -I Si no hay que escalar se conservan las dimensiones decodificadas
                if (newWidth == 0 || newHeight == 0) {
                    newWidth = options.outWidth;
                    newHeight = options.outHeight;
                }

                // The rotation is applied after scaling, through the matrix passed to
                // createBitmap, so the saved JPEG carries the computed rotation in its pixels.
                Matrix m = new Matrix();
                m.setRotate(cameraRotation);

                Bitmap scaledBmp = Bitmap.createScaledBitmap(correctBmp, newWidth, newHeight, true);

                Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBmp, 0, 0, scaledBmp.getWidth(), scaledBmp.getHeight(), m, true);

                // The file is named by the current time in milliseconds, inside the app's private
                // files directory.
                photoFilePath = getActivity().getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg";
                imageFl = FileUtils.saveBitmapAsJpeg(rotatedBitmap, photoFilePath);

                if (listener != null) {
                    listener.onImageSelected(imageFl.getPath());
                }

                // Re-enables the button that capturePhoto disabled, so a new capture can start
                // only after this one has been handled.
                capturePhoto.setClickable(true);
            }

            @Override
            public void onVideoTaken(File videoFl) {
                super.onVideoTaken(videoFl);
                // Restores the idle controls hidden by captureVideo; rotating them back to
                // lastOrientation is left to resumeAfterRecording.
                notRecording = true;
                captureVideo.setVisibility(View.VISIBLE);
                openGallery.setVisibility(View.VISIBLE);
                stopVideo.setVisibility(View.GONE);
                toggleCamera.setVisibility(View.VISIBLE);
                closeCamera.setVisibility(View.VISIBLE);

                // Resets the countdown label to its starting value for the next recording.
                recordDurationText.setText("00:20");

                String videoFilePath = videoFl.getPath();

                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Video.Thumbnails.MINI_KIND);

                // Without a thumbnail the user sees a toast, and the listener is not called, so
                // the recorded file is not handed on.
                if (thumb == null) {
                    Toast.makeText(getContext(), R.string.error_thumb_video, Toast.LENGTH_LONG).show();
                    return;
                }

                if (listener != null) {
                    // The thumbnail is saved in the files directory like a photo and passed
                    // together with the video path.
                    String thumbPath = getActivity().getFilesDir() + File.separator + System.currentTimeMillis() + ".jpg";
                    File thumbFile = FileUtils.saveBitmapAsJpeg(thumb, thumbPath);
                    listener.onPathPair(thumbFile.getPath(), videoFilePath);
                }
            }
        });

        return view;
    }

    // -I Se procesa el resultado de la solicitud de permisos para trabajar con la camara
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // The results follow the order of the request arrays: storage, then audio, then
                // camera.
                if (grantResults.length > 0) {
                    boolean storagePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean audioPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    // -I Se muestra una alerta si no se aceptaron todos los permisos
                    if (!(storagePermission && audioPermission && cameraPermission)) {
                        // The rationale check exists only from API 23. When a permission was
                        // denied and no rationale should be shown, nothing happens here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showPermissionRationale();
                            }
                        }
                    }
                }
                break;
            }
            default: break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnMediaTakenListener; any other host fails at attach
        // with a ClassCastException.
        if (context instanceof OnMediaTakenListener) {
            listener = (OnMediaTakenListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnMediaTakenListener.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sizes are read in the first global layout pass because measured sizes are 0 before
        // layout; the listener removes itself, so this runs only once.
        ViewTreeObserver observer = galleryParent.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                galleryParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                galleryHeight = galleryParent.getMeasuredHeight();
                galleryWidth = galleryParent.getMeasuredWidth();

                buttonsWidth = buttonsParent.getMeasuredWidth();
                buttonsHeight = buttonsParent.getMeasuredHeight();

                footerHeight = footerParent.getMeasuredHeight();

                recordTextHeight = recordTextParent.getMeasuredHeight();
                recordTextWidth = recordTextParent.getMeasuredWidth();

                // Shifts the gallery bar up by the footer height, the same offset layout 0 uses in
                // applyGalleryOrientation, and then applies any orientation reported before
                // layout.
                galleryParent.setTranslationY(-footerHeight);
                applyOrientationState(lastOrientation);
            }
        });
    }

    @Override
    public void onTextSubmitted(CharSequence newText) {
        // Receives text through the TextListener interface; startRecordingTimer hands this
        // fragment to the countdown timer as that listener. The null check covers calls after the
        // view is gone.
        if (recordDurationText != null) {
            recordDurationText.setText(newText);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles both request codes this fragment starts; any other code goes to the superclass.
        boolean hasResult = (resultCode == Activity.RESULT_OK);
        if (requestCode == ADD_NEW_MEDIA) {
            if (hasResult && data != null) {
                Uri resultUri = data.getData();
                // A missing URI, resolver or MIME type ends handling without any message.
                if (resultUri == null) {return;}

                ContentResolver resolver = getActivity().getContentResolver();
                if (resolver == null) {return;}

                String mimeType = resolver.getType(resultUri);
                if (mimeType == null) {return;}

                // Only videos are checked against the limits; images and audio go straight to
                // processing.
                if (mimeType.toLowerCase(Locale.getDefault()).contains("video")) {
                    long videoLength = 0;
                    long fileSize = 0;

                    // -I Se verifica que la duracion del video no sea de mas de 20 segundos y su tamanio sea inferior a 20M
                    Cursor videoCursor = MediaStore.Video.query(resolver, resultUri, new String[]{MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE});
                    if (videoCursor != null && videoCursor.moveToFirst()) {
                        videoLength = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                        fileSize = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                        videoCursor.close();

                        // A stored duration of 0 falls back to the file's own metadata, read first
                        // by URI and, if that throws, through a file descriptor.
                        if (videoLength == 0) {
                            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                            try {
                                metadataRetriever.setDataSource(getContext(), resultUri);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                ParcelFileDescriptor parcelFileDescriptor;
                                try {
                                    parcelFileDescriptor = resolver.openFileDescriptor(resultUri, "r");
                                    if (parcelFileDescriptor != null) {
                                        metadataRetriever.setDataSource(parcelFileDescriptor.getFileDescriptor());
                                    }
                                } catch (FileNotFoundException e1) {
                                    e1.printStackTrace();
                                    // This marker value is set only here. Because it is negative,
                                    // the duration limit below ignores it as well.
                                    videoLength = -11;
                                }
                            }

                            if (videoLength != -11) {
                                // Without duration metadata (or a data source) the length stays
                                // unknown, and only the size limit applies.
                                String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // The duration key holds a string of milliseconds, which is parsed
                                // into videoLength for the 20-second limit.
                                if (duration != null) {
                                    videoLength = Long.parseLong(duration);
                                }
                            }
                        }
                    }


                    // The limits are 20000 ms and 20971520 bytes (20 x 1024 x 1024). A 25000 ms
                    // clip of 5 MB and a 15000 ms clip of 30 MB both go to editing, while a 15000
                    // ms clip of 5 MB continues below.
                    if ((videoLength > 0 && videoLength > 20000) || fileSize > 20971520) {
                        // The editor receives the URI and a too-long flag; its result comes back
                        // under ADD_NEW_EDIT_MEDIA to the branch further down.
                        Intent addNewIntent = new Intent(getActivity(), EditIngredientActivity.class);
                        addNewIntent.putExtra("video_uri", resultUri);
                        addNewIntent.putExtra("video_is_too_long", true);
                        startActivityForResult(addNewIntent, ADD_NEW_EDIT_MEDIA);
                        return;
                    }
                }

                // Shows a progress indicator on the two known host types while MediaProcessTask
                // runs; onPostExecute dismisses it on the same types.
                FragmentActivity activity = getActivity();
                if (activity instanceof CubeFragmentActivity) {
                    ((CubeFragmentActivity)getActivity()).showProgressDialog("");
                } else if (activity instanceof ChoseCubeImageActivity) {
                    ((ChoseCubeImageActivity) getActivity()).showProgress();
                }

                // The MIME type and the URI are passed as strings in that order, and the URI is
                // parsed again in doInBackground.
                new MediaProcessTask().execute(mimeType, resultUri.toString());
            }
        } else if (requestCode == ADD_NEW_EDIT_MEDIA) {
            // The editor's result is used only when both paths are present; the title is optional
            // and defaults to an empty string.
            if (hasResult && data != null && data.hasExtra("videoPath") && data.hasExtra("filePath")) {
                String videoPath = data.getStringExtra("videoPath");
                String filePath = data.getStringExtra("filePath");
                String title = "";
                if (data.hasExtra("title")) {
                    title = data.getStringExtra("title");
                }

                if (listener != null) {
                    listener.onCropResult(filePath, videoPath, title);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings when the view is destroyed; the fragment itself can outlive
        // its view.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the host.
        listener = null;
    }

    public void closeActivity() {
        // Closing is delegated to the host; nothing happens while the fragment is detached.
        if (listener != null) {listener.onClose();}
    }

    @Override
    public void onClear() {
        if (recordDurationText != null) {
            recordDurationText.setText("00:00");
        }
        // stopRecording cancels the countdown and stops the camera's recording.
        if (camera != null) {stopRecording();}
    }

    @Override
    public void onPause() {
        // Stops the camera and the orientation detector before the host pauses; onResume restarts
        // both only once permissions are granted.
        camera.stop();

        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When permissions are missing, checkPermissions shows a rationale or a request, and the
        // camera stays stopped for this resume.
        if (!checkPermissions()) {return;}
        orientationListener.enable();
        camera.start();
    }

    /**
     * Background job for a picked file: it copies the file into the app's files directory, makes a
     * thumbnail for a video, and records the media kind for onPostExecute.
     */
    private class MediaProcessTask extends AsyncTask<String, Void, String[]> {
        private int mediaType;

        MediaProcessTask() {}

        @Override
        protected String[] doInBackground(String... params) {
            // params holds the MIME type first and the URI string second, in the order execute
            // passes them.
            String mType = params[0];
            Uri fileUri = Uri.parse(params[1]);
            // The copy runs here, off the main thread. The path is null if the copy returned null,
            // or the URI's own path if copying threw.
            String filePath = resolveFilePath(fileUri, mType);
            String fileThumb = null;

            // The thumbnail is made from the copied file's path; a null thumbnail leaves only that
            // path in the result.
            if (mType.toLowerCase().contains("video")) {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumb != null) {
                    String photoFilePath = getActivity().getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg";
                    File thumbFile = FileUtils.saveBitmapAsJpeg(thumb, photoFilePath);
                    fileThumb = thumbFile.getPath();
                }
                // mediaType is set here and read in onPostExecute to choose the listener callback.
                mediaType = 0;
            } else if (mType.toLowerCase().contains("image")) {
                mediaType = 1;
            } else if (mType.toLowerCase().contains("audio")) {
                mediaType = 2;
            }

            // The array has two elements only for a video with a thumbnail: the copied path first,
            // the thumbnail second.
            if (fileThumb != null) {
                return new String[]{filePath, fileThumb};
            } else {
                return new String[]{filePath};
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            FragmentActivity activity = getActivity();
            if (activity instanceof CubeFragmentActivity) {
                ((CubeFragmentActivity)getActivity()).dismissProgressDialog();
            } else if (activity instanceof ChoseCubeImageActivity) {
                ((ChoseCubeImageActivity) getActivity()).dismissProgress();
            }

            String fileThumb;
            String filePath;
            // With one element the copied path also serves as the thumbnail, so images and audio
            // pass their own path, and a video without a thumbnail passes its path twice.
            if (result.length > 1) {
                fileThumb = result[1];
                filePath = result[0];
            } else {
                fileThumb = result[0];
                filePath = result[0];
            }

            // A failed copy gives a null path and ends here without a callback.
            if (listener == null || fileThumb == null || filePath == null) {
                return;
            }

            // 0 sends the thumbnail and video pair, 1 an image path, and 2 an audio path.
            switch (mediaType) {
                case 0: // -I Se obtiene un archivo de video
                    listener.onPathPair(fileThumb, filePath);
                    break;
                case 1: // -I Se obtiene un archivo de imagen
                    listener.onImageCaptured(fileThumb);
                    break;
                case 2: // -I Se obtiene un archivo de audio
                    listener.onPathReceived(fileThumb);
                    break;
            }
        }
    }

    /**
     * Video mode shows the record button and hides the shutter and flash.
     */
    public void showVideoMode() {
        capturePhoto.setVisibility(View.GONE);
        captureVideo.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.GONE);
    }

    /**
     * Photo mode shows the shutter and flash and hides the record button and the countdown label.
     */
    public void showPhotoMode() {
        capturePhoto.setVisibility(View.VISIBLE);
        captureVideo.setVisibility(View.GONE);
        flashButton.setVisibility(View.VISIBLE);
        recordDurationText.setVisibility(View.GONE);
    }

    // -I Se inicia la grabacion del video
    void captureVideo() {
        // Clearing notRecording first stops the orientation detector from rotating the controls
        // for the whole recording.
        notRecording = false;
        captureVideo.setVisibility(View.GONE);
        stopVideo.setVisibility(View.VISIBLE);
        toggleCamera.setVisibility(View.GONE);
        closeCamera.setVisibility(View.GONE);
        openGallery.setVisibility(View.INVISIBLE);
        recordDurationText.setVisibility(View.VISIBLE);
        // Sets the recording orientation from the last detected value. 1 gives 90 for the back
        // camera and 270 for the front, 2 the reverse, 3 gives 0 and 4 gives 180; any other value
        // leaves the camera's orientation unchanged.
        switch (lastOrientation) {
            case 1: {
                if (cameraFacing != CameraKit.Constants.FACING_BACK) {
                    camera.setCameraOrientation(270);
                } else {
                    camera.setCameraOrientation(90);
                }
            }break;
            case 2: {
                if (cameraFacing == CameraKit.Constants.FACING_BACK) {
                    camera.setCameraOrientation(270);
                } else {
                    camera.setCameraOrientation(90);
                }
            }break;
            case 3:{
                camera.setCameraOrientation(0);
            } break;
            case 4:{
                camera.setCameraOrientation(180);
            }break;
        }
        // The countdown begins from onVideoRecordingStarted, not here.
        camera.startRecordingVideo();
    }

    void capturePhoto() {
        // The button stays disabled until onPictureTaken re-enables it, so repeated taps do not
        // start overlapping captures.
        capturePhoto.setClickable(false);
        camera.captureImage();
    }

    void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes;
        // isThumb is checked first, so it limits the picker to images even in video mode; the
        // other two modes differ in the order of the allowed types.
        if (isThumb) {
            mimeTypes = new String[]{"image/*"};
            intent.putExtra("CONTENT_TYPE", "image/*");
            intent.setType("image/*");
        } else if (isVideo) {
            mimeTypes = new String[]{"video/mp4","image/*","audio/*"};
            intent.putExtra("CONTENT_TYPE", "video/mp4;image/*;audio/*");
            intent.setType("video/mp4,image/*,audio/*");
        } else {
            mimeTypes = new String[]{"image/*", "video/mp4", "audio/*"};
            intent.putExtra("CONTENT_TYPE", "image/*;video/*;audio/*");
            intent.setType("image/*,video/mp4,audio/*");
        }
        // EXTRA_MIME_TYPES is added from API 19 so a picker can accept several types; below that,
        // only the comma-joined setType string is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        // The picked item comes back under ADD_NEW_MEDIA to onActivityResult.
        startActivityForResult(intent, ADD_NEW_MEDIA);
    }

    void stopRecording() {
        // The countdown is cancelled so it does not call onClear after a manual stop.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        camera.stopRecordingVideo();
    }

    void toggleCamera() {
        // Stores the facing the camera reports, because the rotation math in onPictureTaken,
        // captureVideo and applyButtonsOrientation depends on it; flash is hidden for the front
        // camera.
        cameraFacing = camera.toggleFacing();
        switch (cameraFacing) {
            case CameraKit.Constants.FACING_FRONT:
                flashButton.setVisibility(View.GONE);
                break;
            case CameraKit.Constants.FACING_BACK:
                flashButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    void toggleFlash() {
        // The icon follows whichever flash mode the camera switched to; an unlisted mode keeps the
        // current icon.
        int flash = camera.toggleFlash();
        switch (flash) {
            case CameraKit.Constants.FLASH_ON:
                flashButton.setImageResource(R.drawable.flash_activo);
                break;
            case CameraKit.Constants.FLASH_OFF:
                flashButton.setImageResource(R.drawable.flash_desactivado);
                break;
            case CameraKit.Constants.FLASH_AUTO:
                flashButton.setImageResource(R.drawable.flash_automatico);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a local path for the picked URI: the copy's path, or the URI's own path when copying
     * throws an IOException, or null when the copy returns null.
     */
    private String resolveFilePath(Uri uri, String mimeType) {
        File copiedFile;
        String resolvedPath = null;
        try {
            copiedFile = copyUriToFile(uri, mimeType);
            if (copiedFile != null) {
                resolvedPath = copiedFile.getPath();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            resolvedPath = uri.getPath();
        }
        return resolvedPath;
    }

    private File copyUriToFile(Uri uri, String mimeType) throws IOException {
        // FileUtils.copyStreamToFile reads this stream into the new file.
        InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
        String ext = FileUtils.getFileExtension(getActivity(), uri);
        // Names the copy by the current time in milliseconds, with the extension FileUtils finds
        // for the URI.
        File copiedFile = new File(getActivity().getFilesDir(), System.currentTimeMillis() + "." + ext);
        copiedFile.createNewFile();

        FileUtils.copyStreamToFile(inputStream, copiedFile);
        // Images are passed through FileUtils.decodeScaledRotated, and the file it returns is used
        // instead of the raw copy.
        if (mimeType.toLowerCase(Locale.getDefault()).contains("image")) {
            return FileUtils.decodeScaledRotated(copiedFile, getContext());
        } else {
            return copiedFile;
        }
    }

    // -I Calcula la rotacion de la foto segun la orientacion del dispositivo y la camara activa
    private int computeCameraRotation() {
        // The base rotation is -90. Orientation 2 gives -90 for the back camera and 90 for the
        // front, 3 gives 0, 4 gives 180, and any other value, including -1, gives 90 for the back
        // camera and -90 for the front. Each branch also applies the matching control layout.
        int rotation = -90;
        switch (lastOrientation) {
            case 2:
                if (cameraFacing != CameraKit.Constants.FACING_BACK) {
                    rotation = 90;
                }
                applyCurrentLayout();
                break;
            case 3:
                rotation = 0;
                applyOrientation(1);
                break;
            case 4:
                rotation = 180;
                applyOrientation(2);
                break;
            default:
                if (cameraFacing == CameraKit.Constants.FACING_BACK) {
                    rotation = 90;
                }
                applyCurrentLayout();
        }
        return rotation;
    }

    /**
     * -I Metodo para establecer la rotacion de los componentes de la interfaz
     * de acuerdo a la orientacion del dispositivo
     * @param orientation orientacion detectada del dispositivo
     */

    private void applyOrientationState(int orientation) {
        // Maps detector values to control layouts: 3 to layout 1 (90 degrees), 4 to layout 2 (-90
        // degrees), and 2 or any other value to layout 0. Only 2, 3 and 4 mark the layout as
        // applied.
        switch (orientation) {
            case 2:
                layoutApplied = true;
                applyCurrentLayout();
                break;
            case 3:
                layoutApplied = true;
                applyOrientation(1);
                break;
            case 4:
                layoutApplied = true;
                applyOrientation(2);
                break;
            default:
                applyCurrentLayout();
        }
    }

    /**
     * Tells the host first, then turns the buttons, the gallery bar and the countdown label to the
     * same layout.
     */
    private void applyOrientation(int orientation) {
        if (listener != null) {
            listener.onOrientationChanged(orientation);
        }
        applyButtonsOrientation(orientation);
        applyGalleryOrientation(orientation);
        applyRecordTextOrientation(orientation);
    }

    private void applyCurrentLayout() {
        if (listener != null) {
            listener.onOrientationChanged(0);
        }
        // The views are reset only after some rotated layout has been applied; before that, only
        // the listener is told.
        if (!layoutApplied) {return;}
        applyButtonsOrientation(0);
        applyGalleryOrientation(0);
        applyRecordTextOrientation(0);
    }

    private void applyButtonsOrientation(int orientation) {
        switch (orientation) {
            case 0:
                // Layout 0 clears the rotation, pivot and translation, undoing layouts 1 and 2.
                buttonsParent.setRotation(0);
                buttonsParent.setPivotX(0);
                buttonsParent.setPivotY(0);
                buttonsParent.setTranslationX(0);
                buttonsParent.setTranslationY(0);
                break;
            case 1:
                // Layouts 1 and 2 turn the button row a quarter turn about its top-right pivot and
                // shift it by the screen size; for the front camera the shift also uses the row's
                // height and 16 dp.
                buttonsParent.setRotation(90);
                buttonsParent.setPivotX(buttonsWidth);
                buttonsParent.setPivotY(0);
                if (cameraFacing == CameraKit.Constants.FACING_BACK) {
                    buttonsParent.setTranslationX(0);
                    buttonsParent.setTranslationY(screenHeight);
                } else {
                    buttonsParent.setTranslationX(-buttonsHeight + FileUtils.dpToPx(16));
                    buttonsParent.setTranslationY(screenHeight + buttonsHeight - FileUtils.dpToPx(16));
                }
                break;
            case 2:
                buttonsParent.setRotation(-90);
                buttonsParent.setPivotX(buttonsWidth);
                buttonsParent.setPivotY(0);
                if (cameraFacing == CameraKit.Constants.FACING_BACK) {
                    buttonsParent.setTranslationX(-screenWidth);
                    buttonsParent.setTranslationY(0);
                } else {
                    buttonsParent.setTranslationX(-screenWidth - buttonsHeight);
                    buttonsParent.setTranslationY(-buttonsHeight + FileUtils.dpToPx(16));
                }
                break;
        }
    }

    private void applyGalleryOrientation(int orientation) {
        // When rotated, the bar's width is set to the screen height; the changed params take
        // effect through setLayoutParams at the end.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) galleryParent.getLayoutParams();
        switch (orientation) {
            case 0:
                galleryParent.setRotation(0);
                galleryParent.setPivotX(0);
                galleryParent.setPivotY(0);
                params.width = screenWidth;
                params.height = galleryHeight;
                galleryParent.setTranslationX(0);
                galleryParent.setTranslationY(-footerHeight);
                break;
            case 1:
                galleryParent.setRotation(90);
                galleryParent.setPivotX(0);
                galleryParent.setPivotY(galleryHeight);
                // Layout 1 turns the bar about its bottom-left pivot, then moves it up by the
                // screen height and right by the footer height.
                params.width = screenHeight;
                galleryParent.setTranslationY(-screenHeight);
                galleryParent.setTranslationX(footerHeight);
                break;
            case 2:
                galleryParent.setRotation(-90);
                galleryParent.setPivotX(0);
                galleryParent.setPivotY(0);
                params.width = screenHeight;
                galleryParent.setTranslationX(screenWidth - galleryHeight - footerHeight);
                galleryParent.setTranslationY(galleryHeight);
                break;
        }
        galleryParent.setLayoutParams(params);
    }

    private void applyRecordTextOrientation(int orientation) {
        // The countdown label follows the same scheme: layout 0 restores its measured size, while
        // layouts 1 and 2 widen it to the screen height and turn it a quarter turn.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordTextParent.getLayoutParams();
        switch (orientation) {
            case 0:
                recordTextParent.setRotation(0);
                recordTextParent.setPivotX(0);
                recordTextParent.setPivotY(0);
                params.width = recordTextWidth;
                params.height = recordTextHeight;
                recordTextParent.setTranslationX(0);
                recordTextParent.setTranslationY(0);
                break;
            case 1:
                recordTextParent.setRotation(90);
                recordTextParent.setPivotX(0);
                recordTextParent.setPivotY(recordTextHeight);
                params.width = screenHeight;
                recordTextParent.setTranslationY(-recordTextHeight);
                recordTextParent.setTranslationX(screenWidth - recordTextHeight);
                break;
            case 2:
                recordTextParent.setRotation(-90);
                recordTextParent.setPivotX(0);
                recordTextParent.setPivotY(0);
                params.width = screenHeight;
                recordTextParent.setTranslationX(0);
                recordTextParent.setTranslationY(screenHeight);
                break;
        }
        recordTextParent.setLayoutParams(params);
    }

    private void startRecordingTimer() {
        if (countDownTimer != null) {
            countDownTimer = null;
        }
        // A 20000 ms countdown with a 1000 ms step, matching the 00:20 label; the fragment is
        // passed in as its TextListener.
        countDownTimer = new JoystickCountdownTimer(20 * 1000, 1000, this);
        countDownTimer.start();
    }

    /**
     * Ends the recording state and applies the orientation that was stored while recording.
     */
    public void resumeAfterRecording() {
        notRecording = true;
        applyOrientationState(lastOrientation);
    }

    // -I Se verifica que se tengan los permisos necesarios (CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
    // -I y si no, se solicitan o se explica por que se necesitan
    private boolean checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals
        // PERMISSION_GRANTED only when all three are granted; one denial gives -1.
        int permissionSum = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) +
                                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) +
                                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionSum != PackageManager.PERMISSION_GRANTED) {
            boolean cameraExplanation = shouldShowRequestPermissionRationale(PERMISSION_CAMERA);
            boolean audioExplanation = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            boolean storageExplanation = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (cameraExplanation || audioExplanation || storageExplanation) {
                showPermissionRationale();
            } else {
                // The order used here (storage, audio, camera) is the order in which
                // onRequestPermissionsResult reads the results.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, PERMISSION_CAMERA}, REQUEST_PERMISSIONS);
            }
            // Returning false tells onResume not to start the camera yet.
            return false;
        }
        return true;
    }

    private void showPermissionRationale() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    // OK asks again on API 23 and above; Cancel finishes the host activity.
                    case DialogInterface.BUTTON_POSITIVE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, PERMISSION_CAMERA}, REQUEST_PERMISSIONS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        getActivity().finish();
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.explicacion_permiso_camara), dialogClickListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
