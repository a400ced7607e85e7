/*
 * Checked base of every encryption failure type in this package, so one catch handles them all;
 * the constructors only pass a message or a cause up to Exception.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * Raised when a message or file cannot be encrypted or decrypted. The subclasses name the exact
 * reason.
 */
public class EncryptionException extends Exception {

    public EncryptionException() {
        super();
    }

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
