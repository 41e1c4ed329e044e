/*
 * Hosts one editing fragment for a single cube ingredient and turns that fragment's callbacks into
 * the activity's result. onCreate reads the ingredient, or a recorded video's URI, from the
 * launching intent and picks a photo, video, audio or text fragment by the ingredient's type. The
 * fragment reports back through one of the listener methods, which each put any non-empty title
 * and file path or content into the launching intent, set it as the result and finish. The delete
 * callback returns RESULT_OK with a delete flag instead of data.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;

public class EditIngredientActivity extends AppCompatActivity implements EditIngredientFotoFragment.OnIngredientFotoEdited, EditIngredientVideoFragment.IngredientVideoListener,
    EditIngredientTextFragment.OnFragmentInteractionListener, EditIngredientAudioFragment.AudioResultListener {
  @Override
  public void onVideoReady(String title, String videoPath) {
    // The cache-clearing service is started before the thumbnail is built from the video file.
    MyIntentService.startClearCache(this);
    //create thumbnail for video
    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
    Intent intent = getIntent();
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("title", title);
    }
    intent.putExtra("videoPath", videoPath);
    // A null thumbnail from ThumbnailUtils leads to grabbing the sync frame nearest one second
    // (1000000 microseconds) into the video; a bad path raises IllegalArgumentException, which is
    // only logged.
    if (thumbnail == null) {
      //if is not supported, decode frame manually
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(videoPath);
        thumbnail = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    // The thumbnail file name comes from the current time in milliseconds inside the app's files
    // directory, so "filePath" is set only when some thumbnail bitmap was obtained.
    if (thumbnail != null) {
      File videoImage = new File(getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg");
      File videoThumbnail = FileUtils.saveBitmapAsJpeg(thumbnail, videoImage.getPath());
      intent.putExtra("filePath", videoThumbnail.getPath());
    }
    // The caller gets back its own launching intent plus the new extras, so anything it sent in is
    // returned as well.
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onEdited(String title, String filePath) {
    Intent intent = getIntent();
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("title", title);
    }
    intent.putExtra("filePath", filePath);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void returnAudio(String title, String filePath) {
    Intent intent = getIntent();
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("title", title);
    }
    intent.putExtra("filePath", filePath);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onTextUpdated(String title, String content) {
    Intent intent = getIntent();
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("title", title);
    }
    if (!TextUtils.isEmpty(content)) {
      intent.putExtra("content", content);
    }
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_ingredient);

    Bundle b;
    CubeViewIng ingredient = new CubeViewIng();
    Uri recVideoUri = null;
    // These defaults apply when the intent has no extras; a fresh CubeViewIng then keeps the
    // activity open, and its type decides which fragment, if any, appears.
    boolean videoIsTooLong = false;
    String videoTitle = "";
    if ((b = getIntent().getExtras()) != null) {
      // An intent with extras but no "ingredient" key yields null here, which is handled by the
      // check below.
      ingredient = ((CubeViewIng) b.getSerializable("ingredient"));
      recVideoUri = b.getParcelable("video_uri");
      videoIsTooLong = b.getBoolean("video_is_too_long", false);
      videoTitle = b.getString("title", "");
    }

    // For example, a "video_uri" with no ingredient builds a new type 2 ingredient titled with the
    // "title" extra, so the video fragment gets the URI; with neither value the activity finishes
    // at once.
    if (ingredient != null || recVideoUri != null) {
      if (recVideoUri != null && ingredient == null) {
        ingredient = new CubeViewIng();
        // video ingredient
        ingredient.type = 2;
        ingredient.title = videoTitle;
      }
    } else {
      finish();
      return;
    }

    // On recreation the fragment manager restores the existing fragment, so one is added only on
    // the first creation.
    if (savedInstanceState == null) {
      FragmentTransaction ft;
      // A type outside 1 to 4 adds no fragment, leaving the container empty.
      switch (ingredient.type) {
        case 1: // foto
          EditIngredientFotoFragment fragFoto = EditIngredientFotoFragment.newInstance(ingredient.filePath, ingredient.title);
          ft = getSupportFragmentManager().beginTransaction();
          ft.add(R.id.container, fragFoto);
          ft.commit();
          break;
        case 2: // video
          EditIngredientVideoFragment fragVideo;
          if (recVideoUri != null) {
            fragVideo = EditIngredientVideoFragment.newInstance(recVideoUri, ingredient.title, videoIsTooLong);
          } else {
            // A stored video ingredient without a path has nothing to edit, so the activity closes
            // without setting a result.
            if (ingredient.videoPath == null) {
              finish();
              return;
            }
            fragVideo = EditIngredientVideoFragment.newInstance(ingredient.videoPath, ingredient.title, videoIsTooLong);
          }
          ft = getSupportFragmentManager().beginTransaction();
          ft.add(R.id.container, fragVideo);
          ft.commit();
          break;
        case 3: // audio
          EditIngredientAudioFragment fragAudio = EditIngredientAudioFragment.newInstance(ingredient.filePath, ingredient.title);
          ft = getSupportFragmentManager().beginTransaction();
          ft.add(R.id.container, fragAudio);
          ft.commit();
          break;
        case 4: // text
          EditIngredientTextFragment fragText = EditIngredientTextFragment.newInstance(ingredient.title, ingredient.content);
          ft = getSupportFragmentManager().beginTransaction();
          ft.add(R.id.container, fragText);
          ft.commit();
          break;
      }
    }
    // Binding happens only on paths that did not finish early.
    ButterKnife.bind(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The space key is always consumed here, even when the visible fragment is not the audio one,
    // so it never reaches default handling.
    if (keyCode == KeyEvent.KEYCODE_SPACE) {
      Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.container);
      if (currentFrag instanceof EditIngredientAudioFragment) {
        ((EditIngredientAudioFragment) currentFrag).onSpaceKeyPressed();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The commits in onCreate run asynchronously; forcing pending transactions here keeps them
    // from staying queued while the activity is paused.
    getSupportFragmentManager().executePendingTransactions();
  }

  @Override
  public void onBack() {
    // Both onBack and onCancel return RESULT_CANCELED, so the caller gets no data from either.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onDelete() {
    Intent i = getIntent();
    // Deletion is signalled as a successful result, so the caller must check "del_ing" before
    // reading any other extras.
    i.putExtra("del_ing", true);
    setResult(RESULT_OK, i);
    finish();
  }

  @Override
  public void onCancel() {
    setResult(RESULT_CANCELED);
    finish();
  }
}
