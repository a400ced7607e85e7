/*
 * A text span that draws one emoji or sticker as a square drawable whose side is size. getDrawable
 * builds the drawable once and caches it: from the image file at path when setPath was called,
 * otherwise from the emoji itself, and from a logo resource when neither yields one.
 */
package com.vanniktech.emoji.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.brivirio.messenger.R;
import com.vanniktech.emoji.Utils;
import com.vanniktech.emoji.emoji.Emoji;

import java.io.File;

public final class EmojiSpan extends DynamicDrawableSpan {
    private final Context context;
    private Emoji emoji;
    private Drawable drawable;
    private int size;
    private boolean sticker;
    private String path;

    public EmojiSpan(@NonNull final Context context, final Emoji emoji, final int size, boolean sticker) {
        this.context = context;
        this.emoji = emoji;
        this.size = size;
        this.sticker = sticker;
    }

    /**
     * Returns this for chaining. It must be called before the first getDrawable, because the
     * cached drawable is not rebuilt afterwards.
     */
    public EmojiSpan setPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            if (path != null) {
                try {
                    File imgFile = new File(path);
                    // A missing file or a failed decode leaves drawable null, which leads to the
                    // logo fallback below.
                    if (imgFile.exists()) {
                        drawable = Drawable.createFromPath(path);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Without a path, the emoji must be non-null here.
                drawable = Utils.checkNotNull(emoji.getDrawable(context), "emoji drawable == null");
            }
            if (drawable != null) {
                // Bounds form a size-by-size square, e.g. size 40 gives 0, 0, 40, 40.
                drawable.setBounds(0, 0, size, size);
            }
        }

        if (drawable == null) {
            drawable = AppCompatResources.getDrawable(context, R.drawable.ic_logo_shadow);
            if (drawable != null) {
                drawable.setBounds(0, 0, size, size);
            }
        }
        return drawable;
    }

    /**
     * Resizes the cached drawable immediately. If none exists yet, getDrawable uses the new size
     * when it first builds one.
     */
    public void setBoundSize(int textSize) {
        size = textSize;
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
        }
    }

    public boolean isSticker() {
        return sticker;
    }
}
