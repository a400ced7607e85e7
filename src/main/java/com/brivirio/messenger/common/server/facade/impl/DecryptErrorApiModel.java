/*
 * Holds a message id, its decrypt error and the error details; sendMessageStatus serializes it to
 * JSON and sends it as the decryptError parameter value.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;

public class DecryptErrorApiModel implements Serializable {

    private String id;
    private String decryptError;
    private String decryptErrorDetails;

    public DecryptErrorApiModel(String id, String decryptError, String decryptErrorDetails) {
        this.id = id;
        this.decryptError = decryptError;
        this.decryptErrorDetails = decryptErrorDetails;
    }

    public String getId() {
        return id;
    }

    public String getDecryptError() {
        return decryptError;
    }

    public String getDecryptErrorDetails() {
        return decryptErrorDetails;
    }

}
