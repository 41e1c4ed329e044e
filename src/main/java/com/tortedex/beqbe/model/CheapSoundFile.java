/*
 * Reads a whole WAV file into memory, keeps its PCM data and format fields, and works out one
 * root-mean-square level per frame. createNoExt checks the RIFF and WAVE tags by content. readWav
 * then walks the chunks to get the format and the data, and computes the gains. writeFile cuts
 * whole frames from the same stored data into a new WAV with a 44-byte header.
 */
package com.tortedex.beqbe.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A sound file split into frames of SAMPLES_PER_FRAME samples, with one gain per frame for the
 * waveform views and frame-exact trimming. The format is told by the file's content, not its name
 * (Glide cache files have none); 16-bit PCM WAV, the format the app records, is read.
 */
public class CheapSoundFile {

  public interface ProgressListener {
    boolean reportProgress(double fractionComplete);
  }

  public static class InvalidInputException extends Exception {
    public InvalidInputException(String message) {
      super(message);
    }
  }

  private static final int SAMPLES_PER_FRAME = 1024;

  private int sampleRate;
  private int channels;
  private int blockAlign;
  private byte[] pcm;
  private int[] frameGains;

  public static CheapSoundFile createNoExt(String path, ProgressListener progressListener)
      throws IOException, InvalidInputException {
    File file = new File(path);
    byte[] data = new byte[(int) file.length()];
    InputStream in = new FileInputStream(file);
    try {
      int read = 0;
      // Keeps reading across short reads and stops early only at end of stream.
      while (read < data.length) {
        int n = in.read(data, read, data.length - read);
        if (n < 0) break;
        read += n;
      }
    } finally {
      in.close();
    }
    // At least 12 bytes are needed to read both the RIFF tag at offset 0 and the WAVE tag at
    // offset 8.
    if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, "US-ASCII"))
        || !"WAVE".equals(new String(data, 8, 4, "US-ASCII"))) {
      throw new InvalidInputException("Not a WAV file: " + path);
    }
    CheapSoundFile soundFile = new CheapSoundFile();
    soundFile.readWav(data, progressListener);
    return soundFile;
  }

  private void readWav(byte[] data, ProgressListener progressListener) throws InvalidInputException {
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int pos = 12;
    int bits = 0;
    // Walks the chunks from just after the RIFF header. Each chunk has a 4-byte id and a
    // little-endian 4-byte size before its body.
    while (pos + 8 <= data.length) {
      String id = new String(data, pos, 4);
      int size = buffer.getInt(pos + 4);
      int body = pos + 8;
      if ("fmt ".equals(id)) {
        // Format code 1 means uncompressed PCM. Offsets 2, 4, 12 and 14 of the fmt body hold
        // channels, sample rate, block align and bits per sample.
        if (buffer.getShort(body) != 1) throw new InvalidInputException("WAV is not PCM");
        channels = buffer.getShort(body + 2);
        sampleRate = buffer.getInt(body + 4);
        blockAlign = buffer.getShort(body + 12);
        bits = buffer.getShort(body + 14);
      } else if ("data".equals(id)) {
        // A recorder stopped early may leave the size unset: the data runs to the end of the file.
        int length = size <= 0 || body + size > data.length ? data.length - body : size;
        if (bits != 16 || channels < 1) throw new InvalidInputException("WAV is not 16-bit PCM");
        // Trimmed to whole sample frames: 1001 bytes with blockAlign 4 keeps 1000.
        pcm = new byte[length - length % blockAlign];
        System.arraycopy(data, body, pcm, 0, pcm.length);
        break;
      }
      // Chunk bodies are padded to an even length, so an odd size skips one extra byte.
      pos = body + size + (size & 1);
    }
    if (pcm == null) throw new InvalidInputException("WAV has no data");

    ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    int numSamples = pcm.length / blockAlign;
    // Rounds up so a partial last frame still gets a gain: 2500 samples make 3 frames, the last of
    // 452 samples.
    int numFrames = (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
    frameGains = new int[numFrames];
    for (int f = 0; f < numFrames; f++) {
      int first = f * SAMPLES_PER_FRAME;
      int last = Math.min(numSamples, first + SAMPLES_PER_FRAME);
      double sum = 0;
      for (int i = first; i < last; i++) {
        int value = 0;
        for (int c = 0; c < channels; c++) {
          // Channel c of sample i starts at byte i*blockAlign + c*2. The channels are averaged
          // before squaring.
          value += samples.getShort(i * blockAlign + c * 2);
        }
        value /= channels;
        sum += (double) value * value;
      }
      // Root mean square over the frame, divided by the frame's real sample count so the short
      // last frame isn't scaled down.
      frameGains[f] = (int) Math.sqrt(sum / (last - first));
      // If the listener returns false the scan stops, and frames not yet reached keep a gain of 0.
      if (progressListener != null && !progressListener.reportProgress((double) (f + 1) / numFrames)) {
        break;
      }
    }
  }

  public int getNumFrames() {
    return frameGains.length;
  }

  public int[] getFrameGains() {
    return frameGains;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getSamplesPerFrame() {
    return SAMPLES_PER_FRAME;
  }

  /**
   * Writes numFrames frames from startFrame as a WAV file with this file's format.
   */
  public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
    int frameBytes = SAMPLES_PER_FRAME * blockAlign;
    // Frame indices become byte offsets, clamped to the data. With stereo blockAlign 4, a frame is
    // 4096 bytes.
    int start = Math.min(pcm.length, startFrame * frameBytes);
    // Never negative, so a start past the end writes a header with an empty data chunk.
    int length = Math.max(0, Math.min(pcm.length, (startFrame + numFrames) * frameBytes) - start);
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is 36 plus the data length: the 44-byte header less the 8 bytes of the RIFF id
    // and size.
    header.put("RIFF".getBytes()).putInt(36 + length).put("WAVE".getBytes());
    header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
        .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
        .putShort((short) 16);
    header.put("data".getBytes()).putInt(length);
    OutputStream out = new FileOutputStream(outputFile);
    try {
      out.write(header.array());
      out.write(pcm, start, length);
    } finally {
      out.close();
    }
  }
}
