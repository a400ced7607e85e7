/*
 * Callback that receives each incoming group message after it has been rewritten into room-message
 * form.
 */
package com.brivirio.messenger.core.manager.pubsub;

import org.jivesoftware.smack.packet.Message;

public interface PubSubGroupChatMessageListener {
    void onMessageReceived(Message message);
}
