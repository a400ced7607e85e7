/*
 * Checked exception that wraps the underlying cause of a failed group publish-subscribe operation.
 */
package com.brivirio.messenger.core.manager.pubsub;

public class PubSubGroupChatException extends Exception {

    public PubSubGroupChatException(Throwable e) {
        super(e);
    }

}
