/*
 * Shows a full-screen player for a message's video attachment, opened through start with the
 * attachment and message id in the intent. onCreate sets up an overlaid full-screen window and a
 * colored action bar, binds views, loads the message and titles the bar with the sender and time,
 * then wires the controller to the video view. onPostCreate plays the local file if it exists. The
 * controller reports its visibility through onControlsVisibilityChange, which shows or hides the
 * system bars and toolbar together, and a system UI listener shows the controls again when the
 * low-profile flag clears.
 */
package com.brivirio.messenger.module.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FileUtils;

public class VideoPlayerActivity extends BaseActivity implements FensterPlayerControllerVisibilityListener {
    /**
     * Intent extra keys written in start and read back in onCreate; both sides must use the same
     * names.
     */
    private static final String ARG_KEY_ATTACHMENT = "ARG_KEY_ATTACHMENT";
    private static final String ARG_KEY_MESSAGE_ID = "ARG_KEY_MESSAGE_ID";

    @Bind(R.id.toolbarContainer)
    ViewGroup mToolbarContainer;

    @Bind(R.id.play_video_texture)
    FensterVideoView textureView;

    @Bind(R.id.play_video_controller)
    SimpleMediaFensterPlayerController fullScreenMediaPlayerController;

    private AttachmentVideo mAttachmentVideo;
    /**
     * Loaded by id in onCreate and read again in onPostCreate to locate the video file, so
     * onCreate must set it first.
     */
    private Message mMessage;


    public static void start(Context context, AttachmentVideo attachmentVideo, long messageId) {
        final Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(ARG_KEY_ATTACHMENT, attachmentVideo);
        intent.putExtra(ARG_KEY_MESSAGE_ID, messageId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView; the overlay
        // lets the action bar float over the video instead of shrinking it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        initActionBar(true);
        ActionBar actionBar = getSupportActionBar();
        int backgroundColor = ContextCompat.getColor(this, R.color.black_alpha_middle);
        actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(backgroundColor));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_vector);

        // Runs after setContentView so the ids resolve; initVideo below relies on these bound
        // fields.
        ButterKnife.bind(this);

        mAttachmentVideo = (AttachmentVideo) getIntent().getSerializableExtra(ARG_KEY_ATTACHMENT);
        // Falls back to -1 when the extra is absent.
        long messageId = getIntent().getLongExtra(ARG_KEY_MESSAGE_ID, -1);
        mMessage = getCoreService().getMessageManager().load(messageId);

        String title;
        // Own messages are titled with the user's profile nickname; other messages use the
        // contact's name.
        if (mMessage.getIsMy()) {
            title = getCoreService().getProfileManager().getMyProfile().getNickname();
        } else {
            title = ContactsUtil.getContactName(mMessage.getContact());
        }
        // The name is shown as plain text inside the HTML markup
        String safeTitle = title != null ? TextUtils.htmlEncode(title) : null;

        String date = DateTimeUtils.getFormatForPoll(mMessage.getTime());
        // The font tags make the title and subtitle render in white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + safeTitle + "</font>"));
        getSupportActionBar().setSubtitle(Html.fromHtml("<font color='#FFFFFF'>" + date + "</font>"));

        initVideo();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Playback starts only after creation has finished; if no local file exists, no video is
        // set or started.
        String videoPath = FileUtils.createLocalFileNameFor(mMessage, FileUtils.IO.READ);
        if (FileUtils.isFileExists(videoPath)) {
            textureView.setVideo(videoPath);
            textureView.start();
        }
    }

    private void initVideo() {
        // The controller is both the media controller and a play-state listener of the view, and
        // it reports its visibility back to this activity.
        fullScreenMediaPlayerController.setVisibilityListener(this);
        textureView.setMediaController(fullScreenMediaPlayerController);
        textureView.addOnPlayStateListener(fullScreenMediaPlayerController);
    }

    private void setSystemUiVisibility(boolean visible) {
        final int visibility;
        // The hidden state adds the low-profile, hide-navigation and fullscreen flags on top of
        // the same base flags used for the visible state.
        if (!visible) {
            visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar and navigation bar
                    | 1792;
        } else {
            visibility = 1792;
        }

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(visibility);

        // The listener is replaced on each call; whenever the low-profile flag is cleared, the
        // controls are shown again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                    fullScreenMediaPlayerController.show();
                }
            }
        });
    }

    private void setToolbarVisibility(boolean visible) {
        // Animates the toolbar container's switch between VISIBLE and GONE; GONE also frees the
        // space it takes in the layout.
        TransitionManager.beginDelayedTransition(mToolbarContainer);
        mToolbarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onControlsVisibilityChange(boolean isVisible) {
        // Keeps the controls, system bars and toolbar in step: they are all shown together or all
        // hidden together.
        setSystemUiVisibility(isVisible);
        setToolbarVisibility(isVisible);
    }
}
