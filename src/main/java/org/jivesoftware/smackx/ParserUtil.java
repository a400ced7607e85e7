package org.jivesoftware.smackx;

import org.xmlpull.v1.XmlPullParser;

/**
 * Provider independent parsing utils
 * 
 *
 */
public class ParserUtil {

    /**
     * Constant for the "jid" (JabberID) attribute name
     */
    public static final String JID = "jid";

    /**
     * Extract the Jid attribute of XmlPullParser
     * 
     * @param xpp the XmlPullParser containing the jid attribute
     * @return the jid attribute. Can be null
     */
    public static String getJidAttribute(XmlPullParser xpp) {
        // Uses the default "jid" attribute name.
        return getJidAttribute(xpp, JID);
    }

    /**
     * Extract a jid attribute of XmlPullParser
     * 
     * @param xpp the XmlPullParser containing the jid attribute
     * @param attributeName the name of the jid attribute
     * @return the jid attribute. Can be null
     */
    public static String getJidAttribute(XmlPullParser xpp, String attributeName) {
        // Looks up the attribute with no namespace. A missing attribute gives null, which is
        // passed on to the caller as is.
        String jid = xpp.getAttributeValue("", attributeName);
        if (jid == null)
            return null;
        return jid;
    }
}
