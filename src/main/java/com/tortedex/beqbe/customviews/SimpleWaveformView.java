/*
 * Gives WaveformView's setSoundFile a second name. Drawing, selection and playback all come from
 * the parent class.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.tortedex.beqbe.model.CheapSoundFile;

/**
 * Static waveform preview of an audio ingredient.
 */
public class SimpleWaveformView extends WaveformView {

  public SimpleWaveformView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAudioFile(CheapSoundFile soundFile) {
    setSoundFile(soundFile);
  }
}
