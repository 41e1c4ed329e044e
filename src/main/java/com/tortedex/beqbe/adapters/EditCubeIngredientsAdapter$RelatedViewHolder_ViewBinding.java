/*
 * Binds a RelatedViewHolder to the related-cubes row. Only the delete area is clickable here,
 * calling the holder's onIngDeleted. The title and the nested RecyclerView are display fields that
 * the holder fills in its own bind. unbind nulls the three fields, removes the one listener and
 * throws if called twice.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;

public class EditCubeIngredientsAdapter$RelatedViewHolder_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value means the binding is spent.
   */
  private EditCubeIngredientsAdapter.RelatedViewHolder target;

  private View deleteView;

  public EditCubeIngredientsAdapter$RelatedViewHolder_ViewBinding(
      final EditCubeIngredientsAdapter.RelatedViewHolder target, View source) {
    this.target = target;

    View view;
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
    target.ingredientTitle = Utils.findRequiredViewAsType(source, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
    // The nested RecyclerView is a plain field; taps on its items are handled by the adapter the
    // holder installs.
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler'", RecyclerView.class);
    // The only listener in this binding, so deleteView is the only view stored.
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
    EditCubeIngredientsAdapter.RelatedViewHolder target = this.target;
    // Throws when the bindings were already cleared by an earlier call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeLayout = null;
    target.ingredientTitle = null;
    target.recycler = null;

    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
