/*
 * Shows one gallery bucket's images as a thumbnail grid and returns the user's choice to the
 * caller. A tap picks one item. When multi-select is allowed, a long press opens an action mode in
 * which taps toggle items up to a limit and the OK action submits them. The selection list is
 * shared with ThumbAdapter, so each change is followed by an adapter notify and a title update.
 * Depending on launch flags and gallery type, the selection goes straight back as the result or to
 * SelectionEditActivity, whose result is forwarded.
 */
package com.brivirio.messenger.module.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.gallery.entity.BucketItem;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.brivirio.messenger.module.gallery.entity.ThumbItem;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class ThumbsActivity extends BaseActivity implements OnMediaItemClickListener, ActionMode.Callback {

    public static final String ARG_KEY_MULTI_SELECT = ThumbsActivity.class.getSimpleName() + ".ARG_KEY_MULTI_SELECT";
    /**
     * Kept as a double: size checks widen the int count, and MessageFormat prints it as 20, not
     * 20.0.
     */
    public static final double SELECTED_ITEMS_LIMIT = 20;
    private static final String ARG_KEY_BUCKET_ITEM = "arg_key_bucket_item";
    public static final String ARG_KEY_SELECTED_IMAGES = ThumbsActivity.class.getSimpleName() + ".ARG_KEY_SELECTED_IMAGES";
    private static final String ARG_KEY_ALREADY_SELECTED_IMAGES = ThumbsActivity.class.getSimpleName() + ".ARG_KEY_ALREADY_SELECTED_IMAGES";

    private static final String ARG_KEY_SELECTED_THUMBS = "arg_key_selected_thumbs";

    /**
     * Request code that startWithBucket passes to startActivityForResult, so the launching
     * activity can recognise this screen's result.
     */
    public static final int REQUEST_CODE_SELECT_IMAGES = 20;
    @Bind(R.id.recyclerView)
    RecycleViewAutoFit mRecyclerView;
    private ThumbAdapter mThumbAdapter;
    private List<MediaItem> mSelectedThumbItems;
    private ActionMode mActionMode;
    private GalleryManager mGalleryManager;
    private String actionModeTitleTemplate;
    private GalleryManager.GalleryType mGalleryType;
    private boolean isNeedMultiSelect;
    private boolean mRunFromEditActivity;
    private boolean mRunWallpaperPicker;

    /**
     * The gallery type and the two launch flags travel under literal "BucketsActivity." keys,
     * which onCreate reads back with the same strings. selectedImages is optional; when given, it
     * preselects items and opens the action mode.
     */
    public static void startWithBucket(BucketItem bucket, GalleryManager.GalleryType galleryType, boolean needMultiSelect, List<MediaItem> selectedImages, Activity activity, boolean isFromEditActivity, boolean isFromWallPaperPicker) {
        Intent someActivity = new Intent(activity, ThumbsActivity.class);
        someActivity.putExtra(ARG_KEY_BUCKET_ITEM, bucket);
        someActivity.putExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE", galleryType);
        someActivity.putExtra(ThumbsActivity.ARG_KEY_MULTI_SELECT, needMultiSelect);
        if (selectedImages != null) {
            // The cast needs a list that is Serializable at runtime, such as an ArrayList.
            someActivity.putExtra(ThumbsActivity.ARG_KEY_ALREADY_SELECTED_IMAGES, (Serializable) selectedImages);
        }
        someActivity.putExtra("BucketsActivity.ARG_KEY_RUN_FROM_EDIT", isFromEditActivity);
        someActivity.putExtra("BucketsActivity.ARG_KEY_RUN_WALLPAPER_PICKER", isFromWallPaperPicker);
        activity.startActivityForResult(someActivity, REQUEST_CODE_SELECT_IMAGES);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_thumbs);
        ButterKnife.bind(this);
        initActionBar(true);
        mGalleryManager = getCoreService().getGalleryManager();
        actionModeTitleTemplate = getString(R.string.thumbs_action_mode_title_template);
        mRunFromEditActivity = getIntent().getBooleanExtra("BucketsActivity.ARG_KEY_RUN_FROM_EDIT", false);
        mRunWallpaperPicker = getIntent().getBooleanExtra("BucketsActivity.ARG_KEY_RUN_WALLPAPER_PICKER", false);
        // After a restart, the saved selection takes precedence over the intent's preselected
        // list, so toggles made earlier survive.
        if (savedInstanceState != null) {
            mSelectedThumbItems = (List<MediaItem>) savedInstanceState.getSerializable(ARG_KEY_SELECTED_THUMBS);
        } else {
            mSelectedThumbItems = new ArrayList<>();
            // Assumes the intent carries extras, as startWithBucket always adds them.
            if (getIntent().getExtras().containsKey(ARG_KEY_ALREADY_SELECTED_IMAGES)) {
                List<MediaItem> alreadySelectedImages = (List<MediaItem>) getIntent().getExtras().getSerializable(ARG_KEY_ALREADY_SELECTED_IMAGES);
                mSelectedThumbItems.addAll(alreadySelectedImages);
            }
        }
        mGalleryType = (GalleryManager.GalleryType) getIntent().getSerializableExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE");
        isNeedMultiSelect = getIntent().getExtras().getBoolean(ARG_KEY_MULTI_SELECT);
        BucketItem bucket = (BucketItem) getIntent().getSerializableExtra(ARG_KEY_BUCKET_ITEM);
        setTitle(bucket.getDisplayName());
        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.GRID);
        mRecyclerView.addItemDecoration(new GalleryItemDecoration());
        mRecyclerView.setItemAnimator(new SlideInUpAnimator());
        // Loaded synchronously before the adapter is set up.
        final List<MediaItem> imagesOfBucket = mGalleryManager.getImagesOfBucket(bucket.getId(), mGalleryType);
        // onCreate runs on the UI thread, so runOnUiThread executes this runnable immediately
        // rather than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mThumbAdapter = new ThumbAdapter(imagesOfBucket);
                mThumbAdapter.setSelectedItems(mSelectedThumbItems);
                mThumbAdapter.setListener(ThumbsActivity.this);
                mRecyclerView.setAdapter(mThumbAdapter);
                // Reporting every row as inserted lets the slide-in animator animate the whole
                // first page.
                mThumbAdapter.notifyItemRangeInserted(0, imagesOfBucket.size());
                // A non-empty preselection starts in multi-choice mode, with the count already
                // shown in the title.
                if (mSelectedThumbItems.size() > 0) {
                    mActionMode = startSupportActionMode(ThumbsActivity.this);
                    updateActionModeTitle();
                    mThumbAdapter.setMultiChoiceModeEnabled(true);
                }
            }
        });

    }

    private void updateActionModeTitle() {
        // The template receives the current count and the limit; for example, 3 selected gives the
        // arguments 3 and 20.
        mActionMode.setTitle(MessageFormat.format(actionModeTitleTemplate, mSelectedThumbItems.size(), SELECTED_ITEMS_LIMIT));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore it; the cast holds for the ArrayList created in onCreate.
        outState.putSerializable(ARG_KEY_SELECTED_THUMBS, (Serializable) mSelectedThumbItems);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onThumbClick(MediaItem thumbItem, final int index, List<View> sharedViews) {
        // The tapped item becomes part of the selection list sent as the result.
        mSelectedThumbItems.add(thumbItem);
        setResultAndFinish(thumbItem, sharedViews, true);
    }

    /**
     * A null thumbItem means no transition tag is generated, as with the OK action.
     */
    private void setResultAndFinish(MediaItem thumbItem, List<View> sharedViews, boolean needToAnimate) {
        Intent data = new Intent();
        data.putExtra(ARG_KEY_SELECTED_IMAGES, (Serializable) mSelectedThumbItems);
        data.putExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE", mGalleryType);
        // When launched from the edit screen or as a wallpaper picker, the selection goes straight
        // back to the caller as RESULT_OK.
        if (mRunFromEditActivity) {
            setResult(RESULT_OK, data);
            finish();
        } else if (mRunWallpaperPicker) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Reads the list and type back from the intent just built; the list is treated as
            // ThumbItem elements for SelectionEditActivity.
            List<ThumbItem> mediaItemArrayList = (List<ThumbItem>) data.getSerializableExtra(ThumbsActivity.ARG_KEY_SELECTED_IMAGES);
            GalleryManager.GalleryType galleryType = (GalleryManager.GalleryType) data.getSerializableExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE");
            // Photos and GIFs go to the edit screen, which reports back through onActivityResult;
            // videos return directly.
            switch (galleryType) {
                case GIF:
                case PHOTO:
                    // The bubble extra is forwarded only when present; otherwise
                    // SelectionEditActivity receives null.
                    if (getIntent().getExtras().containsKey("BucketsActivity.ARG_KEY_BUCKETS_BUBBLE")) {
                        SelectionEditActivity.startWith(mediaItemArrayList, this, (Bubble) getIntent().getExtras().getSerializable("BucketsActivity.ARG_KEY_BUCKETS_BUBBLE"), thumbItem == null ? null : SelectionEditActivity.generateTag(thumbItem), sharedViews, needToAnimate);
                    } else {
                        SelectionEditActivity.startWith(mediaItemArrayList, this, null, thumbItem == null ? null : SelectionEditActivity.generateTag(thumbItem), sharedViews, needToAnimate);
                    }
                    break;
                case VIDEO:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // result of the selection edit screen
            case SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES:
                // The edit screen can report a cancel inside an OK result. Both that and
                // RESULT_CANCELED clear the selection and keep this screen open, while a genuine
                // OK result is forwarded unchanged to this activity's caller.
                boolean isCanceled = SelectionEditActivity.isCancelled(data);
                if (resultCode == RESULT_OK) {
                    if (isCanceled) {
                        onCancel();
                    } else {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    onCancel();
                }
                break;

        }
    }

    /**
     * Empties the selection and leaves multi-choice mode, rebinding every row so the check marks
     * disappear and closing the action mode if it is open.
     */
    private void onCancel() {
        if (mSelectedThumbItems != null) {
            mSelectedThumbItems.clear();
            mThumbAdapter.setMultiChoiceModeEnabled(false);
            mThumbAdapter.notifyDataSetChanged();
            if (mSelectedThumbItems.size() > 0) {
                updateActionModeTitle();
            } else {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }

    @Override
    public void onThumbLongClick(MediaItem thumbItem, int position) {
        // A long press does nothing unless the launcher allowed multi-select, and nothing if
        // multi-choice is already on.
        if (!isNeedMultiSelect()) {
            return;
        }
        if (mThumbAdapter.isMultiChoiceModeEnabled()) {
            return;
        }
        // The action mode is started before toggling so onThumbChecked can set its title; the
        // long-pressed item becomes the first selected.
        mActionMode = startSupportActionMode(ThumbsActivity.this);
        mThumbAdapter.setMultiChoiceModeEnabled(true);
        onThumbChecked(thumbItem, position);
    }

    private boolean isNeedMultiSelect() {
        return isNeedMultiSelect;
    }

    @Override
    public void onThumbChecked(MediaItem thumbItem, int position) {
        // Selected items are removed; others are added only while fewer than 20 are selected. With
        // 20 selected, tapping a 21st item shows the limit toast and changes nothing.
        if (mSelectedThumbItems.contains(thumbItem)) {
            mSelectedThumbItems.remove(thumbItem);
        } else if (mSelectedThumbItems.size() < SELECTED_ITEMS_LIMIT) {
            mSelectedThumbItems.add(thumbItem);
        } else {
            Toast.makeText(ThumbsActivity.this, MessageFormat.format(getString(R.string.send_photo_limit_message_template), SELECTED_ITEMS_LIMIT), Toast.LENGTH_LONG).show();
        }
        // Rebinds only this row so its check mark and overlay follow the list.
        mThumbAdapter.notifyItemChanged(position);
        if (mSelectedThumbItems.size() > 0) {
            updateActionModeTitle();
        } else {
            // Removing the last item ends the action mode, which turns multi-choice off through
            // onDestroyActionMode.
            mActionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_gallery_thumbs, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false means the menu inflated in onCreateActionMode needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // These two ids are consumed without doing anything.
            case R.id.actionTagMessageCopy:
            case R.id.actionTagMessageResend:
                return true;
            case R.id.action_thumbs_ok:
                // Submits the whole selection with no shared-element transition.
                setResultAndFinish(null, null, false);
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the action mode ends, including through back or the done button, so every
        // exit discards the selection and rebinds all rows.
        mThumbAdapter.setMultiChoiceModeEnabled(false);
        mSelectedThumbItems.clear();
        mThumbAdapter.notifyDataSetChanged();
    }
}
