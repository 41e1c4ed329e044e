/*
 * Binds an IngAudioViewHolder to the audio ingredient row: swipe container, title, waveform view,
 * loading spinner and delete area. Taps on the title and on the waveform both call the holder's
 * onIngImageClicked, and a tap on the delete area calls onIngDeleted; all three use debounced
 * ButterKnife listeners. The views with listeners are kept so unbind can remove them. unbind also
 * nulls the four holder fields and throws if called twice.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SimpleWaveformView;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;

public class EditCubeIngredientsAdapter$IngAudioViewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; later unbind calls use that to detect reuse.
   */
  private EditCubeIngredientsAdapter.IngAudioViewHolder target;

  private View ingredientTitleView;

  private View cubeIngAudioView;

  private View deleteView;

  public EditCubeIngredientsAdapter$IngAudioViewHolder_ViewBinding(
      final EditCubeIngredientsAdapter.IngAudioViewHolder target, View source) {
    this.target = target;

    View view;
    // The swipe container is a field only; the adapter hands it to its swipe-state binder on every
    // bind.
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
    view = Utils.findRequiredView(source, R.id.ingredientTitle, "field 'ingredientTitle' and method 'onIngImageClicked'");
    target.ingredientTitle = Utils.castView(view, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
    ingredientTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
    // The waveform view is both a field and a click target routed to the same handler as the
    // title.
    view = Utils.findRequiredView(source, R.id.cubeIngAudio, "field 'cubeIngAudio' and method 'onIngImageClicked'");
    target.cubeIngAudio = Utils.castView(view, R.id.cubeIngAudio, "field 'cubeIngAudio'", SimpleWaveformView.class);
    cubeIngAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
    // The spinner is a field only; the holder toggles its visibility while the audio is being
    // loaded.
    target.loadingAudio = Utils.findRequiredViewAsType(source, R.id.loadingAudio, "field 'loadingAudio'", ProgressBar.class);
    // The delete area has no holder field, so its view is kept here solely to clear the listener
    // later.
    view = Utils.findRequiredView(source, R.id.delete_layout, "method 'onIngDeleted'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngDeleted();
      }
    });
  }

  @Override
  public void unbind() {
    EditCubeIngredientsAdapter.IngAudioViewHolder target = this.target;
    // A second call throws because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeLayout = null;
    target.ingredientTitle = null;
    target.cubeIngAudio = null;
    target.loadingAudio = null;

    // Listeners are removed before dropping the views so the anonymous listeners stop referencing
    // the holder.
    ingredientTitleView.setOnClickListener(null);
    ingredientTitleView = null;
    cubeIngAudioView.setOnClickListener(null);
    cubeIngAudioView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
