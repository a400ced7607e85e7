/*
 * Turns a parsed blocklist element into a BlockListIQ holding the jid of each item, through the
 * shared item reader; a list with no items gives an empty result.
 */
package org.jivesoftware.smackx.blocking.provider;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.blocking.element.BlockListIQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses {@code <blocklist xmlns='urn:xmpp:blocking'>} with its items.
 */
public class BlockListIQProvider extends IQProvider<BlockListIQ> {

    @Override
    public BlockListIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        // The reader consumes events up to this element's end tag at initialDepth, so the parser
        // is left at the point the caller expects.
        return new BlockListIQ(BlockingItemsParser.parseItems(parser, initialDepth));
    }
}
