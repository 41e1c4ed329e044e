/*
 * Connects CubeFragmentAudio's fields to views in its inflated layout and routes four button
 * clicks to its methods: record to toggleRecording, play to togglePlaying, save to selectAudio and
 * cancel to closeActivity. The constructor looks up each view by id and fails if one is missing or
 * of the wrong type, and unbind reverses every assignment. This is the Unbinder the fragment gets
 * from ButterKnife.bind and releases in onDestroyView.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class CubeFragmentAudio_ViewBinding implements Unbinder {
  private CubeFragmentAudio target;

  /**
   * The clicked views are kept here so unbind can still detach their listeners after the fragment
   * fields are cleared.
   */
  private View viewSaveBtn;

  private View viewRecord;

  private View viewPlay;

  private View viewCancelBtn;

  /**
   * findRequiredView throws when an id is absent, so the layout must contain all seven ids looked
   * up here.
   */
  public CubeFragmentAudio_ViewBinding(final CubeFragmentAudio target, View source) {
    this.target = target;

    View view;
    target.timerView = Utils.findRequiredViewAsType(source, R.id.timer, "field 'timerView'", TextView.class);
    target.contentLayout = Utils.findRequiredViewAsType(source, R.id.content, "field 'contentLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.record, "field 'recordView' and method 'toggleRecording'");
    target.recordView = Utils.castView(view, R.id.record, "field 'recordView'", AppCompatImageButton.class);
    viewRecord = view;
    // DebouncingOnClickListener ignores clicks that arrive before its re-enable task runs on the
    // main thread, so a quick double tap reaches toggleRecording once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleRecording();
      }
    });
    view = Utils.findRequiredView(source, R.id.play, "field 'playView' and method 'togglePlaying'");
    target.playView = Utils.castView(view, R.id.play, "field 'playView'", AppCompatImageButton.class);
    viewPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.togglePlaying();
      }
    });
    view = Utils.findRequiredView(source, R.id.saveBtn, "field 'saveBtn' and method 'selectAudio'");
    target.saveBtn = Utils.castView(view, R.id.saveBtn, "field 'saveBtn'", AppCompatImageButton.class);
    viewSaveBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectAudio();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelBtn, "field 'cancelBtn' and method 'closeActivity'");
    target.cancelBtn = Utils.castView(view, R.id.cancelBtn, "field 'cancelBtn'", AppCompatImageButton.class);
    viewCancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeActivity();
      }
    });
    target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CubeFragmentAudio target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timerView = null;
    target.contentLayout = null;
    target.recordView = null;
    target.playView = null;
    target.saveBtn = null;
    target.cancelBtn = null;
    target.footerParent = null;

    viewRecord.setOnClickListener(null);
    viewRecord = null;
    viewPlay.setOnClickListener(null);
    viewPlay = null;
    viewSaveBtn.setOnClickListener(null);
    viewSaveBtn = null;
    viewCancelBtn.setOnClickListener(null);
    viewCancelBtn = null;
  }
}
