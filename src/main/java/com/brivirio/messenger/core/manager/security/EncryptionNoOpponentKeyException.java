/*
 * Checked failure that carries the short reason code twice: in its message, as "No opponent key: "
 * followed by the code, and through getReason for callers to inspect.
 */
package com.brivirio.messenger.core.manager.security;

/**
 * The other side's public key is not known. The reason is a short code telling where the key was
 * missed.
 */
public class EncryptionNoOpponentKeyException extends EncryptionException {

    private final String mReason;

    public EncryptionNoOpponentKeyException(String reason) {
        super("No opponent key: " + reason);
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }
}
