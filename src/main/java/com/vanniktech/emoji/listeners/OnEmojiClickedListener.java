/*
 * Single-method interface whose onEmojiClicked receives an Emoji.
 */
package com.vanniktech.emoji.listeners;

import com.vanniktech.emoji.emoji.Emoji;

/**
 * Callback that receives the emoji that was clicked.
 */
public interface OnEmojiClickedListener {

    void onEmojiClicked(Emoji emoji);
}
