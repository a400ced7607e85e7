/*
 * Shows the stickers of one category in a five-column grid and turns touches into taps, long-press
 * previews and the hiding or showing of bottomLine. init must run first: it loads the category's
 * stickers, or the recent ones for the recent category, builds the adapter and installs a touch
 * listener that feeds every intercepted touch to a GestureDetector. A long press starts a preview
 * that follows the finger until it lifts, and each change is reported through OnEmojiconPreview.
 * While attached, the grid is registered on the application's core event bus, and each
 * StickerDownloadedEvent rebinds the visible cell showing that sticker.
 */
package com.vanniktech.emoji.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.ui.AnimatorListenerAdapter;
import com.brivirio.messenger.core.event.sticker.StickerDownloadedEvent;
import com.vanniktech.emoji.EmojiColorManager;
import com.vanniktech.emoji.OnEmojiLongClickedListener;
import com.vanniktech.emoji.StickerArrayAdapter;
import com.vanniktech.emoji.emoji.StickerCategory;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;
import com.vanniktech.emoji.recent.IRecentSticker;

import java.util.List;

import org.slf4j.Logger;

public class StickerGridView extends GridView {
    private final Logger logger = LoggerProvider.getLogger(getClass());
    /**
     * This flag is only set and read through setRecentStickers and isRecentStickers. init decides
     * recent behaviour from the category instead.
     */
    private boolean mIsRecentStickers;

    private IRecentSticker mRecentStickers;

    private View.OnTouchListener mMyOnTouchListener;
    private OnEmojiconPreview mOnEmojiconPreview;
    /**
     * True from a long press on a sticker until the finger lifts. While it is set, moves update
     * the preview and the parent may not intercept.
     */
    private boolean mPreviewEnabled;
    /**
     * The last sticker passed to the preview listener, compared by reference to skip repeat
     * notifications.
     */
    private Sticker mPreviewEmojicon;
    protected StickerArrayAdapter emojiArrayAdapter;
    List<Sticker> list;

    public StickerGridView(Context context) {
        super(context);

        int columnWidth = getResources().getDimensionPixelSize(R.dimen.emoji_grid_view_column_width);
        int spacing = getResources().getDimensionPixelSize(R.dimen.emoji_grid_view_spacing);

        setColumnWidth(columnWidth);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
        setSelector(new ColorDrawable(Color.parseColor("#00000000")));
        setPadding(spacing, spacing, spacing, spacing);
        setNumColumns(AUTO_FIT);
        setClipToPadding(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once init has installed its listener, every touch passes through it here, and its return
        // value decides interception.
        if (mMyOnTouchListener != null) {
            return mMyOnTouchListener.onTouch(this, ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Delivered on the main thread by the event bus, and ignored until init has set list.
     */
    public void onEventMainThread(final StickerDownloadedEvent event) {
        if (list == null) {
            return;
        }
        int indexOf = list.indexOf(event.getData());
        int visibleFirstPosition = getFirstVisiblePosition();
        int visibleLastPosition = getLastVisiblePosition();
        // Looks only at visible positions. The child index is the position minus the first visible
        // one, e.g. 20 minus 15 gives child 5, and that child is passed as the convert view so the
        // adapter refreshes it in place.
        for (int i = visibleFirstPosition; i <= visibleLastPosition; i++) {
            if (event.getData().equals(getItemAtPosition(i))) {
                final View view = getChildAt(i - visibleFirstPosition);
                getAdapter().getView(i, view, this);
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BriviRioApplication.getInstance().getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BriviRioApplication.getInstance().getCoreService().getEventBus().unregister(this);
        super.onDetachedFromWindow();
    }

    public void setMyOnTouchListener(OnTouchListener myOnTouchListener) {
        mMyOnTouchListener = myOnTouchListener;

    }

    public StickerGridView init(@Nullable final OnStickerClickedListener onEmojiClickedListener,
                                @Nullable final OnEmojiLongClickedListener onEmojiLongClickedListener,
                                OnEmojiconPreview onEmojiconPreview,
                                @NonNull final StickerCategory category, EmojiColorManager emojiColorManager, IRecentSticker recentStickers, View bottomLine) {
        mRecentStickers = recentStickers;
        mOnEmojiconPreview = onEmojiconPreview;

        // Resets the category before reading its stickers. For the recent category, that list is
        // then replaced with the stored recent stickers.
        category.resetStickers();
        list = category.getStickers();
        if (category.isRecent()) {
            list = recentStickers.getRecentEmojis();
        }
        emojiArrayAdapter = new StickerArrayAdapter(getContext(), list, onEmojiClickedListener, onEmojiLongClickedListener, emojiColorManager);
        if (category.isRecent()) {
            invalidateEmojis();
        }

        setAdapter(emojiArrayAdapter);
        setMyOnTouchListener(null);
        // Replaces the constructor's auto-fit columns, spacing and padding with five flush
        // columns.
        setNumColumns(5);
        setHorizontalSpacing(0);
        setVerticalSpacing(0);
        setPadding(0, 0, 0, 0);

        GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // True while the hide animation of bottomLine runs, so scrolls during it do not start
            // another.
            private boolean hasAnim = false;

            @Override
            public void onLongPress(MotionEvent e) {
                Sticker emojicon = getEmojiconByEvent(StickerGridView.this, e);
                updateListener(emojicon);
                // Preview mode starts only when the press lands on a sticker. A press on spacing
                // still passes null to updateListener.
                if (emojicon != null)
                    mPreviewEnabled = true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                Sticker emojicon = getEmojiconByEvent(StickerGridView.this, event);
                // Taps outside any sticker are consumed without a callback.
                if (emojicon != null && onEmojiClickedListener != null) {
                    onEmojiClickedListener.onStickerClicked(emojicon);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // True when the grid can scroll in either direction, meaning its content
                // overflows. bottomLine is hidden only then.
                boolean bottom = StickerGridView.this.canScrollVertically(-1) || StickerGridView.this.canScrollVertically(1);

                // A purely horizontal scroll, or one during the hide animation, leaves bottomLine
                // where it is.
                if (0 == distanceY || hasAnim) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        hasAnim = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        hasAnim = false;
                    }
                };

                // A positive distanceY means the finger moved up, so bottomLine slides down by its
                // own height, e.g. 48 pixels, out of view. A downward move slides it back to 0.
                if (0 < distanceY) {
                    if (bottom) {
                        bottomLine.animate().translationY(bottomLine.getHeight())
                                .setInterpolator(new LinearInterpolator())
                                .setListener(adapter)
                                .start();
                    }
                } else if (0 > distanceY) {
                    bottomLine.animate()
                            .translationY(0)
                            .setInterpolator(new LinearInterpolator())
                            .start();
                }

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        setMyOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector sees every event first, and its result is what this
                // listener returns.
                boolean ret = mGestureDetector.onTouchEvent(event);
                // Lifting the finger ends any preview through updateListener(null) and hands the
                // up event to the grid.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateListener(null);
                    mPreviewEnabled = false;
                    StickerGridView.this.onTouchEvent(event);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && mPreviewEnabled) {
                    Sticker emojicon = getEmojiconByEvent(StickerGridView.this, event);
                    updateListener(emojicon);
                }
                // During a preview the parent is barred from intercepting, so the drag stays on
                // the grid. Otherwise the parent may intercept, and the grid handles the event
                // itself for normal scrolling.
                if (mPreviewEnabled) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    StickerGridView.this.onTouchEvent(event);
                }
                return ret;
            }
        });

        return this;
    }

    private void updateListener(Sticker emojicon) {
        if (null != mOnEmojiconPreview) {
            // Notifies only when the sticker under the finger changes, so moving within one cell
            // does not repeat the callback. Without a preview listener, nothing is tracked.
            if (mPreviewEmojicon != emojicon) {
                mOnEmojiconPreview.onEmojiconPreview(emojicon);
            }
            mPreviewEmojicon = emojicon;
        }
    }

    /**
     * Hit-tests the grid's children in grid coordinates with inclusive edges and returns the
     * Sticker stored as the tag of the cell's image view. A point over spacing or padding returns
     * null.
     */
    private Sticker getEmojiconByEvent(GridView v, MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        int count = v.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = v.getChildAt(i);
            if (view == null) {
                return null;
            }
            int top = view.getTop();
            int bottom = view.getBottom();
            int left = view.getLeft();
            int right = view.getRight();

            if (top <= y && bottom >= y && left <= x && right >= x) {
                View view2 = view.findViewById(R.id.emoji_image);
                return (Sticker) view2.getTag(R.string.emoji_item);
            }
        }
        return null;
    }

    public void invalidateEmojis() {
        // Requires init to have run, since both the adapter and the recent source are set there.
        emojiArrayAdapter.updateEmojis(mRecentStickers.getRecentEmojis());
    }

    public void setRecentStickers(boolean recentStickers) {
        mIsRecentStickers = recentStickers;
    }

    public boolean isRecentStickers() {
        return mIsRecentStickers;
    }
}
