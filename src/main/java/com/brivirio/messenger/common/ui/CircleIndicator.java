/*
 * Draws one dot per page of a pager, centred in the view, with the current page's dot opaque.
 * setViewPager hooks a page-change listener, which only updates the current index, and a data-set
 * observer on the pager's adapter, which recounts the pages. Both end in a redraw, and a changed
 * count also requests a new layout because the measured width depends on it. The adapter is taken
 * from the pager when setViewPager runs, so setViewPager must be called again if the pager's
 * adapter is set or replaced later.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivirio.messenger.R;

/**
 * Row of dots under a {@link ViewPager}, one per page, with the current page's dot filled in the
 * primary colour and the others faded. Follows page changes and changes of the page count.
 */
public class CircleIndicator extends View {

    private static final float DOT_RADIUS_DP = 4f;
    private static final float DOT_SPACING_DP = 8f;
    /**
     * Alpha of the dots for the other pages.
     */
    private static final int UNSELECTED_ALPHA = 0x55;

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    /**
     * Page count at the last update; it drives both measuring and drawing.
     */
    private int mCount;
    private int mCurrent;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new OnPageChangeListenerAdapter() {
        @Override
        public void onPageSelected(int position) {
            mCurrent = position;
            invalidate();
        }
    };

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateCount();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_RADIUS_DP, getResources().getDisplayMetrics());
        mSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_SPACING_DP, getResources().getDisplayMetrics());
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Follows this pager. Its adapter must be set first, since the dots are counted from it.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager and adapter, so their events stop reaching this view.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mViewPager = viewPager;
        // viewPager must not be null; a null adapter leaves the count at 0, so no dots are drawn.
        mAdapter = viewPager.getAdapter();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mCurrent = viewPager.getCurrentItem();
        updateCount();
    }

    private void updateCount() {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        // Only a change in count needs a new layout, since only the width depends on it.
        if (count != mCount) {
            mCount = count;
            requestLayout();
        }
        if (mViewPager != null) {
            // Keeps the highlighted dot in step with the pager after its data changes.
            mCurrent = mViewPager.getCurrentItem();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // max keeps an empty pager from subtracting a gap, so zero pages measure as padding only.
        int desiredWidth = (int) Math.ceil(mCount * mRadius * 2 + Math.max(0, mCount - 1) * mSpacing)
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(mRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        float rowWidth = mCount * mRadius * 2 + (mCount - 1) * mSpacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2f + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mCount; i++) {
            // A current index outside 0..count-1 leaves every dot faded.
            mPaint.setAlpha(i == mCurrent ? 0xFF : UNSELECTED_ALPHA);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += mRadius * 2 + mSpacing;
        }
    }
}
