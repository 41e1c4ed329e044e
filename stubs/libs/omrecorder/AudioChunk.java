// Stand-in for the OmRecorder library's AudioChunk (no registry serves it): one buffer of 16-bit samples.
package omrecorder;

public class AudioChunk {
    final short[] samples;
    final int count;

    AudioChunk(short[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }

    public double maxAmplitude() {
        int max = 0;
        for (int i = 0; i < count; i++) max = Math.max(max, Math.abs(samples[i]));
        return max;
    }
}
