/*
 * Adds a single-info element carrying a Bubble's name as topic and an id derived from its jid as
 * topicId, but only for bubbles that have a parent id.
 */
package com.brivirio.messenger.core.extension;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.utils.JidUtils;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class SingleChatThemeExtension extends DefaultExtensionElement {

    public static final String ELEMENT_NAME = "single-info";
    public static final String NAMESPACE = "com:brivirio:single:info";
    public static final String TOPIC_NAME_KEY = "topic";
    public static final String TOPIC_ID_KEY = "topicId";

    private SingleChatThemeExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }

    public static void addFromGroupTo(Bubble bubble, Message message) {
        // A Bubble with a null parent id adds nothing, so the message goes out without this
        // element.
        if (bubble.getParentId() != null) {
            SingleChatThemeExtension extension = new SingleChatThemeExtension(ELEMENT_NAME, NAMESPACE);
            extension.setValue(TOPIC_NAME_KEY, bubble.getName());
            // The id comes from JidUtils.idFromSingleJid applied to the bubble's own jid.
            String idFromGroupJid = JidUtils.idFromSingleJid(bubble.getJid());
            extension.setValue(TOPIC_ID_KEY, idFromGroupJid);
            message.addExtension(extension);
        }
    }
}
