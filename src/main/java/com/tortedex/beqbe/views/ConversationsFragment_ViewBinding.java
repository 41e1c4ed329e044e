/*
 * Connects ConversationsFragment's list and swipe-refresh container to its fields, and clears them
 * in unbind. Both views are required, so a missing id fails at bind time. There are no click
 * listeners to detach, and a second call to unbind throws IllegalStateException.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class ConversationsFragment_ViewBinding implements Unbinder {
    private ConversationsFragment target;

    public ConversationsFragment_ViewBinding(ConversationsFragment target, View source) {
        this.target = target;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.alertsRecyclerView, "field 'recyclerView'", RecyclerView.class);
        target.mySwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.alertsSwipe, "field 'mySwipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
        // The target is read before the field is nulled, so the fragment's view fields can still
        // be cleared.
        ConversationsFragment bound_target_copy = this.target;
        if (bound_target_copy == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        bound_target_copy.recyclerView = null;
        bound_target_copy.mySwipeRefreshLayout = null;
    }
}
