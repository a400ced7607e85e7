/*
 * Lays out a SectioningAdapter's rows in one vertical column and keeps the topmost section's
 * header pinned at the top. All state is an anchor: the first row's position and the y of its top
 * edge. onLayoutChildren and scrollVerticallyBy both adjust the anchor and call layout, which
 * scraps every child, corrects the anchor so no gap is left at top or bottom, fills rows down to
 * the bottom edge through fill and recycles rows it measured but did not place. Within one pass
 * obtainView caches each row by position, so measuring and placing share one view. The anchor is
 * saved to and restored from a Bundle.
 */
package com.brivirio.messenger.common.ui;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Vertical list layout for a {@link SectioningAdapter} that keeps the header of the topmost
 * visible section pinned to the top edge. The next section's header pushes the pinned one up as
 * it arrives. Rows are laid out top to bottom starting from an anchor row (first position and its
 * top edge); each scroll moves the anchor and lays the visible rows out again.
 */
public class StickyHeaderLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * Keys for the two anchor values in the saved-state Bundle.
     */
    private static final String STATE_FIRST_POSITION = "first_position";
    private static final String STATE_FIRST_TOP = "first_top";

    /**
     * Set whenever the manager is attached or the adapter changes; null when the list has no
     * adapter.
     */
    private SectioningAdapter mAdapter;

    /**
     * Adapter position of the first row in the flow and the y of its top edge (may be above the
     * top padding while the row is partly scrolled out).
     */
    private int mFirstPosition;
    private int mFirstTop;
    /**
     * False until the first layout or a state restore; until then onLayoutChildren starts the
     * anchor at the top padding.
     */
    private boolean mFirstTopValid;
    /**
     * Position requested by scrollToPosition, used by the next layout pass and then cleared.
     */
    private int mPendingScrollPosition = RecyclerView.NO_POSITION;

    /**
     * Views obtained (attached and measured) during the current layout pass, by position.
     */
    private final SparseArray<View> mPassViews = new SparseArray<>();

    /**
     * Views of the current pass that were given a place on screen.
     */
    private final Set<View> mLaidOutViews = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // RecyclerView measures the list itself by running a layout pass, so wrap_content heights
        // work.
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The adapter is taken from the list again on attach; an adapter of another type throws.
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // Old views are removed so rows from the previous adapter are not reused in place.
        removeAllViews();
        setAdapter(newAdapter);
    }

    private void setAdapter(RecyclerView.Adapter adapter) {
        // A null adapter is allowed and leads layout to the empty case.
        if (adapter != null && !(adapter instanceof SectioningAdapter)) {
            throw new IllegalArgumentException("StickyHeaderLayoutManager works only with a SectioningAdapter");
        }
        mAdapter = (SectioningAdapter) adapter;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A pending scroll wins: the requested row is placed at the top padding, replacing the
        // current anchor.
        if (mPendingScrollPosition != RecyclerView.NO_POSITION) {
            mFirstPosition = mPendingScrollPosition;
            mFirstTop = getPaddingTop();
            mPendingScrollPosition = RecyclerView.NO_POSITION;
        } else if (!mFirstTopValid) {
            mFirstTop = getPaddingTop();
        }
        // From now on the current anchor top is kept across layouts.
        mFirstTopValid = true;
        layout(recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no children there is nothing to scroll, so no distance is consumed.
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        // Positive dy scrolls the content up, so the anchor row moves up by dy.
        mFirstTop -= dy;
        // A correction moved the content back down, so that much of an upward scroll (dy > 0) was
        // not done, or that much more of a downward one.
        int correction = layout(recycler, state);
        // Example: dy = 100 near the end where layout pulls the content back down by 60 gives 40
        // consumed, which RecyclerView uses to stop the fling.
        return dy - correction;
    }

    @Override
    public void scrollToPosition(int position) {
        // Out-of-range positions are ignored, not clamped.
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        mPendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START makes the smooth scroll finish with the target row's top at the
                // list's top.
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        // Only the sign matters: -1 scrolls up toward earlier positions and 1 scrolls down.
        return new PointF(0, targetPosition < mFirstPosition ? -1 : 1);
    }

    /**
     * Lays out the rows from the anchor. The anchor is first moved to the row that holds the top
     * edge, then pulled back when it would leave empty space at the bottom or top.
     *
     * @return how far the content was moved down by those corrections, in pixels
     */
    private int layout(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every child is scrapped first; rows shown again are taken back from the scrap by
        // getViewForPosition.
        detachAndScrapAttachedViews(recycler);
        mPassViews.clear();
        mLaidOutViews.clear();
        int itemCount = state.getItemCount();
        // With no items or no adapter the anchor resets to the top and all scrapped views are
        // recycled.
        if (itemCount == 0 || mAdapter == null) {
            mFirstPosition = 0;
            mFirstTop = getPaddingTop();
            recycleScrap(recycler);
            return 0;
        }
        // Clamped in case items were removed since the last pass, so the anchor is always a valid
        // position.
        if (mFirstPosition >= itemCount) {
            mFirstPosition = itemCount - 1;
        }
        if (mFirstPosition < 0) {
            mFirstPosition = 0;
        }

        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int correction = 0;

        // The anchor is normalised before the gap check so that measuring starts from the row at
        // the top edge.
        normalizeAnchor(recycler, top, itemCount);

        // Empty space under the last row: move the content down, as far as the first row allows.
        int y = mFirstTop;
        int position = mFirstPosition;
        // Measures rows from the anchor until the bottom edge or the last item, to find empty
        // space below the last row.
        while (position < itemCount && y < bottom) {
            y += rowHeight(recycler, position);
            position++;
        }
        if (position == itemCount && y < bottom) {
            // Example: the last row ends at y = 900 on a list whose bottom edge is 1000, so the
            // content moves down by 100.
            int gap = bottom - y;
            mFirstTop += gap;
            correction += gap;
            normalizeAnchor(recycler, top, itemCount);
        }
        // Moving down may open a gap above row 0; the content is pushed back up to the top
        // padding, cancelling that part of the correction.
        if (mFirstPosition == 0 && mFirstTop > top) {
            correction -= mFirstTop - top;
            mFirstTop = top;
        }

        fill(recycler, itemCount, bottom);

        // Rows measured but not shown go back to the pool.
        for (int i = 0; i < mPassViews.size(); i++) {
            View view = mPassViews.valueAt(i);
            // A view that was obtained but never placed, such as a row measured only while moving
            // the anchor, is returned to the pool.
            if (view.getParent() != null && !isLaidOut(view)) {
                removeAndRecycleView(view, recycler);
            }
        }
        mPassViews.clear();
        mLaidOutViews.clear();
        // Scrapped rows that were not reused in this pass are recycled.
        recycleScrap(recycler);
        return correction;
    }

    /**
     * Moves the anchor so that the first row is the one that holds the top edge y.
     */
    private void normalizeAnchor(RecyclerView.Recycler recycler, int topEdge, int itemCount) {
        // Walks back while the anchor row starts below the edge, subtracting each earlier row's
        // height, but never before position 0.
        while (mFirstTop > topEdge && mFirstPosition > 0) {
            mFirstPosition--;
            mFirstTop -= rowHeight(recycler, mFirstPosition);
        }
        // Walks forward while the anchor row ends at or above the edge; the last item always stays
        // as anchor.
        while (mFirstPosition < itemCount - 1) {
            int height = rowHeight(recycler, mFirstPosition);
            if (mFirstTop + height > topEdge) {
                break;
            }
            mFirstTop += height;
            mFirstPosition++;
        }
    }

    private void fill(RecyclerView.Recycler recycler, int itemCount, int bottom) {
        int left = getPaddingLeft();
        // The pinned header is the header of the anchor row's section; a section without a header
        // pins nothing.
        int stickyHeaderPosition = RecyclerView.NO_POSITION;
        int firstSection = mAdapter.getSectionForAdapterPosition(mFirstPosition);
        if (firstSection != SectioningAdapter.NO_POSITION) {
            stickyHeaderPosition = mAdapter.getAdapterPositionForSectionHeader(firstSection);
        }

        View stickyView = null;
        int stickyFlowTop = Integer.MIN_VALUE;
        // Top of the first other header in the flow, used to push the pinned header up; MAX_VALUE
        // while none is found.
        int nextHeaderTop = Integer.MAX_VALUE;

        int y = mFirstTop;
        int position = mFirstPosition;
        while (position < itemCount && y < bottom) {
            View view = obtainView(recycler, position);
            int height = decoratedHeight(view);
            // The pinned header's height is still counted in the flow, so the rows after it stay
            // in place.
            if (position == stickyHeaderPosition) {
                // Placed after the other rows so it is drawn over them.
                stickyView = view;
                stickyFlowTop = y;
            } else {
                layoutRow(view, left, y, height);
                if (nextHeaderTop == Integer.MAX_VALUE
                        && mAdapter.getItemViewBaseType(position) == SectioningAdapter.TYPE_HEADER) {
                    // Only the first such header matters, as it is the closest one below the
                    // pinned header.
                    nextHeaderTop = y;
                }
            }
            y += height;
            position++;
        }

        if (stickyHeaderPosition != RecyclerView.NO_POSITION) {
            if (stickyView == null) {
                // The header has scrolled above the anchor, so it is obtained outside the flow and
                // its flow top stays MIN_VALUE.
                stickyView = obtainView(recycler, stickyHeaderPosition);
            }
            int height = decoratedHeight(stickyView);
            // The pinned header never sits above the top padding, but follows its flow position
            // while that is lower.
            int stickyTop = Math.max(stickyFlowTop, getPaddingTop());
            if (nextHeaderTop < stickyTop + height) {
                // Example: header height 40 and next header at y = 30 give stickyTop = -10, so the
                // header is pushed partly off the top.
                stickyTop = nextHeaderTop - height;
            }
            layoutRow(stickyView, left, stickyTop, height);
            // Move the pinned header to the end of the child list so it is drawn last.
            detachView(stickyView);
            // Detaching and attaching again moves the view to the end of the child list.
            attachView(stickyView);
        }
    }

    private View obtainView(RecyclerView.Recycler recycler, int position) {
        // Reusing the cached view keeps measuring and placing the same row to one view per pass.
        View view = mPassViews.get(position);
        if (view == null) {
            view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            // A newly obtained view counts as not placed until layoutRow places it.
            markLaidOut(view, false);
            mPassViews.put(position, view);
        }
        return view;
    }

    private int rowHeight(RecyclerView.Recycler recycler, int position) {
        return decoratedHeight(obtainView(recycler, position));
    }

    private int decoratedHeight(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Row height includes decorations and vertical margins, matching the space layoutRow gives
        // it.
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    private void layoutRow(View view, int left, int top, int height) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Width is the row's own measured width, not the list width.
        int width = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
        layoutDecoratedWithMargins(view, left, top, left + width, top + height);
        markLaidOut(view, true);
    }

    private void markLaidOut(View view, boolean laidOut) {
        if (laidOut) {
            mLaidOutViews.add(view);
        } else {
            mLaidOutViews.remove(view);
        }
    }

    private boolean isLaidOut(View view) {
        return mLaidOutViews.contains(view);
    }

    private void recycleScrap(RecyclerView.Recycler recycler) {
        // Iterates over a copy, so recycling views does not change the list being looped over.
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }

    /**
     * Adapter position of the first row laid out in the flow.
     */
    public int getFirstVisiblePosition() {
        // This is the anchor, which may be a header row or a row only partly visible.
        return mFirstPosition;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putInt(STATE_FIRST_POSITION, mFirstPosition);
        state.putInt(STATE_FIRST_TOP, mFirstTop);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type is ignored and leaves the current anchor unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mFirstPosition = bundle.getInt(STATE_FIRST_POSITION);
            mFirstTop = bundle.getInt(STATE_FIRST_TOP);
            // Marked valid so the next layout keeps the saved top instead of resetting it to the
            // top padding.
            mFirstTopValid = true;
            requestLayout();
        }
    }
}
