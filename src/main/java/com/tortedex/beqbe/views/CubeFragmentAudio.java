/*
 * Records a mono 16-bit 44.1 kHz WAV clip into a new file in the app's private files directory,
 * plays it back, and hands the file path to the hosting activity when the save button is pressed.
 * The recorder, the player, a once-a-second Timer and the wave visualization all hang off shared
 * fields. The recording flag decides which of record or play mode owns the wave view and the
 * counter text. Record and play taps go through toggleRecording and togglePlaying, which first
 * stop the other mode and then make the switch 100 ms later on a Handler. onPause and onDestroy
 * both funnel through resetState, which stops capture or playback and returns the controls to
 * their idle look.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.RecordingAmplitudeView;
import com.tortedex.beqbe.itemtouch.ActionListener;
import com.tortedex.beqbe.utils.FileUtils;

import omrecorder.AudioChunk;
import omrecorder.PullTransport;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnCompletionListener so the player can call back into stopPlaying when a clip ends;
 * startPlaying attaches this fragment as that listener.
 */
public class CubeFragmentAudio extends Fragment implements MediaPlayer.OnCompletionListener
{
    /**
     * Host contract: the activity this fragment attaches to must implement it, or onAttach throws.
     * onAudioSelected receives the recorded WAV path, and onClose, inherited from ActionListener,
     * is what closeActivity calls.
     */
    public interface AudioFragmentListener extends ActionListener
    {
        void onAudioSelected(String file);
    }

    /**
     * These view fields are filled in by the ButterKnife binding in onCreateView and set back to
     * null by unbind in onDestroyView, so they are only usable between those two calls.
     */
    RelativeLayout contentLayout;
    AppCompatImageButton playView;
    AppCompatImageButton recordView, saveBtn, cancelBtn;
    TextView timerView;
    LinearLayout footerParent;

    /**
     * startTimer cancels the previous timer before creating a new one, so at most one ticker is
     * scheduled at a time.
     */
    private Timer timer;

    /**
     * Created on the first startRecording and set back to null by stopRecording; while it is
     * non-null, a further start resumes into the same file instead of opening a new recorder.
     */
    private omrecorder.Recorder recorder;
    private MediaPlayer player;
    /**
     * recordSeconds and playSeconds count timer ticks for the counter text; color comes from the
     * arguments or the saved state and tints the single wave layer.
     */
    private int recordSeconds, playSeconds, color;
    private Unbinder unbinder;
    private com.cleveroad.audiovisualization.GLAudioVisualizationView waveView;
    /**
     * True from startRecording until resetControls. It decides whether a tick counts recording
     * time, whether pulled chunks report their amplitude, and whether toggleRecording pauses or
     * starts.
     */
    private boolean recording;
    /**
     * Feeds microphone amplitudes to the wave view while recording; a new one is made on each
     * startRecording and in the idle branch of resetState.
     */
    private RecordingAmplitudeView amplitudeView;
    private AudioFragmentListener listener;

    /**
     * Target of the recorder and source of the player; onCreateView replaces it with a fresh empty
     * file each time the view is created.
     */
    private String filePath;

    /**
     * The color travels in the arguments bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static CubeFragmentAudio newInstance(int color) {
        final CubeFragmentAudio fragment = new CubeFragmentAudio();
        final Bundle args = new Bundle();
        args.putInt("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // A saved state is read first, and the arguments are used only when there is none.
        if(savedState != null)
        {
            filePath = savedState.getString("file_path");
            color = savedState.getInt("color");
        }
        else if(getArguments() != null)
        {
            color = getArguments().getInt("color");
        }

        // Permissions are checked here, before the view is built, so the request or the rationale
        // dialog appears as the screen opens.
        checkPermissions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("filePath", filePath);
        outState.putInt("color", color);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
    {
        View rootView = inflater.inflate(R.layout.fragment_cube_fragment_audo, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Each new view gets its own timestamped file, created empty up front.
        filePath = createTempFile();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int backgroundColor = ResourcesCompat.getColor(getResources(), R.color.white, getActivity().getTheme());
        // One wave layer of six waves with 20 fixed-size bubbles, drawn on white and tinted with
        // the fragment color; the heights and bubble size come from dimension resources.
        com.cleveroad.audiovisualization.GLAudioVisualizationView.Builder builder = new com.cleveroad.audiovisualization.GLAudioVisualizationView.Builder(getContext());
        builder.setLayersCount(1);
        builder.setWavesCount(6);
        builder.setWavesHeight(R.dimen.aar_wave_height);
        builder.setWavesFooterHeight(R.dimen.aar_footer_height);
        builder.setBubblesPerLayer(20);
        builder.setBubblesSize(R.dimen.aar_bubble_size);
        builder.setBubblesRandomizeSize(false);
        builder.setBackgroundColor(backgroundColor);
        builder.setLayerColors(new int[]{color});
        waveView = builder.build();

        // Stays hidden until startRecording makes it visible; resetState hides it again.
        waveView.setVisibility(View.INVISIBLE);

        contentLayout.setBackgroundColor(backgroundColor);
        // Index 0 places the wave view first among the content layout's children, so it is drawn
        // beneath the rest.
        contentLayout.addView(waveView, 0);
        // The play button only appears once resetControls ends a recording.
        playView.setVisibility(View.GONE);

        if(getActivity() instanceof AddIngredientActivity) // El pie en esta vista sobra
        {
            // The params object is edited in place before the view is attached, so the zero height
            // takes effect at the first layout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerParent.getLayoutParams();
            params.height = 0;
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Any context that does not implement the listener fails with a RuntimeException as soon
        // as the fragment attaches.
        if(context instanceof AudioFragmentListener)
        {
            listener = (AudioFragmentListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause()
    {
        // Stops any capture or playback before the wave view pauses its rendering.
        resetState();

        if (waveView != null)
            waveView.onPause();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (waveView != null)
            waveView.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Stops capture or playback first, then frees the wave view's resources.
        resetState();

        if (waveView != null)
            waveView.release();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the bound view fields. onDestroy runs after this, which is why resetState checks
        // each view for null.
        unbinder.unbind();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Called by the MediaPlayer when the clip reaches its end; it puts the play button and
        // counter back to idle.
        stopPlaying();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // 77 is the request code used by both permission requests in this class.
            case 77:
                // Results follow the request order: index 0 is RECORD_AUDIO and index 1 is
                // WRITE_EXTERNAL_STORAGE.
                if (grantResults.length > 0)
                {
                    boolean audioGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    boolean storageGranted = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                    if(!audioGranted || !storageGranted)
                    {
                        // After a denial, the rationale is shown again only while the system still
                        // reports that it should be; once both calls return false, nothing more is
                        // shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                showPermissionRationale();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows the rationale dialog when the system suggests it and otherwise asks directly; when
     * both permissions are already granted it does nothing.
     */
    private void checkPermissions()
    {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only when
        // both are granted: 0 + 0 = 0 passes, while 0 + -1 = -1 or -1 + -1 = -2 triggers the
        // prompt.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) +
           ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale();
            }
            else
            {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE},77);
            }
        }
    }

    /**
     * A single listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(title);
        builder.setPositiveButton(R.string.ok,listener);
        builder.setNegativeButton(R.string.cancel,listener);
        builder.create().show();
    }

    /**
     * OK re-requests both permissions with code 77 on API 23 and up; Cancel finishes the hosting
     * activity.
     */
    private void showPermissionRationale()
    {
        showConfirmDialog(getString(R.string.explicacion_permiso_audio), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            CubeFragmentAudio.this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE},77);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        getActivity().finish();
                        break;
                }
            }
        });
    }

    /**
     * Playback only counts when not recording, so a tick during a recording is never credited to
     * playSeconds.
     */
    private boolean isPlayingAudio()
    {
        return player!= null && player.isPlaying() && !recording;
    }

    /**
     * Mono 16-bit PCM at 44100 Hz from the default source gives 44100 × 2 bytes × 1 channel =
     * 88200 bytes of audio per second.
     */
    private omrecorder.AudioSource createAudioConfig()
    {
        return new omrecorder.AudioSource.Smart
        (
            MediaRecorder.AudioSource.DEFAULT, AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.CHANNEL_IN_MONO, 44100
        );
    }

    /**
     * Leaves recording mode without closing the file. The recorder is only paused, so the next
     * startRecording resumes into the same WAV, and the play button is offered meanwhile.
     */
    private void resetControls()
    {
        recording = false;

        playView.setVisibility(View.VISIBLE);
        recordView.setImageResource(R.drawable.grabar_audio);
        playView.setImageResource(R.drawable.play);

        waveView.release();

        if (amplitudeView != null)
            amplitudeView.stop();

        if(recorder != null)
            recorder.pauseRecording();

        cancelTimer();
    }

    /**
     * The recorder is stopped and closed before the path reaches the host, so the host gets a
     * finished file.
     */
    void selectAudio()
    {
        stopRecording();
        resetState();

        if (listener != null)
            listener.onAudioSelected(filePath);
    }

    /**
     * Playback stops at once, and the switch waits 100 ms on a Handler; the recording flag is read
     * when the delayed task runs, not at tap time.
     */
    public void toggleRecording()
    {
        stopPlaying();

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                if(recording) resetControls();
                else startRecording();
            }
        }, 100);
    }

    /**
     * Each start links a new amplitude feeder to the wave view, while a recorder is only built
     * when none exists.
     */
    private void startRecording()
    {
        recording = true;

        playView.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
        recordView.setImageResource(R.drawable.grabando);
        playView.setImageResource(R.drawable.play);

        waveView.setVisibility(View.VISIBLE);
        amplitudeView = new RecordingAmplitudeView();

        waveView.linkTo(amplitudeView);

        // With no recorder this is a fresh take: the counter text is reset and OmRecorder writes a
        // WAV to filePath. Otherwise the paused take resumes and recordSeconds keeps its count.
        if(recorder == null)
        {
            timerView.setText("00:00:00");

            recorder = omrecorder.OmRecorder.wav
            (
                    new PullTransport.Default(createAudioConfig(), new PullTransport.OnAudioChunkPulledListener()
                    {
                        @Override
                        public void onAudioChunkPulled(AudioChunk data)
                        {
                            // Once recording is false the wave is fed 0, so it settles flat
                            // instead of showing stale levels.
                            float amplitude =  0;
                            if(recording)
                                amplitude = (float) data.maxAmplitude();

                            amplitudeView.updateAmplitude(amplitude);
                        }
                    }),
                    new File(filePath)
            );
            recorder.startRecording();
        }
        else
        {
            recorder.resumeRecording();
        }

        startTimer();
    }

    /**
     * resetControls runs first, pausing any recording, and the choice is made 100 ms later.
     * resetControls leaves the player alone, so a playing clip is stopped and any other state
     * starts playback.
     */
    public void togglePlaying()
    {
        resetControls();

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                if(isPlayingAudio()) stopPlaying();
                else startPlaying();
            }
        }, 100);
    }

    /**
     * stopRecording closes the WAV before it is read, and each play gets a new MediaPlayer.
     * prepare is synchronous, so it blocks the calling thread until the file is ready.
     */
    private void startPlaying()
    {
        stopRecording();

        player = new MediaPlayer();

        try
        {
            player.setDataSource(filePath);
            player.prepare();
            player.start();

            // Switches the wave view's source from the microphone feeder to the player's audio
            // output.
            waveView.linkTo(com.cleveroad.audiovisualization.DbmHandler.Factory.newVisualizerHandler(getContext(), player));

            // Posted to the view's message queue, so the completion listener is set only after
            // this method returns.
            waveView.post(new Runnable(){
                @Override
                public void run()
                {
                    player.setOnCompletionListener(CubeFragmentAudio.this);
                }
            });

            timerView.setText("00:00:00");
            playView.setImageResource(R.drawable.aar_ic_stop);

            playSeconds = 0;

            startTimer();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // Nothing could be loaded to play, so the player is dropped and the controls stay idle.
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the MediaPlayer but resets it to idle, so isPlayingAudio turns false; startPlaying
     * creates a new one next time. The save button is offered after playback.
     */
    private void stopPlaying()
    {
        playView.setImageResource(R.drawable.play);
        saveBtn.setVisibility(View.VISIBLE);

        waveView.release();

        if (amplitudeView != null)
            amplitudeView.stop();

        if(player != null)
        {
            player.stop();
            player.reset();
        }

        cancelTimer();
    }

    /**
     * Closes the OmRecorder writer and drops it even when closing throws, so the next
     * startRecording builds a new recorder on the same filePath.
     */
    public void stopRecording()
    {
        waveView.release();

        if (amplitudeView != null)
            amplitudeView.stop();

        recordSeconds = 0;

        if(recorder != null)
        {
            try
            {
                recorder.stopRecording();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            recorder = null;
        }

        cancelTimer();
    }

    /**
     * Only one branch runs: an active recording is closed, a playing clip is stopped, or, when
     * idle, a new amplitude feeder is linked and the wave view is hidden and released. The views
     * are null-checked because onDestroy calls this after onDestroyView has unbound them.
     */
    public void resetState()
    {
        if(recording) stopRecording();
        else if(isPlayingAudio()) stopPlaying();
        else
        {
            if(amplitudeView != null)
            {
                amplitudeView.stop();
                amplitudeView = null;
            }

            amplitudeView = new RecordingAmplitudeView();

            if (waveView != null)
            {
                waveView.linkTo(amplitudeView);

                waveView.setVisibility(View.INVISIBLE);
                waveView.release();
            }

            if (amplitudeView != null)
                amplitudeView.stop();
        }

        if (playView != null)
            playView.setVisibility(View.GONE);

        if (saveBtn != null)
            saveBtn.setVisibility(View.GONE);

        if (recordView != null)
            recordView.setImageResource(R.drawable.grabar_02);

        if (timerView != null)
            timerView.setText("00:00:00");

        recordSeconds = 0;
        playSeconds = 0;
    }

    /**
     * The first tick fires at once (delay 0) and then every 1000 ms on the Timer's own thread.
     * That first tick already counts, so just after a start the counter is at 1 and it reaches 2
     * at 1000 ms.
     */
    private void startTimer()
    {
        cancelTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                updateTimerText();
            }

        },0,1000);
    }

    /**
     * cancel stops future ticks, purge removes cancelled tasks from the queue, and the null tells
     * later calls that no timer is running.
     */
    private void cancelTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Runs on the Timer thread, so the counter update is posted to the UI thread, where timerView
     * is checked for null in case the view has already been unbound.
     */
    private void updateTimerText()
    {
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {

                if(timerView == null)
                    return;

                // At most one counter advances per tick; recording comes first, and nothing counts
                // while idle or paused.
                if(recording)
                {
                    recordSeconds++;
                    timerView.setText(FileUtils.formatDuration(recordSeconds));
                }
                else if(isPlayingAudio())
                {
                    playSeconds++;
                    timerView.setText(FileUtils.formatDuration(playSeconds));
                }
            }
        });
    }

    /**
     * The file is created empty in the app's files directory if it does not already exist. A
     * failed create is only logged, and the path is returned either way.
     */
    private String createTempFile()
    {
        // The name is "<current millis>_audio_ing.wav".
        File file = new File(getActivity().getFilesDir(), System.currentTimeMillis() + "_audio_ing.wav");

        if(!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        return file.getPath();
    }

    /**
     * Stops nothing itself; it only calls the host's onClose when a listener is attached.
     */
    public void closeActivity()
    {
        if(listener != null)
            listener.onClose();
    }
}
