/*
 * Binds an IngVideoViewHolder to the video ingredient row, which shares its view ids with the
 * image row. The thumbnail and the title call onIngImageClicked, the swipe container is a plain
 * field, and the delete area calls onIngDeleted, all through debounced listeners. unbind nulls the
 * three holder fields, detaches the three listeners and throws if it runs twice.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;

public class EditCubeIngredientsAdapter$IngVideoViewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the binding as spent.
   */
  private EditCubeIngredientsAdapter.IngVideoViewHolder target;

  private View ingredientTitleView;

  private View thumbView;

  private View deleteView;

  public EditCubeIngredientsAdapter$IngVideoViewHolder_ViewBinding(
      final EditCubeIngredientsAdapter.IngVideoViewHolder target, View source) {
    this.target = target;

    View view;
    // Required here, so the video layout must contain cubeIngImg; the holder loads a preview image
    // into it.
    view = Utils.findRequiredView(source, R.id.cubeIngImg, "field 'thumb' and method 'onIngImageClicked'");
    target.thumb = Utils.castView(view, R.id.cubeIngImg, "field 'thumb'", AppCompatImageView.class);
    thumbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
    // Field only; the adapter binds swipe state to it for each row it shows.
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
    // Title taps reach the same handler as the thumbnail.
    view = Utils.findRequiredView(source, R.id.ingredientTitle, "field 'ingredientTitle' and method 'onIngImageClicked'");
    target.ingredientTitle = Utils.castView(view, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
    ingredientTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
    // Delete area is method-only; its view is kept just so unbind can clear the listener.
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
    EditCubeIngredientsAdapter.IngVideoViewHolder target = this.target;
    // Throws if bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumb = null;
    target.swipeLayout = null;
    target.ingredientTitle = null;

    // Listeners are detached before the references are dropped, so the views stop holding the
    // holder.
    thumbView.setOnClickListener(null);
    thumbView = null;
    ingredientTitleView.setOnClickListener(null);
    ingredientTitleView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
