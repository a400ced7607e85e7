/*
 * Adapts the platform MediaPlayer to IMediaPlayer by wrapping each module listener in
 * MediaPlayer's own listener type. The callbacks then receive this object as an IMediaPlayer, and
 * the other interface methods come straight from MediaPlayer.
 */
package com.brivirio.messenger.module.audio;

import android.media.MediaPlayer;

public class AndroidMediaPlayer extends MediaPlayer implements IMediaPlayer {
	// Fully qualified: the simple name would resolve to MediaPlayer's nested listener type
	public void setOnPreparedListener(final com.brivirio.messenger.module.audio.OnPreparedListener listener) {
		this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// A null listener still installs a wrapper, which then ignores the callback.
				if (listener != null) {
					listener.onPrepared(AndroidMediaPlayer.this);
				}
			}
		});
	}

	public void setOnCompletionListener(final com.brivirio.messenger.module.audio.OnCompletionListener listener) {
		this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (listener != null) {
					listener.onCompletion(AndroidMediaPlayer.this);
				}
			}
		});

	}

}
