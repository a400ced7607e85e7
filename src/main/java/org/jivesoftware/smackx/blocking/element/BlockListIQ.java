package org.jivesoftware.smackx.blocking.element;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XEP-0191 block list: an empty get asks the server for the list, the result carries one
 * {@code <item jid='...'/>} per blocked JID.
 */
public class BlockListIQ extends IQ {

    public static final String ELEMENT = "blocklist";
    public static final String NAMESPACE = BlockContactsIQ.NAMESPACE;

    private final List<String> mJids;

    /**
     * @param jids the blocked JIDs, or null for a request
     */
    public BlockListIQ(List<String> jids) {
        super(ELEMENT, NAMESPACE);
        mJids = jids != null ? new ArrayList<>(jids) : new ArrayList<String>();
    }

    /**
     * A get request for the block list.
     */
    public BlockListIQ() {
        this(null);
        setType(Type.get);
    }

    /**
     * Never null; empty in a request or when nothing is blocked.
     */
    public List<String> getBlockedJids() {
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
