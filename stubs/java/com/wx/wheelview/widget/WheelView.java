// Stand-in for the library com.wx.wheelview (not served by any registry here), written from the
// callers in this tree: only the members they use.
package com.wx.wheelview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

/**
 * A vertical picker: a list showing WHEEL_SIZE rows, whose middle row is the selection. Scrolling
 * stops with a row snapped to the middle. Blank rows pad both ends so the first and last items
 * can reach the middle.
 */
public class WheelView<T> extends ListView {

    public enum Skin {
        Holo, None
    }

    /**
     * Colours and sizes of the wheel; -1 keeps the default.
     */
    public static class WheelViewStyle {
        public int holoBorderColor = -1;
        public int textColor = -1;
        public int selectedTextColor = -1;
        public int selectedTextSize = -1;
    }

    private static final int WHEEL_SIZE = 3;
    private static final int ROW_HEIGHT_DP = 45;

    private final int mRowHeight;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BaseWheelAdapter<T> mWheelAdapter;
    private List<T> mData;
    private Skin mSkin = Skin.None;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private int mSelection;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
        mBorderPaint.setStrokeWidth(Math.max(1f, mRowHeight / 30f));
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setDividerHeight(0);
        setSelector(android.R.color.transparent);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    snap();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshRows();
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        mWheelAdapter = adapter;
        final PaddedAdapter padded = new PaddedAdapter();
        // The list shows the padded adapter, so it must hear of every change to the user's one.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                padded.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                padded.notifyDataSetInvalidated();
            }
        });
        if (mData != null) {
            mWheelAdapter.setData(mData);
        }
        setAdapter(padded);
    }

    public void setWheelData(List<T> data) {
        mData = data;
        if (mWheelAdapter == null) {
            throw new IllegalStateException("setWheelAdapter must come before setWheelData");
        }
        mWheelAdapter.setData(data);
        mSelection = 0;
        setSelectionFromTop(0, 0);
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        invalidate();
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        refreshRows();
        invalidate();
    }

    /**
     * Moves the given item to the middle row.
     */
    @Override
    public void setSelection(int position) {
        mSelection = position;
        // Row index 'position' in the padded list sits one row below the top, i.e. in the middle.
        setSelectionFromTop(position, 0);
        refreshRows();
    }

    /**
     * The item in the middle row, or null when the wheel is empty.
     */
    public T getSelectionItem() {
        if (mWheelAdapter == null || mWheelAdapter.getCount() == 0) {
            return null;
        }
        int index = Math.max(0, Math.min(mSelection, mWheelAdapter.getCount() - 1));
        return mWheelAdapter.getItem(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mRowHeight * WHEEL_SIZE, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSkin == Skin.Holo) {
            mBorderPaint.setColor(mStyle.holoBorderColor != -1 ? mStyle.holoBorderColor : Color.LTGRAY);
            int top = mRowHeight * (WHEEL_SIZE / 2);
            canvas.drawLine(0, top, getWidth(), top, mBorderPaint);
            canvas.drawLine(0, top + mRowHeight, getWidth(), top + mRowHeight, mBorderPaint);
        }
    }

    /**
     * Scrolls so that the row nearest the middle sits exactly in it.
     */
    private void snap() {
        View first = getChildAt(0);
        if (first == null) {
            return;
        }
        int position = getFirstVisiblePosition();
        int offset = -first.getTop();
        if (offset > mRowHeight / 2) {
            position++;
        }
        int max = mWheelAdapter == null ? 0 : Math.max(0, mWheelAdapter.getCount() - 1);
        mSelection = Math.min(position, max);
        if (offset != 0) {
            smoothScrollToPositionFromTop(mSelection, 0);
        }
        refreshRows();
    }

    private void refreshRows() {
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WheelItem) {
                boolean selected = child.getTop() <= middle && child.getBottom() > middle;
                styleRow(((WheelItem) child), selected);
            }
        }
    }

    private void styleRow(WheelItem item, boolean selected) {
        int color = selected ? mStyle.selectedTextColor : mStyle.textColor;
        int size = selected ? mStyle.selectedTextSize : -1;
        item.getTextView().setTextColor(color != -1 ? color : (selected ? Color.BLACK : Color.GRAY));
        item.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, size != -1 ? size : 16);
    }

    /**
     * The user adapter's rows with WHEEL_SIZE / 2 blank rows before and after.
     */
    private class PaddedAdapter extends android.widget.BaseAdapter {
        private final int mPad = WHEEL_SIZE / 2;

        @Override
        public int getCount() {
            return mWheelAdapter.getCount() + 2 * mPad;
        }

        @Override
        public Object getItem(int position) {
            int index = position - mPad;
            return index >= 0 && index < mWheelAdapter.getCount() ? mWheelAdapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int index = position - mPad;
            return index >= 0 && index < mWheelAdapter.getCount() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (getItemViewType(position) == 1) {
                view = convertView != null ? convertView : new View(getContext());
            } else {
                view = mWheelAdapter.getView(position - mPad, convertView, parent);
                if (view instanceof WheelItem) {
                    styleRow((WheelItem) view, position - mPad == mSelection);
                }
            }
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRowHeight));
            return view;
        }
    }
}
