/*
 * Carries encrypted message content in an x element under jabber:x:encrypted, with BODY and ATTACH
 * stored as named child values. addBody and addAttach reuse the message's existing extension or
 * create and attach one first, so both values land in a single element. The nested Provider reads
 * BODY and ATTACH children back and also keeps loose text in a separate deprecated value field.
 */
package com.brivirio.messenger.core.extension;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EncryptExtension extends DefaultExtensionElement {

    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "jabber:x:encrypted";
    /**
     * Separate from the named child values; only the Provider's TEXT branch and setValue(String)
     * fill it.
     */
    @Deprecated
    private String value;
    private final static String BODY = "BODY";
    private final static String ATTACH = "ATTACH";

    public EncryptExtension() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    public static boolean hasExtension(Message message) {
        return message.hasExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static EncryptExtension get(Message message) {
        return (EncryptExtension) message.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    /**
     * Looking up first keeps one extension per message; otherwise a second addBody or addAttach
     * call would add a duplicate x element.
     */
    private static EncryptExtension getOrCreateExtension(Message message) {
        EncryptExtension extension = EncryptExtension.get(message);
        if (extension == null) {
            extension = new EncryptExtension();
            message.addExtension(extension);
        }
        return extension;
    }

    public static void addBody(String encryptedBody, Message message) {
        EncryptExtension extension = getOrCreateExtension(message);
        extension.setValue(BODY, encryptedBody);
    }

    public static void addAttach(String encryptedAttach, Message message) {
        EncryptExtension extension = getOrCreateExtension(message);
        extension.setValue(ATTACH, encryptedAttach);
    }


    /**
     * True when either child value is present; an empty string still counts as present.
     */
    public boolean hasBodyOrAttach() {
        return (getBody() != null) || (getAttach() != null);
    }

    public String getBody() {
        return getValue(BODY);
    }

    public String getAttach() {
        return getValue(ATTACH);
    }

    public String getValue() {
        return value;
    }

    public EncryptExtension setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Returns the constants, matching what get and hasExtension look up.
     */
    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<EncryptExtension> {

        public Provider() {
            super();
        }

        @Override
        public EncryptExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // Exits on the first END_TAG named x rather than by depth, so initialDepth goes
            // unused.
            boolean done = false;
            EncryptExtension encrypt = new EncryptExtension();
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (BODY.equals(parser.getName())) {
                        // nextText reads the child's text and moves to its end tag, so the loop
                        // never sees the BODY end tag.
                        String encodedBody = parser.nextText();
                        encrypt.setValue(BODY, encodedBody);
                    } else if (ATTACH.equals(parser.getName())) {
                        String encodedAttach = parser.nextText();
                        encrypt.setValue(ATTACH, encodedAttach);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Each TEXT event, including whitespace between children, overwrites the
                    // deprecated value field.
                    encrypt.setValue(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (ELEMENT_NAME.equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return encrypt;
        }

    }
}
