/*
 * Runs a chat bottom-sheet menu that shows a horizontal strip of gallery thumbnails the user can
 * select and send, above a two-page pager with arrow buttons. Setup is lazy: the first `showMenu`
 * runs `init`, which builds the preview adapter, the paging scroll listener, the pager and the
 * bottom-sheet behaviour. `onBeforeShow` reloads previews in pages of 20 and refreshes the footer.
 * Both of those use the adapter that only `init` creates. `mSelectedPreviews` is shared by the
 * check-mark toggles, the footer, send and cancel. Subclasses receive sends through
 * `onPreviewSendClick` and thumbnail taps through `onPreviewClick`.
 */
package com.brivirio.messenger.module.chat.clamp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.CircleIndicator;
import com.brivirio.messenger.common.ui.HideMenuHelper;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.brivirio.messenger.utils.PermissionUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public abstract class ClampMenuHelper extends HideMenuHelper {
    /**
     * Page size for each gallery query. Each load asks for this many items after those already
     * shown.
     */
    private static final int MAX_GALLERY_ITEMS = 20;
    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    private final Logger logger = LoggerProvider.getLogger(getClass());

    @Bind(R.id.clampRecyclerView)
    protected RecycleViewAutoFit mRecyclerView;
    @Bind(R.id.totalSelectedCount)
    protected TextView mTotalSelectedCount;
    @Bind(R.id.clampSelectedItems)
    protected ViewGroup mClampSelectedItems;
    @Bind(R.id.clampMenuContainer)
    protected ViewGroup mClampMenuContainer;
    @Bind(R.id.clampViewPager)
    protected ViewPager mViewPager;
    @Bind(R.id.clampViewPagerIndicator)
    protected CircleIndicator mCircleIndicator;
    @Bind(R.id.clampLeftArrow)
    protected View mLeftArrow;
    @Bind(R.id.clampRightArrow)
    protected View mRightArrow;
    @Bind(R.id.clamp_bottom_sheet)
    protected View mBottomSheet;

    /**
     * Created in `init` from `mBottomSheet`. It stays null until the first `showMenu`.
     */
    private BottomSheetBehavior<View> mBottomSheetBehavior;

    private GalleryManager mGalleryManager;
    private DesignType mDesignType;
    private PreviewAdapter mPreviewAdapter;
    private FragmentManager mFragmentManager;

    /**
     * Holds the current selection in tap order, and that order is passed to `onPreviewSendClick`.
     * Membership checks use `MediaItem` equality.
     */
    private List<MediaItem> mSelectedPreviews = new ArrayList<>();
    /**
     * Item count recorded after the last load completed. The scroll listener compares against it
     * to tell when a requested page has arrived.
     */
    private int mPreviewPreviousTotal = 0;
    private Context mContext;
    /**
     * True while a page request is outstanding. It starts true so the first scroll event records
     * the existing count before asking for more.
     */
    private boolean mPreviewLoading = true;
    /**
     * Makes `init` run only once, on the first `showMenu`.
     */
    private boolean mInitialized = false;

    public ClampMenuHelper(View rootView, GalleryManager galleryManager, DesignType designType, FragmentManager f) {
        super(rootView);
        // Binding happens before anything else reads the `@Bind` fields. The context is taken from
        // the root view.
        ButterKnife.bind(this, rootView);
        this.mContext = rootView.getContext();
        this.mGalleryManager = galleryManager;
        this.mDesignType = designType;
        this.mFragmentManager = f;
    }

    /**
     * Called once, lazily. The adapter starts empty and is filled by
     * `fillPreview`/`loadMorePreview`.
     */
    private void init() {
        mPreviewAdapter = new PreviewAdapter(new ArrayList<>());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mPreviewAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Next page is requested once the end of the list is within this many items of the
            // first visible one.
            private int visibleThreshold = 5;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Child count approximates how many thumbnails are currently on screen.
                int childCount = mRecyclerView.getChildCount();
                int itemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Example: after the first load of 20 items, itemCount 20 > previous 0, so loading
                // turns false and previous becomes 20.
                if (mPreviewLoading && (itemCount > mPreviewPreviousTotal)) {
                    mPreviewLoading = false;
                    mPreviewPreviousTotal = itemCount;
                }

                // Example: itemCount 20, childCount 4, firstVisible 11 gives 16 <= 16, so another
                // page loads. Setting loading true stops later scroll events from re-requesting
                // until itemCount grows past 20. If the gallery returns nothing more, loading
                // stays true and no more requests are made.
                if (!mPreviewLoading && (itemCount - childCount) <=
                        firstVisibleItem + visibleThreshold) {
                    loadMorePreview();
                    mPreviewLoading = true;
                }
            }
        });

        // The pager always has two pages (see `ClampPagerAdapter.getCount`).
        ClampPagerAdapter adapter = new ClampPagerAdapter(mFragmentManager, mDesignType);
        mViewPager.setAdapter(adapter);
        mCircleIndicator.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateArrows();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // `onPageSelected` is not fired for the starting page, so the arrows are set here once.
        updateArrows();

        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        // With skip-collapsed and hideable set, a downward drag goes straight to hidden instead of
        // stopping at the peek height.
        mBottomSheetBehavior.setSkipCollapsed(true);
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A swipe-away hides the menu without hiding the keyboard (the argument is false).
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    hideMenu(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        mInitialized = true;
    }

    /**
     * Posts a payload-free event on the core event bus so listeners refresh the vote view.
     */
    public void updateVoteView() {
        BriviRioApplication.getInstance().getCoreService().getEventBus().post(new UpdateClampVoteViewEvent(null));
    }

    @Override
    public void showMenu() {
        // Must run before the next line, because `mBottomSheetBehavior` is null until `init`.
        if (!mInitialized) {
            init();
        }

        // Re-expands on every show, since a previous swipe leaves the sheet in the hidden state.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        super.showMenu();
    }

    /**
     * With two pages, position 0 shows only the right arrow and position 1 (count - 1) shows only
     * the left. The last-page check runs first, so a single-page adapter would show only the left
     * arrow.
     */
    private void updateArrows() {
        final int currentPosition = mViewPager.getCurrentItem();
        if (currentPosition == mViewPager.getAdapter().getCount() - 1) {
            mRightArrow.setVisibility(View.GONE);
            mLeftArrow.setVisibility(View.VISIBLE);
        } else if (currentPosition == 0) {
            mRightArrow.setVisibility(View.VISIBLE);
            mLeftArrow.setVisibility(View.GONE);
        } else {
            mRightArrow.setVisibility(View.VISIBLE);
            mLeftArrow.setVisibility(View.VISIBLE);
        }
    }

    // actions

    @OnClick(R.id.clampLeftArrow)
    protected void onLeftArrowClick() {
        // `ViewPager` clamps the index, and the arrows are hidden at the ends anyway.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    @OnClick(R.id.clampRightArrow)
    protected void onRightArrowClick() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @OnClick(R.id.clampMenuSend)
    protected void onSendViewClick() {
        // A copy is handed over so that clearing the selection afterwards does not empty the list
        // the subclass received.
        onPreviewSendClick(new ArrayList<>(mSelectedPreviews));
        mSelectedPreviews.clear();
    }

    @OnClick(R.id.clampMenuCancel)
    protected void onCancelViewClick() {
        // Clears the selection, then refreshes the footer and redraws the check marks through
        // `updateSendView`.
        mSelectedPreviews.clear();
        updateSendView();
    }

    @Override
    public void hideMenu(boolean hideKeyboard) {
        super.hideMenu(hideKeyboard);
        // Returns to the first page so the next show starts there. The page change also updates
        // the arrows.
        mViewPager.setCurrentItem(0);
    }


    // actions end

    // implemented by subclasses
    public abstract void onPreviewSendClick(List<MediaItem> item);

    // actions
    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        // Previews are reloaded from scratch on every show, then the footer reflects the current
        // selection.
        fillPreview();
        updateSendView();
    }

    @Override
    public void onBeforeHide() {
        super.onBeforeHide();
        // The selection is dropped on hide, so reopening starts with nothing selected.
        mSelectedPreviews.clear();
    }

    private void loadMorePreview() {
        // The current count is the offset: with 40 shown, this asks for 20 more starting at 40.
        final int loaded = mPreviewAdapter.getItemCount();
        List<MediaItem> mediaItems = mGalleryManager.getImagesAndVideo(MAX_GALLERY_ITEMS, loaded);

        // Appends to the adapter's backing list in place, then redraws the whole strip.
        mPreviewAdapter.getData().addAll(mediaItems);
        mPreviewAdapter.notifyDataSetChanged();
    }

    /**
     * reloads the gallery previews from the start, if storage can be read
     */
    private void fillPreview() {
        // Without storage read permission, the previous thumbnails and paging state are left as
        // they were.
        if (!PermissionUtil.isCanReadStorage(mContext)) {
            return;
        }

        // Resets paging so the scroll listener treats the fresh first page as a completed load.
        mPreviewPreviousTotal = 0;
        mPreviewLoading = true;
        mPreviewAdapter.getData().clear();
        loadMorePreview();
    }

    /**
     * called when a preview item is tapped
     */
    public abstract void onPreviewClick(MediaItem mediaItem, List<View> thumbs);

    private void updateSendView() {
        // Exactly one of the two bars is visible at a time. `INVISIBLE` keeps each bar's layout
        // space, so the footer height does not jump.
        mClampSelectedItems.setVisibility(mSelectedPreviews.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        mClampMenuContainer.setVisibility(mSelectedPreviews.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // The selected count is formatted into a string-resource template.
        mTotalSelectedCount.setText(
                MessageFormat.format(
                        mContext.getString(R.string.media_search_selected_items_template),
                        mSelectedPreviews.size()
                )
        );
        // Redraws the rows so check marks match the selection, for example after cancel clears it.
        mPreviewAdapter.notifyDataSetChanged();
    }

    // holders
    private class PreviewAdapter extends ArrayRecyclerAdapter<MediaItem, PreviewViewHolder> {
        /**
         * Pixel sizes are read once here and reused for every row's margins.
         */
        private int mPaddingSmall;
        private int mPaddingExtraSmall;

        public PreviewAdapter(List<MediaItem> data) {
            super(data);
            mPaddingSmall = mContext.getResources().getDimensionPixelSize(R.dimen.padding_small);
            mPaddingExtraSmall = mContext.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
        }

        @Override
        public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PreviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_clamp_preview,
                    parent,
                    false
            ));
        }

        @Override
        public void onBindViewHolder(PreviewViewHolder holder, int position) {
            final View itemView = holder.itemView;
            final SimpleDraweeView thumb = holder.thumb;
            final ImageView check = holder.check;
            final MediaItem image = getItemAtPosition(position);
            // The gallery manager decides gif-ness from both the path and the mime type.
            boolean isGif = mGalleryManager.isGif(image.getPath(), image.getMimeType());

            // The same generated tag is used as the transition name and the view tag, so the thumb
            // handed to `onPreviewClick` can be matched for a shared-element transition.
            final String transitionName = SelectionEditActivity.generateTag(image);
            ViewCompat.setTransitionName(thumb, transitionName);
            thumb.setTag(transitionName);
            thumb.setLegacyVisibilityHandlingEnabled(true);

            // Only one badge needs to show, but both are reset explicitly because the holder may
            // carry the previous item's state.
            holder.gif.setVisibility(isGif ? View.VISIBLE : View.GONE);
            holder.video.setVisibility(image.isVideo() ? View.VISIBLE : View.GONE);

            // show a placeholder if the thumbnail fails to load
            ImageLoadingListenerAdapter imageLoadingListener = new ImageLoadingListenerAdapter() {
                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    // Logs the failure, then swaps in a generic image drawable so the cell is not
                    // left blank.
                    logger.error("preview load failed {}, {}", imageUri, view);
                    Drawable d = AppCompatResources.getDrawable(view.getContext(),
                            R.drawable.ic_crop_original_vector);
                    ((ImageView) view).setImageDrawable(d);
                }
            };
            // Requests a decode sized to 256 by 256 pixels.
            BriviRioApplication.getImageLoader().displayImage(
                    image.getPath(),
                    thumb,
                    false,
                    imageLoadingListener,
                    new ImageSize(256, 256),
                    true
            );

            // Sets the initial check icon from the shared selection, since recycled holders show
            // stale icons otherwise.
            if (mSelectedPreviews.contains(image)) {
                check.setImageResource(R.drawable.ic_media_search_selected_vector);
            } else {
                check.setImageResource(R.drawable.ic_media_search_unselected_vector);
            }

            // Each bind installs a listener capturing this row's item. A tap toggles membership,
            // so an item is never added twice.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedPreviews.contains(image)) {
                        mSelectedPreviews.remove(image);
                        check.setImageResource(R.drawable.ic_media_search_unselected_vector);
                    } else {
                        mSelectedPreviews.add(image);
                        check.setImageResource(R.drawable.ic_media_search_selected_vector);
                    }

                    // update footer
                    updateSendView();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the thumb is passed as the shared view for the transition.
                    List<View> thumbs = Collections.singletonList((View) thumb);
                    onPreviewClick(image, thumbs);
                }
            });
            // The first row gets the small left margin, the last row the small right margin, and
            // the others extra-small on both sides. A single-item list takes the first branch.
            // Every branch sets both sides because recycled rows keep old values.
            if (position == 0) {
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin =
                        mPaddingSmall;
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).rightMargin =
                        mPaddingExtraSmall;
            } else if (position == getItemCount() - 1) {
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin =
                        mPaddingExtraSmall;
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).rightMargin =
                        mPaddingSmall;
            } else {
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin =
                        mPaddingExtraSmall;
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).rightMargin =
                        mPaddingExtraSmall;
            }
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin = mPaddingSmall;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin =
                    mPaddingSmall;
        }
    }


    /**
     * Holds one preview row's views. ButterKnife fills them in the constructor.
     */
    protected class PreviewViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView thumb;
        @Bind(R.id.check)
        ImageView check;
        @Bind(R.id.gif)
        View gif;
        @Bind(R.id.video)
        View video;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    // holders end
}
