package com.brivirio.messenger.module.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that plays a local file or URI, reports its play state to the registered
 * FensterVideoStateListeners and is driven by a FensterPlayerController, which a tap on the video
 * shows or hides.
 */
public class FensterVideoView extends VideoView implements FensterPlayer {

    private final List<FensterVideoStateListener> mStateListeners = new ArrayList<>();
    private FensterPlayerController mController;

    public FensterVideoView(Context context) {
        super(context);
        init();
    }

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FensterVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        for (FensterVideoStateListener listener : new ArrayList<>(mStateListeners)) {
                            listener.onFirstVideoFrameRendered();
                        }
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        for (FensterVideoStateListener listener : new ArrayList<>(mStateListeners)) {
                            listener.onBuffer();
                        }
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if (isPlaying()) {
                            notifyPlay();
                        }
                        return true;
                }
                return false;
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A listener that handles the error keeps VideoView's own error dialog away. The
                // app has no text for player errors, so no message resource (0) is passed.
                boolean handled = false;
                for (FensterVideoStateListener listener : new ArrayList<>(mStateListeners)) {
                    handled |= listener.onStopWithExternalError(0);
                }
                return handled;
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mController != null) {
                    mController.show();
                }
            }
        });
    }

    /**
     * Sets the video to play: a file path, or any URI string ("file://", "content://", "http://").
     */
    public void setVideo(String path) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(path));
        }
        setVideoURI(uri);
    }

    /**
     * Attaches the controls; they drive this view.
     */
    public void setMediaController(FensterPlayerController controller) {
        if (mController != null) {
            mController.hide();
        }
        mController = controller;
        if (mController != null) {
            mController.setMediaPlayer(this);
            mController.setEnabled(true);
        }
    }

    public void addOnPlayStateListener(FensterVideoStateListener listener) {
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void removeOnPlayStateListener(FensterVideoStateListener listener) {
        mStateListeners.remove(listener);
    }

    @Override
    public void start() {
        super.start();
        notifyPlay();
    }

    private void notifyPlay() {
        for (FensterVideoStateListener listener : new ArrayList<>(mStateListeners)) {
            listener.onPlay();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && mController != null) {
            if (mController.isVisible()) {
                mController.hide();
            } else {
                mController.show();
            }
            return true;
        }
        return mController != null || super.onTouchEvent(ev);
    }
}
