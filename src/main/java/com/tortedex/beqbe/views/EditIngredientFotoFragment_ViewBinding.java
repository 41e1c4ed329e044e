/*
 * Binds the photo-editing fragment to its layout. The constructor fills the fragment's crop view,
 * filter list, title field and two container fields from required ids, and routes six button
 * clicks to fragment methods. unbind clears those fields and listeners. The save button is wired
 * to cropImage, so saving starts the asynchronous crop rather than writing a file directly. unbind
 * is allowed once; a repeated call throws IllegalStateException.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class EditIngredientFotoFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind to mark the binding as released.
   */
  private EditIngredientFotoFragment target;

  /**
   * Button views kept only so unbind can detach their click listeners.
   */
  private View goBackView;

  private View delIngredientView;

  private View cancelBtnView;

  private View saveBtnView;

  private View rotateLeftView;

  private View rotateRightView;

  public EditIngredientFotoFragment_ViewBinding(final EditIngredientFotoFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the view has a different type,
    // and the error message names the field.
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropView'", CropImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.imagesFiltered, "field 'recyclerView'", RecyclerView.class);
    target.ingTitleEdit = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitleEdit'", EditText.class);
    target.cardCropImageview = Utils.findRequiredViewAsType(source, R.id.cardCropImageview, "field 'cardCropImageview'", CardView.class);
    target.cropImageViewParent = Utils.findRequiredViewAsType(source, R.id.cropImageViewParent, "field 'cropImageViewParent'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.goBack, "method 'goBack'");
    goBackView = view;
    // Clicks go through a debouncing listener, so a quick double tap calls the fragment method
    // once.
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
    // saveBtn triggers cropImage, and the result is reported later from the crop completion
    // listener.
    view = Utils.findRequiredView(source, R.id.saveBtn, "method 'cropImage'");
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cropImage();
      }
    });
    // The rotate buttons call rotateLeft and rotateRight, which also swap the crop view's width
    // and height.
    view = Utils.findRequiredView(source, R.id.rotateLeft, "method 'rotateLeft'");
    rotateLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rotateLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.rotateRight, "method 'rotateRight'");
    rotateRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rotateRight();
      }
    });
  }

  @Override
  public void unbind() {
    EditIngredientFotoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these fields are nulled, fragment code that touches the views must run only between
    // onCreateView and onDestroyView.
    target.mCropView = null;
    target.recyclerView = null;
    target.ingTitleEdit = null;
    target.cardCropImageview = null;
    target.cropImageViewParent = null;

    goBackView.setOnClickListener(null);
    goBackView = null;
    delIngredientView.setOnClickListener(null);
    delIngredientView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
    rotateLeftView.setOnClickListener(null);
    rotateLeftView = null;
    rotateRightView.setOnClickListener(null);
    rotateRightView = null;
  }
}
