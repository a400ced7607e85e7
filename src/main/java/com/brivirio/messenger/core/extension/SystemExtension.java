/*
 * Stores a string payload in a system element on a Message and reads it back, either raw via
 * getPayload or parsed as JSON into an AttachmentSystem through the shared Moshi mapper.
 * setPayload overwrites the payload on an element that already exists.
 */
package com.brivirio.messenger.core.extension;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;

public class SystemExtension extends DefaultExtensionElement {

    public static final String ELEMENT_NAME = "system";
    public static final String NAMESPACE = "com:brivirio:message:system";
    public static final String PAYLOAD_KEY = "payload";

    private static final Logger logger = LoggerProvider.getLogger(SystemExtension.class);

    private SystemExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }

    /**
     * Each call builds a fresh element rather than reusing one already on the message.
     */
    public static void addSystemAttachmentTo(String payload,
                                             Message message) {
        DefaultExtensionElement extension = new SystemExtension(ELEMENT_NAME, NAMESPACE);
        extension.setValue(PAYLOAD_KEY, payload);
        message.addExtension(extension);
    }

    public static String getPayload(DefaultExtensionElement extension) {
        return extension.getValue(PAYLOAD_KEY);
    }

    public static void setPayload(DefaultExtensionElement extension, String text) {
        extension.setValue(PAYLOAD_KEY, text);
    }

    /**
     * Malformed JSON raises IOException, which is logged at debug level and turned into a null
     * return; other exceptions are not caught here.
     */
    public static AttachmentSystem getSystemAttach(DefaultExtensionElement ext) {
        String payload = SystemExtension.getPayload(ext);
        // The adapter is looked up on each call from MapperProvider's shared Moshi instance.
        JsonAdapter<AttachmentSystem> adapter =
                MapperProvider.getMapper().adapter(AttachmentSystem.class);
        try {
            return adapter.fromJson(payload);
        } catch (IOException e) {
            logger.debug("getSystemAttach error", e);
        }
        return null;
    }
}
