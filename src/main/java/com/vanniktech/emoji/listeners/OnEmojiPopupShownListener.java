/*
 * Parameterless callback interface with the single method onEmojiPopupShown.
 */
package com.vanniktech.emoji.listeners;

public interface OnEmojiPopupShownListener {

    void onEmojiPopupShown();
}
