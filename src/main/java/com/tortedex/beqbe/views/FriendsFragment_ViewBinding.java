/*
 * Looks up the recycler and swipe-refresh views by id in an inflated layout and assigns them to
 * FriendsFragment's package-private fields. unbind nulls both fields and the stored fragment, so a
 * second unbind throws.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class FriendsFragment_ViewBinding implements Unbinder {
  private FriendsFragment fragment;

  public FriendsFragment_ViewBinding(FriendsFragment fragment, View source) {
    this.fragment = fragment;

    // findRequiredViewAsType fails if the id is absent or the view has another type.
    fragment.recyclerView = Utils.findRequiredViewAsType(source, R.id.alertsRecyclerView, "field 'recyclerView'", RecyclerView.class);
    fragment.mySwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.alertsSwipe, "field 'mySwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    FriendsFragment fragment = this.fragment;
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.recyclerView = null;
    fragment.mySwipeRefreshLayout = null;
  }
}
