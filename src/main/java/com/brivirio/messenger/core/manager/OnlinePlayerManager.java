/*
 * Streams a sound search item through one shared MediaPlayer and reports playback state on the
 * event bus. A new item is reset and prepared on a background task, and when preparation finishes
 * onPrepared calls play again, which starts playback. Two volatile flags, shared by the calling
 * thread, the task and the player callbacks, keep repeated play requests from starting another
 * preparation. Buffering percentages, timer progress ticks, pause and stop go out as events for
 * the current item.
 */
package com.brivirio.messenger.core.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.search.viewer.audio.event.BufferUpdateEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.PauseEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.PlayEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.ProgressUpdateEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.StopEvent;

import de.greenrobot.event.EventBus;

public class OnlinePlayerManager extends BaseManager implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {
    protected EventBus mEventBus;
    private MediaPlayer mMediaPlayer;
    private SoundSearchItem mCurrentItem;
    private Context mContext;
    private volatile boolean mPrepared;
    private volatile boolean mPreparing;

    public OnlinePlayerManager(CoreService coreService) {
        super(coreService);
        mContext = coreService.getContext();
        mMediaPlayer = new MediaPlayer();
        mEventBus = coreService.getEventBus();
    }

    @Override
    public void allManagersCreated() {
    }

    /**
     * Acts as a toggle. A null argument replays the current item, if there is one. A new item
     * starts preparation. For the same item, the call waits while preparing, restarts preparation
     * if neither prepared nor preparing, starts a prepared idle player, or pauses a playing one.
     */
    public void play(SoundSearchItem soundSearchItem) {
        if (soundSearchItem == null) {
            if (mCurrentItem != null) {
                play(mCurrentItem);
            }
        } else {
            if (!soundSearchItem.equals(mCurrentItem)) {
                mCurrentItem = soundSearchItem;
                // Clearing mPrepared routes later calls for this item into the waiting branch
                // until onPrepared fires.
                mPrepared = false;
                mPreparing = true;
                new MediaInitializer().execute(mCurrentItem);
                mEventBus.post(new PlayEvent(mCurrentItem));
            } else {
                if (!mPrepared) {
                    if (!mPreparing) {
                        mPreparing = true;
                        new MediaInitializer().execute(mCurrentItem);
                        mEventBus.post(new PlayEvent(mCurrentItem));
                    }
                } else if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    mEventBus.post(new PlayEvent(mCurrentItem));
                } else {
                    pause();
                    mEventBus.post(new PauseEvent(mCurrentItem));
                }
            }
        }
    }

    public void stop() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again, so clearing mPrepared makes the next
            // play of this item run MediaInitializer again.
            mPrepared = false;
            mEventBus.post(new StopEvent(mCurrentItem));
        }
    }

    public void pause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mEventBus.post(new PauseEvent(mCurrentItem));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mEventBus.post(new BufferUpdateEvent(mCurrentItem, percent));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Flags are set before calling play so that it takes the prepared, not-playing branch and
        // starts playback.
        mPreparing = false;
        mPrepared = true;
        play(mCurrentItem);
    }

    public void seekToProgress(int progress) {
        // Progress is a percentage; with a duration of 200000 ms and progress 50, this seeks to
        // (200000 / 100) * 50 = 100000 ms.
        mMediaPlayer.seekTo((mMediaPlayer.getDuration() / 100) * progress);
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public boolean isPlayingItem(SoundSearchItem soundSearchItem) {
        return mMediaPlayer.isPlaying() && soundSearchItem == mCurrentItem;
    }


    public SoundSearchItem getCurrentItem() {
        return mCurrentItem;
    }

    public Integer getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void onTimerWithDivider() {
        // Progress events are posted only once some item has been chosen.
        if (mCurrentItem != null) {
            mEventBus.post(new ProgressUpdateEvent(mCurrentItem));
        }
    }

    /**
     * Runs player setup off the calling thread; success means only that preparation was requested,
     * not that it finished.
     */
    class MediaInitializer extends AsyncTask<SoundSearchItem, Void, Boolean> {
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(SoundSearchItem... soundSearchItems) {

            try {
                // Reset returns the player to its idle state so the new data source is accepted,
                // whatever state the previous item left it in.
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(mContext, Uri.parse(soundSearchItems[0].getUrl()));
                mMediaPlayer.setOnBufferingUpdateListener(OnlinePlayerManager.this);
                mMediaPlayer.setOnCompletionListener(OnlinePlayerManager.this);
                mMediaPlayer.setOnPreparedListener(OnlinePlayerManager.this);
                // Returns at once; onPrepared or an exception from setup decides what happens
                // next.
                mMediaPlayer.prepareAsync();
                return true;
            } catch (Exception e) {
                // Clearing mPreparing lets a later play of the same item retry, and the StopEvent
                // tells listeners that playback did not begin.
                mPreparing = false;
                mEventBus.post(new StopEvent(mCurrentItem));
                logger.error("MediaInitializer error", e);
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

        }
    }
}
