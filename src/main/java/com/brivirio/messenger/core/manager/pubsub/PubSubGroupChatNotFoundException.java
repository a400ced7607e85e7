/*
 * Checked exception for a group whose node does not exist; its message carries the group uid.
 */
package com.brivirio.messenger.core.manager.pubsub;

public class PubSubGroupChatNotFoundException extends Exception {

    public PubSubGroupChatNotFoundException(String uid) {
        super("PubSub Group with uid '" + uid + "' not found");
    }
}
