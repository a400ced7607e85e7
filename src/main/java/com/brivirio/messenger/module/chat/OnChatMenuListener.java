package com.brivirio.messenger.module.chat;

import androidx.annotation.Nullable;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.manager.ContextMenuManager;

public interface OnChatMenuListener {

	/**
	 * For compound items obj is the new checked state as a Boolean. For plain items it is null.
	 */
	void onChatMenuItemClicked(ContextMenuManager.ContextMenuItem item, Bubble bubble, @Nullable Object obj);

}
