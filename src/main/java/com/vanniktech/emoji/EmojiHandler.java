/*
 * Scans a Spannable and adds an EmojiSpan for every installed emoji and every sticker code it
 * finds, changing the text in place. Spans already present are only resized. New spans are placed
 * only where no span starts yet, with emojis found through EmojiManager before sticker codes found
 * through the running StickerManager.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.manager.StickerManager;
import com.vanniktech.emoji.emoji.EmojiRange;
import com.vanniktech.emoji.emoji.StickerRange;
import com.vanniktech.emoji.ui.EmojiSpan;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts an EmojiSpan over every emoji and every sticker code in a text.
 */
public final class EmojiHandler {

    private EmojiHandler() {
    }

    /**
     * Spans already in the text are resized to emojiSize and kept; new spans are added where none
     * starts yet. Sticker spans show the sticker's local icon file.
     */
    public static void addEmojis(@NonNull final Context context, @NonNull final Spannable text, final int emojiSize) {
        // Reused text, for example a redrawn message, may already hold spans; those are kept and
        // only get the new size.
        final EmojiSpan[] existingSpans = text.getSpans(0, text.length(), EmojiSpan.class);
        final Set<Integer> existingStarts = new HashSet<>(existingSpans.length);
        for (final EmojiSpan span : existingSpans) {
            // Only span starts are recorded, so a new range that starts at another index is added
            // even when it overlaps an existing span.
            existingStarts.add(text.getSpanStart(span));
            span.setBoundSize(emojiSize);
        }

        for (final EmojiRange range : EmojiManager.getInstance().findAllEmojis(text)) {
            // Set.add returns false for a start that is already taken, so this one check skips
            // both old spans and spans added earlier in this call.
            if (existingStarts.add(range.start)) {
                text.setSpan(new EmojiSpan(context, range.emoji, emojiSize, false),
                        range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Sticker codes are scanned after emojis, so a sticker code that starts where an emoji
        // span already starts is skipped. Without a sticker manager, only emojis get spans.
        final StickerManager stickerManager = getStickerManager();
        if (stickerManager != null) {
            for (final StickerRange range : stickerManager.findAllStickers(text)) {
                if (existingStarts.add(range.start)) {
                    // The span has no Emoji and is flagged as a sticker; it draws the icon file at
                    // this path instead.
                    final String path = stickerManager.createFileForIcon(range.emoji).getAbsolutePath();
                    text.setSpan(new EmojiSpan(context, null, emojiSize, true).setPath(path),
                            range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Null while the application or its core service is not up (layout preview, early start).
     */
    @Nullable
    private static StickerManager getStickerManager() {
        // Either link can be null, and then stickers are skipped, not treated as an error.
        final BriviRioApplication application = BriviRioApplication.getInstance();
        if (application == null) {
            return null;
        }
        final CoreService coreService = application.getCoreService();
        return coreService != null ? coreService.getStickerManager() : null;
    }
}
