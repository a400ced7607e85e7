/*
 * Exposes the bubble that is current for the object implementing it.
 */
package com.brivirio.messenger.module.chat;

import com.brivirio.messenger.common.db.Bubble;

public interface BubbleProvider {
    Bubble getCurrentBubble();
}
