/*
 * Character trie that maps the unicode string generated for each sticker to that sticker's server
 * id, so that text can be matched to stickers. add walks the trie one character at a time,
 * creating nodes as needed, and stores the id on the node of the last character. findEmoji walks
 * the trie along its input and returns the id of the longest stored string that is a prefix of the
 * input. clear replaces the root, which drops every entry.
 */
package com.vanniktech.emoji.emoji;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.utils.StickerUtils;

public class StickerTree {

    private StickerNode root = new StickerNode(null);

    public void add(@NonNull Sticker sticker) {
        final String emoji = StickerUtils.generateUnicodeForSticker(sticker);
        StickerNode node = root;

        // The generated string must not be empty, because its last character is read at index
        // length minus one; every character before it only builds the path.
        for (int i = 0; i < emoji.length() - 1; i++) {
            node = node.appendOrGet(emoji.charAt(i));
        }
        // Adding a second sticker that generates the same string overwrites the earlier id on that
        // node.
        node.appendLast(emoji.charAt(emoji.length() - 1), sticker.getServerId());
    }

    @Nullable
    public Long findEmoji(@NonNull final CharSequence unicode) {
        Long stickerServerId = null;
        StickerNode node = root;

        // Example: with ids stored for "ab" and "abcd", the input "abcx" passes a (no id), then b
        // (takes the id of "ab"), then c (no id, so the result is kept), then finds no child for x
        // and stops, returning the id of "ab".
        for (int i = 0; i < unicode.length(); i++) {
            node = node.getChild(unicode.charAt(i));

            if (node != null) {
                // Only nodes that end a stored string replace the result, so walking further along
                // a path that has no id keeps the last match.
                stickerServerId = node.getEmoji() != null ? node.getEmoji() : stickerServerId;
            } else {
                break;
            }
        }

        return stickerServerId;
    }

    static class StickerNode {
        private Long stickerServerId;

        /**
         * Children are keyed by the char value widened to an int.
         */
        final SparseArrayCompat<StickerNode> children = new SparseArrayCompat<>();

        StickerNode(@Nullable final Long stickerServerId) {
            this.stickerServerId = stickerServerId;
        }

        @Nullable
        StickerNode getChild(final char value) {
            return children.get(value);
        }

        @Nullable
        Long getEmoji() {
            return stickerServerId;
        }

        void setEmoji(@NonNull final Long stickerServerId) {
            this.stickerServerId = stickerServerId;
        }

        @NonNull
        StickerNode appendOrGet(final char child) {
            StickerNode currentNode = children.get(child);

            if (currentNode == null) {
                currentNode = new StickerNode(null);

                children.put(child, currentNode);
            }

            return currentNode;
        }

        /**
         * Unlike appendOrGet, this keeps an existing node with all its children and only replaces
         * its id, so longer strings that pass through this node are not lost.
         */
        void appendLast(final char child, @NonNull final long stickerServerId) {
            final StickerNode currentNode = children.get(child);

            if (currentNode == null) {
                final StickerNode newNode = new StickerNode(stickerServerId);

                children.put(child, newNode);
            } else {
                currentNode.setEmoji(stickerServerId);
            }
        }
    }

    public void clear() {
        root = new StickerNode(null);
    }
}
