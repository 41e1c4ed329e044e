/*
 * Turns touches on a view into drags and taps for a DimensionListener. On down it records the
 * finger's offset from the joystick's FrameLayout margins, and each move reports new margins that
 * keep that grip point under the finger. An up or cancel with no move beyond 10 px in either axis
 * is reported as a tap instead.
 */
package com.tortedex.beqbe.helpers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tortedex.beqbe.itemtouch.DimensionListener;

public class JoystickTouchListener implements View.OnTouchListener {

    private int offsetX;
    private int offsetY;
    private boolean isTap;
    private float startX;
    private float startY;
    private DimensionListener moveListener;
    private RelativeLayout joystickView;

    public JoystickTouchListener(DimensionListener moveListener, RelativeLayout joystickView) {
        this.moveListener = moveListener;
        this.joystickView = joystickView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                FrameLayout.LayoutParams lParams = null;
                if (joystickView != null) {
                    lParams = (FrameLayout.LayoutParams) joystickView.getLayoutParams();
                }
                if (lParams != null) {
                    // Example: a down at X 500 over leftMargin 300 gives offsetX 200, and a later
                    // move to X 560 reports leftMargin 360.
                    offsetX = X - lParams.leftMargin;
                    offsetY = Y - lParams.topMargin;
                }
                isTap = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel that never moved past the threshold also counts as a tap.
                if (isTap) {
                    // click
                    if (moveListener != null) {
                        moveListener.onTap();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTap) {
                    // Uses screen coordinates against the down point, as the view follows the
                    // finger; crossing 10 px in either axis ends the click.
                    if (Math.abs(startX - event.getRawX()) > 10 || Math.abs(startY - event.getRawY()) > 10) {
                        // moved too far to count as a click
                        isTap = false;
                    }
                }

                int topMargin = Y - offsetY;
                int leftMargin = X - offsetX;

                if (moveListener != null) {
                    moveListener.onMove(topMargin, leftMargin);
                }

                break;
        }
        return true;
    }
}
