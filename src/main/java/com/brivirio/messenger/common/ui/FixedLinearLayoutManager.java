/*
 * Linear RecyclerView layout manager whose constructors only forward to LinearLayoutManager and
 * whose single override wraps the layout pass.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.LoggerProvider;

import org.slf4j.Logger;

/**
 * LinearLayoutManager that logs and swallows an IndexOutOfBoundsException thrown while laying out children.
 * @see androidx.recyclerview.widget.LinearLayoutManager
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {
    private final static Logger logger = LoggerProvider.getLogger(FixedLinearLayoutManager.class);

    public FixedLinearLayoutManager(Context context) {
        super(context);
    }

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FixedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught; any other exception from the layout pass still
        // propagates to RecyclerView.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The pass ends without rethrowing, and the log gets only a fixed message, not the
            // exception or its stack trace, so the failing index is not recorded.
            logger.error("meet a IOOBE in RecyclerView");
        }
    }
}
