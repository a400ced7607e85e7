/*
 * Immutable result of one decryption attempt, built only through withSuccess or withError and then
 * read through getters. A success carries the decrypted message, a true flag and null error
 * fields. An error carries the message to continue with, a false flag, the error code and its
 * details. Both carry the protocol marker.
 */
package com.brivirio.messenger.core.manager.security;

import org.jivesoftware.smack.packet.Message;

/**
 * Result of decrypting an incoming stanza. On success it holds the decrypted message; on failure
 * it holds the message to go on with (the original, or a replacement telling the user to update)
 * together with a short error code and its details, which are reported back to the sender.
 */
public class DecryptMessageWrapper {

    private final Message mMessage;
    private final boolean mDecrypted;
    private final String mDecryptError;
    private final String mDecryptErrorDetails;
    /**
     * Marker read from the encrypted data; on an error it is -1 when decryption failed before any
     * marker was read.
     */
    private final int mProtocolMarker;

    /**
     * Private, so the flag and the error fields are only ever set together by the two factories
     * below.
     */
    private DecryptMessageWrapper(Message message, boolean decrypted, String decryptError,
                                  String decryptErrorDetails, int protocolMarker) {
        mMessage = message;
        mDecrypted = decrypted;
        mDecryptError = decryptError;
        mDecryptErrorDetails = decryptErrorDetails;
        mProtocolMarker = protocolMarker;
    }

    /**
     * @param protocolMarker the protocol marker read from the encrypted data
     */
    public static DecryptMessageWrapper withSuccess(Message message, int protocolMarker) {
        return new DecryptMessageWrapper(message, true, null, null, protocolMarker);
    }

    /**
     * @param errorCode      short code of the failure, e.g. "a2"
     * @param errorDetails   name of the failure or a stack trace
     * @param protocolMarker the protocol marker read so far, -1 if none was read
     */
    public static DecryptMessageWrapper withError(Message message, String errorCode, String errorDetails, int protocolMarker) {
        // Nothing here checks that errorCode is non-null, so isDecrypted, not a null error, is
        // what tells a failure apart.
        return new DecryptMessageWrapper(message, false, errorCode, errorDetails, protocolMarker);
    }

    public Message getMessage() {
        return mMessage;
    }

    public boolean isDecrypted() {
        return mDecrypted;
    }

    /**
     * Null when decryption succeeded.
     */
    public String getDecryptError() {
        return mDecryptError;
    }

    /**
     * Null when decryption succeeded.
     */
    public String getDecryptErrorDetails() {
        return mDecryptErrorDetails;
    }

    public int getProtocolMarker() {
        return mProtocolMarker;
    }
}
