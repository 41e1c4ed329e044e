/*
 * Lets the front child be dragged horizontally between closed (no offset) and open (shifted left
 * by the back child's width). On release it snaps to whichever state is nearer. Touches are only
 * watched in onInterceptTouchEvent until a horizontal move passes the touch slop. After that this
 * layout takes the gesture and onTouchEvent moves the front view. Each state change is reported to
 * an optional listener.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose front view (second child) slides left to reveal the view behind it (first child).
 */
public class SwipeRevealLayout extends FrameLayout {

    interface StateListener {
        void onStateChanged(boolean opened);
    }

    /**
     * Package-visible so a binder in the same package can swap it without going through setOpened.
     */
    StateListener stateListener;
    private final int touchSlop;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float startTranslation;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View front() {
        return getChildAt(1);
    }

    private int revealWidth() {
        return getChildAt(0).getWidth();
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean open) {
        opened = open;
        // The listener is told even when the state hasn't changed, as when a row is reopened on
        // bind.
        front().setTranslationX(open ? -revealWidth() : 0);
        if (stateListener != null) stateListener.onStateChanged(open);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplied after layout, because the back child's width is only known once it has been
        // laid out.
        front().setTranslationX(opened ? -revealWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = front().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is checked, so a vertical move within the slop still
                // counts.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Stops the scrolling parent from taking the gesture once this row has claimed
                    // it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Returning true from here on sends the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float x = startTranslation + ev.getX() - downX;
                // Clamped between -revealWidth and 0. With a 120 px back view, starting closed and
                // dragging 200 px left gives -200, which is held at -120.
                front().setTranslationX(Math.max(-revealWidth(), Math.min(0, x)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past halfway opens. With a 120 px back view, -70 opens and -50 closes.
                setOpened(front().getTranslationX() < -revealWidth() / 2f);
                break;
        }
        return true;
    }
}
