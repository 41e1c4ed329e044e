// Stand-in for the OmRecorder library's AudioSource (no registry serves it): the AudioRecord settings.
package omrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

public interface AudioSource {
    AudioRecord audioRecord();

    int frequency();

    int channels();

    class Smart implements AudioSource {
        private final int source, encoding, channelMask, frequency;

        public Smart(int source, int encoding, int channelMask, int frequency) {
            this.source = source;
            this.encoding = encoding;
            this.channelMask = channelMask;
            this.frequency = frequency;
        }

        @Override
        public AudioRecord audioRecord() {
            // The buffer is raised to at least 4096 bytes here, while the library uses the
            // getMinBufferSize result as it is.
            int size = AudioRecord.getMinBufferSize(frequency, channelMask, encoding);
            return new AudioRecord(source, frequency, channelMask, encoding, Math.max(size, 4096));
        }

        @Override
        public int frequency() {
            return frequency;
        }

        @Override
        public int channels() {
            return channelMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        }
    }
}
