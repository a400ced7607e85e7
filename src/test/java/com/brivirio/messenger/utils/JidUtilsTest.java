/*
 * Checks JidUtils' mapping between user hashes, sub-chat ids and topics and their JIDs, in both
 * directions, on the server's domain.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.common.db.Contact;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The JIDs the app makes all lie on the one XMPP server: users on messenger.example, groups on its PubSub service. */
public class JidUtilsTest {

    @Test
    public void userAndSubChatJidsUseTheServersDomain() {
        Contact contact = new Contact();
        contact.setUserHash("abc123");
        assertEquals("abc123@messenger.example", JidUtils.jidFrom(contact));
        assertEquals("abc123@messenger.example", JidUtils.jidMember("group@pubsub.messenger.example/abc123"));
        // The id is joined to the user part with "_"; the next two lines split it off again.
        assertEquals("abc123_7@messenger.example", JidUtils.singleSubJid("abc123@messenger.example", "7"));
        assertEquals("abc123@messenger.example", JidUtils.singleJidWithoutId("abc123_7@messenger.example"));
        assertEquals("7", JidUtils.idFromSingleJid("abc123_7@messenger.example"));
    }

    @Test
    public void topicJidLeadsToItsGroupOnThePubSubService() {
        assertEquals("g1@pubsub.messenger.example", JidUtils.findMain("g1_t9@pubsub.messenger.example"));
        // A group JID with no topic suffix has no main group, so findMain gives null.
        assertNull(JidUtils.findMain("g1@pubsub.messenger.example"));
    }
}
