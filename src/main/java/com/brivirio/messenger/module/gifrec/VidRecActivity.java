/*
 * Plays a recorded video on a loop with its controls disabled, and lets the user send it back,
 * cancel, save a copy to the gallery or share it. start launches the screen for a result with the
 * video Uri as an extra. onCreate stores that Uri in mMp4Uri and gives it to the player. Send
 * returns the same Uri with RESULT_OK. Cancel finishes without setting a result. The player
 * follows the lifecycle: it is paused in onPause, restarted in onResume once prepared, and
 * released and nulled in onDestroy. The player callbacks only log.
 */
package com.brivirio.messenger.module.gifrec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.io.File;
import java.io.IOException;

public class VidRecActivity extends BaseActivity implements EasyVideoCallback {
    /**
     * start passes this code to startActivityForResult, so the caller's onActivityResult should
     * match it and then read ARG_KEY_PROCESSED_MP4_URL.
     */
    public static final int REQUEST_CODE_VID_REC = 95;

    private static final String ARG_KEY_MP4_URL = "com.brivirio.messenger.module.gifrec.arg_key_mp4_url";

    public static final String ARG_KEY_PROCESSED_MP4_URL = "com.brivirio.messenger.module.gifrec.arg_key_processed_mp4_url";

    /**
     * The Uri goes in as a Parcelable extra under ARG_KEY_MP4_URL, which onCreate reads back. The
     * result is delivered to the given activity.
     */
    public static void start(Uri vidRecUri, Activity activity) {
        Intent intent = new Intent(activity, VidRecActivity.class);
        intent.putExtra(ARG_KEY_MP4_URL, vidRecUri);
        activity.startActivityForResult(intent, REQUEST_CODE_VID_REC);
    }

    @Bind(R.id.sendButton)
    protected Button mSendButton;

    @Bind(R.id.playbackView)
    protected EasyVideoPlayer mPlayer;

    private MenuItem mMenuGifSave;

    private MenuItem mMenuGifShare;

    /**
     * Set once in onCreate from the launching intent and read by send, save and share. Only share
     * checks it for null.
     */
    private Uri mMp4Uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vid_rec);
        ButterKnife.bind(this);

        initActionBar(true);

        setTitle(R.string.vid_rec);

        mMp4Uri = getIntent().getParcelableExtra(ARG_KEY_MP4_URL);

        mPlayer.setCallback(this);
        // This reads the same extra a second time instead of using mMp4Uri, so the player and
        // mMp4Uri always point at the same video.
        mPlayer.setSource((Uri) getIntent().getParcelableExtra(ARG_KEY_MP4_URL));
        mPlayer.setAutoPlay(true);
        mPlayer.setLoop(true);
        mPlayer.setTimeViewEnabled(false);
        mPlayer.setHideControlsOnPlay(true);
        // With autoplay and looping on and the controls disabled, the video repeats on its own
        // once prepared and the user cannot control it.
        mPlayer.disableControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers the player after onDestroy. isPrepared avoids starting before
        // preparation; until then, autoplay starts playback.
        if (mPlayer != null && mPlayer.isPrepared()) {
            mPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is paused on every pause and started again in onResume. It is released only
        // in onDestroy.
        if (mPlayer != null) {
            mPlayer.pause();

        }
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            // Nulling the field makes the lifecycle methods skip the released player.
            mPlayer = null;

        }
        super.onDestroy();
    }

    @OnClick(R.id.cancelButton)
    void onCancelButtonClick() {
        finish();
    }

    @OnClick(R.id.sendButton)
    void onSendButtonClick() {
        Intent intent = new Intent();
        // The Uri is returned unchanged; nothing here processes the video.
        intent.putExtra(ARG_KEY_PROCESSED_MP4_URL, mMp4Uri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_gif_rec, menu);

        mMenuGifSave = menu.findItem(R.id.actionGifSave);
        // Each icon is tinted with the menu colour for the current design type.
        DrawableUtils.tint(this, mMenuGifSave.getIcon(), StyleUtils.getMenuColorRes(getDesignType()));

        mMenuGifShare = menu.findItem(R.id.actionGifShare);
        DrawableUtils.tint(this, mMenuGifShare.getIcon(), StyleUtils.getMenuColorRes(getDesignType()));

        mMenuGifSave.setVisible(true);
        mMenuGifShare.setVisible(true);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and share consume the event. Other ids, such as the up button, fall through to
        // BaseActivity.
        switch (item.getItemId()) {
            case R.id.actionGifSave: {
                saveToGallery();
                return true;
            }
            case R.id.actionGifShare: {
                share();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveToGallery() {
        // The copy goes to the path from getPathForVidRec. The source is the file path resolved
        // from mMp4Uri.
        File savedFile = new File(FileUtils.getPathForVidRec());
        try {
            FileUtils.copy(new File(FileUtils.getRealPathFromURI(mMp4Uri, this)), savedFile);

            // make it available in the gallery
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // A file Uri of the copy, not of the original, is sent to the media scanner.
            Uri contentUri = Uri.fromFile(savedFile);
            mediaScanIntent.setData(contentUri);
            VidRecActivity.this.sendBroadcast(mediaScanIntent);
            Toast.makeText(VidRecActivity.this, R.string.save_to_gallery_result_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // An IOException is only logged, so the user sees neither the success toast nor an
            // error message.
            logger.debug("Error when saveToGallery", e);
        }
    }


    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // A null Uri and a resolved path with no file on disk both lead to the same sharing-error
        // toast.
        if (mMp4Uri != null) {
            String filepathToShare = FileUtils.getRealPathFromURI(mMp4Uri, this);
            if (FileUtils.isFileExists(filepathToShare)) {
                File fileToShare = new File(filepathToShare);

                if (AndroidUtil.isGreaterOrN()) {
                    Uri photoURI = FileProvider.getUriForFile(VidRecActivity.this,
                            VidRecActivity.this.getApplicationContext().getPackageName() + ".provider",
                            fileToShare);
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                } else {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
                }
                // The generic video type lets any app that accepts videos appear in the chooser.
                sharingIntent.setType("video/*");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));

            } else {
                Toast.makeText(this, R.string.message_sharing_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.message_sharing_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
        // Each player callback only logs its name; no playback state is kept or acted on.
        logger.debug("onStarted");
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
        logger.debug("onPaused");
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
        logger.debug("onPreparing");
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        logger.debug("onPrepared");
    }

    @Override
    public void onBuffering(int percent) {
        logger.debug("onBuffering");
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        logger.debug("onError");
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        logger.debug("onCompletion");
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
        logger.debug("onRetry");
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {
        logger.debug("onSubmit");
    }

    @Override
    public void onClickVideoFrame(EasyVideoPlayer player) {
        logger.debug("onClickVideoFrame");
    }
}
