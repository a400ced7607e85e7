package com.brivirio.messenger.module.chat;

public interface OnSizeChangeListener {
	/**
	 * Same order as View.onSizeChanged: new width and height, then old width and height.
	 */
	void onInputSizeChanged(int w, int h, int oldw, int oldh);
}
