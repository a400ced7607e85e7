package org.jivesoftware.smackx.blocking.provider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the {@code <item jid='...'/>} children shared by the three blocking IQs.
 */
final class BlockingItemsParser {

    private BlockingItemsParser() {
    }

    /**
     * Collects the jid of every item up to the end tag of the element at initialDepth. Items
     * without a jid are skipped.
     */
    static List<String> parseItems(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        List<String> jids = new ArrayList<>();
        outerloop:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("item".equals(parser.getName())) {
                        String jid = parser.getAttributeValue("", "jid");
                        if (jid != null) {
                            jids.add(jid);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == initialDepth) {
                        break outerloop;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break outerloop;
                default:
                    break;
            }
        }
        return jids;
    }
}
