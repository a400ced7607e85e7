/*
 * Marks a Message with an empty jabbersystem element in its own namespace; addSystemAttachmentTo
 * creates one, sets no values on it and adds it to the message, so the element's presence is all
 * it carries.
 */
package com.brivirio.messenger.core.extension;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class JabberSystemExtension extends DefaultExtensionElement {

    public static final String ELEMENT_NAME = "jabbersystem";
    public static final String NAMESPACE = "com:brivirio:message:jabbersystem";

    public JabberSystemExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }

    public static void addSystemAttachmentTo(Message message) {
        DefaultExtensionElement extension = new JabberSystemExtension(ELEMENT_NAME, NAMESPACE);
        message.addExtension(extension);
    }
}
