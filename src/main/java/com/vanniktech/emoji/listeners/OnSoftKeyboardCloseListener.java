/*
 * Parameterless callback interface with the single method onKeyboardClose.
 */
package com.vanniktech.emoji.listeners;

public interface OnSoftKeyboardCloseListener {

    void onKeyboardClose();
}
