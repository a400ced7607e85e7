package com.brivirio.messenger.module.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Play/pause button, elapsed time, seek bar and duration over the video, built in code. The bar
 * hides itself a few seconds after it was shown while the video plays; a tap on this view brings
 * it back. A spinner shows while the player buffers.
 */
public class SimpleMediaFensterPlayerController extends FrameLayout
        implements FensterPlayerController, FensterVideoStateListener {

    public static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_UPDATE_MS = 500;
    private static final int SEEK_MAX = 1000;

    private FensterPlayer mPlayer;
    private FensterPlayerControllerVisibilityListener mVisibilityListener;
    private boolean mShowing;
    private boolean mDragging;

    private LinearLayout mBar;
    private ImageButton mPauseButton;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private SeekBar mSeekBar;
    private ProgressBar mLoading;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(mShowProgress, PROGRESS_UPDATE_MS - (position % PROGRESS_UPDATE_MS));
            }
        }
    };

    public SimpleMediaFensterPlayerController(Context context) {
        super(context);
        init(context);
    }

    public SimpleMediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleMediaFensterPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);

        mLoading = new ProgressBar(context);
        mLoading.setIndeterminate(true);
        mLoading.setVisibility(View.GONE);
        addView(mLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(0x99000000);
        mBar.setPadding(padding, padding, padding, padding);
        mBar.setVisibility(View.GONE);

        mPauseButton = new ImageButton(context);
        mPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPauseButton.setImageResource(android.R.drawable.ic_media_play);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
                show(DEFAULT_TIMEOUT);
            }
        });
        mBar.addView(mPauseButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mCurrentTime = createTimeView(context, padding);
        mBar.addView(mCurrentTime);

        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || mPlayer == null) {
                    return;
                }
                long position = (long) mPlayer.getDuration() * progress / SEEK_MAX;
                mPlayer.seekTo((int) position);
                mCurrentTime.setText(formatTime((int) position));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stay on screen while the user drags.
                show(0);
                mDragging = true;
                removeCallbacks(mShowProgress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
                post(mShowProgress);
            }
        });
        mBar.addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mEndTime = createTimeView(context, padding);
        mBar.addView(mEndTime);

        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private TextView createTimeView(Context context, int padding) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, 0, padding, 0);
        textView.setText(formatTime(0));
        return textView;
    }

    @Override
    public void setMediaPlayer(FensterPlayer player) {
        mPlayer = player;
        updatePausePlay();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPauseButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled && (mPlayer == null || mPlayer.canSeekForward() || mPlayer.canSeekBackward()));
    }

    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the bar; with a positive timeout it hides again after that many milliseconds if the
     * video is playing. 0 keeps it until hide().
     */
    @Override
    public void show(int timeout) {
        boolean wasShowing = mShowing;
        mShowing = true;
        mBar.setVisibility(View.VISIBLE);
        setProgress();
        updatePausePlay();
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        if (!wasShowing && mVisibilityListener != null) {
            mVisibilityListener.onControlsVisibilityChange(true);
        }
        removeCallbacks(mFadeOut);
        if (timeout > 0 && mPlayer != null && mPlayer.isPlaying()) {
            postDelayed(mFadeOut, timeout);
        }
    }

    @Override
    public void hide() {
        removeCallbacks(mFadeOut);
        removeCallbacks(mShowProgress);
        if (!mShowing) {
            return;
        }
        mShowing = false;
        mBar.setVisibility(View.GONE);
        if (mVisibilityListener != null) {
            mVisibilityListener.onControlsVisibilityChange(false);
        }
    }

    @Override
    public boolean isVisible() {
        return mShowing;
    }

    @Override
    public void setVisibilityListener(FensterPlayerControllerVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mShowing) {
                hide();
            } else {
                show(DEFAULT_TIMEOUT);
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFadeOut);
        removeCallbacks(mShowProgress);
        super.onDetachedFromWindow();
    }

    // ---- FensterVideoStateListener ----

    @Override
    public void onPlay() {
        mLoading.setVisibility(View.GONE);
        updatePausePlay();
        show(DEFAULT_TIMEOUT);
    }

    @Override
    public void onBuffer() {
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFirstVideoFrameRendered() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Stops showing progress and keeps the controls on screen; the player's own error handling
     * still runs.
     */
    @Override
    public boolean onStopWithExternalError(int errorResId) {
        mLoading.setVisibility(View.GONE);
        updatePausePlay();
        show(0);
        return false;
    }

    // ---- helpers ----

    private void togglePause() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            if (mPlayer.canPause()) {
                mPlayer.pause();
            }
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            mSeekBar.setProgress((int) ((long) SEEK_MAX * position / duration));
        }
        mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_MAX / 100);
        mEndTime.setText(formatTime(duration));
        mCurrentTime.setText(formatTime(position));
        return position;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String formatTime(int timeMs) {
        int totalSeconds = Math.max(0, timeMs) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
