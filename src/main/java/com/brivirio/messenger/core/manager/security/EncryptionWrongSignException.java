/*
 * Checked failure with no message, whose type alone says the signature check failed.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The signature does not verify against the sender's public key.
 */
public class EncryptionWrongSignException extends EncryptionException {

    public EncryptionWrongSignException() {
        super();
    }
}
