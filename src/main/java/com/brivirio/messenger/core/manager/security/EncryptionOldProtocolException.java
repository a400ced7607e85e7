/*
 * Checked failure with no message, whose type alone says the data's protocol version is too old.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The data uses an older protocol version than the one expected.
 */
public class EncryptionOldProtocolException extends EncryptionException {

    public EncryptionOldProtocolException() {
        super();
    }
}
