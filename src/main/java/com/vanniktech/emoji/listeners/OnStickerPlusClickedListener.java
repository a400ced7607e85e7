/*
 * Callback with two actions that take no arguments: one for the plus control and one for search.
 */
package com.vanniktech.emoji.listeners;

public interface OnStickerPlusClickedListener {

    void onStickerPlusClicked();

    void onStickerSearchClicked();

}
