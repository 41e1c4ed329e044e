// Stand-in for the OmRecorder library (omrecorder), which no registry serves: a recorder that can be
// started, paused, resumed and stopped.
package omrecorder;

import java.io.IOException;

public interface Recorder {
    void startRecording();

    void pauseRecording();

    void resumeRecording();

    void stopRecording() throws IOException;
}
