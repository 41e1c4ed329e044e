/*
 * Draws a mirrored vertical bar for each pixel column, sampling the frame gains of a
 * CheapSoundFile. Frames in the selection are painted in a different colour, and an optional
 * playback line is drawn. The setters only store state and call invalidate, and onDraw does all
 * the scaling. frameToPixel uses the same frames-per-pixel ratio, so callers can place markers on
 * the drawn wave.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tortedex.beqbe.model.CheapSoundFile;

/**
 * Draws the frame gains of a sound file across its width, the selected frames in another colour
 * and a line at the playback frame.
 */
public class WaveformView extends View {

  private final Paint wavePaint = new Paint();
  private final Paint selectedPaint = new Paint();
  private final Paint playbackPaint = new Paint();
  private CheapSoundFile soundFile;
  private int selectionStart;
  private int selectionEnd;
  /**
   * -1 means no playback line is drawn.
   */
  private int playbackFrame = -1;

  public WaveformView(Context context, AttributeSet attrs) {
    super(context, attrs);
    wavePaint.setColor(Color.GRAY);
    selectedPaint.setColor(Color.rgb(0x1f, 0xae, 0xe5));
    playbackPaint.setColor(Color.RED);
  }

  public void setSoundFile(CheapSoundFile soundFile) {
    this.soundFile = soundFile;
    selectionStart = 0;
    // A new file resets the selection to cover all its frames.
    selectionEnd = soundFile.getNumFrames();
    invalidate();
  }

  public void setSelection(int startFrame, int endFrame) {
    selectionStart = startFrame;
    selectionEnd = endFrame;
    invalidate();
  }

  public void setPlayback(int frame) {
    playbackFrame = frame;
    invalidate();
  }

  /** Frames per pixel of the drawn waveform, 0 before the file or the size is known. */
  public double framesPerPixel() {
    if (soundFile == null || getWidth() == 0) return 0;
    return (double) soundFile.getNumFrames() / getWidth();
  }

  public int frameToPixel(int frame) {
    double fpp = framesPerPixel();
    // 2000 frames over 500 px gives 4 frames per pixel, so frame 100 maps to x 25.
    return fpp == 0 ? 0 : (int) (frame / fpp);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    double fpp = framesPerPixel();
    if (fpp == 0) return;
    int[] gains = soundFile.getFrameGains();
    // Starts at 1 so an all-silent file doesn't divide by zero.
    int max = 1;
    for (int gain : gains) max = Math.max(max, gain);
    int center = getHeight() / 2;
    for (int x = 0; x < getWidth(); x++) {
      int frame = Math.min(gains.length - 1, (int) (x * fpp));
      // The half-height scales the gain to half the view: gain 300 of max 600 in a 200 px view
      // gives 50 px on each side of centre 100. The long cast keeps the product from overflowing
      // int.
      int half = (int) ((long) gains[frame] * center / max);
      // The selection end is exclusive.
      Paint paint = frame >= selectionStart && frame < selectionEnd ? selectedPaint : wavePaint;
      canvas.drawLine(x, center - half, x, center + half + 1, paint);
    }
    if (playbackFrame >= 0) {
      int x = frameToPixel(playbackFrame);
      canvas.drawLine(x, 0, x, getHeight(), playbackPaint);
    }
  }
}
