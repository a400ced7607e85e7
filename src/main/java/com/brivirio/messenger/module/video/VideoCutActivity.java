/*
 * Lets the user trim a video and hands the chosen segment back to the caller as an activity
 * result. Either startFor overload launches it with the source Uri and the target bubble id under
 * REQUEST_CODE_VIDEO_CUT. onCreate takes the Uri from saved state or the intent, turns a local
 * content Uri into a file path, and passes it to the trimmer view, which then drives the screen
 * through the listener callbacks. onTrimStarted shows the progress dialog; getResult, cancelAction
 * and onError dismiss it, and the first two also finish the activity.
 */
package com.brivirio.messenger.module.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.facebook.common.util.UriUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoCutActivity extends BaseActivity implements OnTrimVideoListener, OnK4LVideoListener {
    /**
     * These keys name the result extras the caller reads; the target bubble id key is used both in
     * the launch intent and in the result.
     */
    public final static String ARG_KEY_BITRATE = "arg_key_bitrate";
    public final static String ARG_KEY_END = "arg_key_end";
    public final static String ARG_KEY_HEIGHT = "arg_key_height";
    private final static String ARG_KEY_SAVED_URI = "arg_key_saved_uri";
    public final static String ARG_KEY_START = "arg_key_start";
    public final static String ARG_KEY_TARGET_BUBBLE_ID = "ark_key_target_bubble_id";
    private final static String ARG_KEY_VIDEO_URI = "arg_key_video_uri";
    public final static String ARG_KEY_WIDTH = "arg_key_width";
    public static final int REQUEST_CODE_VIDEO_CUT = 0x30;

    /**
     * Stays visible from onTrimStarted until getResult, cancelAction or onError dismisses it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Holds the Uri as the caller gave it, before any content-to-file conversion, and is the value
     * saved across recreation.
     */
    private Uri mUri;

    @Bind(R.id.timeLine)
    protected K4LVideoTrimmer mVideoTrimmer;

    /**
     * The result goes to this fragment's onActivityResult; targetBubble must be non-null because
     * its id is read here.
     */
    public static void startFor(Fragment fragment, Uri uri, Bubble targetBubble) {
        Intent intent = new Intent(fragment.getContext(), VideoCutActivity.class);
        intent.putExtra(ARG_KEY_VIDEO_URI, uri);
        intent.putExtra(ARG_KEY_TARGET_BUBBLE_ID, targetBubble.getId());
        fragment.startActivityForResult(intent, REQUEST_CODE_VIDEO_CUT);
    }

    public static void startFor(Activity activity, Uri uri, Bubble targetBubble) {
        Intent intent = new Intent(activity, VideoCutActivity.class);
        intent.putExtra(ARG_KEY_VIDEO_URI, uri);
        intent.putExtra(ARG_KEY_TARGET_BUBBLE_ID, targetBubble.getId());
        activity.startActivityForResult(intent, REQUEST_CODE_VIDEO_CUT);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut);
        ButterKnife.bind(this);

        if (savedInstanceState != null) {
            mUri = Uri.parse(savedInstanceState.getString(ARG_KEY_SAVED_URI));
        } else {
            mUri = getIntent().getParcelableExtra(ARG_KEY_VIDEO_URI);
        }

        mProgressDialog = getProgressDialog(false);
        // Caps the selectable length at one hour: TimeUnit.HOURS.toSeconds(1) gives 3600, cast to
        // int.
        mVideoTrimmer.setMaxDuration((int) TimeUnit.HOURS.toSeconds(1));

        mVideoTrimmer.setOnTrimVideoListener(this);
        mVideoTrimmer.setOnK4LVideoListener(this);
        // The trimmer writes its output under the temp folder's absolute path.
        mVideoTrimmer.setDestinationPath(FileUtils.getTmpFolder().getAbsolutePath());

        Uri uri;;

        // content:// 스키마인 경우 실제 파일 패스를 획득하여 사용하는 것으로함
        if (UriUtil.isLocalContentUri(mUri)) {
            String realPathFromURI = FileUtils.getRealPathFromURI(mUri, this);
            if (realPathFromURI != null) {
                uri = Uri.parse(realPathFromURI);
            }else{
                // A content URI with no resolvable file path closes the screen without a result.
                logger.debug("realPathFromURI is null, mUri={}", mUri);
                Toast.makeText(this, "Error when process video", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            // Uris that are not local content Uris go to the trimmer unchanged.
            uri = mUri;
        }

        mVideoTrimmer.setVideoURI(uri);
        mVideoTrimmer.setVideoInformationVisibility(true);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the original Uri rather than the resolved path, so onCreate repeats the content
        // resolution after recreation.
        outState.putString(ARG_KEY_SAVED_URI, mUri.toString());
    }

    @Override public void onVideoPrepared() {
        logger.debug("onVideoPrepared");
    }

    @Override public void onTrimStarted() {
        mProgressDialog.show();
        logger.debug("onTrimStarted");
    }

    @Override public void getResult(final Uri uri, long start, long end, int width, int height, int bitrate) {
        mProgressDialog.dismiss();
        final Intent intent = new Intent();
        Uri newUri = Uri.fromFile(new File(uri.getPath()));
        logger.debug("getResult {}, newUri {}, start {}, end {}, width {}, height {}, bitrate {}", uri, newUri, start, end, width, height, bitrate);

        // Copies the caller's bubble id into the result only when the launch intent carried one.
        if (getIntent().getExtras().containsKey(ARG_KEY_TARGET_BUBBLE_ID)) {
            intent.putExtra(ARG_KEY_TARGET_BUBBLE_ID, getIntent().getExtras().getLong(ARG_KEY_TARGET_BUBBLE_ID));
        }
        intent.putExtra(ARG_KEY_START, start);
        intent.putExtra(ARG_KEY_END, end);
        intent.putExtra(ARG_KEY_WIDTH, width);
        intent.putExtra(ARG_KEY_HEIGHT, height);
        intent.putExtra(ARG_KEY_BITRATE, bitrate);
        intent.setData(newUri);
        // The caller receives RESULT_OK with the file Uri as data and the trim bounds, size and
        // bitrate as extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finishing without setResult leaves the caller with Android's default RESULT_CANCELED and no
     * data.
     */
    @Override public void cancelAction() {
        mProgressDialog.dismiss();
        finish();
        logger.debug("cancelAction");
    }

    /**
     * Unlike cancelAction, this leaves the activity open and sets no result.
     */
    @Override public void onError(final String message) {
        mProgressDialog.dismiss();
        logger.debug("onError {}", message);
        Toast.makeText(this,"Error when process video " + message, Toast.LENGTH_SHORT).show();
    }

}
