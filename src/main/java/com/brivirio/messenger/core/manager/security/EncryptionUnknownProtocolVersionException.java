/*
 * Checked failure with no message, whose type alone says the data's protocol version is newer than
 * this client supports.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The data uses a newer protocol version than this client knows.
 */
public class EncryptionUnknownProtocolVersionException extends EncryptionException {

    public EncryptionUnknownProtocolVersionException() {
        super();
    }
}
