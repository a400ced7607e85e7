/*
 * Emoji text view that sizes emoji as text size times a coefficient. The coefficient starts at a
 * dimension resource value and can be changed at runtime or reset to that default. Changing the
 * text size or the coefficient updates the emoji size, and a coefficient change also sets the
 * current text again. An optional LayoutListener is told after each measure and layout pass.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivirio.messenger.R;
import com.vanniktech.emoji.ui.EmojiTextView;

public class BriviRioEmojTextView extends EmojiTextView {

    public float mDefaultCoefficient;
    private float mCoefficient;
    private LayoutListener mLayoutListener;

    public BriviRioEmojTextView(Context context) {
        super(context);
        init();
    }

    public BriviRioEmojTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        TypedValue out = new TypedValue();
        getResources().getValue(R.dimen.emoj_icon_text_size_coefficient, out, true);
        mDefaultCoefficient = out.getFloat();
        // Both coefficients start from the same resource value, and mDefaultCoefficient keeps it
        // for setDefaultCoefficient to restore.
        mCoefficient = out.getFloat();
        setEmojiSize(getIconSize());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // A null text becomes an empty string before it reaches the parent.
        text = text == null ? "" : text;
        super.setText(text, type);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        setEmojiSize(getIconSize());
    }

    public void setCoefficient(float coefficient) {
        // The exact float comparison skips all work when the coefficient is unchanged, including
        // setting the text again.
        if (mCoefficient == coefficient)
            return;
        mCoefficient = coefficient;
        setEmojiSize(getIconSize());
        // Passing the current text back through setText applies the new emoji size to text already
        // shown.
        setText(getText());
    }

    public void setDefaultCoefficient() {
        if (mCoefficient == mDefaultCoefficient)
            return;
        // Restores the resource coefficient and then does the same resize and text refresh as
        // setCoefficient.
        mCoefficient = mDefaultCoefficient;
        setEmojiSize(getIconSize());
        setText(getText());
    }

    private int getIconSize() {
        // With a text size of 30 px and a coefficient of 1.5, the emoji size is 45. The int cast
        // drops any fraction.
        return (int) (getTextSize() * mCoefficient);
    }

    public void setLayoutListener(LayoutListener layoutListener) {
        mLayoutListener = layoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The listener runs after the parent's layout, so it sees the view's final bounds.
        if (mLayoutListener != null)
            mLayoutListener.onLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The listener runs after super.onMeasure, so it can read the measured size.
        if (mLayoutListener != null)
            mLayoutListener.onMeasure();
    }

    public interface LayoutListener {
        void onLayout();

        void onMeasure();
    }
}
