/*
 * Adapter for a grid of emoji cells that recycles one ImageView per cell. Each cell shows the
 * emoji's skin-colour variant when the colour manager has one: a click reports the shown variant,
 * while a long click reports the base emoji. updateEmojis swaps the backing list in place, which
 * is why the constructor copies the array into a resizable list.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Grid adapter that shows one emoji per cell. When the colour manager holds a variant for an
 * emoji, the cell shows and reports that variant instead.
 */
public final class EmojiArrayAdapter extends ArrayAdapter<Emoji> {
    @Nullable private final OnEmojiClickedListener listener;
    @Nullable private final OnEmojiLongClickedListener longListener;
    /**
     * May be null, in which case every cell shows its base emoji.
     */
    @Nullable private final EmojiColorManager colorManager;

    public EmojiArrayAdapter(@NonNull final Context context, @NonNull final Emoji[] emojis,
                             @Nullable final OnEmojiClickedListener listener,
                             @Nullable final OnEmojiLongClickedListener longListener,
                             @Nullable final EmojiColorManager colorManager) {
        // A resizable copy, because updateEmojis clears and refills the list.
        super(context, 0, new ArrayList<>(Arrays.asList(emojis)));
        this.listener = listener;
        this.longListener = longListener;
        this.colorManager = colorManager;
    }

    @Override
    @NonNull
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        // A recycled view keeps the listeners of its earlier position, so both listeners are set
        // again below on every call.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.emoji_item, parent, false);
        }

        final Emoji emoji = Utils.checkNotNull(getItem(position), "emoji == null");
        // Looked up again on every bind, so a variant chosen since the last bind shows up when the
        // cell is redrawn.
        final Emoji shown = variantOf(emoji);

        view.setImageDrawable(shown.getDrawable(getContext()));
        // Stores the shown emoji under the key R.string.emoji_item, so code holding the view can
        // read which emoji it shows.
        view.setTag(R.string.emoji_item, shown);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onEmojiClicked(shown);
                }
            }
        });
        if (longListener != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // The long click passes the base emoji, not the shown variant, unlike the
                    // click above.
                    longListener.onEmojiLongClicked(v, emoji);
                    return true;
                }
            });
        } else {
            // setOnLongClickListener marks a view long-clickable even when given null, so the flag
            // is cleared afterwards for this view.
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
        }
        return view;
    }

    private Emoji variantOf(final Emoji emoji) {
        if (colorManager == null) {
            return emoji;
        }
        // The colour manager is keyed by the base emoji's unicode, and its value is the unicode of
        // the chosen variant.
        final String variant = colorManager.get(emoji.getUnicode());
        if (TextUtils.isEmpty(variant)) {
            return emoji;
        }
        final Emoji found = EmojiManager.getInstance().findEmoji(variant);
        // A variant that isn't installed still gets shown, as a new Emoji built from its unicode.
        return found != null ? found : new Emoji(variant);
    }

    /**
     * Replaces the whole list and redraws.
     */
    public void updateEmojis(final Collection<Emoji> emojis) {
        // clear and addAll each notify on their own unless notifyOnChange is off; the final notify
        // redraws once for the whole change.
        clear();
        addAll(emojis);
        notifyDataSetChanged();
    }
}
