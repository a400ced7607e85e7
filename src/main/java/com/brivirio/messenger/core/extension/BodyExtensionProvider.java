/*
 * Parses an extension element generically. The final parse method collects the start tag's
 * namespace, name and attributes, then walks the element's content, handing each nested start tag
 * to Smack's PacketParserUtils and keeping text, until the element's own end tag. Subclasses
 * supply only createReturnExtension, which builds the typed result from these collected pieces.
 */
package com.brivirio.messenger.core.extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract base class for an extension provider which needs to provide the raw
 * body of the parsed extension, too.
 */
public abstract class BodyExtensionProvider<PE extends ExtensionElement> extends ExtensionElementProvider<PE> {
    @Override
    public final PE parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
            IOException, SmackException {
        // Read before the first parser.next() call, while the parser still sits on the element's
        // start tag; once the parser advances, name and attributes would belong to later events.
        String namespace = parser.getNamespace();
        String elementName = parser.getName();

        int attributesCount = parser.getAttributeCount();
        Map<String, String> attributes = new HashMap<>(attributesCount);
        for (int i = 0; i < attributesCount; i++) {
            attributes.put(parser.getAttributeName(i),
                    parser.getAttributeValue(i));
        }

        List<ExtensionElement> childElements = new ArrayList<>();
        String rawBody = null;

        outerloop: while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    PacketParserUtils.addExtensionElement(childElements, parser);
                    break;
                case XmlPullParser.TEXT:
                    // Each TEXT event overwrites rawBody, so with mixed content only the last text
                    // run survives; rawBody stays null if the element had no text.
                    rawBody = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    // End tags met at a deeper depth are passed over; only the closing tag at
                    // initialDepth ends the loop.
                    if (parser.getDepth() == initialDepth)
                        break outerloop;
                    break;
            }
        }

        return createReturnExtension(elementName, namespace, attributes,
                childElements, rawBody);
    }

    protected abstract PE createReturnExtension(String elementName,
                                                String namespace, Map<String, String> attributeMap,
                                                List<? extends ExtensionElement> childExtensions, String rawBody);
}
