/*
 * Turns a parsed unblock element into an UnblockContactsIQ with the jid of each item; zero items
 * gives an empty list, which the IQ writes back as an empty element.
 */
package org.jivesoftware.smackx.blocking.provider;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.blocking.element.UnblockContactsIQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses {@code <unblock xmlns='urn:xmpp:blocking'>}; without items it means "unblock all".
 */
public class UnblockContactsIQProvider extends IQProvider<UnblockContactsIQ> {

    @Override
    public UnblockContactsIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        // Items without a jid attribute are dropped, so an unblock whose items all lack a jid
        // parses the same as one with no items.
        return new UnblockContactsIQ(BlockingItemsParser.parseItems(parser, initialDepth));
    }
}
