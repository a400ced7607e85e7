/*
 * Runs the two halves of offline retrieval over one connection. getMessages sends an offline2 get
 * and returns the batch together with the remaining count. deleteMessages later removes handled
 * messages by their XEP-0013 nodes. Callers fetch, process, then delete, and repeat while
 * getRemaining is above 0. Both calls block until the server answers and throw on error replies or
 * timeouts.
 */
package com.brivirio.messenger.core.smack;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Offline message retrieval in batches. Messages are fetched with the server's offline2 request
 * ({@link BrivirioOfflineMessageRequest}), a batch at a time, and deleted afterwards by their
 * XEP-0013 nodes, so a message is only removed once it has been processed.
 */
public class CustomOfflineMessageManager {

    private final XMPPConnection mConnection;

    public CustomOfflineMessageManager(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * Fetches the next batch of at most max stored messages. They stay on the server until
     * {@link #deleteMessages(List)} is called with their nodes.
     *
     * @return the result, with the batch and the number of messages still stored after it
     */
    public BrivirioOfflineMessageRequest getMessages(int max)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        BrivirioOfflineMessageRequest request = BrivirioOfflineMessageRequest.createFetchRequest(max);
        // Blocks until the matching reply arrives; an error reply, or no reply at all, throws
        // instead of returning.
        IQ result = mConnection.createPacketCollectorAndSend(request).nextResultOrThrow();
        // Any other result, such as a bare result IQ, becomes an empty batch with remaining 0, so
        // a fetch loop stops instead of failing on a cast.
        if (result instanceof BrivirioOfflineMessageRequest) {
            return (BrivirioOfflineMessageRequest) result;
        }
        // A result without an offline2 child means nothing is stored.
        BrivirioOfflineMessageRequest empty = new BrivirioOfflineMessageRequest();
        empty.setType(IQ.Type.result);
        return empty;
    }

    /**
     * Deletes the stored messages with the given offline nodes (XEP-0013 remove). Each node is
     * sent once even if it is listed more than once; an empty list sends nothing.
     */
    public void deleteMessages(List<String> nodes)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        OfflineMessageRequest request = new OfflineMessageRequest();
        request.setType(IQ.Type.set);
        // LinkedHashSet drops repeats but keeps first-seen order, so the nodes [a, b, a] send two
        // remove items, a then b.
        for (String node : new LinkedHashSet<>(nodes)) {
            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(node);
            item.setAction("remove");
            request.addItem(item);
        }
        // Waits for the answer, so a rejected delete reaches the caller as an exception.
        mConnection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }
}
