/*
 * Lists the fonts the app can offer. Each entry pairs a display-name string resource with a path
 * that is either a file under assets, when the flag is true, or a built-in font family name such
 * as "serif".
 */
package com.brivirio.messenger.module.settings.font;

import com.brivirio.messenger.R;

/**
 * Implement app fonts
 */
public enum FontInfo {
	STANDARD(R.string.font_family_standard, false, "sans-serif"),
	SOURCE_SANS_PRO(R.string.font_family_source_sans_pro, true, "fonts/SourceSansPro-Regular.ttf"),
	SOURCE_SANS_PRO_LIGHT(R.string.font_family_source_sans_pro_light, true, "fonts/SourceSansPro-ExtraLight.ttf"),
	SOURCE_SANS_PRO_BOLD(R.string.font_family_source_sans_pro_light, true, "fonts/SourceSansPro-Bold.ttf"),

	/**
	 * From here on, entries name built-in families instead of asset files.
	 */
	CASUAL(R.string.font_family_casual, false, "casual"),
	CURSIVE(R.string.font_family_cursive, false, "cursive"),
	MONOSPACE(R.string.font_family_monospace, false, "monospace"),
	CARROIS_GOTHIC(R.string.font_family_carrois_gothic, false, "sans-serif-smallcaps"),
	CUTIVE_MONO(R.string.font_family_cutive_mono, false, "serif-monospace"),
	NOTO_SERIF(R.string.font_family_noto_serif, false, "serif");

	private int mNameResId;
	/**
	 * True only for the three Source Sans Pro entries, whose path is a .ttf file inside assets.
	 * False entries hold a family name instead.
	 */
	private boolean mIsFromAssets;
	private String mPath;

	private FontInfo(int nameResId, boolean isFromAssets, String path) {
		mNameResId = nameResId;
		mIsFromAssets = isFromAssets;
		mPath = path;
	}

	public int getNameResId() {
		return mNameResId;
	}

	public boolean isIsFromAssets() {
		return mIsFromAssets;
	}

	public String getPath() {
		return mPath;
	}
}
