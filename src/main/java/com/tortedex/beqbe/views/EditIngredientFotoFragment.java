/*
 * Lets the user crop, rotate and filter an ingredient photo and enter its title, then hands the
 * saved JPEG path and the title to the hosting activity. onCreate reads the path and title from
 * the arguments and, for a local file, decodes a scaled copy. For a path starting with "http",
 * onViewCreated first downloads the image through Glide. Once a bitmap exists, loadThumbnails
 * fills the horizontal filter strip, and picking a filter writes a filtered JPEG and reloads it
 * into the crop view, where the saved crop rectangle and rotation are reapplied. Saving crops
 * asynchronously behind a progress dialog and reports through OnIngredientFotoEdited.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import photo.filters.preset.PresetFilters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.decorations.EdgeSpacingDecoration;
import com.tortedex.beqbe.itemtouch.FilterTouchListener;
import com.tortedex.beqbe.itemtouch.MenuListener;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.tortedex.beqbe.model.ThumbnailsManager;
import com.tortedex.beqbe.utils.FileUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zomato.photofilters.imageprocessors.Filter;

import java.io.File;
import java.util.List;

public class EditIngredientFotoFragment extends Fragment implements FilterTouchListener.FilterSelectListener {

  /**
   * Crop rectangle captured just before a filtered image is loaded, so onSetImageUriComplete can
   * put the same selection back. It is null until the first filter is picked.
   */
  private Rect cropRect;

  /**
   * Rotation read back from the crop view after each rotate and reapplied after every image load,
   * so a filtered reload keeps the user's orientation. It starts at 0, so the first load adds no
   * rotation.
   */
  private int rotationDegrees = 0;

  private String title;

  static {

    // The filter library's image processing runs in this native library, and loading it when the
    // class initializes makes it available before any Filter.processFilter call.
    System.loadLibrary("NativeImageProcessor");

  }

  /**
   * Bound from the layout in onCreateView and set back to null in onDestroyView, so these view
   * fields are usable only between those calls.
   */
  CropImageView mCropView;

  EditText ingTitleEdit;

  CardView cardCropImageview;

  RelativeLayout cropImageViewParent;

  RecyclerView recyclerView;

  private Unbinder unbinder;

  /**
   * Starts as the argument path, then is replaced by the scaled local copy or the downloaded cache
   * file. Filter and crop output go to new files and never replace this value.
   */
  private String filePath;

  /**
   * Decoded bitmap of filePath, used only as the thumbnail source. It stays null if the local
   * scaling step returns null, or until a remote download finishes.
   */
  private Bitmap image;

  private OnIngredientFotoEdited listener;

  /**
   * False only when the path argument starts with "http". It chooses between setting up the crop
   * view directly and downloading first.
   */
  private boolean isLocal = true;

  /**
   * Host contract: onEdited receives the title text and the path of the cropped JPEG, while back,
   * cancel and delete come from MenuListener.
   */
  public interface OnIngredientFotoEdited extends MenuListener {
    void onEdited(String title, String foto);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_ingredient_foto, container, false);
    unbinder = ButterKnife.bind(this, view);


    // title is null when no arguments were given, and TextUtils.isEmpty covers both null and "",
    // so in either case the field keeps its layout text.
    if (!TextUtils.isEmpty(title)) {
      ingTitleEdit.setText(title);
    }

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    linearLayoutManager.scrollToPosition(0);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new EdgeSpacingDecoration());
    // Taps on thumbnails reach onFilterSelected through this listener.
    recyclerView.addOnItemTouchListener(new FilterTouchListener(getContext(), this));
    // Only a local image is decoded by now; a remote one calls loadThumbnails itself once the
    // download completes.
    if (image!=null){
      loadThumbnails();
    }

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (isLocal) {
      setupCropView();
    } else {
      // remote image: download it to a file first, then set up the crop view
      RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
          .placeholder(R.drawable.default_picture)
          .error(R.drawable.default_picture);
      RequestBuilder<File> requestBuilder = Glide.with(this).asFile();
      // DATA caching keeps the downloaded original on disk, and asFile yields that cached file, so
      // the crop view and BitmapFactory can read it by path just like a local image.
      requestBuilder.load(filePath);
      requestBuilder.apply(options);
      requestBuilder.into(new SimpleTarget<File>(1024, 1024) {
        @Override
        public void onResourceReady(File resource, Transition<? super File> transition) {
          // The cached file's path replaces the URL, so later filter decoding reads the local
          // file.
          filePath = resource.getPath();
          image = BitmapFactory.decodeFile(filePath);
          setupCropView();
          loadThumbnails();
        }
      });
    }
  }

  /**
   * This only starts the crop. The result arrives in the OnCropImageCompleteListener set in
   * setupCropView, which dismisses this dialog and reports to the host, so setupCropView must have
   * run first.
   */
  void cropImage() {
    showProgressDialog();
    mCropView.getCroppedImageAsync();
  }

  void rotateLeft() {
    // Width and height are swapped before rotating so a quarter turn fits the turned image. For
    // example, width MATCH_PARENT and height 300 become width 300 and height MATCH_PARENT, and a
    // second turn restores them.
    swapCropViewDimensions();
    mCropView.rotateImage(-90);
    // Stores the crop view's own reported total rotation rather than adding 90 here.
    rotationDegrees = mCropView.getRotatedDegrees();
  }

  void rotateRight() {
    swapCropViewDimensions();
    mCropView.rotateImage(90);
    rotationDegrees = mCropView.getRotatedDegrees();
  }

  void goBack() {
    // listener is cleared in onDetach, so a click after detaching does nothing.
    if (listener != null) {
      listener.onBack();
    }
  }

  void cancelEdit() {
    if (listener != null) {
      listener.onCancel();
    }
  }

  void delIngredient() {
    listener.onDelete();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The hosting activity must implement the callback interface; any other host fails at attach
    // time with a RuntimeException.
    if (context instanceof OnIngredientFotoEdited) {
      listener = (OnIngredientFotoEdited) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnIngredientFotoEdited");
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // After this call the bound view fields are null and the click listeners are removed.
    unbinder.unbind();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the soft keyboard using the title field's window token; the null check covers a view
    // that is not bound.
    if (ingTitleEdit != null) {
      InputMethodManager imm =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(ingTitleEdit.getWindowToken(), 0);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      title = getArguments().getString("titulo");
      filePath = getArguments().getString("file_path");
      // Any path beginning with "http" counts as remote. Nothing is decoded yet because the file
      // exists only after the download in onViewCreated.
      if ((filePath != null) && (filePath.startsWith("http"))) {
        isLocal = false;
      } else {
        if (filePath != null) {
          // A local path is replaced by the file FileUtils returns. If that returns null, filePath
          // keeps the original value and image stays null, so no thumbnails are shown.
          File file = FileUtils.decodeScaledRotated(new File(filePath), getContext());
          if (file != null) {
            filePath = file.getPath();
            image = BitmapFactory.decodeFile(filePath);
          }
        }
      }
    }
  }

  /**
   * The argument keys must match those read in onCreate.
   */
  public static EditIngredientFotoFragment newInstance(String filePath, String title) {
    EditIngredientFotoFragment fragment = new EditIngredientFotoFragment();
    Bundle args = new Bundle();
    args.putString("file_path", filePath);
    args.putString("titulo", title);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onFilterSelected(Filter filter) {

    final BitmapFactory.Options options = new BitmapFactory.Options();

    // A mutable bitmap lets the filter write its result into the decoded pixels.
    options.inMutable = true;

    // Decodes from filePath, the unfiltered source, so choosing a second filter replaces the first
    // instead of stacking on it.
    Bitmap bm = BitmapFactory.decodeFile(filePath, options);

    Bitmap filterImage = filter.processFilter(bm);

    // Each filtered image goes to a new file in the app's files directory, named by the current
    // time in milliseconds.
    File file = FileUtils.saveBitmapAsJpeg(filterImage, getActivity().getFilesDir().getPath() + File.separator
        + System.currentTimeMillis() + ".jpg");

    // Saved before the reload so onSetImageUriComplete can set the same selection on the new
    // image.
    cropRect = mCropView.getCropRect();

    mCropView.setImageUriAsync(Uri.fromFile(file));

  }

  private void loadThumbnails() {
    // A Handler made here uses the calling thread's looper, so the thumbnail work runs later on
    // that same thread, after the current callback returns.
    Handler handler = new Handler();

    Runnable mExtractImages = new Runnable() {
      @Override public void run() {

        ThumbnailItem thumNone = new ThumbnailItem();
        ThumbnailItem thumEarlybird = new ThumbnailItem();
        ThumbnailItem thumBW = new ThumbnailItem();
        ThumbnailItem thumLark = new ThumbnailItem();
        ThumbnailItem thumTrance = new ThumbnailItem();
        ThumbnailItem thumSepia = new ThumbnailItem();

        thumNone.image = image;
        thumEarlybird.image = image;
        thumBW.image = image;
        thumLark.image = image;
        thumTrance.image = image;
        thumSepia.image = image;

        // ThumbnailsManager is used through static calls, so its list is cleared first to drop
        // entries left from an earlier image.
        ThumbnailsManager.clearThumbs();

        // thumNone gets no filter and stands for the unfiltered image. The strip follows the order
        // of the addThumb calls: none, earlybird, black and white, lark, trance, sepia.
        ThumbnailsManager.addThumb(thumNone);
        thumEarlybird.filter = PresetFilters.earlybird();
        ThumbnailsManager.addThumb(thumEarlybird);
        thumBW.filter = PresetFilters.blackAndWhite();
        ThumbnailsManager.addThumb(thumBW);
        thumLark.filter = PresetFilters.lark();
        ThumbnailsManager.addThumb(thumLark);
        thumTrance.filter = PresetFilters.trance();
        ThumbnailsManager.addThumb(thumTrance);
        thumSepia.filter = PresetFilters.sepia();
        ThumbnailsManager.addThumb(thumSepia);

        // processThumbs turns the queued items into the list the adapter shows.
        List<ThumbnailItem> thumbs = ThumbnailsManager.processThumbs(getContext());

        ThumbnailAdapter adapter = new ThumbnailAdapter(thumbs);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
      }
    };

    handler.post(mExtractImages);
  }

  private void swapCropViewDimensions() {
    //swap width and height
    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
    // Swaps the raw layout values, so MATCH_PARENT and WRAP_CONTENT constants move along with
    // fixed sizes. The cast requires the crop view's parent to be a RelativeLayout.
    int height = param.height;
    param.height = param.width;
    param.width = height;
    mCropView.setLayoutParams(param);
  }

  public void showProgressDialog() {
    ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance();
    // The tag "ProgressDialog" is how dismissProgressDialog finds this dialog again.
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(dialogFragment, "ProgressDialog");
    // Allowing state loss avoids an exception when the crop starts after the activity has saved
    // its state.
    ft.commitAllowingStateLoss();
  }

  public void dismissProgressDialog() {
    // Called from asynchronous callbacks that may arrive after the fragment is removed, so isAdded
    // guards the fragment manager lookup. When no dialog is showing, nothing happens.
    if (isAdded()) {
      FragmentManager fm = getFragmentManager();
      if (fm != null) {
        ProgressDialogFragment dialogFragment =
            (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialog");
        if (dialogFragment != null) {
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          ft.remove(dialogFragment);
          ft.commitAllowingStateLoss();
        }
      }
    }
  }

  public void setupCropView() {

    // setImageUriAsync returns before loading finishes, and the listener set below handles its
    // completion.
    mCropView.setImageUriAsync(Uri.fromFile(new File(filePath)));

    mCropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
      @Override
      public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

        dismissProgressDialog();

        // cropRect is set only once a filter has been picked, so the first load keeps the crop
        // view's own selection.
        if (cropRect != null) {

          mCropView.setCropRect(cropRect);
        }

        // Reapplies the stored rotation to each newly loaded image; the value is 0 on the first
        // load.
        mCropView.rotateImage(rotationDegrees);

      }
    });

    mCropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
      @Override public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // The time-based name in the files directory means each save writes a new file.
        String calculatedFilePath =
            getActivity().getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg";
        //save the cropped bitmap as a jpeg file
        File file = FileUtils.saveBitmapAsJpeg(result.getBitmap(), calculatedFilePath);
        dismissProgressDialog();
        if (listener != null) {
          // Reports the title as currently typed, plus the cropped file's path.
          listener.onEdited(ingTitleEdit.getText().toString(), file.getPath());
        }
      }
    });
  }
}
