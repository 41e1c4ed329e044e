/*
 * Connects an audio-editing fragment to its inflated layout. The constructor looks up each
 * required view by id, stores the typed ones in the fragment's fields and attaches click handlers
 * that call fragment methods. unbind reverses both steps. The constructor must run against the
 * fragment's root view before any bound field is read, and unbind may run only once per binding,
 * because a second call throws. Views that both fill a field and take a click, such as the two
 * markers and the play button, are looked up once and reused for both purposes.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.MarkerView;
import com.tortedex.beqbe.customviews.WaveformView;

public class EditIngredientAudioFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private EditIngredientAudioFragment target;

  /**
   * These views are kept here only so unbind can remove their click listeners, and the fragment
   * itself holds no reference to the button-only ones.
   */
  private View endMarkerView;

  private View startMarkerView;

  private View playButtonView;

  private View goBackView;

  private View delIngredientView;

  private View cancelBtnView;

  private View saveBtnView;

  public EditIngredientAudioFragment_ViewBinding(final EditIngredientAudioFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the layout, and the description string
    // names the field and method in that error message.
    view = Utils.findRequiredView(source, R.id.endmarker, "field 'mEndMarker' and method 'endMarkerClicked'");
    target.mEndMarker = Utils.castView(view, R.id.endmarker, "field 'mEndMarker'", MarkerView.class);
    endMarkerView = view;
    // The debouncing listener drops a click that arrives before the previous one has finished
    // dispatching, so a double tap does not call endMarkerClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.endMarkerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.startmarker, "field 'mStartMarker' and method 'startMarkerClicked'");
    target.mStartMarker = Utils.castView(view, R.id.startmarker, "field 'mStartMarker'", MarkerView.class);
    startMarkerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startMarkerClicked();
      }
    });
    // Views bound by type only get no click handler, so they need no private field for unbind.
    target.mWaveformView = Utils.findRequiredViewAsType(source, R.id.waveform, "field 'mWaveformView'", WaveformView.class);
    target.mWaveformViewPlay = Utils.findRequiredViewAsType(source, R.id.waveform_play, "field 'mWaveformViewPlay'", WaveformView.class);
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.textTime, "field 'mInfo'", TextView.class);
    target.textTimeSelection = Utils.findRequiredViewAsType(source, R.id.textTimeSelection, "field 'textTimeSelection'", TextView.class);
    view = Utils.findRequiredView(source, R.id.icon_video_play, "field 'mPlayButton' and method 'onPlayClicked'");
    target.mPlayButton = Utils.castView(view, R.id.icon_video_play, "field 'mPlayButton'", AppCompatImageView.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayClicked();
      }
    });
    target.ingTitleEdit = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitleEdit'", EditText.class);
    // The goBack, delIngredient, cancelBtn and saveBtn views are wired to methods only, and the
    // fragment gets no field for them.
    view = Utils.findRequiredView(source, R.id.goBack, "method 'goBack'");
    goBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.delIngredient, "method 'delIngredient'");
    delIngredientView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.delIngredient();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelBtn, "method 'cancelEdit'");
    cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelEdit();
      }
    });
    view = Utils.findRequiredView(source, R.id.saveBtn, "method 'saveTrimmedAudio'");
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveTrimmedAudio();
      }
    });
  }

  @Override
  public void unbind() {
    EditIngredientAudioFragment target = this.target;
    // A second call throws because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment fields are nulled so the fragment holds no view references once its view is
    // gone.
    target.mEndMarker = null;
    target.mStartMarker = null;
    target.mWaveformView = null;
    target.mWaveformViewPlay = null;
    target.mInfo = null;
    target.textTimeSelection = null;
    target.mPlayButton = null;
    target.ingTitleEdit = null;

    // Removing each listener drops the reference that the anonymous listener holds to the target
    // fragment.
    endMarkerView.setOnClickListener(null);
    endMarkerView = null;
    startMarkerView.setOnClickListener(null);
    startMarkerView = null;
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    goBackView.setOnClickListener(null);
    goBackView = null;
    delIngredientView.setOnClickListener(null);
    delIngredientView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
  }
}
