package org.jivesoftware.smackx.blocking;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.blocking.element.BlockContactsIQ;
import org.jivesoftware.smackx.blocking.element.BlockListIQ;
import org.jivesoftware.smackx.blocking.element.UnblockContactsIQ;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Blocking command (XEP-0191) with plain string JIDs: reads the block list and blocks or unblocks
 * JIDs on the server. The server's pushes of changes made from the user's other resources are
 * acknowledged.
 */
public final class BlockingCommandManager extends Manager {

    private static final Map<XMPPConnection, BlockingCommandManager> INSTANCES = new WeakHashMap<>();

    /**
     * Returns the manager of this connection, creating it on the first call.
     */
    public static synchronized BlockingCommandManager getInstanceFor(XMPPConnection connection) {
        BlockingCommandManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new BlockingCommandManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private BlockingCommandManager(XMPPConnection connection) {
        super(connection);

        // Block list pushes (XEP-0191 section 3.3 and 3.4) must be answered with a result.
        connection.registerIQRequestHandler(new AbstractIqRequestHandler(BlockContactsIQ.ELEMENT,
                BlockContactsIQ.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                return IQ.createResultIQ(iqRequest);
            }
        });

        connection.registerIQRequestHandler(new AbstractIqRequestHandler(UnblockContactsIQ.ELEMENT,
                UnblockContactsIQ.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                return IQ.createResultIQ(iqRequest);
            }
        });
    }

    /**
     * Asks the server for the JIDs currently blocked.
     *
     * @return the blocked JIDs as the server lists them, never null
     */
    public List<String> getBlockList()
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException, InterruptedException {
        BlockListIQ request = new BlockListIQ();
        IQ result = connection().createPacketCollectorAndSend(request).nextResultOrThrow();
        if (result instanceof BlockListIQ) {
            return ((BlockListIQ) result).getBlockedJids();
        }
        // A result without a blocklist child lists nobody.
        return Collections.emptyList();
    }

    /**
     * Adds the JIDs to the block list.
     */
    public void blockContacts(List<String> jids)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException, InterruptedException {
        BlockContactsIQ request = new BlockContactsIQ(jids);
        connection().createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    /**
     * Removes the JIDs from the block list. Note that an empty list unblocks everybody, as the
     * protocol defines.
     */
    public void unblockContacts(List<String> jids)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException, InterruptedException {
        UnblockContactsIQ request = new UnblockContactsIQ(jids);
        connection().createPacketCollectorAndSend(request).nextResultOrThrow();
    }
}
