/*
 * Turns an offline2 IQ child into a BrivirioOfflineMessageRequest. It reads the remaining and max
 * attributes from the start tag, then walks the children. Each message is collected through
 * Smack's message parser, and anything else is skipped. The loop ends on the offline2 end tag,
 * leaving the parser where Smack expects it after an IQ child.
 */
package com.brivirio.messenger.core.smack;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.ParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses {@link BrivirioOfflineMessageRequest}: the remaining count and every embedded message,
 * with all extensions the registered providers know (among them the offline info).
 */
public class BrivirioOfflineMessageRequestIQProvider extends IQProvider<BrivirioOfflineMessageRequest> {

    @Override
    public BrivirioOfflineMessageRequest parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        BrivirioOfflineMessageRequest request = new BrivirioOfflineMessageRequest();
        // Absent attributes read as 0, so a result without remaining counts as nothing left and
        // ends a batch loop.
        request.setRemaining(ParserUtils.getIntegerAttribute(parser, "remaining", 0));
        request.setMax(ParserUtils.getIntegerAttribute(parser, "max", 0));

        outerloop:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("message".equals(parser.getName())) {
                        // parseMessage consumes the whole message subtree, extensions included, so
                        // the next event belongs to the following sibling.
                        request.addMessage(PacketParserUtils.parseMessage(parser));
                    } else {
                        // Unknown children are skipped whole.
                        ParserUtils.forwardToEndTagOfDepth(parser, parser.getDepth());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the closing tag at initialDepth, which is offline2's own, ends parsing;
                    // end tags of deeper elements are passed over.
                    if (parser.getDepth() == initialDepth) {
                        break outerloop;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Parsing also stops at the end of input and returns whatever was read, rather
                    // than looping forever.
                    break outerloop;
                default:
                    break;
            }
        }
        return request;
    }
}
