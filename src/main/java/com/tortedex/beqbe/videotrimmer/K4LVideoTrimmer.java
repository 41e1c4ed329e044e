/*
 * Lets the user pick a time range of a video and save it as a new MP4. setVideoURI reads the
 * duration with mp4parser and starts the preview; both seek bars feed setRange, which keeps the
 * shared startMs and endMs that playback, labels and trimming read. Save runs trim on a worker
 * thread that cuts the tracks to the range and writes the file, then reports through
 * OnTrimVideoListener on the main thread.
 */
package com.tortedex.beqbe.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.videotrimmer.listeners.OnK4LVideoListener;
import com.tortedex.beqbe.videotrimmer.listeners.OnTrimVideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Video preview with a start and an end bar (the range at most the maximum duration) and its own
 * save and cancel buttons; save writes the range as a new MP4 into the destination path.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final TextView textTime;
    private final TextView textTimeSelection;
    private final View infoParent;
    /**
     * Main-looper handler for the deferred load, the playback poll and the posted trim results;
     * destroy clears all of its pending work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnTrimVideoListener onTrimVideoListener;
    private OnK4LVideoListener onK4LVideoListener;
    private String destinationPath;
    private Uri source;
    private long durationMs;
    private long maxDurationMs;
    private long startMs;
    private long endMs;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        videoView = findViewById(R.id.video_loader);
        startBar = findViewById(R.id.handlerStart);
        endBar = findViewById(R.id.handlerEnd);
        textTime = findViewById(R.id.textTime);
        textTimeSelection = findViewById(R.id.textTimeSelection);
        infoParent = findViewById(R.id.timeText);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once the player is ready, shows the frame at the range start instead of the
                // first frame.
                videoView.seekTo((int) startMs);
            }
        });
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags reach setRange: setRange itself sets both bars' progress, and
                // those programmatic changes come back here with fromUser false, which stops a
                // loop. The dragged bar supplies its new value and the other side keeps its stored
                // one.
                if (fromUser) setRange(bar == startBar ? progress : startMs, bar == endBar ? progress : endMs, bar == startBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                videoView.seekTo((int) startMs);
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        findViewById(R.id.icon_video_play).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.btSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trim();
            }
        });
        findViewById(R.id.btCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                if (onTrimVideoListener != null) onTrimVideoListener.onTrimCancelled();
            }
        });
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        onTrimVideoListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        onK4LVideoListener = listener;
    }

    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoParent.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000L;
        // Re-applies the clamp to the current range with the start held fixed, e.g. a 0-30 s range
        // shrinks to 0-15 s after setMaxDuration(15); a maximum of zero means no limit.
        setRange(startMs, endMs, true);
    }

    /** Reads the video's duration after the caller has set everything up, then previews it. */
    public void setVideoURI(final Uri uri) {
        source = uri;
        // Posting defers the work to a later main-loop pass, so setters called right after
        // setVideoURI in the same pass take effect first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A later setVideoURI, reset or destroy replaces source, so a stale posted load
                // stops here.
                if (uri != source) return;
                try {
                    DataSource dataSource = openSource();
                    durationMs = durationOf(MovieCreator.build(dataSource));
                    dataSource.close();
                } catch (IOException | RuntimeException e) {
                    // Any parse failure, including runtime errors from mp4parser, is reported and
                    // leaves the bars and the preview untouched.
                    if (onTrimVideoListener != null) onTrimVideoListener.onVideoError(getContext().getString(R.string.error_video_file));
                    return;
                }
                startBar.setMax((int) durationMs);
                endBar.setMax((int) durationMs);
                textTime.setText(format(durationMs));
                // A new video starts with its whole length selected, cut down to the maximum
                // duration if one is set.
                setRange(0, durationMs, true);
                videoView.setVideoURI(uri);
                if (onTrimVideoListener != null) onTrimVideoListener.onVideoPrepared();
            }
        });
    }

    public void reset() {
        videoView.stopPlayback();
        source = null;
        if (onK4LVideoListener != null) onK4LVideoListener.onVideoLoadStarted();
    }

    public void destroy() {
        // A null token removes every pending post, both a queued load and the playback poll.
        mainHandler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        source = null;
    }

    /** Keeps 0 <= start <= end <= duration and end - start <= the maximum, moving the other end. */
    private void setRange(long start, long end, boolean startMoved) {
        // Both ends are first clamped to the video; then the side that was not moved gives way.
        // With a 60 s video and a 15 s maximum, dragging the start to 10 s with the end at 40 s
        // pulls the end to 25 s, while dragging the end to 50 s with the start at 10 s pushes the
        // start to 35 s.
        start = Math.max(0, Math.min(start, durationMs));
        end = Math.max(0, Math.min(end, durationMs));
        if (startMoved) {
            if (end < start) end = start;
            if (maxDurationMs > 0 && end - start > maxDurationMs) end = start + maxDurationMs;
        } else {
            if (start > end) start = end;
            if (maxDurationMs > 0 && end - start > maxDurationMs) start = end - maxDurationMs;
        }
        startMs = start;
        endMs = end;
        startBar.setProgress((int) start);
        endBar.setProgress((int) end);
        textTimeSelection.setText(format(start) + " - " + format(end));
    }

    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
            return;
        }
        // Play always restarts from the range start, not from where it was paused.
        videoView.seekTo((int) startMs);
        videoView.start();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!videoView.isPlaying()) return;
                // Checked every 100 ms, so playback can run up to about that far past the end
                // before pausing.
                if (videoView.getCurrentPosition() >= endMs) {
                    videoView.pause();
                } else {
                    mainHandler.postDelayed(this, 100);
                }
            }
        });
    }

    private void trim() {
        if (source == null) return;
        videoView.pause();
        final double startS = startMs / 1000.0;
        final double endS = endMs / 1000.0;
        String name = source.getLastPathSegment();
        // The output keeps the source's last path segment with a trim_ prefix and a single .mp4
        // suffix, e.g. clip becomes trim_clip.mp4 and a.mp4 becomes trim_a.mp4.
        final File destination = new File(destinationPath, "trim_" + (name.endsWith(".mp4") ? name : name + ".mp4"));
        if (onTrimVideoListener != null) onTrimVideoListener.onTrimStarted();
        new Thread() {
            @Override
            public void run() {
                try {
                    DataSource dataSource = openSource();
                    Movie trimmed = cut(MovieCreator.build(dataSource), startS, endS);
                    Container container = new DefaultMp4Builder().build(trimmed);
                    FileOutputStream out = new FileOutputStream(destination);
                    container.writeContainer(out.getChannel());
                    out.close();
                    dataSource.close();
                } catch (IOException | RuntimeException e) {
                    // Both outcomes are posted back to the main handler, so the listener is never
                    // called from this worker thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onTrimVideoListener != null) onTrimVideoListener.onVideoError(getContext().getString(R.string.error_video_file));
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onTrimVideoListener != null) onTrimVideoListener.onVideoPicked(Uri.fromFile(destination), destination.length());
                    }
                });
            }
        }.start();
    }

    private DataSource openSource() throws IOException {
        if ("content".equals(source.getScheme())) {
            ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(source, "r");
            // Content URIs have no file path, so the file is read through a descriptor from the
            // content resolver, and the auto-close stream's channel serves as the data source.
            return new FileDataSourceImpl(new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel());
        }
        return new FileDataSourceImpl(source.getPath());
    }

    private static long durationOf(Movie movie) {
        long duration = 0;
        for (Track track : movie.getTracks()) {
            // Each track's duration is in its own timescale units, so it is converted to ms and
            // the longest track wins, e.g. 90000 units at timescale 30000 give 3000 ms.
            duration = Math.max(duration, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
        }
        return duration;
    }

    /**
     * The samples from start to end of every track. The window is moved back so that it begins on
     * a sync sample, keeping its length, since a video can only be decoded from one.
     */
    private static Movie cut(Movie movie, double startS, double endS) {
        for (Track track : movie.getTracks()) {
            long[] sync = track.getSyncSamples();
            if (sync == null || sync.length == 0) continue;
            long[] durations = track.getSampleDurations();
            double scale = track.getTrackMetaData().getTimescale();
            double time = 0;
            double syncTime = 0;
            // Walks samples while their start time is at most startS and remembers the start time
            // of the last sync sample seen; sync sample numbers are 1-based, hence i + 1, and s
            // skips numbers already behind. For sync samples at 0 s and 4 s and startS 5 s,
            // syncTime ends at 4 s.
            for (int i = 0, s = 0; i < durations.length && time <= startS; i++) {
                while (s < sync.length && sync[s] < i + 1) s++;
                if (s < sync.length && sync[s] == i + 1) syncTime = time;
                time += durations[i] / scale;
            }
            // Shifts both ends back by the same amount, e.g. 5-15 s becomes 4-14 s; this runs per
            // track, so a later track with sync samples can move the already moved window again.
            endS -= startS - syncTime;
            startS = syncTime;
        }
        Movie result = new Movie();
        for (Track track : movie.getTracks()) {
            long[] durations = track.getSampleDurations();
            double scale = track.getTrackMetaData().getTimescale();
            double time = 0;
            int from = -1;
            int to = 0;
            for (int i = 0; i < durations.length; i++) {
                // from is the first sample starting at or after startS, and to is one past the
                // last sample ending by endS, with a small tolerance for floating-point sums.
                if (from < 0 && time >= startS) from = i;
                time += durations[i] / scale;
                if (time <= endS + 1e-6) to = i + 1;
            }
            // Tracks with no whole sample in the range are dropped; CroppedTrack takes from
            // inclusive and to exclusive.
            if (from >= 0 && to > from) result.addTrack(new CroppedTrack(track, from, to));
        }
        return result;
    }

    private static String format(long ms) {
        long seconds = ms / 1000;
        // Minutes are not wrapped into hours, e.g. 75500 ms gives 1:15 and 3725000 ms gives 62:05.
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
