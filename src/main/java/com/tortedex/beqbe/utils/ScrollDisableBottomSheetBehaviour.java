/*
 * Bottom sheet behavior that ignores the user's drags and flings. It declines nested scrolling,
 * returns false for both touch hooks so touches reach the child view, and leaves the two nested
 * scroll callbacks empty. All other sheet behavior is inherited unchanged.
 */
package com.tortedex.beqbe.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ScrollDisableBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

    public ScrollDisableBottomSheetBehaviour() {
        super();
    }

    /**
     * This constructor lets the behavior be named from layout XML.
     */
    public ScrollDisableBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout parent, V ch, View target, float velX, float velY, boolean consumed) {
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, V ch, View dChild, View target, int nestedScrollAxes, int type) {
        // Returning false means this behavior gets no nested pre-scroll, scroll or stop calls for
        // that gesture.
        return false;
    }

    @Override
    public void onStopNestedScroll(final CoordinatorLayout parent, final V child, final View target) {

    }

    @Override
    public void onNestedPreScroll(final CoordinatorLayout parent, final V child, final View target, final int dx, final int dy, final int[] consumed) {

    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        // Never intercepting leaves the sheet's own drag handling unused.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        return false;
    }
}
