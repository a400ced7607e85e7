/*
 * An editable text field that passes its whole buffer to EmojiHandler.addEmojis with emojiSize
 * after every change, and inserts emoji or sticker text at the cursor or over the selection. The
 * size comes from the layout attributes at construction, falls back to the text size, and can be
 * replaced later with setEmojiSize.
 */
package com.vanniktech.emoji.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.utils.StickerUtils;
import com.vanniktech.emoji.EmojiHandler;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.emoji.Emoji;

public class EmojiEditText extends AppCompatEditText {
    private int emojiSize;

    public EmojiEditText(Context context) {
        this(context, null);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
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
                // Reads the first attribute of the emoji styleable. When that attribute is absent
                // it uses the current text size, truncated to an int.
                emojiSize = (int) a.getDimension(0, getTextSize());
            } finally {
                a.recycle();
            }
        }

        // Reapplies the current text so it is handled with the final emojiSize, because text
        // applied while the superclass constructor ran saw emojiSize at its default 0.
        setText(getText());
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        // Ignores the changed range and passes the entire editable on every edit, not only the
        // inserted part.
        EmojiHandler.addEmojis(getContext(), getText(), emojiSize);
    }

    public void setEmojiSize(int emojiSize) {
        this.emojiSize = emojiSize;
    }

    public void backspace() {
        // Simulates a delete key press: action 0 is ACTION_DOWN with KEYCODE_DEL, and only this
        // down event is dispatched.
        final KeyEvent event = new
                KeyEvent(0, 0, 0,
                KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.KEYCODE_ENDCALL);
        this.dispatchKeyEvent(event);
    }

    public void input(final Emoji emoji) {
        if (emoji == null) {
            return;
        }

        final int start = getSelectionStart();
        final int end = getSelectionEnd();

        // A negative selection start means there is no cursor, so the text goes at the end.
        // Otherwise min and max allow for a reversed selection, e.g. start 7 and end 3 replace
        // characters 3 to 7, and equal values simply insert at the cursor.
        if (start < 0) {
            append(emoji.getUnicode());
        } else {
            getText().replace(Math.min(start, end), Math.max(start, end),
                    emoji.getUnicode(), 0,
                    emoji.getUnicode().length());
        }
    }

    public void input(final Sticker sticker) {
        if (sticker == null) {
            return;
        }

        // Builds the text that stands for this sticker, then inserts it the same way input(Emoji)
        // does.
        String str = StickerUtils.generateUnicodeForSticker(sticker);

        final int start = getSelectionStart();
        final int end = getSelectionEnd();

        if (start < 0) {
            append(str);
        } else {
            getText().replace(Math.min(start, end), Math.max(start, end),
                    str, 0,
                    str.length());
        }
    }
}
