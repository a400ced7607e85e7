/*
 * Screen that lets the user pick a crop region of an image and returns the cropped file to the
 * caller. A caller starts it through start, which passes the image Uri and waits for a result.
 * onCreate compresses the image and shows it with a selection box. The OK handler crops the
 * original into a timestamped temp file and returns its Uri with RESULT_OK. Cancel, or a failure
 * while loading, finishes without a result. A menu action rotates the image view.
 */
package com.brivirio.messenger.module.gallery.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

import me.littlecheesecake.croplayout.EditPhotoView;
import me.littlecheesecake.croplayout.EditableImage;
import me.littlecheesecake.croplayout.model.ScalableBox;

public class CropperActivity extends BaseActivity {

    /**
     * Key for the input Uri extra; start is the only place in this class that sets it.
     */
    private static final String ARG_KEY_IMAGE_URL = "com.brivirio.messenger.module.gallery.cropper.arg_key_image_url";
    public static final String ARG_KEY_CROPPED_IMAGE_URL = "com.brivirio.messenger.module.gallery.cropper.arg_key_cropped_image_url";
    public static final String CROPPED_FILE_NAME_TEMPLATE = "cropped_{0}.jpg";

    @Bind(R.id.editable_image)
    protected EditPhotoView mEditPhotoView;
    @Bind(R.id.okButton)
    Button mOkButton;

    private EditableImage mEditableImage;

    private Uri mImageUrl;

    /**
     * The caller matches this code in onActivityResult to find the cropper's reply.
     */
    public static final int REQUEST_CODE_CROPPER = 0x5e;

    public static void start(Uri uri, Activity activity) {
        Intent intent = new Intent(activity, CropperActivity.class);
        intent.putExtra(ARG_KEY_IMAGE_URL, uri);
        activity.startActivityForResult(intent, REQUEST_CODE_CROPPER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        // Binding has to come after setContentView, because the views only exist once the layout
        // is inflated.
        butterknife.ButterKnife.bind(this);

        initActionBar(true);
        mImageUrl = getIntent().getParcelableExtra(ARG_KEY_IMAGE_URL);

        // If compression or setup throws, the activity closes without calling setResult, so the
        // caller sees a cancelled result.
        try {
            String imagePath = ImageUtil.compressImage(this, mImageUrl);
            mEditableImage = new EditableImage(imagePath);
            // The initial box spans the whole view, from (0,0) to (viewWidth, viewHeight), so an
            // untouched selection covers everything.
            mEditableImage.setBox(new ScalableBox(0, 0, mEditableImage.getViewWidth(), mEditableImage.getViewHeight()));
            mEditPhotoView.initView(this, mEditableImage);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @OnClick(R.id.okButton)
    protected void onOkButtonClick() {
        // The time is passed as a String so MessageFormat does not add grouping separators, giving
        // names like "cropped_1700000000000.jpg".
        String templateName = MessageFormat.format(CROPPED_FILE_NAME_TEMPLATE, String.valueOf(new Date().getTime()));
        // The returned Uri uses the same folder and name that cropOriginalImage writes to below.
        Uri uri = Uri.fromFile(new File(FileUtils.getTmpFolder(), templateName));

        ScalableBox scalableBox = mEditableImage.getBox();

        // No selection made: crop to the whole image
        if (scalableBox.getX2() - scalableBox.getX1() == 0) {
            // A zero-width box is widened to the actual size, with index 0 used for the x bound
            // and index 1 for the y bound.
            scalableBox.setX1(0);
            scalableBox.setX2(mEditableImage.getActualSize()[0]);
            scalableBox.setY1(0);
            scalableBox.setY2(mEditableImage.getActualSize()[1]);
        }
        logger.debug(MessageFormat.format("getX1()={0}, getX2()={1}, getY1()={2}, getY2()={3}, ", scalableBox.getX1(), scalableBox.getX2(), scalableBox.getY1(), scalableBox.getY2()));
        // The crop is written synchronously, so the file exists before the result is sent.
        mEditableImage.cropOriginalImage(FileUtils.getTmpFolder().getAbsolutePath(), templateName);

        Intent data = new Intent();
        data.putExtra(CropperActivity.ARG_KEY_CROPPED_IMAGE_URL, uri);
        setResult(RESULT_OK, data);
        finish();
    }

    @OnClick(R.id.cancelButton)
    protected void onCancelButtonClick() {
        // No setResult is called, so the caller receives Activity.RESULT_CANCELED.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the custom menu; this adds items to the action bar.

        getMenuInflater().inflate(R.menu.menu_cropper_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Rotation is handled here; any other item id goes to the superclass.
            case R.id.action_image_rotate:
                mEditPhotoView.rotateImageView();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
