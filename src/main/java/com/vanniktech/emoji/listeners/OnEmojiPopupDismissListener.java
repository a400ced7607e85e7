/*
 * Parameterless callback interface with the single method onEmojiPopupDismiss.
 */
package com.vanniktech.emoji.listeners;

public interface OnEmojiPopupDismissListener {

    void onEmojiPopupDismiss();
}
