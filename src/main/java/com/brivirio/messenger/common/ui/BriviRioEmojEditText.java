/*
 * Emoji edit text whose emoji size follows its text size. A coefficient read from a dimension
 * resource turns the text size into an icon size, applied at construction and again after each
 * setTextSize call.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivirio.messenger.R;
import com.vanniktech.emoji.ui.EmojiEditText;

public class BriviRioEmojEditText extends EmojiEditText {

    private float mCoefficient;

    public BriviRioEmojEditText(Context context) {
        super(context);
        init();
    }

    public BriviRioEmojEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        TypedValue out = new TypedValue();
        getResources().getValue(R.dimen.emoj_icon_text_size_coefficient, out, true);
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
        // Recomputes the emoji size from the new text size, so emoji keep the same ratio to the
        // letters.
        setEmojiSize(getIconSize());
    }

    private int getIconSize() {
        // With a text size of 40 px and a coefficient of 1.2, the emoji size is 48. The int cast
        // drops any fraction.
        return (int) (getTextSize() * mCoefficient);
    }
}
