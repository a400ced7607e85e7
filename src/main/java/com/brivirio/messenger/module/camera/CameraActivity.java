/*
 * Shows a two-item chooser, then launches the system camera for a photo or a video and returns its
 * Uri to the caller. For a photo a media store entry is created first and passed as the output, so
 * the Uri is known before the camera runs; for a video it comes from the camera app's result data.
 * The target Uri and whether the camera was already launched survive recreation through the saved
 * state, so a rotation neither shows the chooser again nor loses the photo target.
 */
package com.brivirio.messenger.module.camera;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivirio.messenger.R;
import com.desmond.squarecamera.MediaType;

/**
 * Takes a photo or records a video with the device's camera app. The result carries the media
 * Uri as data, the {@link MediaType} and the from-camera flag, as read by
 * MediaType.extractMediaType and MediaType.extractFromCamera.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_PHOTO = 1;
    private static final int REQUEST_CODE_VIDEO = 2;
    private static final String KEY_SAVED_PHOTO_URI = "CameraActivity.KEY_SAVED_PHOTO_URI";
    private static final String KEY_SAVED_STARTED = "CameraActivity.KEY_SAVED_STARTED";

    /**
     * Where the camera app writes the photo; a new media store entry.
     */
    private Uri mPhotoUri;
    /**
     * Set just before the camera is launched; once it is true, a recreated activity waits for the
     * result instead of asking again.
     */
    private boolean mStarted;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable(KEY_SAVED_PHOTO_URI);
            mStarted = savedInstanceState.getBoolean(KEY_SAVED_STARTED);
        }
        if (!mStarted) {
            chooseMediaType();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_SAVED_PHOTO_URI, mPhotoUri);
        outState.putBoolean(KEY_SAVED_STARTED, mStarted);
        super.onSaveInstanceState(outState);
    }

    private void chooseMediaType() {
        CharSequence[] items = {getString(R.string.gallery_photo_tab_text), getString(R.string.gallery_video_tab_text)};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the photo and item 1 the video, in the order of items.
                        if (which == 0) {
                            takePhoto();
                        } else {
                            recordVideo();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the chooser without a choice ends the activity with
                        // RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    private void takePhoto() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // This Uri is both the camera's output and the result data; insert may return null, in
        // which case a canceled result follows once the camera returns.
        mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CODE_PHOTO);
    }

    private void recordVideo() {
        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CODE_VIDEO);
    }

    private void start(Intent intent, int requestCode) {
        try {
            // mStarted is set before the launch; if no camera app is present, the activity
            // finishes with RESULT_CANCELED instead.
            mStarted = true;
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including cancelling inside the camera app, ends the activity
        // as canceled.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO && mPhotoUri != null) {
                // The empty entry made for the photo is dropped.
                getContentResolver().delete(mPhotoUri, null, null);
            }
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        if (requestCode == REQUEST_CODE_PHOTO) {
            result.setData(mPhotoUri);
            result.putExtra(MediaType.ARG_KEY_MEDIA_TYPE, MediaType.PHOTO);
        } else {
            // For a video the Uri comes from the returned intent, which may be missing.
            result.setData(data != null ? data.getData() : null);
            result.putExtra(MediaType.ARG_KEY_MEDIA_TYPE, MediaType.VIDEO);
        }
        result.putExtra(MediaType.ARG_KEY_FROM_CAMERA, true);
        // Read permission on the Uri is passed to the caller along with the result.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A missing Uri turns an OK result into RESULT_CANCELED, so callers see RESULT_OK only
        // when data is present.
        setResult(result.getData() != null ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
