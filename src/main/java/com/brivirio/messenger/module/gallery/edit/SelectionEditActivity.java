/*
 * Lets the user review one or several picked images, apply a filter, draw, add text and stickers
 * on each one, and then return the list to the caller. The static startWith variants put the
 * selection (or a single Uri), the optional target bubble id and the transition flags into an
 * Intent and start the screen for a result, with a shared-element animation when asked. onCreate
 * builds mFullMediaItems and two maps keyed by item, one for the chosen filter and one for the
 * drawn operations; the inner pager adapter, the filter strip and the menu actions all read and
 * write these, and onSaveInstanceState keeps all three across recreation. The adapter keeps each
 * live page's view by item id, so menu actions and event handlers can reach the current page's
 * FreeDrawView and zoomable preview. Sending runs image processing on a worker thread when it is
 * needed, then returns the items with RESULT_OK.
 */
package com.brivirio.messenger.module.gallery.edit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.ext.FilterPostProcessor;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.ColorSeekBar;
import com.brivirio.messenger.common.ui.OnItemPositionClickListener;
import com.brivirio.messenger.common.ui.OnSharedViewListener;
import com.brivirio.messenger.common.ui.TransitionListenerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.zoom.AbstractAnimatedZoomableController;
import com.brivirio.messenger.common.ui.zoom.DefaultZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomDoubleTabListener;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.chat.OnSizeChangeListener;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.chat.mention.OnMentionBubbleMemberClick;
import com.brivirio.messenger.module.draw.FreeDrawView;
import com.brivirio.messenger.module.draw.HistoryText;
import com.brivirio.messenger.module.draw.IDraw;
import com.brivirio.messenger.module.draw.PathDrawnListener;
import com.brivirio.messenger.module.draw.PathRedoUndoChangeListener;
import com.brivirio.messenger.module.gallery.BucketsActivity;
import com.brivirio.messenger.module.gallery.cropper.CropperActivity;
import com.brivirio.messenger.module.gallery.edit.event.TouchDownEvent;
import com.brivirio.messenger.module.gallery.edit.event.TouchUpEvent;
import com.brivirio.messenger.module.gallery.edit.filter.FilterAdapter;
import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.module.gallery.edit.filter.FilterTypeActionListener;
import com.brivirio.messenger.module.gallery.edit.imgdraw.DrawImagePickActivity;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.brivirio.messenger.module.gallery.entity.ThumbItem;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ImageProcessingUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeTransition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements FreeDrawView.RenameListener so that a page's drawing view can hand an existing text
 * element back through rename, which reopens the text input to edit it.
 */
public class SelectionEditActivity extends BaseActivity implements FreeDrawView.RenameListener {

    /**
     * Extra holding the caller's selected thumbnails; onCreate reads it back as a List<MediaItem>
     * when the screen is not in single-photo mode.
     */
    public static final String ARG_KEY_SELECTED_THUMBS = "SelectionEditActivity.ARG_KEY_SELECTED_THUMBS";
    /**
     * Result extra holding the final list of FullMediaItem, including any description, crop path
     * or processing applied before finishing.
     */
    public static final String ARG_KEY_EDITED_IMAGES = "SelectionEditActivity.ARG_KEY_EDITED_IMAGES";
    /**
     * This key and the next two are used only in the saved-state Bundle, for the item list, the
     * filter map and the draw map.
     */
    private static final String ARG_KEY_SAVED_IMAGES = "SelectionEditActivity.ARG_KEY_SAVED_IMAGES";
    private static final String ARG_KEY_SAVED_FILTERS = "SelectionEditActivity.ARG_KEY_SAVED_FILTERS";
    private static final String ARG_KEY_SAVED_DRAW = "SelectionEditActivity.ARG_KEY_SAVED_DRAW";
    /**
     * Only the presence of this key matters for the mode: onCreate checks containsKey, and then
     * the value is read as the Uri of the one photo to edit.
     */
    private static final String ARG_KEY_SINGLE_PHOTO = "SelectionEditActivity.ARG_KEY_SINGLE_PHOTO";
    private static final String ARG_KEY_FROM_CAMERA = "SelectionEditActivity.ARG_KEY_FROM_CAMERA";
    /**
     * Tag of the image the caller animated from, in the form built by generateTag; it picks the
     * page that plays the enter transition and decides whether the exit transition must be
     * remapped.
     */
    public static final String ARG_KEY_CURRENT_TAG = "ARG_KEY_CURRENT_TAG";
    /**
     * Boolean result extra that is true when the user left through back, home or deleting the last
     * image; isCancelled reads it.
     */
    public static final String ARG_KEY_CANCEL = "ARG_KEY_CANCEL";
    public static final String ARG_KEY_NEED_TRANSITION = "ARG_KEY_NEED_TRANSITION";

    /**
     * Request code passed by every startWith variant, so the caller's onActivityResult can
     * recognise this screen's result.
     */
    public static final int REQUEST_CODE_EDITED_IMAGES = 21;
    /**
     * Extra for the target bubble's id. It is set only when a bubble is given, and
     * setResultAndFinish copies it into the result only in that case.
     */
    public static final String ARG_KEY_TARGET_BUBBLE_ID = "SelectionEditActivity.ARG_KEY_TARGET_BUBBLE_ID";
    @Bind(R.id.viewPager)
    ViewPager mViewPager;
    @Bind(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @Bind(R.id.filterRecyclerView)
    RecyclerView mFilterRecyclerView;
    @Bind(R.id.colorSeekBar)
    ColorSeekBar mColorSeekBar;
    @Bind(R.id.image_text_input)
    EditText mTextInput;
    private SelectedThumbAdapter mThumbAdapter;
    private ImagePreviewPagerAdapter mPreviewPagerAdapter;
    /**
     * Ordered list of the images being edited. The pager position, the thumbnail position and the
     * index here are the same, and the thumbnail adapter is given this same list object.
     */
    private List<FullMediaItem> mFullMediaItems;
    /**
     * Drawn operations per image, keyed by the item object. The pages' FreeDrawViews get copies of
     * these lists, and their listeners keep this map in step as paths are added or undone.
     */
    private HashMap<FullMediaItem, ArrayList<IDraw>> mPaths;
    /**
     * Filter chosen per image. NONE means no post-processing, and initImage reads this map every
     * time it loads a page's image.
     */
    private HashMap<FullMediaItem, FilterType> mFilterMap;
    private GalleryManager mGalleryManager;
    /**
     * Read with getLong, so it is 0 when the caller gave no bubble.
     */
    private Long mBubbleId;
    private boolean mIsSinglePhoto;
    private boolean mFromCamera;
    /**
     * Current colour shared by freehand drawing, new text, renamed text and the icon backgrounds
     * of the active menu items.
     */
    private int mDrawColor = Color.BLACK;
    /**
     * True while text mode is active. setTextInputEnabled forces it back to false when the current
     * image is a GIF.
     */
    private boolean mDrawTextEnabled;
    private MenuItem mDrawMenuItem;
    private MenuItem mTextMenuItem;
    private MenuItem mUndoMenu;
    /**
     * Tag of the image the screen was opened from, as passed in ARG_KEY_CURRENT_TAG; null when the
     * launcher did not use the transition variants.
     */
    private String current;
    /**
     * Freehand draw toggle that the draw menu item flips; turning on text or sticker mode turns it
     * off.
     */
    private boolean mDrawEnabled;
    /**
     * Text element being edited through rename. While it is non-null, submitting the input
     * replaces that element's text instead of adding a new one, and hiding the input clears it.
     */
    private HistoryText mToRename;
    private int ALPHA_MAX = 255;

    @Bind(R.id.toolbarContainer)
    ViewGroup mToolbarContainer;
    @Bind(R.id.sendCircleContainer)
    ViewGroup mSendCircleContainer;

    @Bind(R.id.colorSeekBarContainer)
    ViewGroup mColorSeekBarContainer;

    /**
     * Set just before leaving through back, home or deleting the last image, so
     * finishAfterTransition can report the exit as cancelled.
     */
    private boolean mCancelledFinish;
    /**
     * Makes sure the shared-element enter transition is configured only once, even though the
     * matching page may be instantiated again after a data refresh.
     */
    private boolean mTransitionAnimationRunned;
    private boolean mNeedTransition;
    /**
     * Black background of the root layout, kept in a field so the same drawable instance stays
     * reachable after onCreate.
     */
    private ColorDrawable colorDrawable;

    /**
     * Builds the tag used as a page's transition name and view tag: id 42 gives "42_preview", and
     * a null id gives "null_preview" through string concatenation.
     */
    public static String generateTag(Long id) {
        return id + "_preview";
    }

    /**
     * Convenience overload that tags a media item by its id.
     */
    public static String generateTag(MediaItem i) {
        return generateTag(i.getId());
    }

    /**
     * Null result data counts as cancelled; otherwise the ARG_KEY_CANCEL flag decides, and it
     * defaults to false when absent.
     */
    public static boolean isCancelled(Intent data) {
        if (data == null) {
            return true;
        }
        return data.getBooleanExtra(ARG_KEY_CANCEL, false);
    }

    /**
     * Reverses generateTag: "42_preview" gives 42 and "-1_preview" gives -1. A null tag or any
     * text that does not parse falls into the catch and also gives -1.
     */
    public long extractId(String tag) {
        try {
            return Long.parseLong(tag.replace("_preview", ""));
        } catch (Exception e) {
            return -1;
        }
    }

    static {
        // Loads the native library when the class is first initialised, before any instance
        // exists; if the library is not packaged for the device, loadLibrary throws and the class
        // cannot be used.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Plain launch with a thumbnail list and no transition extras, so current stays null and
     * mNeedTransition stays false.
     */
    public static void startWith(List<ThumbItem> thumbs, Activity a, Bubble targetBubble) {
        Intent i = new Intent(a, SelectionEditActivity.class);
        i.putExtra(SelectionEditActivity.ARG_KEY_SELECTED_THUMBS, (Serializable) thumbs);
        if (targetBubble != null) i.putExtra(SelectionEditActivity.ARG_KEY_TARGET_BUBBLE_ID, targetBubble.getId());
        a.startActivityForResult(i, SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES);
    }

    /**
     * Launch with shared elements. On API 21+ with needTransition, the caller must be an
     * AppCompatActivity that also implements OnSharedViewListener, because both casts below are
     * unchecked. Each view is paired with its own transition name, and the listener is told which
     * tag was opened after the activity starts. On older devices, or without a transition, it
     * falls back to a plain startActivityForResult, but the tag and flag extras are still set.
     */
    public static void startWith(List<ThumbItem> thumbs, Activity a, Bubble targetBubble, String position, List<View> views, boolean needTransition) {
        Intent i = new Intent(a, SelectionEditActivity.class);
        i.putExtra(SelectionEditActivity.ARG_KEY_SELECTED_THUMBS, (Serializable) thumbs);
        if (targetBubble != null) i.putExtra(SelectionEditActivity.ARG_KEY_TARGET_BUBBLE_ID, targetBubble.getId());
        SelectionEditActivity.fillForTransition(i, position, needTransition);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && needTransition) {
            List<Pair<View, String>> pairs = new ArrayList<>();
            for (View view : views) {
                pairs.add(Pair.<View, String>create(view, view.getTransitionName()));
            }

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((AppCompatActivity) a, pairs.toArray(new Pair[pairs.size()]));
            ((AppCompatActivity) a).startActivityForResult(i, SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES, options.toBundle());
            ((OnSharedViewListener) a).onSharedViewListener(position);
        } else {
            a.startActivityForResult(i, SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES);
        }
    }

    /**
     * Fragment launch, so the result is delivered to the fragment's onActivityResult rather than
     * to its activity.
     */
    public static void startWith(List<ThumbItem> thumbs, Fragment f, Bubble targetBubble) {
        Intent i = new Intent(f.getContext(), SelectionEditActivity.class);
        i.putExtra(SelectionEditActivity.ARG_KEY_SELECTED_THUMBS, (Serializable) thumbs);
        if (targetBubble != null) i.putExtra(SelectionEditActivity.ARG_KEY_TARGET_BUBBLE_ID, targetBubble.getId());
        f.startActivityForResult(i, SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES);
    }

    /**
     * Single-image launch with a shared-element transition; fromCamera is fixed to false here.
     */
    public static void startWith(Uri uri, Activity a, Bubble targetBubble, String position, List<View> views) {
        SelectionEditActivity.startWith(uri, a, targetBubble, false, position, views, true);
    }

    /**
     * Single-image launch after taking or choosing a photo. The tag is "-1_preview", so onCreate's
     * extractId gives the item id -1, and no transition runs.
     */
    public static void startAfterPhoto(Uri uri, Activity a, Bubble targetBubble, boolean fromCamera) {
        SelectionEditActivity.startWith(uri, a, targetBubble, fromCamera, SelectionEditActivity.generateTag(-1L), new ArrayList<View>(), false);
    }

    /**
     * Single-image form: ARG_KEY_SINGLE_PHOTO holds the Uri, and its presence alone puts onCreate
     * in single-photo mode. The transition handling is the same as in the thumbnail variant.
     */
    public static void startWith(Uri uri, Activity a, Bubble targetBubble, boolean fromCamera, String position, List<View> views, boolean needTransition) {
        Intent i = new Intent(a, SelectionEditActivity.class);
        i.putExtra(SelectionEditActivity.ARG_KEY_SINGLE_PHOTO, uri);
        if (targetBubble != null) i.putExtra(SelectionEditActivity.ARG_KEY_TARGET_BUBBLE_ID, targetBubble.getId());
        i.putExtra(SelectionEditActivity.ARG_KEY_FROM_CAMERA, fromCamera);
        SelectionEditActivity.fillForTransition(i, position, needTransition);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && needTransition) {
            List<Pair<View, String>> pairs = new ArrayList<>();
            for (View view : views) {
                pairs.add(Pair.<View, String>create(view, view.getTransitionName()));
            }

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((AppCompatActivity) a, pairs.toArray(new Pair[pairs.size()]));
            ((AppCompatActivity) a).startActivityForResult(i, SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES, options.toBundle());
            ((OnSharedViewListener) a).onSharedViewListener(position);
        } else {
            a.startActivityForResult(i, SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES);
        }
    }

    /**
     * Writes the transition tag and flag that onCreate, instantiateItem and finishAfterTransition
     * read back.
     */
    private static void fillForTransition(Intent i, String position, boolean needTransition) {
        i.putExtra(SelectionEditActivity.ARG_KEY_CURRENT_TAG, position);
        i.putExtra(SelectionEditActivity.ARG_KEY_NEED_TRANSITION, needTransition);
    }

    /**
     * Delivered on the main thread by the core event bus after a page's delayed touch-up runnable
     * posts TouchUpEvent. It brings the toolbar, send button and colour bar back with animated
     * transitions.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TouchUpEvent t) {
        TransitionManager.beginDelayedTransition(mToolbarContainer);
        mToolbarContainer.setVisibility(View.VISIBLE);
        TransitionManager.beginDelayedTransition(mSendCircleContainer);
        mSendCircleContainer.setVisibility(View.VISIBLE);
        TransitionManager.beginDelayedTransition((ViewGroup) mFilterRecyclerView.getParent());
        mColorSeekBarContainer.setVisibility(View.VISIBLE);
        mPreviewPagerAdapter.onTouchUp(getCurrentItem());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TouchDownEvent t) {
        TransitionManager.beginDelayedTransition(mToolbarContainer);
        mToolbarContainer.setVisibility(View.GONE);
        TransitionManager.beginDelayedTransition(mSendCircleContainer);
        mSendCircleContainer.setVisibility(View.GONE);
        TransitionManager.beginDelayedTransition((ViewGroup) mFilterRecyclerView.getParent());
        mColorSeekBarContainer.setVisibility(View.GONE);
        mPreviewPagerAdapter.onTouchDown(getCurrentItem());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNeedTransition = getIntent().getBooleanExtra(SelectionEditActivity.ARG_KEY_NEED_TRANSITION, false);
        if (mNeedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }

        setContentView(R.layout.activity_selected_images);
        ButterKnife.bind(this);
        initActionBar(true);
        if (mNeedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().hide();
        }
        getSupportActionBar().setTitle("");
        colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.black));
        findViewById(R.id.main_content).setBackgroundDrawable(colorDrawable);
        Drawable drawableVector = ContextCompat.getDrawable(this, R.drawable.ic_back_vector);
        drawableVector.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawableVector);
        mGalleryManager = getCoreService().getGalleryManager();
        this.current = getIntent().getStringExtra(SelectionEditActivity.ARG_KEY_CURRENT_TAG);
        this.mIsSinglePhoto = getIntent().getExtras().containsKey(SelectionEditActivity.ARG_KEY_SINGLE_PHOTO);

        // On recreation the three saved collections replace the extras, so crops, filters and
        // drawings survive a rotation or process restore.
        if (savedInstanceState != null) {
            mFullMediaItems = (List<FullMediaItem>) savedInstanceState.getSerializable(SelectionEditActivity.ARG_KEY_SAVED_IMAGES);
            mFilterMap = (HashMap<FullMediaItem, FilterType>) savedInstanceState.getSerializable(SelectionEditActivity.ARG_KEY_SAVED_FILTERS);
            mPaths = (HashMap<FullMediaItem, ArrayList<IDraw>>) savedInstanceState.getSerializable(SelectionEditActivity.ARG_KEY_SAVED_DRAW);
        } else {
            mFullMediaItems = new ArrayList<>();
            if (!mIsSinglePhoto) {
                List<MediaItem> selectedThumbs = (List<MediaItem>) getIntent().getSerializableExtra(SelectionEditActivity.ARG_KEY_SELECTED_THUMBS);
                for (MediaItem item : selectedThumbs) {
                    FullMediaItem fi = new FullMediaItem(item.getId(), item.getPath());
                    // An id of -1 marks an item with no gallery id, so its own path is used; any
                    // other id gets its full-size path from GalleryManager.
                    if (item.getId() != -1) {
                        String fullPath = getFullImagePath(fi);
                        fi.setFullPath(fullPath);
                    } else {
                        fi.setFullPath(item.getPath());
                    }
                    mFullMediaItems.add(fi);
                }
            } else {
                // In single-photo mode the id comes from the launch tag, so startAfterPhoto gives
                // -1, and the Uri from the extra becomes the full path.
                long itemId = extractId(this.current);
                FullMediaItem itemFull = new FullMediaItem(itemId, null);
                itemFull.setFullPath(((Uri) getIntent().getParcelableExtra(SelectionEditActivity.ARG_KEY_SINGLE_PHOTO)).toString());
                mFullMediaItems.add(itemFull);
            }
            mFilterMap = new HashMap<>();
            mPaths = new HashMap<>();
            // Every item starts with no filter and an empty draw list, so later map lookups for a
            // listed item are not null.
            for (FullMediaItem item : mFullMediaItems) {
                mFilterMap.put(item, FilterType.NONE);
                mPaths.put(item, new ArrayList<IDraw>());
            }
        }
        final boolean fromCamera = getIntent().getBooleanExtra(SelectionEditActivity.ARG_KEY_FROM_CAMERA, false);

        mPreviewPagerAdapter = new ImagePreviewPagerAdapter();
        // getLong returns 0 when the extra is absent, and mBubbleId is later used for the bubble
        // lookup in each page.
        mBubbleId = getIntent().getExtras().getLong(SelectionEditActivity.ARG_KEY_TARGET_BUBBLE_ID);
        this.mFromCamera = fromCamera;

        // A one-span horizontal grid lays the filters out as a single scrolling row.
        mFilterRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false));
        final FilterAdapter filterAdapter = new FilterAdapter(this, new ArrayList<>(Arrays.asList(FilterType.values())));

        // mFullMediaItems must hold at least one item here, since get(0) throws on an empty list.
        // The first item sets the filter strip's preview image, its selection and the GIF-based
        // visibility.
        final FullMediaItem item = mFullMediaItems.get(0);
        filterAdapter.setUri(item.getFullPath())
                .setSelectedFilterType(mFilterMap.get(item));
        updateFilterRecyclerView(item);
        // A filter tap is applied to whichever page is current: the map is updated first, because
        // updateFilter reloads the image and reads the filter back from mFilterMap.
        filterAdapter.setListener(new FilterTypeActionListener() {
            @Override
            public void onFilterTypeClick(FilterType type) {
                FullMediaItem item = mFullMediaItems.get(mViewPager.getCurrentItem());
                mFilterMap.put(item, type);
                filterAdapter.setSelectedFilterType(type);
                filterAdapter.notifyDataSetChanged();
                mPreviewPagerAdapter.updateFilter(item, type);
            }
        });
        mFilterRecyclerView.setAdapter(filterAdapter);

        mViewPager.setAdapter(mPreviewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mThumbAdapter.selectItem(position);
                FullMediaItem item = mFullMediaItems.get(position);
                String path = item.getFullPath();
                updateFilterRecyclerView(item);
                filterAdapter.setUri(path);
                filterAdapter.setSelectedFilterType(mFilterMap.get(item));
                filterAdapter.notifyDataSetChanged();
                mPreviewPagerAdapter.updateUndoMenu(getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter gets the same list object as the pager, so removals and replacements show up
        // in both after notifyDataSetChanged.
        mThumbAdapter = new SelectedThumbAdapter(mFullMediaItems);
        mThumbAdapter.setListener(new OnItemPositionClickListener<ThumbItem>() {
            @Override
            public void onItemClick(ThumbItem item, int position) {
                mViewPager.setCurrentItem(position);
            }
        });
        // The add button sends the current items to BucketsActivity as the starting selection; its
        // result replaces the whole list in onActivityResult.
        mThumbAdapter.setAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MediaItem> items = new ArrayList<>();
                for (FullMediaItem item : mFullMediaItems) {
                    items.add(item);
                }
                BucketsActivity.start(SelectionEditActivity.this, true, items);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mThumbAdapter);

        // The thumbnail strip is hidden for a single photo, and the send button margin is chosen
        // to match whether the strip is shown.
        mRecyclerView.setVisibility(mIsSinglePhoto ? View.GONE : View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSendCircleContainer.getLayoutParams();
        params.bottomMargin = mIsSinglePhoto ? getResources().getDimensionPixelSize(R.dimen.selected_images_send_button_margin_normal) : getResources().getDimensionPixelSize(R.dimen.selected_images_send_button_margin_with_previews);

        // The colour bar runs from position 0 to 100 with an 8-pixel bar.
        mColorSeekBar.setMaxPosition(100);
        mColorSeekBar.setBarHeight(8F);
        // A colour change updates the shared colour, recolours the active menu icons and the text
        // input, and pushes the colour to every live page's FreeDrawView; pages created later pick
        // it up in instantiateItem.
        mColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                mDrawColor = color;
                updateDrawMenuIcon();
                mTextInput.setTextColor(mDrawColor);
                mPreviewPagerAdapter.drawColorChangedEvent();
                logger.debug("onColorChangeListener {} ", color);
            }
        });
        int defaultColor = -60212;
        mColorSeekBar.setColor(defaultColor);
        // Done or Next on the keyboard commits the typed text. Returning false for other actions
        // lets the EditText handle them itself.
        mTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    onTextInputSubmit();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void finishAfterTransition() {
        String nextPosition = generateTag(mFullMediaItems.get(mViewPager.getCurrentItem()));
        Intent extra = new Intent();
        extra.putExtra("ARG_KEY_EXIT_POSITION", nextPosition);
        extra.putExtra(ARG_KEY_CANCEL, mCancelledFinish);
        setResult(Activity.RESULT_OK, extra);
        if (!nextPosition.equals(current)) {
            View view = mViewPager.findViewWithTag(nextPosition);
            if (view != null) setSharedElementCallback(view);
        }
        super.finishAfterTransition();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSharedElementCallback(final View view) {
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                names.clear();
                sharedElements.clear();
                names.add(view.getTransitionName());
                sharedElements.put(view.getTransitionName(), view);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStartPostTransition(final View sharedView) {
        sharedView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sharedView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        getCoreService().getEventBus().unregister(this);
        super.onPause();
    }


    /**
     * Commits the text field. When editing an existing element, it recolours the element to the
     * current colour, replaces its text and invalidates every live page. Otherwise the text is
     * added as a new element on the current page. Either way the input is then hidden, which also
     * clears the field and mToRename. Empty text is passed through as-is.
     */
    private void onTextInputSubmit() {
        String text = mTextInput.getText().toString();
        if (mToRename != null) {
            mToRename.getPaint().setColor(mDrawColor);
            mToRename.setText(text);
            mToRename = null;
            mPreviewPagerAdapter.redrawEvent();
        } else {
            mPreviewPagerAdapter.drawTextEvent(getCurrentItem(), text);
        }
        setTextInputEnabled(false);
    }

    @Override
    public void onBackPressed() {
        if (mTextInput.getVisibility() == View.VISIBLE) {
            onTextInputSubmit();
            setTextInputEnabled(false);
            updateDrawMenuIcon();

        } else {
            FullMediaItem item = mFullMediaItems.get(mViewPager.getCurrentItem());
            mPreviewPagerAdapter.resetZoom(item, true);
            String tag = generateTag(item);
            View v = mViewPager.findViewWithTag(tag);
            if (v != null && v instanceof SimpleDraweeView) {
                v.setVisibility(View.VISIBLE);
            }
            mCancelledFinish = true;
            super.onBackPressed();
        }
    }

    /**
     * Shows or hides the text entry. Enabling focuses the field and sends a synthetic touch down
     * and up at (0,0), which makes the EditText react as if tapped and bring up the keyboard.
     * Disabling hides the keyboard, clears the text and forgets any element being renamed. For a
     * GIF, text mode and the field are forced off whatever was asked.
     */
    private void setTextInputEnabled(boolean enabled) {
        mTextInput.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            mTextInput.requestFocus();
            mTextInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            mTextInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            mColorSeekBar.setVisibility(View.VISIBLE);
        } else {
            AndroidUtil.hideSoftKeyBoard(this, mTextInput);
            mTextInput.getText().clear();
            mToRename = null;
            mColorSeekBar.setVisibility(View.GONE);
        }

        mDrawTextEnabled = enabled;
        if (ImageUtil.isGIF(getCurrentItem().getFullPath())) {
            mDrawTextEnabled = false;
            mTextInput.setVisibility(View.GONE);
        }
    }

    /**
     * GIFs get neither filters nor drawing: both draw flags are ANDed with not-GIF, so a GIF with
     * mDrawEnabled true still calls setDrawEnabled(item, false, false).
     */
    private void updateFilterRecyclerView(FullMediaItem item) {
        boolean isGif = ImageUtil.isGIF(item.getFullPath());
        final boolean enabled = !isGif;
        setFilterEnabled(enabled);
        setDrawEnabled(item, enabled && mDrawEnabled, enabled && mDrawTextEnabled);
    }

    private void setFilterEnabled(boolean enabled) {
        mFilterRecyclerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The colour bar is shown when either freehand or text mode is on; only the freehand flag
     * reaches the page's FreeDrawView.
     */
    private void setDrawEnabled(FullMediaItem item, boolean enabled, boolean textEnabled) {
        mColorSeekBar.setVisibility(enabled || textEnabled ? View.VISIBLE : View.GONE);
        mPreviewPagerAdapter.updateDrawStatus(item, enabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The cropped image's Uri replaces the current item's full path, and the refresh
                // rebuilds the pages, since getItemPosition always returns POSITION_NONE, so the
                // preview reloads from the new path.
                case CropperActivity.REQUEST_CODE_CROPPER:
                    Uri uri = (Uri) data.getParcelableExtra("com.brivirio.messenger.module.gallery.cropper.arg_key_cropped_image_url");
                    getCurrentItem().setFullPath(uri.toString());
                    notifyDataSetChanged();
                    break;
                // The returned selection replaces the list. The list is cleared and the pager told
                // at once, then each returned item is rebuilt the same way as in onCreate, with a
                // NONE filter and an empty draw list; items the list already contains, by its
                // equals, are skipped.
                case BucketsActivity.REQUEST_CODE_BUCKET_ACTIVITY:
                    List<MediaItem> selectedItems = (List<MediaItem>) data.getSerializableExtra("ThumbsActivity.ARG_KEY_SELECTED_IMAGES");
                    mFullMediaItems.clear();
                    mPreviewPagerAdapter.notifyDataSetChanged();
                    for (MediaItem item : selectedItems) {
                        if (!mFullMediaItems.contains(item)) {
                            FullMediaItem fi = new FullMediaItem(item.getId(), item.getPath());
                            if (item.getId() != -1L) {
                                String fullPath = getFullImagePath(fi);
                                fi.setFullPath(fullPath);
                            } else {
                                fi.setFullPath(item.getPath());
                            }
                            mFullMediaItems.add(fi);
                            mFilterMap.put(fi, FilterType.NONE);
                            mPaths.put(fi, new ArrayList<IDraw>());
                        }
                    }
                    notifyDataSetChanged();
                    break;
                // This result carries either a drawable resource id or a file path. A non-zero
                // resource id wins; otherwise the file path is added to the current page's
                // drawing.
                case 54:
                    int drawableResId = data.getIntExtra("arg_key_drawable_res_id", 0);
                    String filePath = data.getStringExtra("arg_key_file_path");
                    if (drawableResId != 0) {
                        addDrawableRes(drawableResId);
                    } else {
                        addDrawableFilePath(filePath);
                    }
                    break;
            }
        }
    }

    /**
     * Full-size path for a gallery item, looked up by its id in GalleryManager.
     */
    private String getFullImagePath(FullMediaItem item) {
        return mGalleryManager.getFullImagePath(item.getId());
    }

    /**
     * Refreshes both the thumbnail strip and the pager. Because getItemPosition returns
     * POSITION_NONE, the pager destroys and recreates every live page, which reload their image,
     * filter and draw list from the shared state.
     */
    private void notifyDataSetChanged() {
        mThumbAdapter.notifyDataSetChanged();
        mPreviewPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_images_edit_menu, menu);
        mDrawMenuItem = menu.findItem(R.id.action_image_draw);
        mTextMenuItem = menu.findItem(R.id.action_image_text);
        mUndoMenu = menu.findItem(R.id.action_image_undo);
        FullMediaItem currentItem = getCurrentItem();
        if (currentItem == null) {
            mUndoMenu.setVisible(false);
        } else {
            mUndoMenu.setVisible(mPreviewPagerAdapter.getUndoCount(currentItem) != 0);
        }

        updateDrawMenuIcon();
        logger.debug("onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onEmojiconsVisible(boolean visible) {
        super.onEmojiconsVisible(visible);
        mPreviewPagerAdapter.onEmojiconsVisible(visible, getCurrentItem().getId());
    }

    @Override
    protected void onKeyboardClose() {
        super.onKeyboardClose();
        if (mTextInput.getVisibility() == View.VISIBLE) {
            onTextInputSubmit();
            setTextInputEnabled(false);
            updateDrawMenuIcon();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home does what back does when no text is open: undo all drawing, reset zoom, mark
            // cancelled, then finish through the transition path so finishAfterTransition builds
            // the result.
            case android.R.id.home:
                FullMediaItem item2 = mFullMediaItems.get(mViewPager.getCurrentItem());
                mPreviewPagerAdapter.resetZoom(item2, true);
                String tag = generateTag(item2);
                View v = mViewPager.findViewWithTag(tag);
                if (v != null && v instanceof SimpleDraweeView) {
                    v.setVisibility(View.VISIBLE);
                }
                mCancelledFinish = true;
                supportFinishAfterTransition();
                return true;
            case R.id.action_image_crop:
                openCropper();
                return false;
            // Toggles freehand mode and always leaves text mode, so the two are never on together
            // from this action.
            case R.id.action_image_draw:
                resetForCurrentItemZoom();
                mDrawEnabled = !mDrawEnabled;
                mDrawTextEnabled = false;
                setTextInputEnabled(mDrawTextEnabled);
                updateFilterRecyclerView(getCurrentItem());
                updateDrawMenuIcon();
                return false;
            // Deleting the only image cancels the screen like home. With more than one image, the
            // current item is removed and the pager rebuilt, so the next item moves into the
            // current position.
            case R.id.action_image_delete:
                if (mFullMediaItems.size() == 1) {
                    FullMediaItem item1 = getCurrentItem();
                    mPreviewPagerAdapter.resetZoom(item1, true);
                    String tag1 = generateTag(item1);
                    View v1 = mViewPager.findViewWithTag(tag1);
                    if (v1 != null && v1 instanceof SimpleDraweeView) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    mCancelledFinish = true;
                    supportFinishAfterTransition();
                } else {
                    mFullMediaItems.remove(getCurrentItem());
                    notifyDataSetChanged();
                }
                return false;
            case R.id.action_image_rotate:
                return false;
            // Ignored for GIFs. Otherwise it opens the drawable picker and turns freehand and text
            // mode off; the picked drawable arrives through onActivityResult.
            case R.id.action_image_sticker:
                if (!ImageUtil.isGIF(getCurrentItem().getFullPath())) {
                    resetForCurrentItemZoom();
                    DrawImagePickActivity.start(this);
                    mDrawEnabled = false;
                    mDrawTextEnabled = false;
                    setTextInputEnabled(false);
                    updateFilterRecyclerView(getCurrentItem());
                    updateDrawMenuIcon();
                }
                return true;
            // Toggles the text field by its visibility and always turns freehand mode off.
            case R.id.action_image_text:
                resetForCurrentItemZoom();
                if (mTextInput.getVisibility() == View.GONE) {
                    setTextInputEnabled(true);
                } else {
                    setTextInputEnabled(false);
                }
                mDrawEnabled = false;
                updateFilterRecyclerView(getCurrentItem());
                updateDrawMenuIcon();
                return true;
            case R.id.action_image_undo:
                // Removes the current page's last drawn operation; the page's undo listener then
                // updates the menu and zoom state.
                mPreviewPagerAdapter.undoLast(getCurrentItem());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void addDrawableRes(int res) {
        mPreviewPagerAdapter.drawDrawableRes(getCurrentItem(), res);
    }

    private void addDrawableFilePath(String path) {
        mPreviewPagerAdapter.drawDrawableFilePath(getCurrentItem(), path);
    }

    /**
     * Animates the current page back to minimum zoom while keeping its drawings.
     */
    private void resetForCurrentItemZoom() {
        mPreviewPagerAdapter.resetZoom(getCurrentItem(), false);
    }

    /**
     * Rebuilds both toggle icons from their layer drawables. The layer with id shape_bg is filled
     * with the draw colour while its mode is on and made transparent while off; before the menu
     * exists, both items are null and nothing happens.
     */
    private void updateDrawMenuIcon() {
        if (mDrawMenuItem != null) {
            LayerDrawable drawableVector = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ic_menu_image_draw);
            GradientDrawable gradDrawable = (GradientDrawable) drawableVector.findDrawableByLayerId(R.id.shape_bg);
            int color = mDrawEnabled ? mDrawColor : ContextCompat.getColor(this, android.R.color.transparent);
            gradDrawable.setColor(color);
            mDrawMenuItem.setIcon(drawableVector);
        }
        if (mTextMenuItem != null) {
            LayerDrawable drawableVector = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ic_menu_image_text);
            GradientDrawable gradDrawable = (GradientDrawable) drawableVector.findDrawableByLayerId(R.id.shape_bg);
            int color = mDrawTextEnabled ? mDrawColor : ContextCompat.getColor(this, android.R.color.transparent);
            gradDrawable.setColor(color);
            mTextMenuItem.setIcon(drawableVector);
        }
    }


    /**
     * Opens the cropper on the current item's full path. Any exception, such as from a null path,
     * is printed and the screen stays as it is.
     */
    private void openCropper() {
        FullMediaItem item = getCurrentItem();
        String fullPath = item.getFullPath();
        try {
            CropperActivity.start(Uri.parse(fullPath), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    private FullMediaItem getCurrentItem() {
        try {
            return mFullMediaItems.get(mViewPager.getCurrentItem());
        } catch (Exception e) {
            return null;
        }
    }

    @OnClick(R.id.sendCircle)
    void onSendButtonClick() {
        if (ImageProcessingUtils.isNeedProcessImages(mFullMediaItems, this.mFilterMap, this.mPaths)) {
            final ProgressDialog progressDialog = getProgressDialog();
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageProcessingUtils.processImages(mFullMediaItems, mFilterMap, mPaths, new ResultListener() {
                        @Override
                        public void onEnd() {
                            progressDialog.cancel();
                            setResultAndFinish();
                        }

                        @Override
                        public void onFailed() {
                            progressDialog.cancel();
                        }
                    });
                }
            }).start();
        } else {
            setResultAndFinish();
        }
    }

    /**
     * Returns the items marked as photos. The bubble id is copied from the launch intent only when
     * the caller gave one, so callers can tell whether a target was set.
     */
    private void setResultAndFinish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARG_KEY_EDITED_IMAGES, (Serializable) mFullMediaItems);
        resultIntent.putExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE", GalleryManager.GalleryType.PHOTO);
        if (getIntent().getExtras().containsKey(ARG_KEY_TARGET_BUBBLE_ID)) {
            resultIntent.putExtra(ARG_KEY_TARGET_BUBBLE_ID, getIntent().getExtras().getLong(ARG_KEY_TARGET_BUBBLE_ID));
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(ARG_KEY_SAVED_IMAGES, (Serializable) mFullMediaItems);
        outState.putSerializable(ARG_KEY_SAVED_FILTERS, mFilterMap);
        outState.putSerializable(ARG_KEY_SAVED_DRAW, mPaths);
        super.onSaveInstanceState(outState);
    }

    /**
     * Linear search returning the first item with this id, or null when none has it.
     */
    public FullMediaItem getMediaItemById(long id) {
        for (FullMediaItem item : mFullMediaItems) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the shared draw list for the first item with this id, creating and storing an empty
     * one if the map has none, so a listed id never yields null. An unknown id returns null.
     */
    public ArrayList<IDraw> getDrawPathsById(long id) {
        for (FullMediaItem item : mFullMediaItems) {
            if (item.getId() == id) {
                ArrayList<IDraw> iDraws = mPaths.get(item);
                if (iDraws == null) {
                    iDraws = new ArrayList<>();
                    mPaths.put(item, iDraws);
                }
                return iDraws;
            }
        }
        return null;
    }

    @Override
    protected void onStickerClicked(Sticker s) {
        mPreviewPagerAdapter.onStickerClicked(getCurrentItem(), s);
    }

    @Override
    protected boolean isNeedStickersTab() {
        return true;
    }

    @Override
    public boolean isNeedEmoji() {
        return true;
    }

    @ColorInt
    public int getDrawColor() {
        return mDrawColor;
    }

    @Override
    public void rename(HistoryText historyText) {
        this.mToRename = historyText;
        setTextInputEnabled(true);
        mTextInput.setText(historyText.getText());
        mTextInput.setSelection(mTextInput.getText().length());
    }

    /**
     * Pager adapter whose page objects are the inflated views themselves. Each page stacks a
     * zoomable preview, a FreeDrawView overlay and a description area for one item. Live pages are
     * indexed by item id in mViewMap, so the activity's actions reach only pages that currently
     * exist and quietly do nothing for others.
     */
    public class ImagePreviewPagerAdapter extends PagerAdapter {

        /**
         * Holds only the pages the ViewPager currently keeps alive; destroyItem removes entries,
         * and two items with the same id would overwrite each other here.
         */
        private Map<Long, View> mViewMap = new HashMap<>();
        private List<View> mViewList = new ArrayList<>();

        @Override
        public int getCount() {
            return mFullMediaItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final FullMediaItem item = mFullMediaItems.get(position);
            logger.debug("instantiateItem {}", item);
            View mainView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_image_preview, container, false);
            // The item tag lets destroyItem find the map key without the position.
            mainView.setTag(item);
            final ZoomableDraweeView mPreview = (ZoomableDraweeView) mainView.findViewById(R.id.preview);
            final BriviRioEmojEditText mDescriptionView = (BriviRioEmojEditText) mainView.findViewById(R.id.description);
            final ViewGroup membersLayout = (ViewGroup) mainView.findViewById(R.id.layout_bubble_members);
            final ImageButton keyboardSwitch = (ImageButton) mainView.findViewById(R.id.keyboardSwitch);
            final FreeDrawView mFreeDrawView = (FreeDrawView) mainView.findViewById(R.id.free_draw_view);
            final ViewGroup mContentContainer = (ViewGroup) mainView.findViewById(R.id.contentContainer);
            final ArrayList<IDraw> drawPaths = getDrawPathsById(item.getId());
            mFreeDrawView.setPaths(new ArrayList<>(drawPaths));
            // Makes sure the description field has focus before the base activity switches between
            // keyboard and emoji panel.
            keyboardSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDescriptionView.hasFocus()) {
                        switchKeyboard();
                    } else {
                        mDescriptionView.requestFocus();
                        switchKeyboard();
                    }
                }
            });
            final FullMediaItem mediaItem = getMediaItemById(item.getId());

            // Re-fits the drawing overlay to the displayed image whenever the preview's size
            // changes.
            mPreview.setSizeListener(new OnSizeChangeListener() {
                @Override
                public void onInputSizeChanged(int w, int h, int oldw, int oldh) {
                    updateDrawViewSize(item, mFreeDrawView, mPreview);
                }
            });
            initImage(item, mFreeDrawView, mPreview);
            MentionHelper mentionHelper = null;
            // Mentions are offered only when the target bubble can be loaded; edits to the
            // description are written straight back to the item, so they are included in the
            // result and the saved state.
            if (mediaItem != null) {
                Bubble bubble = getCoreService().getBubbleManager().getBubble(mBubbleId);
                if (bubble != null) {
                    membersLayout.setVisibility(View.VISIBLE);
                    mentionHelper = new MentionHelper(membersLayout, new OnMentionBubbleMemberClick() {
                        @Override
                        public void onMarkBubbleMemberClick(MentionHelper mentionHelper, BubbleMember item) {
                            mentionHelper.addSpan(mDescriptionView, item);
                        }
                    });
                    mentionHelper.setBubble(bubble);
                }
                mDescriptionView.setText(mediaItem.getDescription());
                final MentionHelper mentionHelperRef = mentionHelper;
                mDescriptionView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mediaItem.setDescription(s.toString());
                        if (mentionHelperRef != null) {
                            mentionHelperRef.onUserType(s);
                        }
                    }
                });
            }

            // Touch handling is delayed to tell taps from holds. A down schedules this hide for
            // 500 ms later, and an up cancels it and schedules the show 200 ms later. For a down
            // at 0 and an up at 300, the hide is cancelled and the show runs at 500, so the chrome
            // never hides; for an up at 1200, the hide runs at 500 and the show at 1400.
            final Runnable mTouchDownRunnable = new Runnable() {
                @Override
                public void run() {
                    getCoreService().getEventBus().post(new TouchDownEvent());
                    mContentContainer.setVisibility(View.GONE);
                    logger.debug("mTouchDownRunnable, visible {}", mContentContainer.getVisibility() == View.VISIBLE);
                }
            };
            final Runnable mTouchUpRunnable = new Runnable() {
                @Override
                public void run() {
                    getCoreService().getEventBus().post(new TouchUpEvent());
                    mContentContainer.setVisibility(View.VISIBLE);
                    logger.debug("mTouchUpRunnable, visible {}", mContentContainer.getVisibility() == View.VISIBLE);
                }
            };
            mFreeDrawView.setOnPathDrawnListener(new PathDrawnListener() {

                @Override
                public void onNewPathDrawn(IDraw iDraw) {
                    // Appends the new operation to the shared list and turns off zoom, so further
                    // touches draw instead of panning.
                    getDrawPathsById(item.getId()).add(iDraw);
                    mPreview.getZoomableController().setEnabled(false);
                }

                @Override
                public void onTouchDown() {
                    logger.debug("down");
                    mFreeDrawView.removeCallbacks(mTouchDownRunnable);
                    mFreeDrawView.removeCallbacks(mTouchUpRunnable);
                    mFreeDrawView.postDelayed(mTouchDownRunnable, 500);


                }

                @Override
                public void onTouchUp() {
                    logger.debug("up");
                    mFreeDrawView.removeCallbacks(mTouchDownRunnable);
                    mFreeDrawView.removeCallbacks(mTouchUpRunnable);
                    mFreeDrawView.postDelayed(mTouchUpRunnable, 200);
                }

                @Override
                public void onPathStart() {
                }
            });
            // Any undo count change refreshes the undo menu item, snaps the zoom back, and allows
            // zooming only when nothing is left to undo, so drawings stay aligned with the
            // unzoomed image.
            mFreeDrawView.setPathRedoUndoChangeListener(new PathRedoUndoChangeListener() {
                @Override
                public void onUndoCountChanged(int count) {
                    logger.debug("onUndoCountChanged {}", count);
                    updateUndoMenu(count != 0);
                    ((DefaultZoomableController) mPreview.getZoomableController()).reset();
                    mPreview.getZoomableController().setEnabled(count == 0);
                }

                @Override
                public void onRedoCountChanged(int count) {
                }

                @Override
                public void onUndo(IDraw removed) {
                    // Keeps mPaths in step with the view's undo so the saved state and image
                    // processing do not include removed operations.
                    getDrawPathsById(item.getId()).remove(removed);
                }
            });
            mFreeDrawView.setRenameListener(SelectionEditActivity.this);
            updateDrawColor(mFreeDrawView);
            mPreview.setZoomDoubleTabListener(new ZoomDoubleTabListener((DefaultZoomableController) mPreview.getZoomableController()));
            // Only with transitions on API 21+ does the preview get the generateTag tag and
            // transition name. For the page matching current, the enter transition, scaling from
            // center-crop to fit-center, is configured on the first pass only, with content, send
            // button and action bar hidden until it ends; the return transition reverses the
            // scaling and hides them again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mNeedTransition) {
                final String tag = generateTag(item);

                mPreview.setTransitionName(tag);
                mPreview.setTag(tag);
                if (tag.equals(current)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mTransitionAnimationRunned) {
                        mTransitionAnimationRunned = true;
                        mContentContainer.setVisibility(View.GONE);

                        mSendCircleContainer.setVisibility(View.GONE);
                        TransitionSet set = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP, ScalingUtils.ScaleType.FIT_CENTER);

                        getWindow().setSharedElementEnterTransition(set);
                        TransitionSet returnSet = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.FIT_CENTER, ScalingUtils.ScaleType.CENTER_CROP);

                        getWindow().setSharedElementReturnTransition(returnSet);
                        set.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                try {
                                    getSupportActionBar().show();
                                    mContentContainer.setVisibility(View.VISIBLE);
                                    mSendCircleContainer.setVisibility(View.VISIBLE);
                                    mPreview.requestLayout();
                                } catch (Exception e) {
                                    logger.error("onTransitionEnd", e);
                                }
                            }
                        });
                        returnSet.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionStart(Transition transition) {
                                try {
                                    getSupportActionBar().hide();
                                    mContentContainer.setVisibility(View.GONE);
                                    mSendCircleContainer.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    logger.error("onTransitionStart", e);
                                }
                            }
                        });
                    }
                    // Starts the postponed enter transition once this preview is about to draw.
                    setStartPostTransition(mPreview);
                }
            }

            container.addView(mainView);

            mViewMap.put(item.getId(), mainView);
            mViewList.add(mainView);
            return mainView;
        }

        /**
         * Setting visibility and then invalidating the menu makes onCreateOptionsMenu run again,
         * which recomputes undo visibility from the current page.
         */
        private void updateUndoMenu(boolean visible) {
            if (mUndoMenu != null) {
                mUndoMenu.setVisible(visible);
                invalidateOptionsMenu();
            }
        }

        /**
         * Sets undo visibility from the given item's live page; no page means no change.
         */
        public void updateUndoMenu(FullMediaItem item) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView free = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            updateUndoMenu(free.getUndoCount() != 0);
        }

        /**
         * Sizes the drawing overlay to the area the image fills in the preview, so strokes map
         * onto the image. Zero means MATCH_PARENT on that axis. For example, a 2000x1000 bitmap
         * has ratio 2.0 and a 1080x1920 preview has ratio 0.5625, so the width matches the parent
         * and the height is 0.5625 / 2.0 × 1920 = 540, the letterboxed image height.
         */
        private void updateDrawViewSize(final FullMediaItem item,
                                        final FreeDrawView mFreeDrawView,
                                        final ZoomableDraweeView mPreview) {
            AndroidUtil.runOnDrawn(mPreview, new Runnable() {
                @Override
                public void run() {
                    int w;
                    int h;
                    double bitmapRatio = item.getBitmapWidth() / item.getBitmapHeight();
                    double viewRatio = (double) mPreview.getWidth() / (double) mPreview.getHeight();
                    if (mPreview.getHierarchy().getActualImageScaleType() == ScalingUtils.ScaleType.FIT_XY) {
                        // A FIT_XY image fills the view, so both axes stay MATCH_PARENT.
                        w = 0;
                        h = 0;
                    } else if (bitmapRatio > viewRatio) {
                        w = 0;
                        h = (int) ((viewRatio / bitmapRatio) * (double) mPreview.getHeight());
                    } else {
                        h = 0;
                        w = (int) ((bitmapRatio / viewRatio) * (double) mPreview.getWidth());
                    }
                    logger.debug("multip updateDrawViewSize d {}/{}, img view width {}, orig {}/{}", w, h, mPreview.getWidth(), item.getBitmapWidth(), item.getBitmapHeight());


                    mFreeDrawView.getLayoutParams().width = w == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : w;
                    mFreeDrawView.getLayoutParams().height = h == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : h;
                    mFreeDrawView.requestLayout();
                }
            });
        }

        /**
         * Loads the item's image into the preview with its filter as a Fresco postprocessor, or
         * with none for NONE or null. The old controller is reused and GIFs animate automatically.
         * On the final image the listener records the bitmap size and fits the overlay. Only for
         * camera photos, in portrait, with a taller-than-wide bitmap, it switches to FIT_XY and
         * makes the overlay fill the preview; landscape and other orientations return before the
         * log.
         */
        private void initImage(final FullMediaItem item,
                               final FreeDrawView mFreeDrawView,
                               final ZoomableDraweeView mPreview) {
            final FilterType filterType = mFilterMap.get(item);
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(ImageUtil.getUriForString(item.getFullPath()));
            if (filterType != null && !FilterType.NONE.equals(filterType)) {
                builder.setPostprocessor(new FilterPostProcessor(filterType));
            } else {
                builder.setPostprocessor(null);
            }
            mPreview.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    if (imageInfo == null) return;
                    item.setBitmapWidth(imageInfo.getWidth());
                    item.setBitmapHeight(imageInfo.getHeight());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            int w;
                            int h;
                            double bitmapRatio = item.getBitmapWidth() / item.getBitmapHeight();
                            double viewRatio = (double) mPreview.getWidth() / (double) mPreview.getHeight();
                            if (bitmapRatio > viewRatio) {
                                w = 0;
                                h = (int) ((viewRatio / bitmapRatio) * (double) mPreview.getHeight());
                            } else {
                                h = 0;
                                w = (int) ((bitmapRatio / viewRatio) * (double) mPreview.getWidth());
                            }
                            logger.debug("multip d {}/{}, img view width {}, orig {}/{}", w, h, mPreview.getWidth(), item.getBitmapWidth(), item.getBitmapHeight());
                            mFreeDrawView.getLayoutParams().width = w == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : w;
                            mFreeDrawView.getLayoutParams().height = h == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : h;
                            mFreeDrawView.requestLayout();
                        }
                    };
                    AndroidUtil.runOnDrawn(mPreview, r);

                    if (!mFromCamera)
                        return;
                    int orientation = AndroidUtil.getScreenOrientation(SelectionEditActivity.this);
                    switch (orientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:

                            return;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:

                            // For example, a 1080x1920 camera frame in portrait is stretched to
                            // fill the preview; updateDrawViewSize then keeps the overlay at
                            // MATCH_PARENT because the scale type is FIT_XY.
                            if (item.getBitmapWidth() < item.getBitmapHeight()) {
                                ((GenericDraweeHierarchy) mPreview.getHierarchy()).setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                                AndroidUtil.runOnDrawn(mPreview, new Runnable() {
                                    @Override
                                    public void run() {
                                        mFreeDrawView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                                        mFreeDrawView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                                        mFreeDrawView.requestLayout();
                                    }
                                });
                            }
                            break;
                        default:
                            return;
                    }
                    logger.debug("onFinalImageSet {}/{}/{}", item.getBitmapWidth(), item.getBitmapHeight(), orientation);
                }
            };
            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(builder.build())
                    .setOldController(mPreview.getController());
            controller.setAutoPlayAnimations(true);
            controller.setControllerListener(listener);
            mPreview.setController(controller.build());
        }

        private void updateDrawColor(FreeDrawView mFreeDrawView) {
            mFreeDrawView.setPaintColor(getDrawColor());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            FullMediaItem item = (FullMediaItem) view.getTag();
            logger.debug("destroy {}", item);
            mViewMap.remove(item.getId());
            mViewList.remove(view);
            container.removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public void onTouchDown(FullMediaItem item) {
        }

        public void onTouchUp(FullMediaItem item) {
        }

        /**
         * No-op when the page is not live or has no switch button.
         */
        public void onEmojiconsVisible(boolean visible, long id) {
            View view = mViewMap.get(id);
            if (view == null) return;
            ImageButton keyboardSwitch = (ImageButton) view.findViewById(R.id.keyboardSwitch);
            if (keyboardSwitch == null) return;
            if (visible) {
                keyboardSwitch.setImageResource(R.drawable.ic_keyboard_white_vector);
            } else {
                keyboardSwitch.setImageResource(R.drawable.ic_smile_white_vector);
            }
        }

        /**
         * With undoAll, clears the page's drawings first; then it animates the preview back to its
         * minimum scale at the origin over 200 ms.
         */
        public void resetZoom(FullMediaItem item, boolean undoAll) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            final FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            if (undoAll) {
                mFreeDrawView.undoAll();
            }
            final AbstractAnimatedZoomableController mPreview = (AbstractAnimatedZoomableController) ((ZoomableDraweeView) view.findViewById(R.id.preview)).getZoomableController();
            // 7 limits translation on both axes and scale
            mPreview.zoomToPoint(mPreview.getMinScaleFactor(), new PointF(0, 0), new PointF(0, 0), 7, 200, null);
        }

        /**
         * Failures while inserting the sticker are logged and do not propagate.
         */
        public void onStickerClicked(FullMediaItem item, Sticker sticker) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            try {
                BriviRioEmojEditText edit = (BriviRioEmojEditText) view.findViewById(R.id.description);
                edit.input(sticker);
            } catch (Exception e) {
                logger.error("onStickerClicked ", e);
            }
        }

        /**
         * Reads the undo count from the page's FreeDrawView, or 0 when the page is not live.
         */
        public int getUndoCount(FullMediaItem item) {
            View view = mViewMap.get(item.getId());
            if (view == null) return 0;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            return mFreeDrawView.getUndoCount();
        }

        public void undoLast(FullMediaItem item) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            mFreeDrawView.undoLast();
        }

        /**
         * Reloads the page image, which reads the filter from mFilterMap rather than from
         * filterType, so the map must already hold the new value.
         */
        public void updateFilter(FullMediaItem item, FilterType filterType) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            ZoomableDraweeView mPreview = (ZoomableDraweeView) view.findViewById(R.id.preview);
            initImage(item, mFreeDrawView, mPreview);
        }


        /**
         * Turns freehand input on or off for the item's live page only.
         */
        public void updateDrawStatus(FullMediaItem item, boolean enabled) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            mFreeDrawView.setDrawEnabled(enabled);
        }

        /**
         * Adds the text to the page's FreeDrawView; the view's own listener records it in mPaths.
         */
        public void drawTextEvent(FullMediaItem item, String text) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            mFreeDrawView.addTextToPath(text);
        }

        /**
         * Invalidates every live page, since the page owning a renamed text element is not
         * tracked.
         */
        public void redrawEvent() {
            for (Long id : mViewMap.keySet()) {
                View view = mViewMap.get(id);
                FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
                mFreeDrawView.invalidate();
            }
        }

        /**
         * Adds a built-in drawable to the current page's drawing.
         */
        public void drawDrawableRes(FullMediaItem item, int res) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            mFreeDrawView.addStickerToPath(res);
        }

        /**
         * Adds an image from a file path to the current page's drawing.
         */
        public void drawDrawableFilePath(FullMediaItem item, String filePath) {
            View view = mViewMap.get(item.getId());
            if (view == null) return;
            FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
            mFreeDrawView.addFilePathToPath(filePath);
        }

        /**
         * Pushes the current colour to every live page.
         */
        public void drawColorChangedEvent() {
            for (Long id : mViewMap.keySet()) {
                View view = mViewMap.get(id);
                FreeDrawView mFreeDrawView = (FreeDrawView) view.findViewById(R.id.free_draw_view);
                updateDrawColor(mFreeDrawView);
            }
        }
    }
}
