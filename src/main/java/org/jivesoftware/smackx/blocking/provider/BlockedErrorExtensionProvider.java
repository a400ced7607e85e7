/*
 * Maps the blocked error condition to a new BlockedErrorExtension; the element carries no
 * attributes or children, so nothing is read from it.
 */
package org.jivesoftware.smackx.blocking.provider;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.blocking.element.BlockedErrorExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the empty {@code <blocked xmlns='urn:xmpp:blocking:errors'/>} error condition.
 */
public class BlockedErrorExtensionProvider extends ExtensionElementProvider<BlockedErrorExtension> {

    @Override
    public BlockedErrorExtension parse(XmlPullParser parser, int initialDepth) {
        // Returns without moving the parser, since there is nothing inside the element to consume.
        return new BlockedErrorExtension();
    }
}
