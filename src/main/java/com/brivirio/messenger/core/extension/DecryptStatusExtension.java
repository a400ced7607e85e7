/*
 * Holds a message's decryption outcome as a status element: a decrypted flag, an optional error
 * code and optional error details. add builds one and attaches it to a Message, get finds it again
 * by element name and namespace, and toXML writes code and decrypted as attributes plus any child
 * values as nested elements. The nested Provider rebuilds it from incoming XML by reading only
 * those two attributes.
 */
package com.brivirio.messenger.core.extension;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptStatusExtension extends DefaultExtensionElement {
    public static final String ELEMENT_NAME = "status";
    public static final String NAMESPACE = "com:brivirio:message:decrypt";

    public static final String CODE = "code";
    public static final String DECRYPTED = "decrypted";
    public static final String DECRYPT_ERROR = "DECRYPT_ERROR";

    private String decryptError;
    private String decryptErrorDetails;
    private boolean decrypted;

    public DecryptStatusExtension(String elementName, String namespace, boolean decrypted, @Nullable String decryptError, @Nullable String decryptErrorDetails) {
        super(elementName, namespace);
        this.decrypted = decrypted;
        this.decryptError = decryptError;
        this.decryptErrorDetails = decryptErrorDetails;
    }

    public String getDecryptError() {
        return decryptError;
    }

    public String getDecryptErrorDetails() {
        return decryptErrorDetails;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace());

        // The code attribute is written only for a non-empty error; TextUtils.isEmpty treats null
        // and "" alike.
        if (!TextUtils.isEmpty(decryptError)) {
            xml.attribute(CODE, decryptError);
        }

        xml.attribute(DECRYPTED, String.valueOf(decrypted));

        xml.rightAngleBracket();
        // Child values set through setValue, such as the DECRYPT_ERROR entry from add, come out as
        // nested elements, for example <DECRYPT_ERROR>details</DECRYPT_ERROR>.
        for (String name : getNames()) {
            xml.element(name, getValue(name));
        }

        xml.closeElement(getElementName());

        return xml;
    }

    public static void add(boolean decrypted, Message message, @Nullable String decryptError, @Nullable String decryptErrorDetails) {
        DecryptStatusExtension decryptExtension = new DecryptStatusExtension(ELEMENT_NAME, NAMESPACE, decrypted, decryptError, decryptErrorDetails);
        // Details are stored as a child value only when an error code is given, so a status
        // without an error has no children.
        if (decryptError != null) {
            decryptExtension.setValue(DECRYPT_ERROR, decryptErrorDetails);
        }
        message.addExtension(decryptExtension);
    }

    public static DecryptStatusExtension get(Message message) {
        return (DecryptStatusExtension) message.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static class Provider extends BodyExtensionProvider<DecryptStatusExtension> {
        private final Logger logger = LoggerFactory.getLogger(getClass());

        @Override
        protected DecryptStatusExtension createReturnExtension(String elementName, String namespace, Map<String, String> attributeMap, List<? extends ExtensionElement> childExtensions, String rawBody) {
            String code = attributeMap.get(CODE);
            // parseBoolean yields true only for "true" in any letter case, so a missing or other
            // attribute reads as not decrypted.
            boolean decrypted = Boolean.parseBoolean(attributeMap.get(DECRYPTED));
            // Child elements and rawBody are not carried over; the details argument is passed as
            // null.
            return new DecryptStatusExtension(ELEMENT_NAME, NAMESPACE, decrypted, code, null);
        }
    }
}
