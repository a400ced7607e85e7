/*
 * Builds and parses a custom XMPP message extension that signals an upload in progress, holding
 * the kind of upload and whether it is being sent. A sender calls addTo to attach a filled-in
 * instance to a Smack Message, and toXML writes it as an element with type and sending attributes.
 * The nested Provider turns an incoming element's attribute map back into an instance. Writer and
 * parser share the TYPE and SENDING attribute names, so both sides change together.
 */
package com.brivirio.messenger.core.extension;

import com.brivirio.messenger.R;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class UploadingStateExtension extends DefaultExtensionElement{

    private static final String TYPE = "type";

    private static final String SENDING = "sending";

    private Type type;

    private boolean sending;

    public static final String ELEMENT_NAME = "uploading";
    public static final String NAMESPACE = "com:brivirio:message:" + ELEMENT_NAME;

    /**
     * Each constant holds an Android string resource id for the chat text shown during that
     * upload; toXML sends the constant's name, so renaming a constant makes elements carrying the
     * old name parse with a null type.
     */
    public enum Type {
        RECORDING_AUDIO(R.string.chat_type_recording_audio),
        SENDING_FIlE(R.string.chat_type_sending_file);

        private int stringRes;

        Type(int stringRes) {
            this.stringRes = stringRes;
        }

        public int getStringRes() {
            return stringRes;
        }
    }

    /**
     * The first argument reaches DefaultExtensionElement's first parameter; both builders here
     * pass ELEMENT_NAME then NAMESPACE, and toXML writes those constants anyway.
     */
    public UploadingStateExtension(String namespace, String name) {
        super(namespace, name);
    }

    /**
     * Example output: <uploading xmlns="com:brivirio:message:uploading" type="RECORDING_AUDIO"
     * sending="true"></uploading>. The type must be set first, or name() throws.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT_NAME)
                .xmlnsAttribute(NAMESPACE)
                .attribute(TYPE, type.name())
                .attribute(SENDING, String.valueOf(sending))
                .rightAngleBracket();
        xml.closeElement(ELEMENT_NAME);
        return xml;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public Type getType() {
        return type;
    }

    public boolean isSending() {
        return sending;
    }

    public static void addTo(Message message, Type type, boolean sending) {
        UploadingStateExtension extension = new UploadingStateExtension(ELEMENT_NAME, NAMESPACE);
        extension.setType(type);
        extension.setSending(sending);
        message.addExtension(extension);
    }

    public static class Provider extends EmbeddedExtensionProvider<UploadingStateExtension> {

        @Override
        protected UploadingStateExtension createReturnExtension(String currentElement,
                String currentNamespace,
                Map<String,
                        String> attributeMap,
                List<? extends ExtensionElement> content) {
            UploadingStateExtension extension = new UploadingStateExtension(ELEMENT_NAME, NAMESPACE);
            try {
                // An unknown type name makes valueOf throw IllegalArgumentException, which is only
                // logged, so the instance is still returned with a null type.
                extension.setType(UploadingStateExtension.Type.valueOf(attributeMap.get(TYPE)));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or a
            // missing attribute all give false.
            extension.setSending(Boolean.valueOf(attributeMap.get(SENDING)));
            return extension;
        }
    }
}
