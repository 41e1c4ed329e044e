/*
 * Wires CubeOptionsFragment to its inflated layout. The constructor looks up eleven fields by id
 * and attaches debounced click listeners that call the fragment's handlers; unbind undoes both.
 * Four views serve as both field and click target, five are click targets only, and both image
 * selectors open the same chooser. Each clickable view is kept in its own field only so unbind can
 * detach its listener.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

import me.kaede.tagview.TagView;

public class CubeOptionsFragment_ViewBinding implements Unbinder {
  private CubeOptionsFragment target;

  private View categoryCheckView;

  private View cardDeleteCubeView;

  private View cubeTitleView;

  private View cubeSubtitleView;

  private View bodyParentView;

  private View selectCubeImageView;

  private View selectCubeImageTitleView;

  private View cancelBtnView;

  private View saveBtnView;

  /**
   * Must run after inflation and before any handler runs, since onCreateView and the handlers
   * dereference the fields set here.
   */
  public CubeOptionsFragment_ViewBinding(final CubeOptionsFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.tagView = Utils.findRequiredViewAsType(source, R.id.tagview, "field 'tagView'", TagView.class);
    // For views that are both field and click target, the view is found once, cast to the field's
    // type, and kept for unbind. A wrong type fails here with the description naming the field.
    view = Utils.findRequiredView(source, R.id.categoryCheck, "field 'categoryCheck' and method 'onCheckedChanged'");
    target.categoryCheck = Utils.castView(view, R.id.categoryCheck, "field 'categoryCheck'", CheckedTextView.class);
    categoryCheckView = view;
    // A CheckedTextView does not toggle on click by itself, so onCheckedChanged does the flipping.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckedChanged();
      }
    });
    target.cubeImage = Utils.findRequiredViewAsType(source, R.id.cubeImage, "field 'cubeImage'", AppCompatImageView.class);
    target.cardCubeTitle = Utils.findRequiredViewAsType(source, R.id.cardCubeTitle, "field 'cardCubeTitle'", CardView.class);
    view = Utils.findRequiredView(source, R.id.cardDeleteCube, "field 'cardDeleteCube' and method 'onDeleteCubeClicked'");
    target.cardDeleteCube = Utils.castView(view, R.id.cardDeleteCube, "field 'cardDeleteCube'", CardView.class);
    cardDeleteCubeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteCubeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.cubeTitle, "field 'cubeTitle' and method 'onCubeTitleClicked'");
    target.cubeTitle = Utils.castView(view, R.id.cubeTitle, "field 'cubeTitle'", TextView.class);
    cubeTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCubeTitleClicked();
      }
    });
    target.cubeTitleEdit = Utils.findRequiredViewAsType(source, R.id.cubeTitleEdit, "field 'cubeTitleEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.cubeSubTitle, "field 'cubeSubtitle' and method 'onCubeSubtitleClicked'");
    target.cubeSubtitle = Utils.castView(view, R.id.cubeSubTitle, "field 'cubeSubtitle'", TextView.class);
    cubeSubtitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCubeSubtitleClicked();
      }
    });
    target.cubeSubtitleEdit = Utils.findRequiredViewAsType(source, R.id.cubeSubTitleEdit, "field 'cubeSubtitleEdit'", EditText.class);
    target.cubeTagsEdit = Utils.findRequiredViewAsType(source, R.id.cubeTagsEdit, "field 'cubeTagsEdit'", EditText.class);
    // The clicked container itself is passed on, so its window token is the one used to hide the
    // keyboard.
    view = Utils.findRequiredView(source, R.id.bodyParent, "method 'closeKyBoardInput'");
    bodyParentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeKyBoardInput(v);
      }
    });
    // The image and its caption both start the same chooser through onSelectCubeImageClicked.
    view = Utils.findRequiredView(source, R.id.selectCubeImage, "method 'onSelectCubeImageClicked'");
    selectCubeImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectCubeImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.selectCubeImageTitle, "method 'onSelectCubeImageClicked'");
    selectCubeImageTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectCubeImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelBtn, "method 'onCancelOptionsButtonClicked'");
    cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelOptionsButtonClicked();
      }
    });
    // A second tap that arrives before the first has been handled is dropped, so one burst of taps
    // hands the cube to the listener once.
    view = Utils.findRequiredView(source, R.id.saveBtn, "method 'onSaveOptionsButtonClicked'");
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveOptionsButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CubeOptionsFragment target = this.target;
    // Unbinding twice throws; the fragment's onDestroyView calls this once for each onCreateView.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these are null, the fragment must not touch its view fields until the next onCreateView
    // binds them again.
    target.recyclerView = null;
    target.tagView = null;
    target.categoryCheck = null;
    target.cubeImage = null;
    target.cardCubeTitle = null;
    target.cardDeleteCube = null;
    target.cubeTitle = null;
    target.cubeTitleEdit = null;
    target.cubeSubtitle = null;
    target.cubeSubtitleEdit = null;
    target.cubeTagsEdit = null;

    // Removing each listener breaks the link from the views back to the fragment.
    categoryCheckView.setOnClickListener(null);
    categoryCheckView = null;
    cardDeleteCubeView.setOnClickListener(null);
    cardDeleteCubeView = null;
    cubeTitleView.setOnClickListener(null);
    cubeTitleView = null;
    cubeSubtitleView.setOnClickListener(null);
    cubeSubtitleView = null;
    bodyParentView.setOnClickListener(null);
    bodyParentView = null;
    selectCubeImageView.setOnClickListener(null);
    selectCubeImageView = null;
    selectCubeImageTitleView.setOnClickListener(null);
    selectCubeImageTitleView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
  }
}
