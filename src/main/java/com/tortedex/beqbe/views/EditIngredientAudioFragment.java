/*
 * Trims an audio file. The file is decoded once into a CheapSoundFile, and the selection is kept
 * as a start and an end frame. Marker drags turn pixel offsets into frame offsets, clamp them and
 * call updateDisplay, which redraws both waveforms and repositions the markers. Playback runs a
 * MediaPlayer on the whole file, seeking to the start frame, while a 50 ms main-thread tick moves
 * the playback cursor and stops at the end frame. Saving writes the selected frame range to a new
 * file in the app's files directory and hands the title and path to the host. The host must
 * implement AudioResultListener, or onAttach throws. If decoding fails, mSoundFile stays null:
 * drags, play and save then return early.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.MarkerView;
import com.tortedex.beqbe.customviews.WaveformView;
import com.tortedex.beqbe.itemtouch.MenuListener;
import com.tortedex.beqbe.model.CheapSoundFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Audio trimmer: the waveform with a start and an end marker, playback of the selection, and the
 * selected frames saved as a new WAV handed back with the title.
 */
public class EditIngredientAudioFragment extends Fragment implements MarkerView.MarkerListener {

  MarkerView mStartMarker;
  MarkerView mEndMarker;
  WaveformView mWaveformView;
  WaveformView mWaveformViewPlay;
  TextView mInfo;
  TextView textTimeSelection;
  AppCompatImageView mPlayButton;
  EditText ingTitleEdit;

  private Unbinder unbinder;
  private AudioResultListener listener;
  private String filePath;
  private String title;
  private CheapSoundFile mSoundFile;
  /**
   * Together with mEndFrame, markerMoved keeps 0 ≤ mStartFrame ≤ mEndFrame ≤ the number of frames.
   */
  private int mStartFrame;
  private int mEndFrame;
  private MediaPlayer mPlayer;
  /**
   * The position in milliseconds at which the playback tick stops the player.
   */
  private int mPlayEndMsec;
  /**
   * Bound to the main looper, so playbackTick runs on the UI thread and can touch the views.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  public interface AudioResultListener extends MenuListener {
    void returnAudio(String title, String filePath);
  }

  public static EditIngredientAudioFragment newInstance(String filePath, String title) {
    EditIngredientAudioFragment fragment = new EditIngredientAudioFragment();
    Bundle args = new Bundle();
    args.putString("file_path", filePath);
    args.putString("titulo", title);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      filePath = getArguments().getString("file_path");
      title = getArguments().getString("titulo");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_ingredient_audio, container, false);
    unbinder = ButterKnife.bind(this, view);
    if (!TextUtils.isEmpty(title)) {
      ingTitleEdit.setText(title);
    }
    mStartMarker.setListener(this);
    mEndMarker.setListener(this);
    try {
      // On a decoding failure only the toast runs, and mSoundFile stays null.
      mSoundFile = CheapSoundFile.createNoExt(filePath, null);
      mStartFrame = 0;
      // The selection starts as the whole file.
      mEndFrame = mSoundFile.getNumFrames();
      mWaveformView.setSoundFile(mSoundFile);
      mWaveformViewPlay.setSoundFile(mSoundFile);
      mInfo.setText(formatTime(mEndFrame));
    } catch (IOException | CheapSoundFile.InvalidInputException e) {
      Toast.makeText(getContext(), R.string.error_audio_file, Toast.LENGTH_LONG).show();
    }
    // Marker positions depend on the waveform's pixel width, so they are recomputed after every
    // layout. The call just below may run before the view has been measured.
    mWaveformView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        updateDisplay();
      }
    });
    updateDisplay();
    return view;
  }

  @Override
  public void markerMoved(MarkerView marker, float dx) {
    if (mSoundFile == null) return;
    // Converts a drag in pixels to frames, rounding. For example, 10 px at 2.5 frames per pixel
    // moves 25 frames.
    int frames = (int) Math.round(dx * mWaveformView.framesPerPixel());
    if (marker == mStartMarker) {
      // The start frame is clamped between 0 and the current end. For example, start 100, end 120
      // and a drag of +50 frames give 120, so the markers never cross.
      mStartFrame = Math.max(0, Math.min(mEndFrame, mStartFrame + frames));
    } else {
      // The end frame is clamped between the start and the last frame of the file.
      mEndFrame = Math.max(mStartFrame, Math.min(mSoundFile.getNumFrames(), mEndFrame + frames));
    }
    updateDisplay();
  }

  private void updateDisplay() {
    if (mSoundFile == null || mWaveformView == null) return;
    mWaveformView.setSelection(mStartFrame, mEndFrame);
    mWaveformViewPlay.setSelection(mStartFrame, mEndFrame);
    // Subtracting half the marker's width centres the marker on its frame's pixel.
    mStartMarker.setTranslationX(mWaveformView.frameToPixel(mStartFrame) - mStartMarker.getWidth() / 2f);
    mEndMarker.setTranslationX(mWaveformView.frameToPixel(mEndFrame) - mEndMarker.getWidth() / 2f);
    textTimeSelection.setText(formatTime(mStartFrame) + " - " + formatTime(mEndFrame));
  }

  private String formatTime(int frame) {
    // Computes seconds as frames × samples per frame ÷ sample rate. For example, 441 frames × 1024
    // ÷ 44100 Hz = 10.24, shown as "10.24 s" with the default locale's decimal mark.
    double seconds = (double) frame * mSoundFile.getSamplesPerFrame() / mSoundFile.getSampleRate();
    return String.format(Locale.getDefault(), "%.2f s", seconds);
  }

  private int frameToMsec(int frame) {
    // The cast to long keeps the product from overflowing. For example, 3000 frames × 1152 × 1000
    // = 3,456,000,000, which is above the int limit.
    return (int) ((long) frame * mSoundFile.getSamplesPerFrame() * 1000 / mSoundFile.getSampleRate());
  }

  void startMarkerClicked() {
    play(mStartFrame);
  }

  void endMarkerClicked() {
    // plays the last two seconds before the end marker
    int twoSeconds = 2 * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame();
    // Playback never starts before the start marker, even when the selection is shorter than two
    // seconds.
    play(Math.max(mStartFrame, mEndFrame - twoSeconds));
  }

  /**
   * A single button both starts and stops playback, depending on whether a player exists.
   */
  void onPlayClicked() {
    if (mPlayer != null) {
      stopPlayback();
    } else {
      play(mStartFrame);
    }
  }

  public void onSpaceKeyPressed() {
    onPlayClicked();
  }

  private void play(int fromFrame) {
    if (mSoundFile == null) return;
    // Any earlier player and its pending tick are released first, so only one player runs at a
    // time.
    stopPlayback();
    mPlayer = new MediaPlayer();
    try {
      mPlayer.setDataSource(filePath);
      mPlayer.prepare();
      mPlayer.seekTo(frameToMsec(fromFrame));
      mPlayer.start();
    } catch (IOException | RuntimeException e) {
      stopPlayback();
      return;
    }
    // The stop point is read from mEndFrame when playback starts, so moving the end marker later
    // does not change it for this run.
    mPlayEndMsec = frameToMsec(mEndFrame);
    mPlayButton.setImageResource(R.drawable.ic_stop);
    // The first tick is posted at once, and each later tick reposts itself.
    mHandler.post(playbackTick);
  }

  private final Runnable playbackTick = new Runnable() {
    @Override
    public void run() {
      if (mPlayer == null) return;
      int now = mPlayer.getCurrentPosition();
      // Also stops when the player has finished on its own, for example at the end of the file.
      if (now >= mPlayEndMsec || !mPlayer.isPlaying()) {
        stopPlayback();
        return;
      }
      // Converts milliseconds back to frames. For example, 10240 ms × 44100 ÷ 1000 ÷ 1024 gives
      // frame 441.
      mWaveformViewPlay.setPlayback((int) ((long) now * mSoundFile.getSampleRate() / 1000 / mSoundFile.getSamplesPerFrame()));
      mHandler.postDelayed(this, 50);
    }
  };

  private void stopPlayback() {
    // Removes the pending tick first, so a queued run cannot touch a released player.
    mHandler.removeCallbacks(playbackTick);
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
    // Guards against a missing view: onDestroyView calls this just before it unbinds the views.
    if (mPlayButton != null) {
      mPlayButton.setImageResource(R.drawable.ic_play);
      mWaveformViewPlay.setPlayback(-1);
    }
  }

  void saveTrimmedAudio() {
    if (mSoundFile == null || listener == null) return;
    stopPlayback();
    // The current time in milliseconds names the file, so each save creates a new file.
    File trimmed = new File(getActivity().getFilesDir(), System.currentTimeMillis() + "_audio_ing.wav");
    try {
      // Writes the selected frames only. For example, a selection from frame 100 to 350 writes 250
      // frames starting at 100.
      mSoundFile.writeFile(trimmed, mStartFrame, mEndFrame - mStartFrame);
    } catch (IOException e) {
      Toast.makeText(getContext(), R.string.error_audio_file, Toast.LENGTH_LONG).show();
      return;
    }
    // The title comes from the edit field as it now reads, not from the argument.
    listener.returnAudio(ingTitleEdit.getText().toString(), trimmed.getPath());
  }

  void goBack() {
    if (listener != null) {
      listener.onBack();
    }
  }

  void cancelEdit() {
    if (listener != null) {
      listener.onCancel();
    }
  }

  void delIngredient() {
    listener.onDelete();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Requires the host to implement AudioResultListener. Any other host fails when the fragment
    // attaches.
    if (context instanceof AudioResultListener) {
      listener = (AudioResultListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement AudioResultListener");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Playback stops whenever the fragment leaves the foreground.
    stopPlayback();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    stopPlayback();
    unbinder.unbind();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that the null checks in goBack, cancelEdit and saveTrimmedAudio skip calls after
    // detach.
    listener = null;
  }
}
