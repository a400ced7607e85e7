package org.jivesoftware.smackx.blocking.element;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XEP-0191 block command: a set that adds the listed JIDs to the block list. The server also
 * pushes it to the user's other resources.
 */
public class BlockContactsIQ extends IQ {

    public static final String ELEMENT = "block";
    public static final String NAMESPACE = "urn:xmpp:blocking";

    private final List<String> mJids;

    public BlockContactsIQ(List<String> jids) {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
        mJids = jids != null ? new ArrayList<>(jids) : new ArrayList<String>();
    }

    public List<String> getJids() {
        return Collections.unmodifiableList(mJids);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        for (String jid : mJids) {
            xml.halfOpenElement("item").attribute("jid", jid).closeEmptyElement();
        }
        return xml;
    }
}
