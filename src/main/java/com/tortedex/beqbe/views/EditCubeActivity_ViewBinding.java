/*
 * Wires an EditCubeActivity to views found under a source view: the recycler view is stored in the
 * activity's field, and seven buttons get click listeners that forward to matching methods on the
 * activity. The constructor does all lookups and wiring at once. Each button is kept in a field so
 * unbind can detach its listener later. Unbind drops every reference it set and may succeed only
 * once.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class EditCubeActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value is how unbind detects that it
   * already ran.
   */
  private EditCubeActivity target;

  /**
   * Each of these view fields is kept only so unbind can remove the listener the constructor
   * attached to it.
   */
  private View switchToVideoBtn;

  private View switchToFotoBtn;

  private View switchToAudioBtn;

  private View switchToTextBtn;

  private View cubeOptionsBtn;

  private View saveTextBtn;

  private View cancelTextBtn;

  public EditCubeActivity_ViewBinding(final EditCubeActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup, so a layout without this id makes construction fail instead of leaving
    // the field null.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.cubeRecyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.switchToVideo, "method 'switchToVideo'");
    switchToVideoBtn = view;
    // The debouncing listener ignores rapid repeat clicks until it re-enables itself, so one tap
    // triggers at most one call on the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchToFoto, "method 'switchToFoto'");
    switchToFotoBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToFoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchToAudio, "method 'switchToAudio'");
    switchToAudioBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToAudio();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchToText, "method 'switchToText'");
    switchToTextBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToText();
      }
    });
    view = Utils.findRequiredView(source, R.id.cubeOptionsBtn, "method 'showCubeOptions'");
    cubeOptionsBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCubeOptions();
      }
    });
    view = Utils.findRequiredView(source, R.id.saveTextBtn, "method 'saveEditedCube'");
    saveTextBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveEditedCube();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelTextBtn, "method 'cancelCubeEdition'");
    cancelTextBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelCubeEdition();
      }
    });
  }

  @Override
  public void unbind() {
    EditCubeActivity target = this.target;
    // A second unbind, or one after a failed construction, stops here before touching any view
    // field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    // Removing each listener releases the anonymous class, which holds the activity; nulling the
    // field then drops the view itself.
    switchToVideoBtn.setOnClickListener(null);
    switchToVideoBtn = null;
    switchToFotoBtn.setOnClickListener(null);
    switchToFotoBtn = null;
    switchToAudioBtn.setOnClickListener(null);
    switchToAudioBtn = null;
    switchToTextBtn.setOnClickListener(null);
    switchToTextBtn = null;
    cubeOptionsBtn.setOnClickListener(null);
    cubeOptionsBtn = null;
    saveTextBtn.setOnClickListener(null);
    saveTextBtn = null;
    cancelTextBtn.setOnClickListener(null);
    cancelTextBtn = null;
  }
}
