// Stand-in for the library com.afollestad.easyvideoplayer (not served by any registry here),
// written from the callers in this tree: only the members they use.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

/**
 * A video view: a TextureView fed by a MediaPlayer, with optional play/pause controls. The source
 * is prepared once both a source and a surface exist.
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private final TextureView mTextureView;
    private MediaPlayer mPlayer;
    private Surface mSurface;
    private Uri mSource;
    private EasyVideoCallback mCallback;
    private MediaController mController;
    private boolean mAutoPlay;
    private boolean mLoop;
    private boolean mHideControlsOnPlay;
    private boolean mControlsDisabled;
    private boolean mManualDestroy;
    private boolean mPrepared;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mTextureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onClickVideoFrame(EasyVideoPlayer.this);
                }
                if (!mControlsDisabled && mController != null && mPrepared) {
                    mController.show();
                }
            }
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        mCallback = callback;
    }

    public void setSource(Uri source) {
        // A new source replaces any player built for the previous one.
        if (mPlayer != null) {
            releasePlayer();
        }
        mSource = source;
        prepareIfReady();
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mPlayer != null) {
            mPlayer.setLooping(loop);
        }
    }

    public void setHideControlsOnPlay(boolean hide) {
        mHideControlsOnPlay = hide;
    }

    /**
     * The stand-in shows no time labels, so there is nothing to switch.
     */
    public void setTimeViewEnabled(boolean enabled) {
    }

    public void disableControls() {
        mControlsDisabled = true;
        if (mController != null) {
            mController.hide();
        }
    }

    /**
     * With manual destroy the player survives detaching from the window until destroy() is called.
     */
    public void setManualDestroy(boolean manualDestroy) {
        mManualDestroy = manualDestroy;
    }

    /**
     * Stops playback and forgets the source; setSource prepares again.
     */
    public void reset() {
        if (mPlayer != null) {
            mPlayer.reset();
        }
        mPrepared = false;
        mSource = null;
    }

    public void release() {
        releasePlayer();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        if (mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void destroy() {
        releasePlayer();
        mSource = null;
        mCallback = null;
    }

    private void releasePlayer() {
        mPrepared = false;
        if (mController != null) {
            mController.hide();
        }
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (RuntimeException ignored) {
            }
            mPlayer = null;
        }
    }

    private void prepareIfReady() {
        if (mSource == null || mSurface == null || mPlayer != null) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setSurface(mSurface);
        mPlayer.setLooping(mLoop);
        try {
            mPlayer.setDataSource(getContext(), mSource);
            if (mCallback != null) {
                mCallback.onPreparing(this);
            }
            mPlayer.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            if (mCallback != null) {
                mCallback.onError(this, e);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mCallback != null) {
            mCallback.onPrepared(this);
        }
        if (!mControlsDisabled) {
            mController = new MediaController(getContext());
            mController.setMediaPlayer(new PlayerControl(mp));
            mController.setAnchorView(this);
        }
        if (mAutoPlay) {
            mp.start();
            if (mController != null && mHideControlsOnPlay) {
                mController.hide();
            }
            if (mCallback != null) {
                mCallback.onStarted(this);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mCallback != null) {
            mCallback.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        if (mCallback != null) {
            mCallback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra));
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mCallback != null) {
            mCallback.onBuffering(percent);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        prepareIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * The player cannot outlive its surface: it is released here, and prepared again from the
     * same source if a new surface comes (the view is shown again).
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!mManualDestroy) {
            releasePlayer();
        }
    }

    /**
     * Bridges MediaController to the player and reports pauses and starts to the callback.
     */
    private class PlayerControl implements MediaController.MediaPlayerControl {
        private final MediaPlayer mMediaPlayer;

        PlayerControl(MediaPlayer mediaPlayer) {
            mMediaPlayer = mediaPlayer;
        }

        @Override
        public void start() {
            mMediaPlayer.start();
            if (mCallback != null) {
                mCallback.onStarted(EasyVideoPlayer.this);
            }
        }

        @Override
        public void pause() {
            mMediaPlayer.pause();
            if (mCallback != null) {
                mCallback.onPaused(EasyVideoPlayer.this);
            }
        }

        @Override
        public int getDuration() {
            return mPrepared ? mMediaPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int pos) {
            mMediaPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mPrepared && mMediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return mMediaPlayer.getAudioSessionId();
        }
    }
}
