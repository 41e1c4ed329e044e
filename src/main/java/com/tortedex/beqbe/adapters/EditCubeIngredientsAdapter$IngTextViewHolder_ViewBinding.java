/*
 * Binds an IngTextViewHolder to the text ingredient row. The title, the content text and the
 * surrounding ingTextParent container all call onIngImageClicked, so a tap anywhere on the text
 * body reaches the same handler. The delete area calls onIngDeleted. Four views carry debounced
 * listeners, and unbind detaches all four after nulling the holder's three view fields. unbind
 * throws if the binding was already released.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;

public class EditCubeIngredientsAdapter$IngTextViewHolder_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; a null target means the binding was already released.
   */
  private EditCubeIngredientsAdapter.IngTextViewHolder target;

  private View ingredientTitleView;

  private View ingredientContentView;

  private View deleteView;

  /**
   * Container view kept only for removing its listener in unbind; the holder has no field for it.
   */
  private View ingTextParentView;

  public EditCubeIngredientsAdapter$IngTextViewHolder_ViewBinding(
      final EditCubeIngredientsAdapter.IngTextViewHolder target, View source) {
    this.target = target;

    View view;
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
    // The content view is both a field the holder fills with formatted text and a tap target for
    // the same handler as the title.
    view = Utils.findRequiredView(source, R.id.ingredientContent, "field 'ingredientContent' and method 'onIngImageClicked'");
    target.ingredientContent = Utils.castView(view, R.id.ingredientContent, "field 'ingredientContent'", TextView.class);
    ingredientContentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_layout, "method 'onIngDeleted'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngDeleted();
      }
    });
    // Bound by method only, widening the tap area beyond the two text views.
    view = Utils.findRequiredView(source, R.id.ingTextParent, "method 'onIngImageClicked'");
    ingTextParentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
  }

  @Override
  public void unbind() {
    EditCubeIngredientsAdapter.IngTextViewHolder target = this.target;
    // A second unbind throws here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeLayout = null;
    target.ingredientTitle = null;
    target.ingredientContent = null;

    // All four listeners are removed, matching the four attached in the constructor.
    ingredientTitleView.setOnClickListener(null);
    ingredientTitleView = null;
    ingredientContentView.setOnClickListener(null);
    ingredientContentView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    ingTextParentView.setOnClickListener(null);
    ingTextParentView = null;
  }
}
