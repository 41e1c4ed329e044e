/*
 * Turns a tap on a RecyclerView row into a filter selection. Every touch reaches
 * onInterceptTouchEvent, which feeds it to a gesture detector whose only true-returning callback
 * is onSingleTapUp. When that fires over a child, the child's adapter position picks a
 * ThumbnailItem from the adapter, which must be a ThumbnailAdapter, and its filter goes to the
 * listener. Returning false keeps scrolling and the rows' own touch handling working.
 */
package com.tortedex.beqbe.itemtouch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.zomato.photofilters.imageprocessors.Filter;

public class FilterTouchListener implements RecyclerView.OnItemTouchListener {

    public interface FilterSelectListener {

        void onFilterSelected(Filter filter);
    }
    private GestureDetectorCompat gestureDetector;
    private FilterSelectListener listener;

    public FilterTouchListener(Context context, final FilterSelectListener clickListener) {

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

        // Because of the short-circuit order, the detector only sees events that land on a row
        // while a listener is set.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {

            int index = rv.getChildAdapterPosition(childView);

            ThumbnailItem item = ((ThumbnailAdapter) rv.getAdapter()).getItem(index);

            listener.onFilterSelected(item.filter);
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
