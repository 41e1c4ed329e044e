/*
 * Turns touches on an image view into horizontal drag steps sent to a listener, and treats a press
 * with no movement as a click.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A marker on the waveform: dragging it reports the horizontal movement, a tap is a click.
 */
public class MarkerView extends AppCompatImageView {

  public interface MarkerListener {
    void markerMoved(MarkerView marker, float dx);
  }

  private MarkerListener listener;
  private float lastX;
  private boolean dragged;

  public MarkerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(MarkerListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Raw screen coordinates keep the deltas correct even though the marker moves under the
        // finger.
        lastX = event.getRawX();
        dragged = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        dragged = true;
        // Reports the step since the last event: moving from 100 to 112 gives dx 12. Any move,
        // however small, counts as a drag and cancels the click.
        if (listener != null) listener.markerMoved(this, event.getRawX() - lastX);
        lastX = event.getRawX();
        return true;
      case MotionEvent.ACTION_UP:
        // performClick is called only for a press with no move events, so drags don't trigger the
        // click.
        if (!dragged) performClick();
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
