/*
 * Records voice messages in a chat menu panel, lets the user play them back, continue them and
 * then send or delete them. A recording is built from fixed temporary MP4 files: each press of the
 * record button writes a new fragment, and releasing the button appends that fragment to the
 * accumulated output file with mp4parser. Playback can be paused at a position, and the next
 * recording first crops the accumulated audio to that position. Timer events from the event bus
 * drive the progress ring and the elapsed-time title. sFilePath is shared state that tells every
 * method whether a record exists and where it is.
 */
package com.brivirio.messenger.module.chat;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.HideMenuHelper;
import com.brivirio.messenger.common.ui.RoundProgressView;
import com.brivirio.messenger.core.event.AudioTimerEvent;
import com.brivirio.messenger.core.extension.UploadingStateExtension;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class AudioRecordHelper extends HideMenuHelper implements AudioRecordTextProvider, AudioManager.OnAudioFocusChangeListener {

    protected final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());

    /**
     * Request code passed to the permission request; requestPermission only reports a grant for
     * this code.
     */
    private static final int REQUEST_CODE_PERMISSION_FOR_AUDIO_RECORD = 0x60;
    /**
     * Minimum gap in milliseconds between "recording audio" state messages sent while recording.
     */
    private static final long UPDATING_RECORDING_TIME_INTERVAL = 3000L;

    @Bind(R.id.recordButton)
    protected RoundProgressView mRecordButton;
    @Bind(R.id.sendRecordButton)
    protected ImageButton mSendRecordButton;
    @Bind(R.id.deleteRecordButton)
    protected ImageButton mDeleteRecordButton;
    @Bind(R.id.playRecordButton)
    protected ImageButton mPlayRecordButton;
    @Bind(R.id.recorderTitle)
    TextView mRecorderTitleView;
    private RecorderListener mRecorderListener;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Static, so it is shared by all instances: it holds the fragment path while recording, the
     * accumulated output path after a stop, and null when no record exists.
     */
    private static String sFilePath;
    /**
     * Playback position in milliseconds where the next recording will cut the existing audio; 0
     * means do not crop.
     */
    private long mLastPlayerPos;
    /**
     * Wall-clock start of the current recording in seconds; 0 outside recording, which disables
     * the title timer.
     */
    private long mRecordStartTime;
    /**
     * Seconds of audio already recorded before the current fragment, added to the timer so the
     * title continues counting from there.
     */
    private long mRecordedTime;
    private final String mPathNew;
    private final String mPathOut;
    private final String mPathTmp;
    private Activity mActivity;
    private String mTitle;
    private String mTitleRecordTemplate;
    private boolean mIsRecord;
    /**
     * Millisecond timestamp of the last "recording audio" state message, used to throttle them.
     */
    private long lastSentRecodingEventTime;


    private ActivityManager mActivityManager = BriviRioApplication.getInstance()
            .getCoreService().getActivityManager();
    private BubbleProvider mBubbleProvider;
    private AudioManager mAudioManager;


    public AudioRecordHelper(View menuContainer,
                             Activity activity,
                             BubbleProvider bubbleProvider) {
        super(menuContainer);

        mActivity = activity;
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        initView(menuContainer, activity, bubbleProvider);
        mTitle = mActivity.getString(R.string.record_voice_message_hint);
        mTitleRecordTemplate = mActivity.getString(R.string.record_voice_message_record_template);
        mPathNew = getPathNew();
        mPathOut = getPathOut();
        mPathTmp = getPathTmp();

        // Clears leftover files from an earlier session off the main thread; the paths are fixed,
        // so a stale file would otherwise be appended to the next record.
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeFile(mPathTmp);
                removeFile(mPathNew);
                removeFile(mPathOut);
            }
        }).start();

        // Registered so that AudioTimerEvent reaches onEventMainThread; release unregisters it.
        BriviRioApplication.getInstance().getCoreService().getEventBus().register(this);
    }

    public void onEventMainThread(AudioTimerEvent event) {
        onTimerEvent();
    }

    /**
     * Forwards touches to the menu container, returning false when there is none so the caller
     * handles the event itself.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View menu = getMenuContainer();
        if (menu != null) {
            return menu.dispatchTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setRecorderListener(RecorderListener recorderListener) {
        mRecorderListener = recorderListener;
    }

    public void initView(View menuContainer,
                         Activity activity,
                         BubbleProvider bubbleProvider) {
        super.setMenuContainer(menuContainer);
        // Fills the @Bind fields through the generated ViewBinder; every listener set below
        // depends on these fields being non-null.
        ButterKnife.bind(this, menuContainer);
        mVisibleByMethodCall = false;
        mActivity = activity;
        mBubbleProvider = bubbleProvider;
        mRecordButton.setTextProvider(this);
        mRecordButton.setOnProgressListener(new RoundProgressView.OnProgressListener() {
            @Override
            public void onRecordTouch(boolean isTouched) {
                // Pressing the button starts recording and releasing it stops it; the mRecorder
                // check skips the stop when the start never happened, for example when the
                // permission was missing.
                if (isTouched) {
                    tryStartAudioRecord();
                } else if (mRecorder != null) {
                    stopRecording();
                }
            }

            @Override
            public void onSeekChanged(int progress) {
                // The seek progress is in milliseconds and is also stored as mLastPlayerPos, so a
                // recording started after seeking crops the audio at that point.
                mRecordButton.setProgress(progress);
                mLastPlayerPos = progress;
                if (mPlayer != null) mPlayer.seekTo(progress);
            }
        });

        mSendRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        mPlayRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause only act when a record file exists; a live player that is playing
                // is paused, otherwise playback starts or resumes.
                if (fileExists(sFilePath)) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        pausePlaying();
                    } else {
                        startPlaying();
                    }
                }
            }
        });

        mDeleteRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        // A record path can survive in the static field across instances, so the ring maximum is
        // restored from the output file's duration before the view state is computed.
        if (sFilePath != null) {
            int duration = MediaUtil.getDuration(mActivity, Uri.fromFile(new File(getPathOut())));
            mRecordButton.setMax(duration);
        }

        updateRecordView();
    }

    private void tryStartAudioRecord() {
        boolean isCanMakeAudioRecord = PermissionUtil.isCanMakeAudioRecord(mActivity);
        if (isCanMakeAudioRecord) {
            startRecording();
            mRecordButton.setIsActive(true);
        } else {
            PermissionUtil.requestPermissionToAudioRecord(mActivity, REQUEST_CODE_PERMISSION_FOR_AUDIO_RECORD);
        }
    }

    /**
     * Reports whether the grant results belong to the audio permission request and were granted;
     * any other request code yields false.
     */
    public boolean requestPermission(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_FOR_AUDIO_RECORD: {
                return PermissionUtil.isPermissionGranted(grantResults);
            }

            default:
                return false;

        }
    }

    @Override
    protected boolean isUseNewAnimation() {
        return false;
    }

    /**
     * Switches the title between the recording style, with a red timer starting at "0:00" and a
     * dot drawable, and the idle hint. It also sets or clears mRecordStartTime, which
     * recorderMonitor needs to tick.
     */
    private void updateTitle(boolean isRecord) {
        mIsRecord = isRecord;
        if (mIsRecord) {
            mRecordStartTime = getCurrentTimestamp();
            mRecorderTitleView.setText(MessageFormat.format(mTitleRecordTemplate, "0:00"));
            mRecorderTitleView.setTextColor(ContextCompat.getColor(mActivity, R.color.briviRioRed));
            mRecorderTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_circle_record, 0, 0, 0);
            mRecorderTitleView.setCompoundDrawablePadding((int) mActivity.getResources().getDimension(R.dimen.padding_extra_small));
        } else {
            mRecordStartTime = 0;
            mRecorderTitleView.setText(mTitle);
            mRecorderTitleView.setTextColor(ContextCompat.getColor(mActivity, R.color.secondary_text));
            mRecorderTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mRecorderTitleView.setCompoundDrawablePadding(0);
        }
    }

    private void startRecording() {
        // Orientation stays locked until stopRecording, so a rotation cannot restart the activity
        // mid-recording.
        AndroidUtil.lockOrientation(mActivity);

        // Stopping playback here also saves the current position into mLastPlayerPos when it is
        // still playing, so the crop below uses it.
        if (mPlayer != null) stopPlaying();

        // Trim the existing record to the last playback position before continuing it
        if (mLastPlayerPos != 0) {
            try {
                // Cropping reads from a copy because the FileOutputStream opened on mPathOut
                // truncates that file while the track is still read from it.
                FileUtils.copy(new File(mPathOut), new File(mPathTmp));

                Track track = null;
                Movie m = MovieCreator.build(mPathTmp);
                if (!m.getTracks().isEmpty()) {
                    track = m.getTracks().get(0);
                    m.setTracks(new LinkedList<Track>());
                    // Converts milliseconds to seconds; for example, 2500 ms becomes 2.5 s.
                    double scale = (double) mLastPlayerPos / 1000;
                    long pos = findNextSyncSample(track, scale);
                    // Keeps samples 0 up to but not including pos, dropping everything after the
                    // playback position.
                    m.addTrack(new CroppedTrack(track, 0, pos));
                    new DefaultMp4Builder().build(m).writeContainer(new FileOutputStream(mPathOut).getChannel());
                }
                removeFile(mPathTmp);
                // The timer then continues from the length of the cropped audio, in whole seconds.
                mRecordedTime = MediaUtil.getDuration(mActivity, Uri.fromFile(new File(mPathOut))) / 1000;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reset so later recordings append to the full audio unless the user plays and pauses
            // again.
            mLastPlayerPos = 0;
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Each new fragment goes to the fixed new-fragment path, and stopRecording later appends
        // it to the output file.
        sFilePath = getPathNew();

        mRecorder.setOutputFile(sFilePath);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // AAC in an MPEG-4 container at 44.1 kHz and 96 kbps; this matches the MP4 format that
        // mp4parser reads back in stopRecording.
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(96000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            logger.error("Recorder", "prepare() failed", e);
        }

        try {
            // start throws IllegalStateException when the recorder could not be prepared or the
            // microphone is taken, and that case only shows a toast.
            mRecorder.start();
            mRecordButton.setMax(0);
            mRecordButton.setProgress(0);
            updateTitle(true);
            updateRecordView();
            // Transient focus with ducking lets other audio continue more quietly while recording.
            int abandonAudioFocusResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            logger.debug("startRecording request focus, result: {}", abandonAudioFocusResult);
        } catch (IllegalStateException ex) {
            Toast.makeText(mActivity, R.string.error_microphone_is_busy, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns how many samples from the start are needed to pass startTime seconds, summing sample
     * durations divided by the track timescale. For example, with samples of 1024 ticks at a 44100
     * timescale (about 0.0232 s each) and startTime 0.05, the sums are 0.0232, 0.0464 and 0.0697.
     * The check at the fourth sample sees 0.0697 > 0.05 and returns 3. If startTime is beyond the
     * track it returns the total sample count.
     */
    private long findNextSyncSample(Track track, double startTime) {
        long currentSample = 0;
        double currentTime = 0;
        long[] durations = track.getSampleDurations();
        for (int i = 0; i < durations.length; i++) {
            long delta = durations[i];
            if (currentTime > startTime) {
                return currentSample;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;
        }
        return currentSample;
    }

    /**
     * Seconds since the epoch; the recording timer works in whole seconds.
     */
    private long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    private void stopRecording() {
        int abandonAudioFocusResult = mAudioManager.abandonAudioFocus(this);
        logger.debug("stopRecording abandonAudioFocusResult {}", abandonAudioFocusResult);
        AndroidUtil.unlockOrientation(mActivity);
        try {
            mRecordButton.setIsActive(false);
            // The recorder is released before its file is read, so the fragment is complete on
            // disk.
            mRecorder.release();
            mRecorder = null;

            // Append the new fragment to the previously recorded audio
            List<Track> videoTracks = new LinkedList<Track>();
            List<Movie> inMovies = new ArrayList<Movie>();
            if (FileUtils.isFileExists(mPathOut)) {
                // The previous audio is read from a copy because writing the result reopens and
                // truncates mPathOut.
                FileUtils.copy(new File(mPathOut), new File(mPathTmp));
                inMovies.add(MovieCreator.build(mPathTmp));
            }

            if (FileUtils.isFileExists(mPathNew)) {
                // Added after the previous audio, so the fragment is appended at the end.
                inMovies.add(MovieCreator.build(mPathNew));
            }

            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // Only tracks with the MP4 "soun" handler type are joined.
                    if (t.getHandler().equals("soun")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            // When no sound track was found, an MP4 without tracks is written.
            new DefaultMp4Builder().build(result).writeContainer(new FileOutputStream(mPathOut).getChannel());

            sFilePath = mPathOut;

            // Duration is in milliseconds; it becomes the ring maximum and full progress, and in
            // seconds the base for the next recording's timer.
            int duration = MediaUtil.getDuration(mActivity, Uri.fromFile(new File(mPathOut)));
            mRecordedTime = duration / 1000;
            mRecordButton.setMax(duration);
            mRecordButton.setProgress(duration);

            removeFile(mPathTmp);
            removeFile(mPathNew);

        } catch (Exception ex) {
            logger.error("Recorder", "prepare() failed", ex);
        }

        updateTitle(false);
        updateRecordView();
        // Sends "recording audio" state false to the current bubble after every stop, even when
        // joining failed.
        mActivityManager.sendUploadingState(mBubbleProvider.getCurrentBubble(), UploadingStateExtension.Type.RECORDING_AUDIO, false);
    }

    /**
     * Missing files are ignored, so the cleanup calls can run whatever the current state is.
     */
    private void removeFile(String path) {
        File out = new File(path);
        if (out.exists()) {
            out.delete();
        }
    }

    @NonNull
    private String getPathTmp() {
        return FileUtils.getTmpFolder() + File.separator + "RECORD_TMP.mp4";
    }

    /**
     * Timestamped name so a sent record no longer occupies the fixed output path that the next
     * recording reuses.
     */
    @NonNull
    private String getPathForNewRecord() {
        return FileUtils.getTmpFolder() + File.separator + System.currentTimeMillis() + ".mp4";
    }

    @NonNull
    private String getPathOut() {
        return FileUtils.getTmpFolder() + File.separator + "RECORD_OUT.mp4";
    }

    @NonNull
    private String getPathNew() {
        return FileUtils.getTmpFolder() + File.separator + "RECORD_NEW.mp4";
    }

    private void startPlaying() {
        int abandonAudioFocusResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        logger.debug("startPlaying request focus, result: {}", abandonAudioFocusResult);

        // A paused player is resumed in place; otherwise a new player is prepared synchronously on
        // the current record file.
        if (mPlayer != null) {
            mPlayer.start();
        } else {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(sFilePath);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        mRecordButton.setMax(player.getDuration());
                        mRecordButton.setProgress(0);
                    }
                });
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mRecordButton.setProgress(mp.getDuration());
                        mLastPlayerPos = 0;
                        stopPlaying();
                    }
                });
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception ex) {
                logger.error("Recorder", "prepare() failed", ex);
            }
        }

        updateRecordView();
    }

    /**
     * Called on each timer tick; it moves the ring to the player position in milliseconds only
     * while playback is running.
     */
    private void mediaPlayerMonitor() {
        if (mPlayer != null && mRecordButton != null && mPlayer.isPlaying()) {
            mRecordButton.setProgress(mPlayer.getCurrentPosition());
        }
    }

    /**
     * Called on each timer tick while recording. The title shows elapsed plus previously recorded
     * seconds as minutes and zero-padded seconds: 75 s gives "1:15" and 65 s gives "1:05". The
     * "recording audio" state is resent only when more than UPDATING_RECORDING_TIME_INTERVAL
     * milliseconds have passed.
     */
    private void recorderMonitor() {
        if (mIsRecord && (mRecordStartTime != 0)) {
            long time = (getCurrentTimestamp() - mRecordStartTime) + mRecordedTime;
            long seconds = time % 60;
            String timeText = MessageFormat.format(seconds < 10 ? "{0}:0{1}" : "{0}:{1}", time / 60, seconds);
            mRecorderTitleView.setText(MessageFormat.format(mTitleRecordTemplate, timeText));
            long currentTimeMillis = new Date().getTime();
            if (currentTimeMillis - lastSentRecodingEventTime > UPDATING_RECORDING_TIME_INTERVAL) {
                mActivityManager.sendUploadingState(mBubbleProvider.getCurrentBubble(), UploadingStateExtension.Type.RECORDING_AUDIO, true);
                lastSentRecodingEventTime = currentTimeMillis;
            }
        }
    }

    private void pausePlaying() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                // The position is saved and the player is kept, so startPlaying resumes here and a
                // new recording crops here.
                mLastPlayerPos = mPlayer.getCurrentPosition();
                mPlayer.pause();
            }
        }
        updateRecordView();
    }

    /**
     * Requires a non-null player; every caller checks mPlayer first. The position is kept only
     * when it was still playing, so after a pause the pause position stays.
     */
    private void stopPlaying() {
        int abandonAudioFocusResult = mAudioManager.abandonAudioFocus(this);
        logger.debug("stopPlaying abandonAudioFocusResult {}", abandonAudioFocusResult);
        if (mPlayer.isPlaying()) {
            mLastPlayerPos = mPlayer.getCurrentPosition();
        }
        mPlayer.release();
        mPlayer = null;

        updateRecordView();
    }

    private void updateRecordView() {
        if (mRecorder != null) mRecordButton.setProgress(0);

        // A record counts as present only when its file exists and the ring has a positive
        // maximum, so an empty or unmeasured file hides send, play and delete.
        boolean isExists = fileExists(sFilePath) && (mRecordButton.getMax() > 0);
        mSendRecordButton.setVisibility(isExists ? View.VISIBLE : View.INVISIBLE);

        // Playback is offered only while not recording; the icon shows pause during playback and
        // play otherwise.
        if (isExists && mRecorder == null) {
            mPlayRecordButton.setVisibility(View.VISIBLE);
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayRecordButton.setImageResource(R.drawable.ic_recorder_pause_vector);
            } else {
                mPlayRecordButton.setImageResource(R.drawable.ic_recorder_play_vector);
            }
        } else {
            mPlayRecordButton.setVisibility(View.INVISIBLE);
        }
        mDeleteRecordButton.setVisibility(isExists ? View.VISIBLE : View.INVISIBLE);

        // With no record, the ring is reset so the next start does not show stale progress.
        if (!isExists) {
            mRecordButton.setProgress(0);
            mRecordButton.setMax(0);
        }
        mRecordButton.invalidateView();
    }

    private boolean fileExists(String path) {
        return (path != null) && new File(path).exists();
    }

    private void send() {
        // Stopping first joins the current fragment into the output file and points sFilePath at
        // it.
        if (mRecorder != null) {
            stopRecording();
        }

        File existsFile = new File(sFilePath);
        String pathForNewRecord = getPathForNewRecord();
        // The file is renamed away from the fixed output path before being handed to the listener,
        // so the cleanup in hideMenu does not delete the file being sent.
        existsFile.renameTo(new File(pathForNewRecord));
        sFilePath = pathForNewRecord;

        if (mRecorderListener != null) mRecorderListener.onRecordSend(Uri.fromFile(new File(sFilePath)));

        // Cleared before hideMenu so the panel resets to the empty state.
        sFilePath = null;
        updateRecordView();
        hideMenu(true);
    }

    private void delete() {
        if (mRecorder != null) stopRecording();
        if (mPlayer != null) stopPlaying();
        // While not recording, sFilePath is the output file; all fixed paths are then removed so
        // no fragment is appended to a later record.
        if (fileExists(sFilePath)) new File(sFilePath).delete();

        mRecordedTime = 0;
        removeFile(mPathTmp);
        removeFile(mPathNew);
        removeFile(mPathOut);

        updateRecordView();
    }

    /**
     * Closing the panel stops playback and recording, removes all fixed record files and resets
     * the positions and timer base, so a reopened panel starts empty.
     */
    @Override
    public void hideMenu(boolean byUserRequest) {
        super.hideMenu(byUserRequest);
        if (mPlayer != null) stopPlaying();
        if (mRecorder != null) stopRecording();
        sFilePath = null;
        mRecordButton.setMax(0);
        mRecordButton.setProgress(0);
        mRecordedTime = 0;
        mLastPlayerPos = 0;
        removeFile(mPathTmp);
        removeFile(mPathNew);
        removeFile(mPathOut);
        updateRecordView();
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
                logger.error("Error while release player for audio record");
            }
        }
        if (mRecorder != null) {
            try {
                mRecorder.release();
            } catch (Exception e) {
                logger.error("Error while release recorder for audio record");
            }
        }
        mActivity = null;

        mSendRecordButton = null;
        mDeleteRecordButton = null;
        mPlayRecordButton = null;
        mRecorderTitleView = null;
        mRecorderListener = null;

        BriviRioApplication.getInstance().getCoreService().getEventBus().unregister(this);
    }

    /**
     * Both monitors check their own state, so one shared timer can drive playback progress and the
     * recording title.
     */
    public void onTimerEvent() {
        mediaPlayerMonitor();
        recorderMonitor();
    }

    /**
     * True from the start of a recording until stopRecording resets the title.
     */
    public boolean isRecording() {
        return mIsRecord;
    }

    public interface RecorderListener {
        void onRecordSend(Uri uri);
    }

    @Override
    public String getText() {
        if (fileExists(sFilePath)) {
            return mActivity.getString(R.string.continue_record);
        } else {
            return mActivity.getString(R.string.hold_and_speak);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        logger.debug("onAudioFocusChange focusChange {}", focusChange);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
}
