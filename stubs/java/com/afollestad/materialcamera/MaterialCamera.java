// Stand-in for the library com.afollestad.materialcamera (not served by any registry here),
// written from the callers in this tree: only the members they use. The tree's own
// ProgressDrawable of this package is left as it is.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.io.File;

/**
 * Builder for a video recording. start() hands the recording to the system camera through
 * MediaStore.ACTION_VIDEO_CAPTURE; the caller's onActivityResult gets the video's Uri as the
 * result data. Settings the system camera has no extra for are kept but have no effect.
 */
public class MaterialCamera {

    /**
     * Extra understood by the common camera apps to open the front camera.
     */
    private static final String EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";
    private static final String EXTRA_USE_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA";

    private final Activity mActivity;
    private File mSaveDir;
    private boolean mShowPortraitWarning = true;
    private boolean mAllowRetry = true;
    private boolean mAudioDisabled;
    private int mCountdownSeconds;
    private int mQualityProfile = 1;
    private int mLabelConfirm;
    private int mPrimaryColorRes;
    private boolean mDefaultToFrontFacing;
    private int mIconStop;
    private int mIconFrontCamera;
    private int mIconRearCamera;
    private boolean mForceCamera1;

    public MaterialCamera(Activity activity) {
        mActivity = activity;
    }

    public MaterialCamera saveDir(File dir) {
        mSaveDir = dir;
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean show) {
        mShowPortraitWarning = show;
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        mAllowRetry = allowRetry;
        return this;
    }

    public MaterialCamera audioDisabled(boolean disabled) {
        mAudioDisabled = disabled;
        return this;
    }

    public MaterialCamera countdownSeconds(int seconds) {
        mCountdownSeconds = seconds;
        return this;
    }

    /**
     * Profiles above 0 ask for high quality, 0 for low quality (MediaStore.EXTRA_VIDEO_QUALITY).
     */
    public MaterialCamera qualityProfile(int profile) {
        mQualityProfile = profile;
        return this;
    }

    public MaterialCamera labelConfirm(@StringRes int label) {
        mLabelConfirm = label;
        return this;
    }

    public MaterialCamera primaryColorRes(@ColorRes int color) {
        mPrimaryColorRes = color;
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean frontFacing) {
        mDefaultToFrontFacing = frontFacing;
        return this;
    }

    public MaterialCamera iconStop(@DrawableRes int icon) {
        mIconStop = icon;
        return this;
    }

    public MaterialCamera iconFrontCamera(@DrawableRes int icon) {
        mIconFrontCamera = icon;
        return this;
    }

    public MaterialCamera iconRearCamera(@DrawableRes int icon) {
        mIconRearCamera = icon;
        return this;
    }

    public MaterialCamera forceCamera1() {
        mForceCamera1 = true;
        return this;
    }

    private Intent buildIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mQualityProfile > 0 ? 1 : 0);
        if (mDefaultToFrontFacing) {
            intent.putExtra(EXTRA_CAMERA_FACING, 1);
            intent.putExtra(EXTRA_USE_FRONT_CAMERA, true);
        }
        return intent;
    }

    public void start(int requestCode) {
        if (mSaveDir != null && !mSaveDir.exists()) {
            mSaveDir.mkdirs();
        }
        mActivity.startActivityForResult(buildIntent(), requestCode);
    }
}
