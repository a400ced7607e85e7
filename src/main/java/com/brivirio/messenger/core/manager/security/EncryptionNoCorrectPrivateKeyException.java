/*
 * Checked failure with no message, whose type alone says no key in the data matches our private
 * key.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * None of the encrypted keys in the data is addressed to our own private key.
 */
public class EncryptionNoCorrectPrivateKeyException extends EncryptionException {

    public EncryptionNoCorrectPrivateKeyException() {
        super();
    }
}
