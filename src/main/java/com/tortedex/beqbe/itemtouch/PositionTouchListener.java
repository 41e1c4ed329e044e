/*
 * Turns a tap on a RecyclerView row into a year selection. Each intercepted event goes to a
 * gesture detector that answers true only through onSingleTapUp. When a tap ends over a child, its
 * adapter position is looked up in the adapter, which must be a YearAdapter, and the year is
 * stored and passed on. Returning false leaves touches to the list.
 */
package com.tortedex.beqbe.itemtouch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.YearAdapter;

public class PositionTouchListener implements RecyclerView.OnItemTouchListener {

    public interface PositionSelectListener {

        void onPositionSelected(int year);
    }
    private GestureDetectorCompat gestureDetector;
    /**
     * The last year reported; it is rewritten on every tap and read only for the callback.
     */
    private int selectedYear;
    private PositionSelectListener listener;

    public PositionTouchListener(Context context, final PositionSelectListener clickListener) {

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

            int index = rv.getChildAdapterPosition(childView);

            selectedYear = ((YearAdapter)rv.getAdapter()).getYear(index);

            listener.onPositionSelected(selectedYear);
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
