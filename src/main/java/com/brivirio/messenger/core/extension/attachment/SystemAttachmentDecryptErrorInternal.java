/*
 * Serializable record of a decryption failure, holding a reason and a stanza id.
 */
package com.brivirio.messenger.core.extension.attachment;

import java.io.Serializable;

public class SystemAttachmentDecryptErrorInternal implements Serializable {
    private String reason;
    private String stanzaId;

    /**
     * The second argument, named data, is stored as the stanza id.
     */
    public SystemAttachmentDecryptErrorInternal(String reason, String data) {
        this.reason = reason;
        this.stanzaId = data;
    }

    public String getReason() {
        return reason;
    }

    public String getStanzaId() {
        return stanzaId;
    }
}
