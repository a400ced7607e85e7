/*
 * Declares the playback calls shared by the platform player and the Opus player. A nested factory
 * picks one of them from the file name's ending.
 */
package com.brivirio.messenger.module.audio;

import android.os.PowerManager;

import com.brivirio.messenger.BriviRioApplication;

import java.io.IOException;

public interface IMediaPlayer {

	public void setAudioStreamType(int streamtype);
	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
	public void setOnPreparedListener(OnPreparedListener l);
	public void setOnCompletionListener(OnCompletionListener l);
	public void prepare() throws IOException, IllegalStateException;
	public int getDuration();
	public boolean isPlaying();
	public void pause() throws IllegalStateException;
	public void start() throws IllegalStateException;
	public int getCurrentPosition();
	public void seekTo(int msec) throws IllegalStateException;
	public void release();

	static class Factory{
		public static IMediaPlayer get(String ext){

			// A null name gets the same wake-locked platform player as any non-Opus name.
			if(ext == null){
				AndroidMediaPlayer mediaPlayer = new AndroidMediaPlayer();
				// Sets the wake lock used during playback. The combined flags keep the screen on
				// and wake the device when the lock is acquired.
				mediaPlayer.setWakeMode(BriviRioApplication.getInstance(), PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
				return mediaPlayer;
			}else
			if (ext.endsWith(".opus")){
				// Opus names get OpusPlayer.getInstance() rather than a new player. The match is
				// case-sensitive, so ".OPUS" gets the platform player.
				return OpusPlayer.getInstance();
			}else{
				AndroidMediaPlayer mediaPlayer = new AndroidMediaPlayer();
				mediaPlayer.setWakeMode(BriviRioApplication.getInstance(), PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
				return mediaPlayer;
			}
		}
	}

}
