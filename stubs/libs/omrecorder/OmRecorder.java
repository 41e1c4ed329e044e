// Stand-in for the OmRecorder library's entry point (no registry serves it).
package omrecorder;

import java.io.File;

public final class OmRecorder {
    public static Recorder wav(PullTransport transport, File file) {
        return new WavRecorder(transport, file);
    }
}
