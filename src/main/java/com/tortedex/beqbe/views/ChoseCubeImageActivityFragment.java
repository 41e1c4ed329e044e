/*
 * Lets the user rotate, crop and filter an image given by file path, then saves the result as a
 * JPEG and passes its path to the host. onCreate first shrinks and straightens the source file in
 * place, then decodes it for previews. onCreateView fills a horizontal strip with the original and
 * five filtered previews, and onViewCreated loads the file into the crop view. Choosing a filter
 * writes a new filtered JPEG and reloads the crop view with the same crop rectangle. Save crops
 * asynchronously and reports through ImageEditListener, which onAttach requires the host to
 * implement. Progress is shown as a ProgressDialogFragment tagged "ProgressDialog".
 */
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

import com.zomato.photofilters.SampleFilters;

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
        // Loads the native image-processing library once, when the class is first used, so it is
        // in place before any filter is processed.
        System.loadLibrary("NativeImageProcessor");
    }
    /**
     * Both views are assigned by the generated binding in onCreateView and set back to null by
     * unbind in onDestroyView.
     */
    CropImageView mCropView;
    RecyclerView recyclerView;
    private Unbinder unbinder;
    /**
     * Holds the crop rectangle across a filter reload; null until a filter is first picked.
     */
    private Rect cropRect;
    private String imagePath;
    private ImageEditListener listener;
    /**
     * Decoded after prepareImage, so the previews use the shrunk, upright image.
     */
    private Bitmap sourceBitmap;
    private void loadThumbnails() {
        // Posted to the calling thread's looper, so the previews are built after onCreateView has
        // returned and the list already has its layout manager.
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
                // ThumbnailsManager is static, so it is emptied first to keep previews from
                // another instance out of this list.
                ThumbnailsManager.clearThumbs();
                // t0 has no filter and stands for the original. The order of addThumb calls is the
                // order of the strip.
                ThumbnailsManager.addThumb(t0); // Original Image
                t1.filter = SampleFilters.getNightWhisperFilter();
                ThumbnailsManager.addThumb(t1);
                t2.filter = SampleFilters.getBlueMessFilter();
                ThumbnailsManager.addThumb(t2);
                t3.filter = SampleFilters.getStarLitFilter();
                ThumbnailsManager.addThumb(t3);
                t4.filter = SampleFilters.getAweStruckVibeFilter();
                ThumbnailsManager.addThumb(t4);
                t5.filter = SampleFilters.getLimeStutterFilter();
                ThumbnailsManager.addThumb(t5);
                List<ThumbnailItem> thumbs = ThumbnailsManager.processThumbs(getContext());
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new ThumbnailAdapter(thumbs);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the path
     * comes through the arguments instead.
     */
    public ChoseCubeImageActivityFragment() {
    }
    public static ChoseCubeImageActivityFragment newInstance(String imagePath) {
        ChoseCubeImageActivityFragment fragment = new ChoseCubeImageActivityFragment();
        Bundle args = new Bundle();
        args.putString("file_path", imagePath);
        fragment.setArguments(args);
        return fragment;
    }
    public void showProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(dialog, "ProgressDialog");
        // Allowing state loss lets the dialog be added even after the host has saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }
    void cancelEdition(){
        //load the camera fragment
        if (listener != null) {
            // Once detached, listener is null and the cancel button does nothing.
            listener.onCameraRequested();
        }
    }
    void cropImage(){
        showProgressDialog();
        // The result arrives in the crop-complete listener set in setupCropper, which saves it and
        // closes this dialog.
        mCropView.getCroppedImageAsync();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views and detaches the button listeners.
        unbinder.unbind();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so crop results that finish after detach are not sent to the old host.
        listener = null;
    }
    void rotateLeft(){
        mCropView.rotateImage(-90);
    }
    void rotateRight(){
        mCropView.rotateImage(90);
    }
    /**
     * Does nothing if the fragment is not added, has no manager, or no dialog with that tag
     * exists.
     */
    public void dismissProgressDialog() {
        if (!isAdded()){
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialog");
        if (dialog != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(dialog);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    /**
     * Preparar el editor de imagen
     */
    public void setupCropper() {
        this.mCropView.setImageUriAsync(Uri.fromFile(new File(imagePath)));
        // The same listener serves the first load and every reload after a filter. It puts back
        // cropRect when one was kept, and it dismisses the dialog even when the load reports an
        // error.
        mCropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                dismissProgressDialog();
                if (cropRect != null) {
                    mCropView.setCropRect(cropRect);
                }
            }
        });
        mCropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Each save gets a new file named by the current time in milliseconds inside the
                // app's private files folder, for example filesDir/<millis>.jpg.
                String filePath = getActivity().getFilesDir().getPath() +
                        File.separator + System.currentTimeMillis() + ".jpg";
                File file = FileUtils.saveBitmapAsJpeg(result.getBitmap(), filePath);
                dismissProgressDialog();
                if (listener != null) {
                    listener.onImageSaved(file.getPath());
                }
            }
        });
    }
    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded bitmap is made mutable so the filter can process its pixels.
        options.inMutable = true;

        // Decodes from imagePath, which this method never changes, so each filter is applied to
        // the prepared image and filters replace one another instead of stacking.
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        bitmap = filter.processFilter(bitmap);
        File file = FileUtils.saveBitmapAsJpeg(bitmap, getActivity()
                .getFilesDir()
                .getPath() + File.separator + System.currentTimeMillis() + ".jpg");
        // Kept before the reload so the completion listener can restore the user's crop on the
        // filtered image.
        cropRect = mCropView.getCropRect();
        mCropView.setImageUriAsync(Uri.fromFile(file));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("file_path");
            // prepareImage runs before the decode so the bitmap below is the resized copy. Without
            // arguments, imagePath stays null.
            prepareImage(new File(imagePath));
            sourceBitmap = BitmapFactory.decodeFile(imagePath);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.tortedex.beqbe.creditagricolenx.R.layout.fragment_chose_cube_image,
                container, false);
        unbinder = ButterKnife.bind(this, rootView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager
                (getContext());
        // Previews scroll sideways, starting at the first item.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new EdgeSpacingDecoration());
        // Taps on a preview are passed back to this fragment as onFilterSelected.
        recyclerView.addOnItemTouchListener(new FilterTouchListener(getContext(), this));
        loadThumbnails();
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound mCropView.
        setupCropper();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once if the host cannot receive the save and camera callbacks.
        if (!(context instanceof ImageEditListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnIngredientFotoEdited");
        }
        listener = (ImageEditListener) context;
    }
    private void prepareImage(File f) {
        // Shrinks the photo to a fixed height, straightens it by its EXIF rotation and overwrites
        // the same file. Example: a 4000x3000 photo with rotation 0 is landscape, so the target
        // height is 1080; after any subsampling the scale is 1080 / height, giving 1440x1080. With
        // rotation 90, photoH is 4000, so the target is 1920 high and the result is 1440x1920.
        int imgOrientation;
        Bitmap myBitmap;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without loading any pixels.
        BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
        imgOrientation = FileUtils.getExifRotation(f, getContext());
        // A quarter turn swaps the sides, so they are compared as the photo stands once rotated.
        boolean quarterTurn = imgOrientation == 90 || imgOrientation == 270;
        int photoH = quarterTurn ? bmOptions.outWidth : bmOptions.outHeight;
        int photoW = quarterTurn ? bmOptions.outHeight : bmOptions.outWidth;
        int definitionH = 1920;
        int definitionW = 1080;
        if (photoH < photoW) {
            // define which sides to consider
            definitionH = 1080;
            definitionW = 1920;
        }
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = FileUtils.calculateInSampleSize(bmOptions,
                definitionW, definitionH);
        bmOptions.inDither = true;
        // RGB_565 takes two bytes per pixel and has no alpha, which halves memory compared with
        // ARGB_8888.
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
        // If decoding fails, imagePath keeps pointing at the untouched original file.
        if (myBitmap == null) {
            return;
        }
        Matrix rotateMatrix = new Matrix();
        // Rotating by the EXIF angle turns the pixels upright, so later steps work on the image as
        // it should be seen.
        rotateMatrix.postRotate(imgOrientation);
        myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                myBitmap.getHeight(), rotateMatrix, true);
        //Scale the height to definitionH.
        float scaleFactor = (float) definitionH / myBitmap.getHeight();
        int scaledWidth = Math.round(myBitmap.getWidth() * scaleFactor);
        int scaledHeight = Math.round(myBitmap.getHeight() * scaleFactor);
        myBitmap = Bitmap.createScaledBitmap(myBitmap, scaledWidth, scaledHeight,
                true);
        // Writes over the source path, so the file given by the caller is replaced by the prepared
        // image.
        File file = FileUtils.saveBitmapAsJpeg(myBitmap, f.getAbsolutePath());
        imagePath = file.getPath();
    }
    /**
     * The host must implement this; onAttach rejects any other context.
     */
    public interface ImageEditListener {
        void onImageSaved(String filePath);
        void onCameraRequested();
    }
}
