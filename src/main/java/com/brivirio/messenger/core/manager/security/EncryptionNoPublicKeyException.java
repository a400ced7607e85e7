/*
 * Checked failure with no message, whose type alone says the sender's public key cannot be used to
 * check the signature.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The sender's public key is missing or cannot be read, so the signature cannot be checked.
 */
public class EncryptionNoPublicKeyException extends EncryptionException {

    public EncryptionNoPublicKeyException() {
        super();
    }
}
