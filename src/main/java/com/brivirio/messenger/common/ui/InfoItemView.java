/*
 * Compound view that inflates a title/value layout into itself and shows two strings in it. The
 * attribute constructor reads the layout, title and value first. Every constructor then calls
 * init, which inflates the layout, finds both text views and fills them; after that, setValue
 * changes only the value.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivirio.messenger.R;

/**
 * title + value 타입의 View.
 */
public class InfoItemView extends FrameLayout {

    private TextView mTitleView;
    private TextView mValueView;

    private String mTitle;
    private String mValue;

    private int mLayoutResId;

    public InfoItemView(Context context) {
        super(context);

        init();
    }

    public InfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Styleable index 0 is the layout, 1 the title and 2 the value; absent strings stay null.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                                                                          R.styleable.InfoItemView, 0, 0);
        try {
            mLayoutResId = typedArray.getResourceId(0, getDefaultLayout());
            mTitle = typedArray.getString(1);
            mValue = typedArray.getString(2);
        } finally {
            typedArray.recycle();
        }

        init();
    }

    /**
     * This constructor reads no attributes, so it gets the default layout and an empty title and
     * value.
     */
    public InfoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    protected void init() {
        // constructors that read no attributes fall back to the default layout
        if (mLayoutResId == 0) {
            mLayoutResId = getDefaultLayout();
        }
        // The layout is attached to this view and must contain infoItemTitle and infoItemValue, or
        // updateView fails on a null TextView.
        inflate(getContext(), mLayoutResId, this);
        mTitleView = (TextView) findViewById(R.id.infoItemTitle);
        mValueView = (TextView) findViewById(R.id.infoItemValue);

        updateView();
    }

    private void updateView() {
        mTitleView.setText(mTitle);
        mValueView.setText(mValue);
    }

    public void setValue(String text) {
        mValue = text;
        mValueView.setText(mValue);
    }

    private int getDefaultLayout() {
        return R.layout.layout_info_item;
    }
}
