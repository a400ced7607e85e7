package org.jivesoftware.smackx.blocking.element;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XEP-0191 unblock command: a set that removes the listed JIDs from the block list. Without any
 * item it unblocks everybody.
 */
public class UnblockContactsIQ extends IQ {

    public static final String ELEMENT = "unblock";
    public static final String NAMESPACE = BlockContactsIQ.NAMESPACE;

    private final List<String> mJids;

    /**
     * @param jids the JIDs to unblock; null or empty unblocks all
     */
    public UnblockContactsIQ(List<String> jids) {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
        mJids = jids != null ? new ArrayList<>(jids) : new ArrayList<String>();
    }

    /**
     * Empty when the command unblocks everybody.
     */
    public List<String> getJids() {
        return Collections.unmodifiableList(mJids);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        if (mJids.isEmpty()) {
            xml.setEmptyElement();
        } else {
            xml.rightAngleBracket();
            for (String jid : mJids) {
                xml.halfOpenElement("item").attribute("jid", jid).closeEmptyElement();
            }
        }
        return xml;
    }
}
