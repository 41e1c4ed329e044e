// Stand-in for the OmRecorder library's PullTransport (no registry serves it): pulls 16-bit PCM from
// AudioRecord on a background thread, hands each chunk to the listener and writes it out.
package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {
    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk chunk);
    }

    class Default implements PullTransport {
        final AudioSource source;
        private final OnAudioChunkPulledListener listener;
        volatile boolean pull;

        public Default(AudioSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        void start(final OutputStream out, final WavRecorder recorder) {
            final AudioRecord record = source.audioRecord();
            record.startRecording();
            pull = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    short[] buffer = new short[2048];
                    byte[] bytes = new byte[buffer.length * 2];
                    try {
                        while (pull) {
                            int n = record.read(buffer, 0, buffer.length);
                            if (n <= 0) {
                                Thread.sleep(20);
                                continue;
                            }
                            // The listener runs on this recording thread here, while the library
                            // posts each pulled chunk to the main thread, so listener code that
                            // touches views behaves differently.
                            if (listener != null) listener.onAudioChunkPulled(new AudioChunk(buffer, n));
                            for (int i = 0; i < n; i++) {
                                bytes[2 * i] = (byte) buffer[i];
                                bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                            }
                            out.write(bytes, 0, 2 * n);
                            recorder.written += 2 * n;
                        }
                    } catch (IOException | InterruptedException e) {
                        throw new RuntimeException(e);
                    } finally {
                        record.stop();
                        record.release();
                    }
                }
            });
            recorder.thread = thread;
            thread.start();
        }
    }
}
