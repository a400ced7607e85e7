/*
 * Single-method callback that receives one int through onKeyboardOpen.
 */
package com.vanniktech.emoji.listeners;

/**
 * Told when the soft keyboard opens, with its height in pixels.
 */
public interface OnSoftKeyboardOpenListener {

    void onKeyboardOpen(int keyBoardHeight);
}
