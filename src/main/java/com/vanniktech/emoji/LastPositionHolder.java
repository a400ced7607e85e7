/*
 * Remembers three integer positions across sessions in one private SharedPreferences file, reached
 * through a lazily created shared instance. Each save/get pair handles one key, and a get returns
 * 0 when nothing was saved yet.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.content.SharedPreferences;

public class LastPositionHolder {
	private static final String PREFERENCE_NAME = "last_pos_holder";
	private static final String LAST_POS = "last_pos";
	private static final String STICKER_LAST_POS = "sticker_last_pos";
	private static final String MAIN_TAB_POS = "MAIN_TAB_POS";
	private static LastPositionHolder sInstance;
	private Context mContext;

	private LastPositionHolder(Context context){
		mContext = context;
	}

	/**
	 * The first caller's context is kept for the life of the instance, and later calls ignore
	 * their argument.
	 */
	public static LastPositionHolder getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new LastPositionHolder(context);
		}
		return sInstance;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public void saveLastPosition(int pos){
		// apply() writes in the background, but a read right after still sees the new value from
		// the in-memory preferences.
		getPreferences().edit().putInt(LAST_POS,pos).apply();
	}

	public int getLastPosition(){
		return getPreferences().getInt(LAST_POS,0);

	}

	public void saveStickerLastPosition(int pos){
		getPreferences().edit().putInt(STICKER_LAST_POS,pos).apply();
	}

	public int getStickerLastPosition(){
		return getPreferences().getInt(STICKER_LAST_POS,0);
	}

	public void saveLastMainTabPosition(int pos) {
		getPreferences().edit().putInt(MAIN_TAB_POS,pos).apply();
	}

	public int getLastMainTabPosition() {
		return getPreferences().getInt(MAIN_TAB_POS, 0);
	}
}
