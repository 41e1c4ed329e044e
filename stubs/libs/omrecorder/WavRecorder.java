// Stand-in for the OmRecorder library's WAV recorder (no registry serves it): PCM from the transport
// goes to the file, and stopping writes the RIFF/WAVE header in front of it.
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class WavRecorder implements Recorder {
    private final PullTransport.Default transport;
    private final File file;
    private OutputStream out;
    Thread thread;
    long written;

    WavRecorder(PullTransport transport, File file) {
        // Only PullTransport.Default works here and any other transport throws ClassCastException,
        // while the library's WAV recorder takes any PullTransport, such as its Noise transport.
        this.transport = (PullTransport.Default) transport;
        this.file = file;
    }

    @Override
    public void startRecording() {
        try {
            out = new FileOutputStream(file);
            out.write(new byte[44]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        transport.start(out, this);
    }

    @Override
    public void pauseRecording() {
        halt();
    }

    @Override
    public void resumeRecording() {
        transport.start(out, this);
    }

    @Override
    public void stopRecording() throws IOException {
        halt();
        out.close();
        int rate = transport.source.frequency(), channels = transport.source.channels();
        RandomAccessFile wav = new RandomAccessFile(file, "rw");
        wav.write(new byte[]{'R', 'I', 'F', 'F'});
        wav.writeInt(Integer.reverseBytes((int) (36 + written)));
        wav.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) channels));
        wav.writeInt(Integer.reverseBytes(rate));
        wav.writeInt(Integer.reverseBytes(rate * channels * 2));
        wav.writeShort(Short.reverseBytes((short) (channels * 2)));
        wav.writeShort(Short.reverseBytes((short) 16));
        wav.write(new byte[]{'d', 'a', 't', 'a'});
        wav.writeInt(Integer.reverseBytes((int) written));
        wav.close();
    }

    private void halt() {
        transport.pull = false;
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
