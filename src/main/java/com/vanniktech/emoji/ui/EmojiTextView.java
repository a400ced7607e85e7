/*
 * A read-only text view that, on every setText, copies the text into a SpannableStringBuilder and
 * passes it to EmojiHandler.addEmojis with emojiSize before display. The size comes from the
 * layout attributes or from the text size.
 */
package com.vanniktech.emoji.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivirio.messenger.R;
import com.vanniktech.emoji.EmojiHandler;
import com.vanniktech.emoji.EmojiManager;

public class EmojiTextView extends AppCompatTextView {
    private int emojiSize;

    public EmojiTextView(Context context) {
        this(context, null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        if (!isInEditMode()) {
            EmojiManager.getInstance().verifyInstalled();
        }

        if (attrs == null) {
            emojiSize = (int) getTextSize();
        } else {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.emoji);

            try {
                emojiSize = (int) a.getDimension(0, getTextSize());
            } finally {
                a.recycle();
            }
        }

        // Runs the existing text through setText again now that emojiSize is known, because text
        // applied during the superclass constructor saw it at 0.
        setText(getText());
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // Null becomes empty text, and working on a copy leaves the caller's sequence unmodified.
        final CharSequence finalText = text == null ? "" : text;
        final SpannableStringBuilder spannable = new SpannableStringBuilder(finalText);

        EmojiHandler.addEmojis(getContext(), spannable, emojiSize);
        super.setText(spannable, type);
    }

    /**
     * Takes effect only on the next setText; text already shown is not reprocessed.
     */
    public void setEmojiSize(int emojiSize) {
        this.emojiSize = emojiSize;
    }
}
