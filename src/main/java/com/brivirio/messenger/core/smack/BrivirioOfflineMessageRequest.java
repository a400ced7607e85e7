/*
 * IQ used in both directions of the batched offline fetch. createFetchRequest builds the outgoing
 * get with its max, and the provider fills incoming results through setRemaining and addMessage.
 * When the IQ is sent, getIQChildElementBuilder writes remaining for results or max for other
 * types. It then either closes the element empty or appends each message as a child. The message
 * list belongs to the IQ and is handed out read-only.
 */
package com.brivirio.messenger.core.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IQ of the server's batched offline fetch ({@value #ELEMENT} in {@value #NAMESPACE}).
 * <p>
 * The request is a get that asks for at most {@code max} stored messages:
 * {@code <offline2 xmlns='http://jabber.org/protocol/offline2' max='30'/>}.
 * The result carries that batch as {@code <message/>} children, each with its XEP-0013 offline
 * info (the node used to delete it later), and tells in {@code remaining} how many messages are
 * still stored after this batch:
 * {@code <offline2 xmlns='...' remaining='12'><message ...>...</message>...</offline2>}.
 */
public class BrivirioOfflineMessageRequest extends IQ {

    public static final String ELEMENT = "offline2";
    public static final String NAMESPACE = "http://jabber.org/protocol/offline2";

    private static final String ATTR_MAX = "max";
    private static final String ATTR_REMAINING = "remaining";

    private int mMax;
    private int mRemaining;
    /**
     * Filled only through addMessage, one entry per parsed message, in arrival order.
     */
    private final List<Message> mMessages = new ArrayList<>();

    public BrivirioOfflineMessageRequest() {
        super(ELEMENT, NAMESPACE);
    }

    /**
     * Creates the get request for a batch of at most max messages.
     */
    public static BrivirioOfflineMessageRequest createFetchRequest(int max) {
        BrivirioOfflineMessageRequest request = new BrivirioOfflineMessageRequest();
        // The type must be get, so that the builder writes max rather than remaining.
        request.setType(Type.get);
        request.setMax(max);
        return request;
    }

    /**
     * Largest batch asked for; 0 when not set (results do not carry it).
     */
    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
    }

    /**
     * Messages still stored on the server after this batch; 0 when all are fetched.
     */
    public int getRemaining() {
        return mRemaining;
    }

    public void setRemaining(int remaining) {
        mRemaining = remaining;
    }

    /**
     * The batch of messages carried by a result, in server order. Never null.
     */
    public List<Message> getMessages() {
        // A read-only view, not a copy: later addMessage calls show up in it, and callers cannot
        // change it.
        return Collections.unmodifiableList(mMessages);
    }

    public void addMessage(Message message) {
        mMessages.add(message);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Results always write remaining, even when it is 0. Other types write max only when it is
        // above 0, so createFetchRequest(0) sends no max attribute at all.
        if (getType() == Type.result) {
            xml.attribute(ATTR_REMAINING, mRemaining);
        } else if (mMax > 0) {
            xml.attribute(ATTR_MAX, mMax);
        }
        // For example, a get with max 30 and no messages ends up as <offline2 xmlns='...'
        // max='30'/>. With messages, the tag is closed with > and each message's own XML follows
        // as a child.
        if (mMessages.isEmpty()) {
            xml.setEmptyElement();
        } else {
            xml.rightAngleBracket();
            for (Message message : mMessages) {
                xml.append(message.toXML());
            }
        }
        return xml;
    }
}
