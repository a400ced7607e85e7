/*
 * Builds a clickable, focusable settings row in code: a text column holding a title and a subtitle
 * that is hidden by default, plus an optional end layout. The constructors call init to build the
 * views, and the attribute constructor then sets the title from the infoTitle attribute.
 * setSubtitle shows or hides the subtitle and moves the title's bottom padding with it, and
 * setEnabled also dims the row.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivirio.messenger.R;

/**
 * Settings or menu row: a title with an optional subtitle below it. The text views are built in
 * code (the title has the id settingsItemTitle). Subclasses may add a layout at the end of the
 * row by returning it from {@link #getDefaultLayout()}; it is inflated by {@link #init()}.
 */
public class SettingsItemView extends LinearLayout {

    /**
     * Both text views are created in init, so the setters can only be used once a constructor has
     * run it.
     */
    private TextView mTitleView;
    private TextView mSubtitleView;

    public SettingsItemView(Context context) {
        super(context);
        init();
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs before the attributes are read because setTitle needs mTitleView.
        init();
        // Only the infoTitle attribute is read; the default style arguments passed are 0.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);
        try {
            setTitle(typedArray.getString(R.styleable.SettingsItemView_infoTitle));
        } finally {
            // Recycled in finally so the TypedArray is released even when setTitle throws.
            typedArray.recycle();
        }
    }

    /**
     * Builds the row. Called from the constructors, so an override runs before subclass fields are
     * initialised; overrides must call super first.
     */
    protected void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row is at least 48dp high, even with the title alone.
        setMinimumHeight(dp(48));
        setClickable(true);
        setFocusable(true);
        TypedValue outValue = new TypedValue();
        // The ripple background is set only when the theme resolves selectableItemBackground;
        // otherwise the row keeps its default background.
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            setBackgroundResource(outValue.resourceId);
        }

        LinearLayout textColumn = new LinearLayout(getContext());
        textColumn.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take all width left after the end layout.
        LayoutParams columnParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        columnParams.gravity = Gravity.CENTER_VERTICAL;
        addView(textColumn, columnParams);

        mTitleView = new TextView(getContext());
        mTitleView.setId(R.id.settingsItemTitle);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Title padding is 16dp at the sides and 12dp top and bottom; setSubtitle later changes
        // only the bottom value.
        mTitleView.setPadding(dp(16), dp(12), dp(16), dp(12));
        textColumn.addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSubtitleView = new TextView(getContext());
        mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSubtitleView.setAlpha(0.6f);
        mSubtitleView.setPadding(dp(16), 0, dp(16), dp(12));
        // Hidden until setSubtitle receives non-empty text.
        mSubtitleView.setVisibility(GONE);
        textColumn.addView(mSubtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int layout = getDefaultLayout();
        if (layout != 0) {
            // Inflated against this view so its layout attributes are resolved, but not attached;
            // it is added below with new parameters instead.
            View end = LayoutInflater.from(getContext()).inflate(layout, this, false);
            LayoutParams endParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            endParams.gravity = Gravity.CENTER_VERTICAL;
            // The end layout keeps a 16dp gap to the row's right edge.
            endParams.rightMargin = dp(16);
            addView(end, endParams);
        }
    }

    /**
     * Layout added at the end of the row, or 0 for none.
     */
    protected int getDefaultLayout() {
        return 0;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTitleTypeface(Typeface typeface) {
        mTitleView.setTypeface(typeface);
    }

    /**
     * A null or empty subtitle hides the subtitle line.
     */
    public void setSubtitle(String subtitle) {
        mSubtitleView.setText(subtitle);
        boolean visible = subtitle != null && !subtitle.isEmpty();
        mSubtitleView.setVisibility(visible ? VISIBLE : GONE);
        // Without a subtitle the title keeps the bottom padding itself.
        mTitleView.setPadding(mTitleView.getPaddingLeft(), mTitleView.getPaddingTop(),
                mTitleView.getPaddingRight(), visible ? dp(2) : dp(12));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitleView.setEnabled(enabled);
        mSubtitleView.setEnabled(enabled);
        // Alpha is set on the whole row, so a disabled row shows at half opacity, its end layout
        // included.
        setAlpha(enabled ? 1f : 0.5f);
    }

    private int dp(float value) {
        // Converts dp to pixels rounded to the nearest pixel; at a display density of 2.0, dp(16)
        // gives 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
