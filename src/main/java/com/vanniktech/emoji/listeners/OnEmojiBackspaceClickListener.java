/*
 * Single-method callback that is handed the backspace view.
 */
package com.vanniktech.emoji.listeners;

import android.view.View;

/**
 * Told on each press of the backspace button, including the repeats while it is held.
 */
public interface OnEmojiBackspaceClickListener {

    void onEmojiBackspaceClicked(View v);
}
