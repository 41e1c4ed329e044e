/*
 * Binds the text-editing fragment's content and title fields from required ids and routes the
 * back, delete, cancel and save buttons to its methods. unbind nulls both fields, removes the four
 * listeners and throws if called a second time. Save calls updateIngText, which does nothing when
 * the content field is empty.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class EditIngredientTextFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which is how a second call is detected.
   */
  private EditIngredientTextFragment target;

  private View goBackView;

  private View delIngredientView;

  private View cancelBtnView;

  private View saveBtnView;

  public EditIngredientTextFragment_ViewBinding(final EditIngredientTextFragment target,
      View source) {
    this.target = target;

    View view;
    // The content field comes from ingContentEdit and the title from ingTitleEdit; a missing id or
    // a wrong type throws with the field named in the message.
    target.ingContent = Utils.findRequiredViewAsType(source, R.id.ingContentEdit, "field 'ingContent'", EditText.class);
    target.ingTitle = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitle'", EditText.class);
    view = Utils.findRequiredView(source, R.id.goBack, "method 'goBack'");
    goBackView = view;
    // Debounced, so a double tap runs goBack once.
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
    view = Utils.findRequiredView(source, R.id.saveBtn, "method 'updateIngText'");
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updateIngText();
      }
    });
  }

  @Override
  public void unbind() {
    EditIngredientTextFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.ingContent = null;
    target.ingTitle = null;

    // Dropping the listeners releases the views' references to the fragment.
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
