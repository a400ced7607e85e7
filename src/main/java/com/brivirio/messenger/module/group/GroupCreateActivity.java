/*
 * Lets the user name a new group, optionally attach a cropped avatar, pick members and create the
 * group, then opens its chat. The Continue button is enabled only while the name is long enough;
 * it opens a multi-select contact picker, and the contact result creates the group from the name,
 * the chosen contacts and mAvatarUrl. The avatar path runs through a permission check, then an
 * image picker, then a background thread that scales the image and starts a square UCrop, and
 * finally an upload. The upload's result comes back as a BubbleAvatarUploadedEvent, and only that
 * event sets mAvatarUrl.
 */
package com.brivirio.messenger.module.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.event.bubble.BubbleAvatarUploadedEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.profile.DeleteSingleImageActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

public class GroupCreateActivity extends BaseActivity {

    /**
     * The request codes must differ from each other and from UCrop.REQUEST_CROP, because
     * onActivityResult dispatches on them one after another.
     */
    private static final int REQUEST_SELECT_CONTACTS = 17;
    private static final int REQUEST_SELECT_GROUP_IMAGE = 18;

    private static final int REQUEST_PERMISSION_SELECT_GROUP_IMAGE = 20;

    @Bind(R.id.groupImage)
    protected ImageView mGroupImage;

    @Bind(R.id.groupName)
    protected TextInputLayout mGroupName;

    @Bind(R.id.continueButton)
    protected Button mContinueButton;

    @Bind(R.id.imageProgressBar)
    protected ProgressBar mImageProgressBar;

    @Bind(R.id.group_create_container)
    protected ViewGroup mGroupContainer;

    @Bind(R.id.group_create_linear_layout)
    protected ViewGroup mGroupCreateLinearLayout;

    @Bind(R.id.groupImageAddButton)
    protected View mGroupImageAddButton;

    @Bind(R.id.disableStickers)
    protected CheckBox mDisableStickersCheckBox;

    /**
     * Remote URL of the uploaded avatar. It is null until an upload succeeds and is cleared by a
     * delete or a failed upload. A non-blank value makes the picker offer deletion, and it is
     * passed unchanged into group creation.
     */
    private String mAvatarUrl;

    private BubbleManager mBubbleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        // Must follow setContentView, because binding looks views up in the inflated layout;
        // initDesign and the listeners below rely on the bound fields.
        ButterKnife.bind(this);

        initActionBar(true);
        initDesign();

        setTitle(R.string.title_group_create);

        mBubbleManager = getCoreService().getBubbleManager();

        // Registered until destroy, so an avatar upload event that arrives while the contact
        // picker is open is still handled.
        getCoreService().getEventBus().register(this);

        final int minGroupNameLength = getResources().getInteger(R.integer.group_name_min_length);

        // Disabled up front because the watcher only fires on a text change, and the name field
        // starts empty.
        mContinueButton.setEnabled(false);

        mGroupName.getEditText().addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();

                // Example with a minimum of 3: "  ab " trims to "ab", length 2, so the button
                // stays disabled; "abc" enables it.
                boolean enabled = !StringUtils.isBlank(name) && name.trim().length() >= minGroupNameLength;

                mContinueButton.setEnabled(enabled);
            }
        });

        // Sets the placeholder for the current design before any avatar exists.
        showImage(null);
    }

    /**
     * Applies the design-specific padding to both containers. In the BUSINESSV2 design the add
     * button is hidden, so tapping the image itself is the only way to pick one.
     */
    private void initDesign() {
        DesignType designType = getDesignType();
        StyleUtils.getInstance();
        int padding = StyleUtils.getPaddingResForGroupAndBroadcastActivity(designType);

        int paddingInDimens = getResources().getDimensionPixelSize(padding);
        mGroupContainer.setPadding(paddingInDimens, paddingInDimens, paddingInDimens, paddingInDimens);
        mGroupCreateLinearLayout.setPadding(paddingInDimens, paddingInDimens, paddingInDimens, paddingInDimens);

        switch (designType) {
            case BUSINESSV2: {
                mGroupImageAddButton.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here ends upload-event delivery to a destroyed activity; after this, an
        // upload still in flight no longer updates mAvatarUrl.
        getCoreService().getEventBus().unregister(this);
        super.onDestroy();
    }

    @OnClick(R.id.continueButton)
    protected void onContinueClick() {
        // The picker is limited to the contacts that ContactsActivity.showOnlyBobConContacts
        // selects, and it allows several selections.
        Intent selectContactsIntent = ContactsActivity.prepareForMultiSelect(this);
        ContactsActivity.showOnlyBobConContacts(selectContactsIntent);
        startActivityForResult(selectContactsIntent, REQUEST_SELECT_CONTACTS);
    }

    @OnClick(R.id.groupImage)
    protected void onGroupImageClick() {
        selectImageIfHasPermission();
    }

    @OnClick(R.id.groupImageAddButton)
    protected void onGroupImageAddButtonClick() {
        selectImageIfHasPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, data is dereferenced without a check, and the list is read from the
        // "contact_result" extra. If createGroupMainFromUI returns null, nothing is reported and
        // the screen stays open.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_CONTACTS) {
            List selectedItems = (List) data.getSerializableExtra("contact_result");
            BubbleManager bubbleManager = getCoreService().getBubbleManager();
            final Bubble bubble = bubbleManager.createGroupMainFromUI(selectedItems,
                    mGroupName.getEditText().getText().toString(), mAvatarUrl);
            if (bubble != null) {
                getAnalyticsManager().sendAction("Group created");
                startActivity(BaseChatActivity.prepareFor(this, bubble.getId()));
                finish();
            }
        }

        // result code 2: the current image was deleted
        if(requestCode == REQUEST_SELECT_GROUP_IMAGE && resultCode == DeleteSingleImageActivity.RESULT_DELETE) {
            // The delete screen was shown because an avatar existed; dropping the URL means the
            // group will be created without one.
            mAvatarUrl = null;
            showImage(null);
        } else if (requestCode == REQUEST_SELECT_GROUP_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri resultUri;
            // A result without a data URI is treated as a camera capture, whose image was written
            // to the prepared photo output URI.
            boolean isCamera = (data != null && data.getData() != null) ? false : true;
            if(isCamera) {
                resultUri = FileUtils.getPhotoOutputUri(); // no data uri: use the prepared photo output
            } else {
                resultUri = data.getData();
            }
            selectImage(resultUri);

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The crop output is the "cropped" file in the cache dir set up in selectImage, so
            // each new crop overwrites the previous one.
            final Uri resultUri = UCrop.getOutput(data);
            // Decodes the cropped file for the preview, then uploads it. The spinner is hidden
            // when the upload event arrives.
            File avatarFile = new File(resultUri.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
            // The spinner stays visible until onEventMainThread receives the upload result.
            showImageProgress(true);
            showImage(bitmap);

            // No callback is given; the outcome is only seen through the event bus registered in
            // onCreate.
            mBubbleManager.uploadAvatar(avatarFile, null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a grant, the same check runs again and now opens the picker. A denial, or any
        // other request code, goes to the superclass with no message here.
        if (requestCode == REQUEST_PERMISSION_SELECT_GROUP_IMAGE &&
                PermissionUtil.isPermissionGranted(grantResults)) {
            selectImageIfHasPermission();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs off the main thread because resolving the file path and decoding the image do file I/O.
     * UI changes are posted back through the handler helpers. The crop UI is started from this
     * thread, and its result arrives as UCrop.REQUEST_CROP in onActivityResult.
     */
    private void selectImage(final Uri sourceUri) {

        final File cacheDir = this.getCacheDir();
        final Activity activity = this;
        new Thread(new Runnable() {

            @Override
            public void run() {
                showImageProgress(true);

                Uri outputUri = Uri.fromFile(new File(cacheDir, "cropped"));
                String imageRealPath = FileUtils.getOrCreateRealPathFromURI((FragmentActivity) activity, sourceUri);
                // Returns the path of the processed copy written under cacheDir, or null on
                // failure, which shows the error toast instead of cropping.
                String result = ImageUtil.decodeFile(new File(imageRealPath), 640, 640, 1000L, 100, cacheDir);

                if (result != null) {
                    UCrop.Options options = new UCrop.Options();
                    // The 1:1 aspect ratio forces a square avatar.
                    UCrop.of(Uri.fromFile(new File(result)), outputUri)
                            .withAspectRatio(1, 1)
                            .withOptions(options)
                            .start((FragmentActivity)activity);
                } else {
                    showImageProcessingError();
                }
                // Runs in both branches, so the spinner is hidden whether the crop started or
                // processing failed.
                showImageProgress(false);
            }
        }).start();
    }

    /**
     * Posts to the main looper so it can be called from the worker thread in selectImage as well
     * as from UI callbacks.
     */
    private void showImageProgress(final boolean visible) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mImageProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showImageProcessingError() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GroupCreateActivity.this, R.string.error_when_processing_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null bitmap restores the placeholder for BUBBLE, BUSINESS and BUSINESSV2. For any other
     * design type, the current image is left as it is.
     */
    private void showImage(final Bitmap bitmap) {
        if (bitmap != null) {
            mGroupImage.setImageBitmap(bitmap);
        } else {
            DesignType designType = getDesignType();
            switch (designType) {
                case BUBBLE:
                case BUSINESS: {
                    mGroupImage.setImageResource(R.drawable.ic_add_photo_vector);
                    break;
                }
                case BUSINESSV2: {
                    mGroupImage.setImageResource(R.drawable.new_photo);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Delivered on the main thread by the event bus. On success, the preview was already set from
     * the cropped file, so only the URL is stored and the spinner hidden.
     */
    public void onEventMainThread(BubbleAvatarUploadedEvent event) {
        // A failed upload clears the URL and the preview and shows an error.
        if(event.isOk()) {
            mAvatarUrl = event.getData();
            showImageProgress(false);
        } else {
            mAvatarUrl = null;
            showImage(null);
            showImageProgress(false);
            showImageProcessingError();
        }
    }

    /**
     * Both the storage-read and the photo permissions are required; if either is missing, one
     * request is made and onRequestPermissionsResult retries. When an avatar already exists, the
     * picker is given the DeleteSingleImageActivity intent, whose RESULT_DELETE clears the avatar.
     */
    private void selectImageIfHasPermission() {
        if (PermissionUtil.isCanReadStorage(this) && PermissionUtil.isCanMakePhotoStorage(this)) {
            if (StringUtils.isNotBlank(mAvatarUrl)) {
                Intent intent = new Intent(this, DeleteSingleImageActivity.class);
                ImageUtil.selectImage(this, REQUEST_SELECT_GROUP_IMAGE, intent);
            } else {
                ImageUtil.selectImage(this, REQUEST_SELECT_GROUP_IMAGE);
            }
        } else {
            PermissionUtil.requestPermissionForMakePhotoStorage(this,
                    REQUEST_PERMISSION_SELECT_GROUP_IMAGE);
        }
    }
}
