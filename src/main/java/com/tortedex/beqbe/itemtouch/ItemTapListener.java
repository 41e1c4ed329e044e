/*
 * Reports the adapter position of a tapped RecyclerView row to an ItemClickListener. Each
 * intercepted event goes to a gesture detector that answers true only through onSingleTapUp, so
 * the callback fires when a tap ends over a child. Returning false leaves all touches to the list
 * and its rows.
 */
package com.tortedex.beqbe.itemtouch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTapListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {

        void onItemClick(int position);
    }
    private GestureDetectorCompat gestureDetector;
    private ItemClickListener listener;

    public ItemTapListener(Context context, final ItemClickListener clickListener) {

        this.listener = clickListener;

        this.gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {

            // getChildAdapterPosition gives the position in the adapter's data, which can differ
            // from the child's index among the visible views.
            int index = rv.getChildAdapterPosition(childView);

            listener.onItemClick(index);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
