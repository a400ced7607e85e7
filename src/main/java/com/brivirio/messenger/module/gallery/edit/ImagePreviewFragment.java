/*
 * Shows one media item full-screen as a page of the edit pager. The item is loaded through Fresco
 * with an optional filter postprocessor, and a FreeDrawView overlay is sized to the area the image
 * occupies on screen. Captions are edited with mentions of bubble members. Event-bus handlers,
 * registered between onStart and onStop, take filter, draw, text and sticker commands, and most
 * act only when the event carries this page's item. Drawn paths are mirrored into the hosting
 * SelectionEditActivity's per-item list, and the undo item and the zoom state follow the draw
 * view's undo count.
 */
package com.brivirio.messenger.module.gallery.edit;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.ext.FilterPostProcessor;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.common.ui.zoom.AbstractAnimatedZoomableController;
import com.brivirio.messenger.common.ui.zoom.DefaultZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomDoubleTabListener;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;
import com.brivirio.messenger.module.chat.OnSizeChangeListener;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.chat.mention.OnMentionBubbleMemberClick;
import com.brivirio.messenger.module.draw.FreeDrawView;
import com.brivirio.messenger.module.draw.IDraw;
import com.brivirio.messenger.module.draw.PathDrawnListener;
import com.brivirio.messenger.module.draw.PathRedoUndoChangeListener;
import com.brivirio.messenger.module.gallery.edit.event.DrawDrawableFilePathEvent;
import com.brivirio.messenger.module.gallery.edit.event.DrawDrawableResEvent;
import com.brivirio.messenger.module.gallery.edit.event.DrawStatusEvent;
import com.brivirio.messenger.module.gallery.edit.event.DrawTextEvent;
import com.brivirio.messenger.module.gallery.edit.event.RedrawEvent;
import com.brivirio.messenger.module.gallery.edit.event.TouchDownEvent;
import com.brivirio.messenger.module.gallery.edit.event.TouchUpEvent;
import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.module.gallery.edit.filter.FilterUpdatedEvent;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImagePreviewFragment extends BaseFragment implements OnMentionBubbleMemberClick, PathDrawnListener, PathRedoUndoChangeListener {

    /**
     * These argument keys are read back in onCreateView, and the bubble id key is absent when no
     * bubble was given.
     */
    public static final String ARG_KEY_THUMB_ITEM = "ImagePreviewFragment.ARG_KEY_THUMB_ITEM";
    public static final String ARG_KEY_BUBBLE_ID = "ImagePreviewFragment.ARG_KEY_BUBBLE_ID";
    public static final String ARG_KEY_FROM_CAMERA = "ImagePreviewFragment.ARG_KEY_FROM_CAMERA";
    @Bind(R.id.preview)
    ZoomableDraweeView mPreview;
    @Bind(R.id.description)
    public BriviRioEmojEditText mDescriptionView;
    @Bind(R.id.layout_bubble_members)
    ViewGroup mBubbleMembers;
    /**
     * The item this page shows, taken from the arguments. The event handlers compare incoming
     * event data against it.
     */
    private FullMediaItem mFullMediaItem;
    /**
     * Null or NONE makes initImage load the image without a postprocessor.
     */
    private FilterType mFilterType;
    @Bind(R.id.keyboardSwitch)
    ImageButton mKeyBoardSwitch;
    @Bind(R.id.free_draw_view)
    FreeDrawView mFreeDrawView;
    @Bind(R.id.contentContainer)
    ViewGroup mContentContainer;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateUndoMenu checks it first.
     */
    private MenuItem mUndoMenu;
    /**
     * The activity's own record for this item, looked up by id, and caption edits are written into
     * it. When the lookup returns null, the caption and mention setup is skipped.
     */
    private FullMediaItem mediaItemForEdit;
    /**
     * Decoded image size taken from Fresco's ImageInfo in onFinalImageSet. Both draw-view sizing
     * routines read it.
     */
    private double mBitmapWidth;
    private double mBitmapHeight;
    private SelectionEditActivity mActivity;
    private boolean mFromCamera;
    private MentionHelper mMentionHelper;

    public ImagePreviewFragment() {
    }

    /**
     * A null bubbleId leaves the key out, so onCreateView reads the default -1L instead.
     */
    public static ImagePreviewFragment newInstance(FullMediaItem fullMediaItem, Long bubbleId, boolean fromCamera) {
        final ImagePreviewFragment fragment = new ImagePreviewFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_KEY_THUMB_ITEM, fullMediaItem);
        if (bubbleId != null)
            arguments.putLong(ARG_KEY_BUBBLE_ID, bubbleId);
        arguments.putBoolean(ARG_KEY_FROM_CAMERA, fromCamera);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless a SelectionEditActivity hosts the fragment.
        // setHasOptionsMenu is needed for the undo item to be created.
        mActivity = (SelectionEditActivity)getActivity();
        setHasOptionsMenu(true);
    }

    @OnClick(R.id.keyboardSwitch)
    protected void keyboardSwitch() {
        if (mDescriptionView.hasFocus()) {
            ((BaseActivity) getActivity()).switchKeyboard();
        } else {
            mDescriptionView.requestFocus();
            ((BaseActivity) getActivity()).switchKeyboard();
        }
    }

    protected void onEmojiconsVisible(boolean visible) {
        // Returns early while the button is not bound, because setUserVisibleHint can call this
        // outside the view's lifetime.
        if (mKeyBoardSwitch == null)
            return;
        if (visible) {
            mKeyBoardSwitch.setImageResource(R.drawable.ic_keyboard_white_vector);
        } else {
            mKeyBoardSwitch.setImageResource(R.drawable.ic_smile_white_vector);
        }
    }

    public void onEventMainThread(FilterUpdatedEvent event) {
        // Every registered page receives the event, so the equality check limits the refilter to
        // this page. initImage then reloads the image with the new filter.
        if (event.isOk() && mFullMediaItem.equals(event.getData())) {
            mFilterType = event.getFilterType();
            initImage();
        }
    }

    public void onEventMainThread(DrawStatusEvent event) {
        if (event.isOk() && mFullMediaItem.equals(event.getData())) {
            setDrawEnabled(event.isEnabled());
        }
    }

    public void onEventMainThread(DrawTextEvent event) {
        if (event.isOk() && mFullMediaItem.equals(event.getData())) {
            mFreeDrawView.addTextToPath(event.getText());
        }
    }

    /**
     * No item check, so every started page redraws its overlay.
     */
    public void onEventMainThread(RedrawEvent event) {
        if (event.isOk()) {
            mFreeDrawView.invalidate();
        }
    }

    public void onEventMainThread(DrawDrawableResEvent event) {
        if (event.isOk() && mFullMediaItem.equals(event.getData())) {
            mFreeDrawView.addStickerToPath(event.getDrawableRes());
        }
    }

    public void onEventMainThread(DrawDrawableFilePathEvent event) {
        if (event.isOk() && mFullMediaItem.equals(event.getData())) {
            mFreeDrawView.addFilePathToPath(event.getFilePath());
        }
    }

    /**
     * Colour changes also reach every page, and the colour itself is read back from the activity.
     */
    public void onEventMainThread(DrawColorChangedEvent event) {
        updateDrawColor();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, and the returned view is added by the
        // fragment machinery.
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_image_preview, null, false);
        // Binding has to come before the field accesses below, since every view field is null
        // until then.
        ButterKnife.bind(this, v);
        mFullMediaItem = (FullMediaItem) getArguments().getSerializable(ARG_KEY_THUMB_ITEM);
        Long bubbleId = getArguments().getLong(ARG_KEY_BUBBLE_ID, -1L);
        mediaItemForEdit = mActivity.getMediaItemById(mFullMediaItem.getId());
        mFromCamera = getArguments().getBoolean(ARG_KEY_FROM_CAMERA, false);
        // Whenever the preview changes size, the overlay is refitted to the image's new on-screen
        // area.
        mPreview.setSizeListener(new OnSizeChangeListener() {
            @Override
            public void onInputSizeChanged(int oldw, int oldh, int w, int h) {
                updateDrawViewSize();
            }
        });
        initImage();
        if (mediaItemForEdit != null) {
            // Mentions are offered only when the lookup returns a bubble. Otherwise the member
            // list keeps its layout visibility and mMentionHelper stays null.
            Bubble bubble = getCoreService().getBubbleManager().getBubble(bubbleId);
            if (bubble != null) {
                mBubbleMembers.setVisibility(View.VISIBLE);
                mMentionHelper = new MentionHelper(mBubbleMembers, this);
                mMentionHelper.setBubble(bubble);
            }

            // The text is set before the watcher is added, so the initial value is neither written
            // back nor treated as typing.
            mDescriptionView.setText(mediaItemForEdit.getDescription());
            mDescriptionView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit is stored on the activity's record, so the caption lives beyond
                    // this fragment's views.
                    mediaItemForEdit.setDescription(editable.toString());
                    if (mMentionHelper != null) {
                        mMentionHelper.onUserType(editable);
                    }
                }
            });
        }
        // This fragment gets the path, touch and undo callbacks, while rename callbacks go to the
        // activity.
        mFreeDrawView.setOnPathDrawnListener(this);
        mFreeDrawView.setPathRedoUndoChangeListener(this);
        mFreeDrawView.setRenameListener(mActivity);
        updateDrawColor();
        // The cast requires the preview's controller to be a DefaultZoomableController.
        mPreview.setZoomDoubleTabListener(new ZoomDoubleTabListener((DefaultZoomableController) (mPreview.getZoomableController())));
        return v;
    }

    private void setDrawEnabled(boolean status) {
        mFreeDrawView.setDrawEnabled(status);
    }

    private void updateDrawColor() {
        int color = mActivity.getDrawColor();
        mFreeDrawView.setPaintColor(color);
    }

    /**
     * Does nothing before the menu exists, because onCreateOptionsMenu sets the initial visibility
     * from the undo count instead.
     */
    private void updateUndoMenu(boolean show) {
        if (mUndoMenu != null) {
            mUndoMenu.setVisible(show);
            getActivity().invalidateOptionsMenu();
        }
    }

    private void updateDrawViewSize() {
        // Sizing runs through AndroidUtil.runOnDrawn on the preview, because it depends on the
        // preview's current width and height.
        AndroidUtil.runOnDrawn(mPreview, new Runnable() {
            @Override
            public void run() {
                double imageRatio = mBitmapWidth / mBitmapHeight;
                double screenRatio = ((double) (mPreview.getWidth())) / ((double) (mPreview.getHeight()));
                int d_width = 0;
                int d_height = 0;
                // Fits the draw view to the FIT_CENTER image. Example: a 4000x3000 image (1.333)
                // in a 1080x1920 view (0.5625) gives height 1920 * 0.5625 / 1.333 = 810, width
                // full. A FIT_XY image fills the view, so both axes stay MATCH_PARENT.
                if (mPreview.getHierarchy().getActualImageScaleType() == ScalingUtils.ScaleType.FIT_XY) {
                    d_width = 0;
                    d_height = 0;
                } else if (imageRatio > screenRatio) {
                    d_height = (int) (mPreview.getHeight() * (screenRatio / imageRatio));
                } else {
                    // In the tall case, a 1000x2000 image (0.5) in a 1080x1080 view (1.0) gives
                    // width 1080 * 0.5 / 1.0 = 540, with the height left full.
                    d_width = (int) (mPreview.getWidth() * (imageRatio / screenRatio));
                }
                logger.debug("multip updateDrawViewSize d {}/{}, img view width {}, orig {}/{}", d_width, d_height, mPreview.getWidth(), mBitmapWidth, mBitmapHeight);
                // Zero marks an axis the image fills, and that axis becomes MATCH_PARENT. The
                // other axis is set in pixels.
                mFreeDrawView.getLayoutParams().width = d_width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : d_width;
                mFreeDrawView.getLayoutParams().height = d_height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : d_height;
                mFreeDrawView.requestLayout();
            }
        });
    }

    private void initImage() {
        // The request is rebuilt on every call, so a filter change takes effect by reloading from
        // the full path.
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(ImageUtil.getUriForString(mFullMediaItem.getFullPath()));
        if (mFilterType == null || FilterType.NONE.equals(mFilterType)) {
            builder.setPostprocessor(null);
        } else {
            builder.setPostprocessor(new FilterPostProcessor(mFilterType));
        }

        // Every load starts as FIT_CENTER, and only the camera-portrait branch below switches it
        // to FIT_XY.
        mPreview.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable final ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // Without size information, the stored size and the overlay stay as they were.
                if (imageInfo == null) {
                    return;
                }

                mBitmapWidth = imageInfo.getWidth();
                mBitmapHeight = imageInfo.getHeight();
                // Uses the same fit as updateDrawViewSize but without the FIT_XY branch, since the
                // camera case below sets the full-size overlay separately.
                Runnable imageRunnable = new Runnable() {
                    @Override
                    public void run() {
                        double imageRatio = mBitmapWidth / mBitmapHeight;
                        double screenRatio = ((double) (mPreview.getWidth())) / ((double) (mPreview.getHeight()));
                        int d_width = 0;
                        int d_height = 0;
                        if (imageRatio > screenRatio) {
                            d_height = (int) (mPreview.getHeight() * (screenRatio / imageRatio));
                        } else {
                            d_width = (int) (mPreview.getWidth() * (imageRatio / screenRatio));
                        }
                        logger.debug("multip d {}/{}, img view width {}, orig {}/{}", d_width, d_height, mPreview.getWidth(), mBitmapWidth, mBitmapHeight);
                        mFreeDrawView.getLayoutParams().width = d_width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : d_width;
                        mFreeDrawView.getLayoutParams().height = d_height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : d_height;
                        mFreeDrawView.requestLayout();
                    }
                };
                AndroidUtil.runOnDrawn(mPreview, imageRunnable);
                if (!mFromCamera) {
                    return;
                }
                final int orientation = AndroidUtil.getScreenOrientation(getActivity());
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                    return;
                }
                // For a camera shot viewed in portrait, an image taller than wide is stretched
                // with FIT_XY to fill the preview. The overlay is then set to MATCH_PARENT on both
                // axes to cover it.
                if (mBitmapWidth < mBitmapHeight) {
                    mPreview.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                    AndroidUtil.runOnDrawn(mPreview, new Runnable() {
                        @Override
                        public void run() {
                            mFreeDrawView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            mFreeDrawView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            mFreeDrawView.requestLayout();
                        }
                    });
                }
                logger.debug("onFinalImageSet {}/{}/{}", mBitmapWidth, mBitmapHeight, orientation);
            }
        };
        // setOldController lets Fresco reuse the preview's current controller, and animated images
        // start on their own.
        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setImageRequest(builder.build())
                .setOldController(mPreview.getController())
                .setAutoPlayAnimations(true))
                .setControllerListener(controllerListener)
                .build();

        mPreview.setController(controller);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, so pages that are not started ignore
        // them. Unregistering happens before super.onStop.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible, the switch icon is synced with the activity's emoji
        // state, which may have changed on another page.
        if (isVisibleToUser) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                onEmojiconsVisible(((BaseActivity) activity).isEmojiconsShowing());
            }
        }
    }

    @Override
    public void onMarkBubbleMemberClick(MentionHelper helper, final BubbleMember member) {
        // This callback comes from the helper created in onCreateView, which exists only when a
        // bubble was found. It inserts the chosen member into the caption as a mention span.
        mMentionHelper.addSpan(mDescriptionView, member);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_image_preview_fragment, menu);
        mUndoMenu = menu.findItem(R.id.action_image_undo);
        // Undo is offered only when the draw view has paths to undo.
        mUndoMenu.setVisible(mFreeDrawView.getUndoCount() != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_image_undo:
                mFreeDrawView.undoLast();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNewPathDrawn(IDraw drawPath) {
        // Each new path is added to the activity's list for this item and removed again in onUndo,
        // which keeps that list matched to the draw view. Zoom is switched off once anything is
        // drawn.
        mActivity.getDrawPathsById(mFullMediaItem.getId()).add(drawPath);
        mPreview.getZoomableController().setEnabled(false);
    }

    /**
     * Posted by onTouchDown, this announces the touch and fades out the content container.
     */
    private final Runnable mTouchDownRunnable = new Runnable() {
        @Override
        public void run() {
            getCoreService().getEventBus().post(new TouchDownEvent());
            TransitionManager.beginDelayedTransition(mContentContainer);
            mContentContainer.setVisibility(View.GONE);
        }
    };

    private final Runnable mTouchUpRunnable = new Runnable() {
        @Override
        public void run() {
            getCoreService().getEventBus().post(new TouchUpEvent());
            TransitionManager.beginDelayedTransition(mContentContainer);
            mContentContainer.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onTouchDown() {
        logger.debug("down");
        // Both pending actions are cancelled before posting, so only the latest touch state
        // applies. For example, a tap lifted within 500 ms cancels the hide, so the container
        // never disappears, and the show runs 200 ms after the lift.
        mFreeDrawView.removeCallbacks(mTouchDownRunnable);
        mFreeDrawView.removeCallbacks(mTouchUpRunnable);
        mFreeDrawView.postDelayed(mTouchDownRunnable, 500);
    }

    @Override
    public void onTouchUp() {
        logger.debug("up");
        mFreeDrawView.removeCallbacks(mTouchDownRunnable);
        mFreeDrawView.removeCallbacks(mTouchUpRunnable);
        // The shorter delay brings the container back soon after the finger lifts.
        mFreeDrawView.postDelayed(mTouchUpRunnable, 200);
    }

    @Override
    public void onPathStart() {

    }

    @Override
    public void onUndoCountChanged(int undoCount) {
        logger.debug("onUndoCountChanged {}", undoCount);
        // The zoom is reset every time and is enabled only while nothing can be undone. For
        // example, undoing the last path brings the count to 0 and turns zoom back on.
        updateUndoMenu(undoCount != 0);
        ((DefaultZoomableController) (mPreview.getZoomableController())).reset();
        mPreview.getZoomableController().setEnabled(undoCount == 0);
    }

    @Override
    public void onRedoCountChanged(int redoCount) {

    }

    @Override
    public void onUndo(IDraw drawPath) {
        mActivity.getDrawPathsById(mFullMediaItem.getId()).remove(drawPath);
    }


    public void resetZoom() {
        AbstractAnimatedZoomableController controller = (AbstractAnimatedZoomableController) (mPreview.getZoomableController());
        // Animates back to the controller's minimum scale, with both anchor points at the origin.
        // The cast requires an AbstractAnimatedZoomableController.
        controller.zoomToPoint(controller.getMinScaleFactor(), new PointF(0, 0), new PointF(0, 0), 7, 200, null);
    }
}
