package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import c.f.a.a_2;

import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.decorations.EdgeSpacingDecoration;
import com.tortedex.beqbe.itemtouch.FilterTouchListener;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.tortedex.beqbe.model.ThumbnailsManager;
import com.tortedex.beqbe.utils.FileUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

/**
 * Editar y aplicar transformaciones a la imagen
 */
public class ChoseCubeImageActivityFragment extends Fragment
        implements FilterTouchListener.FilterSelectListener{
    static {
        // The filter classes depend on this native library, so it must be loaded before any filter
        // is built or applied.
        System.loadLibrary("NativeImageProcessor");
    }
    CropImageView mCropView;
    RecyclerView recyclerView;
    private Unbinder unbinder;
    private Rect cropRect;
    private String imagePath;
    private ImageEditListener listener;
    private Bitmap sourceBitmap;
    /**
     * Builds six thumbnails from the same source bitmap: the first has no filter, the rest one
     * filter each. The shared manager is cleared first so earlier previews do not pile up.
     */
    private void loadThumbnails() {
        // Posted to the main thread's queue so the thumbnails are built after the view setup
        // returns, when the recycler view is ready.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ThumbnailItem t0 = new ThumbnailItem();
                ThumbnailItem t1 = new ThumbnailItem();
                ThumbnailItem t2 = new ThumbnailItem();
                ThumbnailItem t3 = new ThumbnailItem();
                ThumbnailItem t4 = new ThumbnailItem();
                ThumbnailItem t5 = new ThumbnailItem();
                t0.image = sourceBitmap;
                t1.image = sourceBitmap;
                t2.image = sourceBitmap;
                t3.image = sourceBitmap;
                t4.image = sourceBitmap;
                t5.image = sourceBitmap;
                ThumbnailsManager.clearThumbs();
                ThumbnailsManager.addThumb(t0); // Original Image
                t1.filter = a_2.e();
                ThumbnailsManager.addThumb(t1);
                t2.filter = a_2.b();
                ThumbnailsManager.addThumb(t2);
                t3.filter = a_2.a();
                ThumbnailsManager.addThumb(t3);
                t4.filter = a_2.c();
                ThumbnailsManager.addThumb(t4);
                t5.filter = a_2.d();
                ThumbnailsManager.addThumb(t5);
                List<ThumbnailItem> thumbs = ThumbnailsManager.processThumbs(w());
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new ThumbnailAdapter(thumbs);
                recyclerView.setAdapter(adapter);
                adapter.c();
            }
        });
    }
    public ChoseCubeImageActivityFragment() {
    }
    public static ChoseCubeImageActivityFragment newInstance(String imagePath) {
        ChoseCubeImageActivityFragment fragment = new ChoseCubeImageActivityFragment();
        Bundle args = new Bundle();
        args.putString("file_path", imagePath);
        fragment.m(args);
        return fragment;
    }
    public void showProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        FragmentManager fm = B();
        FragmentTransaction fragmentTransaction = fm.a();
        fragmentTransaction.a(dialog, "ProgressDialog");
        fragmentTransaction.b();
    }
    /**
     * Going back to the camera is left to the host activity; after detaching, listener is null and
     * the click does nothing.
     */
    void cancelEdition(){
        //load the camera fragment
        if (listener != null) {
            listener.onCameraRequested();
        }
    }
    /**
     * Shows the dialog first; it is closed by the crop-complete listener, which also saves the
     * image.
     */
    void cropImage(){
        showProgressDialog();
        mCropView.getCroppedImageAsync();
    }
    @Override
    public void d0() {
        super.d0();
        unbinder.unbind();
    }
    @Override
    public void e0() {
        super.e0();
        listener = null;
    }
    void rotateLeft(){
        mCropView.a(-90);
    }
    void rotateRight(){
        mCropView.a(90);
    }
    public void dismissProgressDialog() {
        // The dialog is only removed while the fragment is attached, since the fragment manager
        // may not be usable otherwise.
        if (!R()){
            return;
        }
        FragmentManager fm = B();
        if (fm == null) {
            return;
        }
        ProgressDialogFragment dialog = (ProgressDialogFragment) fm.a("ProgressDialog");
        if (dialog != null) {
            FragmentTransaction fragmentTransaction = B().a();
            fragmentTransaction.a(dialog);
            fragmentTransaction.b();
        }
    }
    /**
     * Preparar el editor de imagen
     */
    public void setupCropper() {
        this.mCropView.setImageUriAsync(Uri.fromFile(new File(imagePath)));
        mCropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                dismissProgressDialog();
                // A crop area saved before a filter was applied is put back once the filtered
                // image has loaded, so the user's selection is kept.
                if (cropRect != null) {
                    mCropView.setCropRect(cropRect);
                }
            }
        });
        mCropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // A name built from the current time in milliseconds keeps each saved crop from
                // overwriting an earlier one.
                String filePath = p().getFilesDir().getPath() +
                        File.separator + System.currentTimeMillis() + ".jpg";
                File file = FileUtils.saveBitmapAsJpeg(result.a(), filePath);
                dismissProgressDialog();
                if (listener != null) {
                    listener.onImageSaved(file.getPath());
                }
            }
        });
    }
    /**
     * The filter is always applied to the prepared image at imagePath, not to the one on screen,
     * so picking a second filter replaces the first instead of adding to it.
     */
    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.a_2 filter) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        // The bitmap is decoded as mutable because the filter changes its pixels in place.
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        bitmap = filter.a(bitmap);
        File file = FileUtils.saveBitmapAsJpeg(bitmap, p()
                .getFilesDir()
                .getPath() + File.separator + System.currentTimeMillis() + ".jpg");
        cropRect = mCropView.getCropRect();
        mCropView.setImageUriAsync(Uri.fromFile(file));
    }
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // prepareImage rewrites the file and may change imagePath, so sourceBitmap is decoded
        // afterwards from the prepared version.
        if (u() != null) {
            imagePath = u().getString("file_path");
            prepareImage(new File(imagePath));
            sourceBitmap = BitmapFactory.decodeFile(imagePath);
        }
    }
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.tortedex.beqbe.creditagricolenx.R.layout.fragment_chose_cube_image,
                container, false);
        unbinder = ButterKnife.bind(this, rootView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager
                (w());
        mLayoutManager.k(LinearLayoutManager.HORIZONTAL);
        mLayoutManager.i(0);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.a(new EdgeSpacingDecoration());
        recyclerView.a(new FilterTouchListener(w(), this));
        loadThumbnails();
        return rootView;
    }
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        setupCropper();
    }
    @Override
    public void a(Context context) {
        super.a(context);
        // The host activity must implement ImageEditListener; otherwise the fragment fails when it
        // attaches, not later when a callback is made.
        if (!(context instanceof ImageEditListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnIngredientFotoEdited");
        }
        listener = (ImageEditListener) context;
    }
    /**
     * Rotates the image to match its EXIF orientation, scales it so its height fits the target,
     * and writes it back over the same file. Example: a 4000x3000 landscape photo has target sides
     * 1920x1080; if it ends up 4000 wide and 3000 high, the factor is 1080/3000 = 0.36, giving
     * 1440x1080.
     */
    private void prepareImage(File f) {
        int imgOrientation;
        Bitmap myBitmap;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // This first decode reads only the width and height, so the sample size can be picked
        // before the full image is loaded into memory.
        BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
        int photoH = bmOptions.outHeight;
        int photoW = bmOptions.outWidth;
        int definitionH = 1920;
        int definitionW = 1080;
        if (photoH < photoW) {
            // define which sides to consider
            definitionH = 1080;
            definitionW = 1920;
        }
        bmOptions.inJustDecodeBounds = false;
        imgOrientation = FileUtils.getExifRotation(f, w());
        bmOptions.inSampleSize = FileUtils.calculateInSampleSize(bmOptions,
                definitionW, definitionH);
        bmOptions.inDither = true;
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel.
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
        // If the file can't be decoded, imagePath is left unchanged and the file on disk is not
        // touched.
        if (myBitmap == null) {
            return;
        }
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(imgOrientation);
        myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                myBitmap.getHeight(), rotateMatrix, true);
        //Scale the height to definitionH.
        float scaleFactor = (float) definitionH / myBitmap.getHeight();
        int scaledWidth = Math.round(myBitmap.getWidth() * scaleFactor);
        int scaledHeight = Math.round(myBitmap.getHeight() * scaleFactor);
        myBitmap = Bitmap.createScaledBitmap(myBitmap, scaledWidth, scaledHeight,
                true);
        File file = FileUtils.saveBitmapAsJpeg(myBitmap, f.getAbsolutePath());
        imagePath = file.getPath();
    }
    public interface ImageEditListener {
        void onImageSaved(String filePath);
        void onCameraRequested();
    }
}
