package com.brivirio.messenger.module.chat;

import com.brivirio.messenger.common.db.Bubble;

public interface OnSatelliteCheckedChangeListener {

	/**
	 * Separate callbacks for toggling a ThemeView and tapping its avatar.
	 */
	void onSatelliteCheckedChange(ThemeView satelliteView, boolean isChecked);
	void onSatelliteAvatarClick(ThemeView satelliteView, Bubble satelliteBubble);
}
