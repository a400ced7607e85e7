/*
 * Lets chat delegates ask about name, avatar and bubble display per message.
 */
package com.brivirio.messenger.module.chat.adapter;

import com.brivirio.messenger.common.db.Message;

public interface ShowNameProvider {
    boolean isNeedShowNameAndAvatarForMessage(Message message, int position);
    boolean isSingleBubble();
}
