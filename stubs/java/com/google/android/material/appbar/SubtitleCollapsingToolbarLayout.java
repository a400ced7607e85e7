// Stand-in for com.google.android.material.appbar.SubtitleCollapsingToolbarLayout (a widget no
// served material artifact has), written from the callers in this tree: only the members they use.
package com.google.android.material.appbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A CollapsingToolbarLayout that shows a subtitle and an optional third line under the expanded
 * title. The two lines sit at the bottom start, the expanded title is raised above them, and they
 * fade out as the bar collapses.
 */
public class SubtitleCollapsingToolbarLayout extends CollapsingToolbarLayout {

    private final LinearLayout mLines;
    private final TextView mSubtitle;
    private final TextView mThirdLine;
    private final int mBaseTitleMarginBottom;
    private int mLinesHeight = -1;
    private AppBarLayout.OnOffsetChangedListener mOffsetListener;

    public SubtitleCollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBaseTitleMarginBottom = getExpandedTitleMarginBottom();

        mLines = new LinearLayout(context);
        mLines.setOrientation(LinearLayout.VERTICAL);
        mSubtitle = createLine(context, 14);
        mThirdLine = createLine(context, 12);
        mLines.addView(mSubtitle);
        mLines.addView(mThirdLine);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.setMarginStart(getExpandedTitleMarginStart());
        params.setMarginEnd(getExpandedTitleMarginEnd());
        params.bottomMargin = mBaseTitleMarginBottom;
        params.setCollapseMode(LayoutParams.COLLAPSE_MODE_PARALLAX);
        addView(mLines, params);
    }

    private static TextView createLine(Context context, int sizeSp) {
        TextView line = new TextView(context);
        line.setTextColor(Color.WHITE);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        line.setSingleLine(true);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setVisibility(GONE);
        return line;
    }

    public void setSubtitle(CharSequence subtitle) {
        setLine(mSubtitle, subtitle);
    }

    /**
     * The third line, under the subtitle.
     */
    public void set3Line(CharSequence text) {
        setLine(mThirdLine, text);
    }

    private void setLine(TextView line, CharSequence text) {
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from XML (a backdrop image, the toolbar) were added after the lines; keep the
        // lines drawn over them.
        bringChildToFront(mLines);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = mLines.getVisibility() == VISIBLE ? mLines.getMeasuredHeight() : 0;
        if (height != mLinesHeight) {
            mLinesHeight = height;
            // Raises the expanded title above the lines; this asks for one more layout pass.
            setExpandedTitleMarginBottom(mBaseTitleMarginBottom + height);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            if (mOffsetListener == null) {
                mOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        int range = getHeight() - getMinimumHeight();
                        float collapsed = range > 0 ? Math.min(1f, -verticalOffset / (float) range) : 0f;
                        mLines.setAlpha(1f - collapsed);
                    }
                };
            }
            ((AppBarLayout) parent).addOnOffsetChangedListener(mOffsetListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout && mOffsetListener != null) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(mOffsetListener);
        }
        super.onDetachedFromWindow();
    }
}
