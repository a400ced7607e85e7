/*
 * Checked failure with no message, whose type alone says the data's leading protocol marker is
 * unknown.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The data does not start with a known protocol marker.
 */
public class EncryptionUnknownProtocolException extends EncryptionException {

    public EncryptionUnknownProtocolException() {
        super();
    }
}
