/*
 * Callback run when an IMediaPlayer is prepared, given that player.
 */
package com.brivirio.messenger.module.audio;

public interface OnPreparedListener {
	public void onPrepared(IMediaPlayer player);
}
