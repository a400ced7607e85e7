/*
 * Checked failure with no message, whose type alone says no key targets our user hash.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The data holds no key addressed to our own user hash.
 */
public class EncryptionNoMyHashException extends EncryptionException {

    public EncryptionNoMyHashException() {
        super();
    }
}
