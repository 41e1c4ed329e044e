/*
 * Binds an EditCubeHeaderViewHolder to the header row. It fills the image, the title and subtitle
 * labels and their EditText counterparts. Debounced clicks on a label call the holder method that
 * switches that label into edit mode, while both the image area and its caption call
 * onSelectCubeImageClicked. All lookups are required, so a header layout missing any id fails when
 * the holder is created. unbind clears the holder's fields and the four click listeners. The
 * holder adds its own focus and text listeners to the EditTexts after this constructor runs, and
 * unbind leaves those in place.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class EditCubeIngredientsAdapter$EditCubeHeaderViewHolder_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the binding as already released.
   */
  private EditCubeIngredientsAdapter.EditCubeHeaderViewHolder target;

  private View selectCubeImageView;

  private View cubeTitleView;

  private View cubeSubtitleView;

  private View selectCubeImageTitleView;

  public EditCubeIngredientsAdapter$EditCubeHeaderViewHolder_ViewBinding(
      final EditCubeIngredientsAdapter.EditCubeHeaderViewHolder target, View source) {
    this.target = target;

    View view;
    // The image and both EditTexts are fields only; no click handler is attached to them here.
    target.cubeImage = Utils.findRequiredViewAsType(source, R.id.cubeImage, "field 'cubeImage'", AppCompatImageView.class);
    // The description string only feeds the exception message raised when the id is missing.
    view = Utils.findRequiredView(source, R.id.cubeTitle, "field 'cubeTitle' and method 'onCubeTitleClicked'");
    target.cubeTitle = Utils.castView(view, R.id.cubeTitle, "field 'cubeTitle'", TextView.class);
    cubeTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCubeTitleClicked();
      }
    });
    target.cubeTitleEdit = Utils.findRequiredViewAsType(source, R.id.cubeTitleEdit, "field 'cubeTitleEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.cubeSubTitle, "field 'cubeSubtitle' and method 'onCubeSubtitleClicked'");
    target.cubeSubtitle = Utils.castView(view, R.id.cubeSubTitle, "field 'cubeSubtitle'", TextView.class);
    cubeSubtitleView = view;
    // The subtitle label's tap hides the label and shows cubeSubtitleEdit through the holder, so
    // the two views act as one toggle.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCubeSubtitleClicked();
      }
    });
    target.cubeSubtitleEdit = Utils.findRequiredViewAsType(source, R.id.cubeSubTitleEdit, "field 'cubeSubtitleEdit'", EditText.class);
    // selectCubeImage and selectCubeImageTitle are separate tap targets leading to the same
    // handler, so either one starts image selection.
    view = Utils.findRequiredView(source, R.id.selectCubeImage, "method 'onSelectCubeImageClicked'");
    selectCubeImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectCubeImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.selectCubeImageTitle, "method 'onSelectCubeImageClicked'");
    selectCubeImageTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectCubeImageClicked();
      }
    });
  }

  @Override
  public void unbind() {
    EditCubeIngredientsAdapter.EditCubeHeaderViewHolder target = this.target;
    // Throws on a repeated call; target is nulled before the fields, so any later call is rejected
    // at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cubeImage = null;
    target.cubeTitle = null;
    target.cubeTitleEdit = null;
    target.cubeSubtitle = null;
    target.cubeSubtitleEdit = null;

    // Each stored view loses its listener before the reference is dropped, releasing the holder
    // captured by that listener.
    cubeTitleView.setOnClickListener(null);
    cubeTitleView = null;
    cubeSubtitleView.setOnClickListener(null);
    cubeSubtitleView = null;
    selectCubeImageView.setOnClickListener(null);
    selectCubeImageView = null;
    selectCubeImageTitleView.setOnClickListener(null);
    selectCubeImageTitleView = null;
  }
}
