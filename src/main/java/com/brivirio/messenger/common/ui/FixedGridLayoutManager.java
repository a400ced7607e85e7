/*
 * Grid layout manager that behaves like GridLayoutManager, with the same three constructors,
 * except that an IndexOutOfBoundsException thrown while laying out children is logged and does not
 * propagate.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.LoggerProvider;

import org.slf4j.Logger;

/**
 * GridLayoutManager that logs and swallows an IndexOutOfBoundsException thrown while laying out
 * children, like {@link FixedLinearLayoutManager}.
 */
public class FixedGridLayoutManager extends GridLayoutManager {
    private final static Logger logger = LoggerProvider.getLogger(FixedGridLayoutManager.class);

    public FixedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FixedGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public FixedGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only IndexOutOfBoundsException is caught; the layout pass then ends with whatever was laid
     * out so far.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Any exception other than IndexOutOfBoundsException still propagates to RecyclerView.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only a fixed message is logged; the exception and its stack trace are not passed to
            // the logger.
            logger.error("meet a IOOBE in RecyclerView");
        }
    }
}
