/*
 * Represents a timestamp element that holds its time as a string in the value attribute, with no
 * children. toXML writes it as empty open and close tags, from pulls it off a stanza, and the
 * nested Provider, built on Smack's EmbeddedExtensionProvider, rebuilds it from the parsed
 * attribute map.
 */
package com.brivirio.messenger.core.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class TimestampExtension implements ExtensionElement {
    public static final String ELEMENT_NAME = "timestamp";
    public static final String NAMESPACE = "com:brivirio:message:info";
    public static final String TIME_KEY = "value";

    private String value;

    /**
     * Leaves value null, which getLongValue rejects with NumberFormatException.
     */
    public TimestampExtension() {
    }

    public TimestampExtension(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TimestampExtension from(Stanza packet) {
        return (TimestampExtension) packet.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    /**
     * Throws NumberFormatException when value is null or not a decimal long, e.g. "12.5"; "1700"
     * gives 1700L.
     */
    public long getLongValue() {
        return Long.parseLong(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT_NAME)
                .xmlnsAttribute(NAMESPACE)
                .attribute(TIME_KEY, value)
                .rightAngleBracket();

        xml.closeElement(ELEMENT_NAME);
        return xml;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends EmbeddedExtensionProvider<TimestampExtension> {
        @Override
        protected TimestampExtension createReturnExtension(String currentElement, String currentNamespace,
                                                           Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // A missing value attribute gives a null value.
            return new TimestampExtension(attributeMap.get(TIME_KEY));
        }
    }
}
