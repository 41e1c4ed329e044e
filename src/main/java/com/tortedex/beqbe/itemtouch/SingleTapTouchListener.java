/*
 * Reports the adapter position of a tapped RecyclerView row to a PositionListener. A platform
 * GestureDetector sees each intercepted event and returns true only when onSingleTapUp fires,
 * which is when the callback runs for the child under the touch. Returning false leaves all
 * touches to the list and its rows.
 */
package com.tortedex.beqbe.itemtouch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SingleTapTouchListener implements RecyclerView.OnItemTouchListener {

    private PositionListener listener;
    private GestureDetector gestureDetector;

    public SingleTapTouchListener(Context context, RecyclerView recyclerView, final PositionListener positionListener){
        this.listener = positionListener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

             @Override
             public boolean onSingleTapUp(MotionEvent e){
                 return true;
             }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e){

        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());

        // When the touch is outside every child, the detector is not fed that event, because the
        // null check runs first.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {

            int currentPosition = recyclerView.getChildAdapterPosition(childView);

            listener.onItemClick(currentPosition);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e){

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept){

    }
}
