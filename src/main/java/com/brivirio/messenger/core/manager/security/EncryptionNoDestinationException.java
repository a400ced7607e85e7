/*
 * Checked failure with no message, whose type alone says there was no recipient to encrypt for.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * Nobody to encrypt for: the list of recipients with a public key is empty.
 */
public class EncryptionNoDestinationException extends EncryptionException {

    public EncryptionNoDestinationException() {
        super();
    }
}
