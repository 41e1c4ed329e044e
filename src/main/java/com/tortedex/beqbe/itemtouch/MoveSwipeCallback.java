/*
 * Lets a RecyclerView reorder rows by long-press vertical drag. ItemTouchHelper calls onMove with
 * the dragged and target holders, and their adapter positions go to the MoveListener. Swipe flags
 * of zero mean no swipe ever starts.
 */
package com.tortedex.beqbe.itemtouch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MoveSwipeCallback extends ItemTouchHelper.Callback {

    private final MoveListener moveListener;

    public MoveSwipeCallback(MoveListener listener) {

        moveListener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // The listener's result is ignored; returning true tells ItemTouchHelper that the item now
        // occupies the target's position.
        moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Solo arrastre vertical, sin swipe
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

        final int swipeFlags = 0;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {

        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {

        return true;
    }
}
