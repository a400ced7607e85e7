package com.brivirio.messenger.module.chat;

import com.brivirio.messenger.common.db.Message;

/**
 * Gives the message at a position and whether the chat is a single bubble.
 */
public interface IDecorationInfo {
	boolean isSingleBubble();
	Message getMessage(int position);
}
