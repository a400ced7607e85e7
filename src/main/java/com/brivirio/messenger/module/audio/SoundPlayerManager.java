/*
 * Plays one voice-message attachment at a time and keeps a bound PlayerView in step with it.
 * attach picks the message and view, then play, play(int) and setSeekWithoutPlay either find the
 * downloaded file through MessageManager or ask FileDownloadManager to fetch it, and build a
 * player in startPlaying. While an activity is resumed, a handler loop runs every 200 ms to push
 * the position to the view, tick both recording helpers and post AudioTimerEvent. A nested
 * proximity-sensor delegate switches output between the voice-call and music streams, restarting
 * at the same position when the activity's volume stream has to change.
 */
package com.brivirio.messenger.module.audio;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivirio.messenger.common.ActivityDelegate;
import com.brivirio.messenger.common.BaseActivityDelegate;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.event.AudioTimerEvent;
import com.brivirio.messenger.core.event.MessagePlayedEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BaseManager;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.popup.PopupChatActivity;

import java.io.IOException;

public class SoundPlayerManager extends BaseManager implements ActivityDelegate,
        AudioManager.OnAudioFocusChangeListener {

    private Context mContext;
    private IMediaPlayer mPlayer;
    private PlayerView mPlayerView;
    /**
     * Cached local path for mMessage's attachment; null until resolved, and cleared by attach
     * whenever the message changes.
     */
    private String mFilePath;
    private Message mMessage;
    private AudioManager mAudioManager;
    private final Handler mHandler;
    /**
     * Set by pause and cleared by attach; while true, a completed playback does not post
     * MessagePlayedEvent.
     */
    private boolean mManuallyStopped;
    private SpeakerChangerDelegate mSpeakerChangerDelegate;
    private ActivityManager mActivityManager;
    private FileDownloadManager mFileDownloadManager;
    private MessageManager mMessageManager;
    /**
     * Re-posts itself every 200 ms, so the loop runs until stopTimer removes it.
     */
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mediaPlayerMonitor();
            mHandler.postDelayed(mTimerRunnable, 200);
        }
    };
    private void startTimer() {
        logger.debug("start SoundPlayerManager timer");
        // Removing first means a repeated onResume cannot leave two loops running, which would
        // tick at twice the rate.
        stopTimer();
        mHandler.post(mTimerRunnable);
    }

    private void stopTimer() {
        logger.debug("stop SoundPlayerManager timer");
        mHandler.removeCallbacks(mTimerRunnable);
    }
    private void mediaPlayerMonitor() {
        if (mPlayer != null && mPlayerView != null && mPlayer.isPlaying()) {
            mPlayerView.onPositionChanged(mPlayer.getCurrentPosition());
        }
        if(BaseChatActivity.sAudioRecordHelper!=null){
            BaseChatActivity.sAudioRecordHelper.onTimerEvent();
        }
        if(PopupChatActivity.sAudioRecordHelper!=null){
            PopupChatActivity.sAudioRecordHelper.onTimerEvent();
        }
        mEventBus.post(new AudioTimerEvent());
    }


    public SoundPlayerManager(CoreService coreService) {
        super(coreService);
        mContext = coreService.getContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The handler binds to the looper of the constructing thread, so the timer ticks run on
        // that thread.
        mHandler = new Handler();
        mSpeakerChangerDelegate = new SpeakerChangerDelegate();
    }

    @Override
    public void allManagersCreated() {
        // The play paths use these managers, so allManagersCreated must run before any playback
        // call.
        mMessageManager = mCoreService.getMessageManager();
        mFileDownloadManager = mCoreService.getFileDownloadManager();
        mActivityManager = mCoreService.getActivityManager();
    }

    public Message getMessage() {
        return mMessage;
    }

    public void attach(PlayerView playerView, Message message) {
        // A new or different message unbinds the old view, drops the cached path and releases the
        // player. The same message only rebinds the view and restores its duration and playing
        // state, so a recycled view shows current progress.
        if (mMessage == null || !mMessage.equals(message)) {
            if (mPlayerView != null) {
                mPlayerView.unbindPlayer(this);
            }
            mMessage = message;
            mFilePath = null;
            mPlayerView = playerView;
            stopPlaying();
            mManuallyStopped = false;
        } else {
            mPlayerView = playerView;
            if (mPlayer != null) {
                mPlayerView.onSetDuration(mPlayer.getDuration());
                mPlayerView.setPlaying(mPlayer.isPlaying());
            }
            mManuallyStopped = false;
        }
    }

    public void play() {

        if (mPlayer == null) {
            if (mFilePath == null) {
                // When this yields null, only a download is requested and nothing plays in this
                // call.
                mFilePath = mMessageManager.isAttachDownloaded(mMessage);
            }
            if (mFilePath != null) {
                startPlaying();
            } else {
                mFileDownloadManager.downloadAttach(mMessage, mContext.getApplicationContext(), false, true);
            }
        } else {
            // An existing player was paused, so it resumes from where it stopped.
            mPlayer.start();
            if (mPlayerView != null) {
                mPlayerView.setPlaying(true);
            }
        }
    }

    public void play(int msec) {
        if (mPlayer == null) {
            if (mFilePath == null) {
                mFilePath = mMessageManager.isAttachDownloaded(mMessage);
            }
            if (mFilePath != null) {
                startPlaying(false, msec, false);
            } else {
                mFileDownloadManager.downloadAttach(mMessage, mContext.getApplicationContext(), false, true);
            }
        } else {
            // For example, play(5000) on a paused player seeks to 5 s and then resumes there.
            mPlayer.seekTo(msec);
            mPlayer.start();
            if (mPlayerView != null) {
                mPlayerView.setPlaying(true);
            }
        }
    }

    /**
     * Without a player, builds and prepares one at msec but leaves it unstarted.
     */
    public void setSeekWithoutPlay(int msec) {
        logger.debug("play seekTo {}", msec);
        if (mPlayer == null) {
            if (mFilePath == null) {
                mFilePath = mMessageManager.isAttachDownloaded(mMessage);
            }
            if (mFilePath != null) {
                startPlaying(false, msec, true);
            } else {
                mFileDownloadManager.downloadAttach(mMessage, mContext.getApplicationContext(), false, true);
            }
        } else {
            mPlayer.seekTo(msec);
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void stopPlaying() {
        int abandonAudioFocusResult = mAudioManager.abandonAudioFocus(this);
        logger.debug("stopPlaying abandonAudioFocusResult {}", abandonAudioFocusResult);
        if (mPlayer != null) {
            // The listener is detached before release so this player's completion callback no
            // longer reaches this manager.
            mPlayer.setOnCompletionListener(null);
            mPlayer.release();
        }
        mPlayer = null;
        mPlayerView.setPlaying(false);
    }
    public void pause() {
        logger.debug("pause");
        mManuallyStopped = true;
        if (mPlayer != null) {
            mPlayer.pause();
        }
        if (mPlayerView != null) {
            mPlayerView.setPlaying(false);
        }
    }
    private void startPlaying() {
        // With no proximity reading yet (mLastNear null), playback starts on the music stream.
        startPlaying(mSpeakerChangerDelegate.mLastNear == null ? false : mSpeakerChangerDelegate.mLastNear, 0, false);
    }

    public void startPlaying(boolean near, int msec, boolean withoutPlay) {
        mPlayer = IMediaPlayer.Factory.get(mFilePath);

        try {
            // The opened flag is checked first, so the update and the sendAttachmentOpened notice
            // happen once per message.
            if (mMessage != null && !mMessage.getIsAttachmentOpened()) {
                mMessage.setIsAttachmentOpened(true);
                mMessageManager.update(mMessage);
                mActivityManager.sendAttachmentOpened(mMessage);
            }

            mPlayer.setDataSource(mFilePath);
            // Near routes audio to STREAM_VOICE_CALL, otherwise STREAM_MUSIC; the stream is fixed
            // here before prepare, which is why a sensor change restarts the player.
            mPlayer.setAudioStreamType(near ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    if (mPlayerView != null) {
                        mPlayerView.onSetDuration(iMediaPlayer.getDuration());
                    }
                }
            });
            mPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    // Duration is read now because stopPlaying, posted below, releases the player
                    // before the runnable could query it.
                    final int duration = iMediaPlayer.getDuration();
                    // Stopping and view updates are posted to the main looper, so they run on the
                    // UI thread whichever thread delivered completion.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            stopPlaying();
                            if (mPlayerView != null) {
                                // Reporting the full duration and then 0 shows the end briefly,
                                // then resets the view to the start.
                                mPlayerView.onPositionChanged(duration);
                                mPlayerView.onPositionChanged(0);
                            }
                        }
                    });
                    if (mMessage != null) {
                        logger.debug("onCompletion mManuallyStopped {}", mManuallyStopped);
                        // Only a playback that ran to the end with no pause since attach counts as
                        // played.
                        if (!mManuallyStopped) {
                            mEventBus.post(new MessagePlayedEvent(mMessage));
                        }
                    }
                }
            });
            // prepare is synchronous, so the seek after it targets a ready player; msec 0 starts
            // from the beginning.
            mPlayer.prepare();
            mPlayer.seekTo(msec);
            if (!withoutPlay) {
                mPlayer.start();
                mPlayerView.setPlaying(true);
            }
            // Focus is requested after starting, as a transient gain that lets others duck; the
            // result is only logged, and onAudioFocusChange likewise only logs.
            final int requestFocusResult = mAudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            );
            logger.debug("startPlaying request focus, result: {}", requestFocusResult);
        } catch (IOException e) {
            Log.e("Recorder", "prepare() failed");
            // On failure the player is released and set to null, so the next play call builds a
            // new one.
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public Message getNowPlayingMessage() {
        // Returns null when paused or idle, so callers see only audio that is audible now.
        if (!isPlaying()) {
            return null;
        }
        return mMessage;
    }

    public void seekTo(int msec) {
        logger.debug("seekTo {}", msec);
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        } else {
            // Without a player, a new one starts on the music stream at msec and plays.
            startPlaying(false, msec, false);
        }
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        // Reports 0 when there is no player.
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }


    @Override
    public void onCreate(Activity activity) {
        if (mSpeakerChangerDelegate != null) {
            mSpeakerChangerDelegate.onCreate(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // The timer runs only between onResume and onPause.
        startTimer();
        if (mSpeakerChangerDelegate != null) {
            mSpeakerChangerDelegate.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        stopTimer();
        if (mSpeakerChangerDelegate != null) {
            mSpeakerChangerDelegate.onPause(activity);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        logger.debug("onAudioFocusChange focusChange {}", focusChange);
    }
    /**
     * Listens to the proximity sensor while the activity is resumed and picks earpiece or speaker
     * output from it.
     */
    private class SpeakerChangerDelegate extends BaseActivityDelegate implements SensorEventListener {
        private SensorManager mSensorManager;
        private Sensor mProximity;
        /**
         * Null until the first reading; startPlaying reads it to pick the initial stream.
         */
        private Boolean mLastNear;

        @Override
        public void onCreate(Activity activity) {
            super.onCreate(activity);
            mSensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        @Override
        public void onResume(Activity activity) {
            super.onResume(activity);
            // Reapplies the last known stream so the volume keys match the output after resuming.
            if (mLastNear != null) {
                setVolumeStream(mLastNear);
            }
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onPause(Activity activity) {
            mSensorManager.unregisterListener(this);
            // Clearing the activity makes onSensorChanged ignore readings that arrive after pause.
            mActivity = null;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mPlayer == null || mActivity == null) {
                return;
            }
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Only a reading of exactly 0 counts as near; for example, 5.0 counts as far.
                final boolean near = event.values[0] == 0.0F;
                // Repeated readings with the same state are ignored, so an unchanged sensor never
                // restarts playback.
                if (mLastNear != null && mLastNear == near) {
                    logger.debug("onSensorChanged mLastNear {}, near {}", mLastNear, near);
                    return;
                }
                mLastNear = near;
                // mLastNear was already updated, so a paused player picks the new stream the next
                // time startPlaying runs.
                if (mPlayer.isPlaying()) {
                    // The position is taken before pausing; covering the sensor at 3200 ms
                    // restarts on the voice-call stream at 3200 ms.
                    int currentPosition = mPlayer.getCurrentPosition();
                    mPlayer.pause();
                    if (near) {
                        // A restart is only needed when the activity's volume stream differs;
                        // otherwise the same player simply resumes.
                        if (isNeedRestart(true)) {
                            stopPlaying();
                            setVolumeStream(true);
                            startPlaying(true, currentPosition, false);
                            logger.debug("onSensorChanged start near");
                        } else {
                            mPlayer.start();
                        }
                    } else {
                        if (isNeedRestart(false)) {
                            stopPlaying();
                            setVolumeStream(false);
                            startPlaying(false, currentPosition, false);
                            logger.debug("onSensorChanged start far");
                        } else {
                            mPlayer.start();
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        private boolean isNeedRestart(boolean near) {
            // Without an activity the current stream is unknown, so a restart is assumed.
            if (mActivity == null) {
                return true;
            }
            int currentStream = mActivity.getVolumeControlStream();
            int toChange = near ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            logger.debug("isNeedRestart currentStream {}, toChange {}", currentStream, toChange);
            // For example, near with the activity on STREAM_MUSIC gives true and forces a restart
            // on STREAM_VOICE_CALL.
            return toChange != currentStream;
        }

        private void setVolumeStream(boolean near) {
            int stream = near ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            if (mActivity != null) {
                // The hardware volume keys then adjust the stream that is actually playing.
                mActivity.setVolumeControlStream(stream);
            }
        }
    }
}
