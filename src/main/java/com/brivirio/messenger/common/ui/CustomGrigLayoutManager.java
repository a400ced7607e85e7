/*
 * Grid layout manager with a switch that turns off vertical scrolling; while it is off, the grid
 * reports that it cannot scroll vertically.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager whose vertical scrolling can be switched off, for example while a finger is
 * held on an item to preview it.
 */
public class CustomGrigLayoutManager extends GridLayoutManager {

    private boolean mScrollEnabled = true;

    public CustomGrigLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        // Both must allow it, so a grid that cannot scroll vertically stays that way even when
        // enabled.
        return mScrollEnabled && super.canScrollVertically();
    }
}
