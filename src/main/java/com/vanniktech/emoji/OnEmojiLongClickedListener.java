/*
 * Single-method callback that receives the long-pressed view and its Emoji.
 */
package com.vanniktech.emoji;

import android.view.View;

import com.vanniktech.emoji.emoji.Emoji;

/**
 * Told when an emoji cell is long-pressed.
 */
public interface OnEmojiLongClickedListener {

    void onEmojiLongClicked(View view, Emoji emoji);
}
