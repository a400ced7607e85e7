/*
 * Stores a chosen variant string for each emoji key in a private SharedPreferences file, so later
 * lookups return that selection.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class EmojiColorManager {
	private static final String PREFERENCE_NAME = "emoji-color-manager";

	private final Context context;

	EmojiColorManager(@NonNull final Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public void persist(String emojiKey, String variant) {
		getPreferences().edit().putString(emojiKey, variant).commit();
	}

	public String get(String emojiKey) {
		// Keys that were never stored yield an empty string rather than null.
		return getPreferences().getString(emojiKey, "");
	}
}
