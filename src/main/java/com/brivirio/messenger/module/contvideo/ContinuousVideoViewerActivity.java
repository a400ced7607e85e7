/*
 * Plays one video, given as a Uri through start(), in an endless loop with its controls disabled.
 * onCreate binds the player and configures it. The lifecycle callbacks then pause it, start it
 * again once prepared, and release it when the screen is destroyed.
 */
package com.brivirio.messenger.module.contvideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.chat.adapter.EasyVideoCallbackAdapter;

public class ContinuousVideoViewerActivity extends BaseActivity {

    @Bind(R.id.playbackView)
    protected EasyVideoPlayer mPlayer;

    private static final String ARG_KEY_MP4_URL = "com.brivirio.messenger.module.contvideo.arg_key_mp4_url";

    public static void start(final Uri mp4Url, final Context context) {
        Intent intent = new Intent(context, ContinuousVideoViewerActivity.class);
        // The Uri travels as a Parcelable extra, read back in onCreate.
        intent.putExtra(ARG_KEY_MP4_URL, mp4Url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continuous_video_viewer);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.vid_rec);
        mPlayer.setCallback(new EasyVideoCallbackAdapter());
        mPlayer.setSource((Uri) getIntent().getParcelableExtra(ARG_KEY_MP4_URL));
        // Autoplay, looping and disabled controls together give continuous playback with nothing
        // to tap.
        mPlayer.setAutoPlay(true);
        mPlayer.setLoop(true);
        mPlayer.setTimeViewEnabled(false);
        mPlayer.setHideControlsOnPlay(true);
        mPlayer.disableControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is paused here and resumed in onResume; it is released in onDestroy.
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the player is prepared there is nothing to resume, so start is skipped.
        if (mPlayer != null && mPlayer.isPrepared()) {
            mPlayer.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check guards against releasing a player that was never bound.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
