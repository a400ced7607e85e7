/*
 * Callback run when an IMediaPlayer finishes playback, given that player.
 */
package com.brivirio.messenger.module.audio;

public interface OnCompletionListener {
	public void onCompletion(IMediaPlayer mp);
}
