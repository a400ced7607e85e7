/*
 * A RecyclerView that picks its layout manager from a display type and, in grid mode, recomputes
 * the column count on every measure pass. The constructors read an optional column width from XML,
 * then init installs a manager for the current type. setDisplayType swaps the type and installs a
 * fresh manager. onMeasure lets the base class measure first, then divides the measured width by
 * the column width to set the span count on the grid manager kept in mManager.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.utils.DebugUtils;

public class RecycleViewAutoFit extends RecyclerView {
    
    /**
     * Column width in pixels from the columnWidth attribute. It stays 0 when there are no
     * attributes and becomes -1 when the attribute is absent, and both values switch auto-fit off
     * in onMeasure.
     */
    private int mColumnWidth = 0;
    
    private DisplayType mDisplayType = DisplayType.GRID;
    
    public enum DisplayType {
        FEED_HORIZONTAL, // manager : FixedGridLayoutManager / orientation : horizontal / span : 1
        GRID, // manager : FixedGridLayoutManager / orientation : none / span : count
        VERTICAL // manager : FixedLinearLayoutManager / orientation : vertical / span : 1
    }
    
    private LayoutManager mManager;
    
    public RecycleViewAutoFit(Context context) {
        super(context);
        DebugUtils.fixCreate(this);
        init();
    }
    
    public RecycleViewAutoFit(Context context, AttributeSet attrs) {
        super(context, attrs);
        DebugUtils.fixCreate(this);
        
        if (attrs != null) {
            // Get the GridView columnWidth
            int[] attrsArray = {
                    android.R.attr.columnWidth };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            mColumnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        init();
    }
    
    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }
    
    public void setDisplayType(DisplayType displayType) {
        mDisplayType = displayType;
        init();
    }
    
    public void init() {
        if (mDisplayType != null) {
            switch (mDisplayType) {
                case GRID:
                    // The span count starts at 1 and is replaced in onMeasure once a positive
                    // column width is known.
                    mManager = new FixedGridLayoutManager(getContext(), 1);
                    setLayoutManager(mManager);
                    break;
                case FEED_HORIZONTAL:
                    mManager = new FixedGridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
                    setLayoutManager(mManager);
                    break;
                case VERTICAL:
                    mManager = new FixedLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                    setLayoutManager(mManager);
                default:
                    break;
            }
        }
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDisplayType != null) {
            switch (mDisplayType) {
                case GRID:
                    if (mColumnWidth > 0) {
                        // Example: a measured width of 1000 px with 300 px columns gives 3 spans,
                        // and a width narrower than one column still gives 1.
                        int spanCount = Math.max(1, (getMeasuredWidth() / mColumnWidth));
                        ((GridLayoutManager) mManager).setSpanCount(spanCount);
                    }
                    break;
            }
        }
    }
    
    public int getColumnWidth() {
        return mColumnWidth;
    }
}
