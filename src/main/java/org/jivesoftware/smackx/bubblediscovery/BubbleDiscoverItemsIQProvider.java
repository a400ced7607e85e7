/*
 * Builds a BubbleDiscoverItems from a query element. It reads the node attribute of the current
 * start tag, then walks parser events until the closing query tag. Along the way it turns each
 * item element and its topic children into an Item.
 */
package org.jivesoftware.smackx.bubblediscovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BubbleDiscoverItemsIQProvider extends IQProvider<BubbleDiscoverItems> {
    @Override
    public BubbleDiscoverItems parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
        BubbleDiscoverItems items = new BubbleDiscoverItems();
        boolean done = false;

        String mainNode = "";
        // A new list is created at each item start tag, so items never share a sub node list.
        List<String> subNodes = new ArrayList<>();

        items.setNode(parser.getAttributeValue("", "node"));

        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                mainNode = parser.getAttributeValue("", "node");
                subNodes = new ArrayList<>();
            }else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // The Item is added on the end tag so that all nested topics are collected first,
                // e.g. item node "a" with topics "x" and "y" gives Item("a", [x, y]).
                items.addItem(new BubbleDiscoverItems.Item(mainNode, subNodes));
            }else if (eventType == XmlPullParser.START_TAG && "topic".equals(parser.getName())) {
                subNodes.add(parser.getAttributeValue("", "topic"));
            }else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                done = true;
            }
        }

        return items;
    }
}
