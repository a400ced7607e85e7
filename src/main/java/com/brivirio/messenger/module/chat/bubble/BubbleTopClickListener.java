package com.brivirio.messenger.module.chat.bubble;

import com.brivirio.messenger.common.db.Bubble;

/**
 * A tap on a bubble in the strip at the top of the chat.
 */
public interface BubbleTopClickListener {

    void onClick(Bubble bubble);
}
