package com.tortedex.beqbe.customviews;

import com.cleveroad.audiovisualization.DbmHandler;

/**
 * Feeds the microphone's peak amplitude (16-bit samples) to the wave visualizer as levels 0..1.
 */
public class RecordingAmplitudeView extends DbmHandler<Float> {

    private boolean released;

    public void updateAmplitude(float amplitude) {
        // The amplitude is a peak sample value, expected in 0..Short.MAX_VALUE.
        onDataReceived(amplitude);
    }

    /** Lets the wave calm down, unless the visualizer has already let this handler go. */
    public void stop() {
        // Avoids calling into the visualizer after it has released this handler.
        if (!released) calmDownAndStopRendering();
    }

    @Override
    public void release() {
        super.release();
        released = true;
    }

    @Override
    protected void onDataReceivedImpl(Float amplitude, int layersCount, float[] dBmArray, float[] ampsArray) {
        // Scales to 0..1. For example, 16384 gives about 0.5. Values above Short.MAX_VALUE are
        // capped at 1.
        float level = Math.min(1f, amplitude / Short.MAX_VALUE);
        for (int i = 0; i < layersCount; i++) {
            dBmArray[i] = level;
            ampsArray[i] = level;
        }
    }
}
