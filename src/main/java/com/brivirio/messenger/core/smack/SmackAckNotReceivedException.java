/*
 * SmackException with a fixed message and no cause, so callers can tell a missing
 * stream-management ack apart from other Smack failures by its type alone.
 */
package com.brivirio.messenger.core.smack;

import org.jivesoftware.smack.SmackException;

/**
 * Thrown when a stanza was sent but the server did not acknowledge it (stream management) within
 * the wait time. The stanza may still have arrived, so callers keep it for resending.
 */
public class SmackAckNotReceivedException extends SmackException {

    private static final long serialVersionUID = 1L;

    public SmackAckNotReceivedException() {
        super("Stream management ack not received");
    }
}
