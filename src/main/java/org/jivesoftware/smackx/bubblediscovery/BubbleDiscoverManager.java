/*
 * Sends an empty bubble-items query to a fixed address over the given connection and blocks until
 * the reply arrives.
 */
package org.jivesoftware.smackx.bubblediscovery;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class BubbleDiscoverManager {

    private String to;
    private XMPPConnection connection;

    public BubbleDiscoverManager(XMPPConnection connection, String to) {
        this.connection = connection;
        this.to = to;
    }

    public BubbleDiscoverItems discoverNodes() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, SmackException.NotLoggedInException {
        BubbleDiscoverItems request = new BubbleDiscoverItems();
        request.setTo(to);

        // The login check happens before sending, so no stanza goes out on an unauthenticated
        // connection.
        if(!connection.isAuthenticated()){
            throw new SmackException.NotLoggedInException();
        }

        // This throws XMPPErrorException for an error reply and NoResponseException if no reply
        // comes in time.
        BubbleDiscoverItems response = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
        return response;
    }

}
