/*
 * Declares the single source of emoji categories, read through getCategories as a non-null array.
 */
package com.vanniktech.emoji;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.emoji.EmojiCategory;

/**
 * Supplies the emoji categories that EmojiManager.install registers.
 */
public interface EmojiProvider {

    @NonNull
    EmojiCategory[] getCategories();
}
