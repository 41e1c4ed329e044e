/*
 * Wires a DefaultViewHolder to its row layout. The constructor looks up the swipe container, the
 * title and an optional thumbnail, and stores them on the holder. It attaches debounced click
 * listeners that call the holder's onIngImageClicked and onIngDeleted. The views that received
 * listeners are kept in fields so unbind can detach those listeners and null the holder's view
 * fields, after which the binding is spent.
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

public class EditCubeIngredientsAdapter$DefaultViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled in; unbind sets it to null, which is how a second unbind call is detected.
   */
  private EditCubeIngredientsAdapter.DefaultViewHolder target;

  /**
   * Views that got click listeners are remembered only so unbind can remove those listeners later.
   */
  private View ingredientTitleView;

  private View deleteView;

  private View thumbView;

  public EditCubeIngredientsAdapter$DefaultViewHolder_ViewBinding(
      final EditCubeIngredientsAdapter.DefaultViewHolder target, View source) {
    this.target = target;

    View view;
    // Required lookups throw IllegalStateException when the id is absent from the layout, so a
    // layout change fails as soon as the holder is created.
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
    view = Utils.findRequiredView(source, R.id.ingredientTitle, "field 'ingredientTitle'");
    target.ingredientTitle = Utils.castView(view, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
    ingredientTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIngImageClicked();
      }
    });
    // Unlike the other lookups this one tolerates absence: findViewById may return null, thumb
    // then stays null, and DefaultViewHolder.bind returns early on a null thumb.
    view = source.findViewById(R.id.cubeIngImg);
    target.thumb = Utils.castView(view, R.id.cubeIngImg, "field 'thumb'", AppCompatImageView.class);
    // A listener is attached, and thumbView recorded, only when the view exists; unbind mirrors
    // this with its own null check.
    if (view != null) {
      thumbView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onIngImageClicked();
        }
      });
    }
    // The delete area is bound to a method only; the holder keeps no field for it.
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
    EditCubeIngredientsAdapter.DefaultViewHolder target = this.target;
    // A second unbind finds target already null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeLayout = null;
    target.ingredientTitle = null;
    target.thumb = null;

    // Detaching listeners drops the anonymous classes' captured reference to the holder, so the
    // views no longer keep it reachable.
    ingredientTitleView.setOnClickListener(null);
    ingredientTitleView = null;
    if (thumbView != null) {
      thumbView.setOnClickListener(null);
      thumbView = null;
    }
    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
