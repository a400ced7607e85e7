/*
 * Attaches a typed payload to a Message as a message-attachment element holding two string values,
 * type and payload. addAttachmentTo writes both; readers fetch the element with get, then pull
 * values out with getPayload and getType.
 */
package com.brivirio.messenger.core.extension;

import com.brivirio.messenger.common.db.AttachmentType;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class MessageAttachmentExtension extends DefaultExtensionElement {
    public static final String ELEMENT_NAME = "message-attachment";
    public static final String NAMESPACE = "com:brivirio:message:attachment";

    public static final String TYPE_KEY = "type";
    public static final String PAYLOAD_KEY = "payload";

    /**
     * Private, so instances come only from addAttachmentTo.
     */
    private MessageAttachmentExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }

    public static boolean hasExtension(Message message) {
        return message.hasExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static DefaultExtensionElement get(Message message) {
        return (DefaultExtensionElement) message.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static void addAttachmentTo(String type,
                                       String payload, Message message) {
        MessageAttachmentExtension extension = new MessageAttachmentExtension(ELEMENT_NAME, NAMESPACE);
        extension.setValue(TYPE_KEY, type);
        extension.setValue(PAYLOAD_KEY, payload);
        message.addExtension(extension);
    }

    public static String getPayload(DefaultExtensionElement ext) {
        return ext.getValue(PAYLOAD_KEY);
    }

    /**
     * Any name that AttachmentType.valueOf rejects, including null from a missing type, has its
     * stack trace printed and maps to NONE; for example type "FOO" yields NONE.
     */
    public static AttachmentType getType(DefaultExtensionElement ext) {
        String type = ext.getValue(TYPE_KEY);
        try {
            return AttachmentType.valueOf(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AttachmentType.NONE;
    }
}
