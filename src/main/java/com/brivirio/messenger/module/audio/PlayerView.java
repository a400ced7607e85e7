/*
 * Display bound to a SoundPlayerManager, receiving duration, position and playing-state updates.
 */
package com.brivirio.messenger.module.audio;

public interface PlayerView {
	public void bindWithPlayer(SoundPlayerManager spm);
	public void unbindPlayer(SoundPlayerManager spm);
	public void onSetDuration(int duration);
	public void onPositionChanged(int position);
	public void setPlaying(boolean playing);
}
