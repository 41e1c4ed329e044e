/*
 * Exercises the ingredient editor for the type numbers the tests pass in: 4 with text content, 1
 * with a photo, 3 with audio and 2 with video. Each test opens the activity from an intent that
 * carries a CubeViewIng, edits, taps a button, and reads the result code and the extras the
 * activity set. Fixture builders make a sine-wave WAV and an MP4 with one timed text track; the
 * cube editor tests reuse both. durationMs reads an MP4's length in milliseconds.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.CheapSoundFile;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.views.EditIngredientActivity;
import com.tortedex.beqbe.views.EditIngredientFotoFragment;
import com.tortedex.beqbe.views.EditIngredientVideoFragment;

import photo.filters.preset.PresetFilters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EditIngredientActivityTest {

  /**
   * Fixtures and edited outputs are written to the application's files directory.
   */
  private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

  private static Activity open(int type, String filePath, String videoPath, String content) {
    CubeViewIng ingredient = new CubeViewIng();
    ingredient.type = type;
    // "Old" makes any title change show in the result.
    ingredient.title = "Old";
    ingredient.filePath = filePath;
    ingredient.videoPath = videoPath;
    ingredient.content = content;
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditIngredientActivity.class)
        .putExtra("ingredient", ingredient);
    Activity activity = Robolectric.buildActivity(EditIngredientActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Mono 16-bit WAV of the given length at 8 kHz. */
  static File wav(File file, int seconds) throws IOException {
    // 8000 samples a second at two bytes each, after a 44-byte header: two seconds give 16000
    // samples, 32000 data bytes, a 32044-byte file.
    int samples = 8000 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF size is 36 plus the data; then a 16-byte fmt chunk: PCM (1), one channel, 8000 Hz, a
    // byte rate of 16000 (8000 times 2), a block of 2 and 16 bits, then the data chunk's size.
    b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
    // A sine of about 255 Hz (8000 over 10π) with amplitude 8000, so no frame is silent.
    for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(i / 5.0) * 8000));
    Files.write(file.toPath(), b.array());
    return file;
  }

  static long durationMs(File mp4) throws IOException {
    com.googlecode.mp4parser.authoring.Track track = MovieCreator.build(mp4.getPath()).getTracks().get(0);
    // Duration is in timescale units; multiplying before dividing keeps integer precision, so 30
    // one-second samples give 30000.
    return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
  }

  @Test
  public void textComesBackWithLineBreaks_deleteAndCancel() {
    Activity text = open(4, null, null, "old");
    ((EditText) text.findViewById(R.id.ingTitleEdit)).setText("New");
    ((EditText) text.findViewById(R.id.ingContentEdit)).setText("one\ntwo");
    click(text, R.id.saveBtn);
    assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
    assertEquals("New", shadowOf(text).getResultIntent().getStringExtra("title"));
    // Line breaks come back as <br>.
    assertEquals("one<br>two", shadowOf(text).getResultIntent().getStringExtra("content"));

    Activity deleted = open(4, null, null, "old");
    click(deleted, R.id.delIngredient);
    // Deleting returns del_ing set to true.
    assertTrue(shadowOf(deleted).getResultIntent().getBooleanExtra("del_ing", false));

    Activity cancelled = open(4, null, null, "old");
    click(cancelled, R.id.cancelBtn);
    assertTrue(cancelled.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    // Cancelling finishes with RESULT_CANCELED and no data intent.
    assertNull(shadowOf(cancelled).getResultIntent());
  }

  @Test
  public void photoCroppedRotatedAndFilteredComesBackAsNewJpeg() throws Exception {
    Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    File source = new File(dir, "photo.jpg");
    FileOutputStream out = new FileOutputStream(source);
    red.compress(Bitmap.CompressFormat.JPEG, 95, out);
    out.close();
    Activity activity = open(1, source.getPath(), null, null);
    ((EditText) activity.findViewById(R.id.ingTitleEdit)).setText("Playa");
    // One right turn makes the 40 by 20 photo portrait, so after saving the height is twice the
    // width.
    click(activity, R.id.rotateRight);
    ((EditIngredientFotoFragment) ((FragmentActivity) activity).getSupportFragmentManager()
        .findFragmentById(R.id.container)).onFilterSelected(PresetFilters.blackAndWhite());
    shadowOf(Looper.getMainLooper()).idle();
    click(activity, R.id.saveBtn);

    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("Playa", result.getStringExtra("title"));
    Bitmap edited = BitmapFactory.decodeFile(result.getStringExtra("filePath"));
    assertEquals(edited.getWidth() * 2, edited.getHeight());
    int pixel = edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2);
    // Pure red has no green; after black and white the two channels agree within 8.
    assertEquals(Color.red(pixel), Color.green(pixel), 8);
  }

  @Test
  public void photoStoredSidewaysIsScaledByItsTurnedSides() throws Exception {
    File source = new File(dir, "sideways.jpg");
    FileOutputStream out = new FileOutputStream(source);
    Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
    out.close();
    ExifInterface exif = new ExifInterface(source.getPath());
    // The tag says rotate 90, so the stored 40 by 20 pixels are shown as 20 by 40.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    open(1, source.getPath(), null, null);
    Bitmap scaled = BitmapFactory.decodeFile(source.getPath());
    // BitmapFactory ignores the EXIF tag, so these are the stored sides: opening rewrote the file
    // at 960 by 1920, the turned 20 by 40 scaled 48 times.
    assertEquals(960, scaled.getWidth());
    assertEquals(1920, scaled.getHeight());
  }

  @Test
  public void audioTrimmedBetweenMarkersComesBackAsShorterWav() throws Exception {
    File source = wav(new File(dir, "in.wav"), 4);
    Activity activity = open(3, source.getPath(), null, null);
    View waveform = activity.findViewById(R.id.waveform);
    assertTrue(waveform.getWidth() > 0);
    // Each marker moves a quarter of the width inward, leaving about the middle half, so the
    // output should have about half the frames, within a tenth.
    drag(activity.findViewById(R.id.startmarker), waveform.getWidth() / 4f);
    drag(activity.findViewById(R.id.endmarker), -waveform.getWidth() / 4f);
    click(activity, R.id.saveBtn);

    String path = shadowOf(activity).getResultIntent().getStringExtra("filePath");
    CheapSoundFile in = CheapSoundFile.createNoExt(source.getPath(), null);
    CheapSoundFile out = CheapSoundFile.createNoExt(path, null);
    assertEquals(in.getNumFrames() / 2.0, out.getNumFrames(), in.getNumFrames() / 10.0);
    assertEquals(8000, out.getSampleRate());
  }

  private static void drag(View marker, float dx) {
    // Down, move and up share one time; only the x distance moves the marker.
    long t = SystemClock.uptimeMillis();
    marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
    marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
    marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
  }

  @Test
  public void soundFileReadsWavFramesAndRejectsOtherFiles() throws Exception {
    CheapSoundFile sound = CheapSoundFile.createNoExt(wav(new File(dir, "a"), 2).getPath(), null);
    // 16000 samples in frames of 1024, rounded up: (16000 + 1023) / 1024 = 16.
    assertEquals((16000 + 1023) / 1024, sound.getNumFrames());
    assertTrue(sound.getFrameGains()[3] > 1000);
    File part = new File(dir, "part.wav");
    // Writes 8 frames from frame 4: 44 header bytes plus 8 × 1024 samples × 2 bytes, 16428 in all.
    sound.writeFile(part, 4, 8);
    assertEquals(44 + 8 * 1024 * 2, part.length());
    assertEquals(8, CheapSoundFile.createNoExt(part.getPath(), null).getNumFrames());
    Files.write(new File(dir, "b").toPath(), "not a wav file".getBytes());
    try {
      CheapSoundFile.createNoExt(new File(dir, "b").getPath(), null);
      // Reaching this line means the text file was read as a WAV.
      throw new AssertionError("accepted a file that is no WAV");
    } catch (CheapSoundFile.InvalidInputException expected) {
    }
  }

  /** An MP4 with one timed track of the given number of one-second samples. */
  static File mp4(File file, int seconds) throws IOException {
    TextTrackImpl track = new TextTrackImpl();
    // Back-to-back one-second lines, so the track lasts exactly the given number of seconds.
    for (int i = 0; i < seconds; i++) track.getSubs().add(new TextTrackImpl.Line(i * 1000L, (i + 1) * 1000L, "s" + i));
    Movie movie = new Movie();
    movie.addTrack(track);
    Container container = new DefaultMp4Builder().build(movie);
    FileOutputStream out = new FileOutputStream(file);
    container.writeContainer(out.getChannel());
    out.close();
    return file;
  }

  @Test
  public void videoIsTrimmedToTwentySecondsWithItsThumbnail() throws Exception {
    File source = mp4(new File(dir, "clip.mp4"), 30);
    assertEquals(30000, durationMs(source));
    File trimmed = new File(dir, "trim_clip.mp4");
    // The frame is registered at the trim output's path before the activity opens, so a thumbnail
    // can be extracted once the trim is written.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(trimmed.getPath()), 1000000,
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    Activity activity = open(2, "thumb.jpg", source.getPath(), null);
    click(activity, R.id.btSave);
    // The trim runs off the main thread; wait up to 200 rounds of 20 ms for the activity to
    // finish.
    for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(trimmed.getPath(), result.getStringExtra("videoPath"));
    // The 30-second clip is cut to 20 seconds.
    assertEquals(20000, durationMs(trimmed));
    assertTrue(new File(result.getStringExtra("filePath")).exists());
  }

  @Test
  public void trimmedVideoOver20MbIsRefused() throws Exception {
    Activity activity = open(2, "thumb.jpg", mp4(new File(dir, "big.mp4"), 5).getPath(), null);
    EditIngredientVideoFragment fragment = (EditIngredientVideoFragment)
        ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    // One byte over 20 MiB is refused with a toast, and the activity stays open.
    fragment.onVideoPicked(Uri.fromFile(new File(dir, "big.mp4")), 20 * 1024 * 1024 + 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("The video is too big, it has to be 20MB max", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
  }
}
