/*
 * Marks a Message with a message-reply element whose stanza_id value names a referenced stanza;
 * getStanzaId reads that value back from an element the caller has already found.
 */
package com.brivirio.messenger.core.extension;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class ReplyExtension extends  DefaultExtensionElement {
    public static final String ELEMENT_NAME = "message-reply";
    public static final String NAMESPACE = "com:brivirio:message:reply";
    public static final String STANZA_ID = "stanza_id";

    /**
     * Private, so instances come only from addReplyTo.
     */
    private ReplyExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }

    public static void addReplyTo(String stanzaId, Message message) {
        DefaultExtensionElement ext = new ReplyExtension(ELEMENT_NAME, NAMESPACE);
        ext.setValue(STANZA_ID, stanzaId);
        message.addExtension(ext);
    }

    public static String getStanzaId(DefaultExtensionElement ext) {
        return ext.getValue(STANZA_ID);
    }
}
