/*
 * Maps group chats onto XMPP publish-subscribe leaf nodes, one node per group uid. Outgoing
 * messages are serialized whole into payload items and published to the node. Incoming event
 * stanzas reach processPacket, which this manager registers as the client's custom stanza
 * listener; their items are parsed back into Message objects, rewritten to look like room messages
 * and handed to registered listeners. Membership is stored as node affiliations (owner as admin,
 * publisher as member, none as removed), and group metadata lives in a custom configuration field.
 * Each remote call first checks authentication and resolves the node through getGroupNode, and
 * Smack failures are logged and wrapped in PubSubGroupChatException.
 */
package com.brivirio.messenger.core.manager.pubsub;

import android.text.TextUtils;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.GroupRole;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.GroupMemberInfo;
import com.brivirio.messenger.core.manager.BaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.Affiliation;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ExtendedAffiliation;
import org.jivesoftware.smackx.pubsub.ExtendedAffiliationProvider;
import org.jivesoftware.smackx.pubsub.ExtendedAffiliationsProvider;
import org.jivesoftware.smackx.pubsub.ExtendedNode;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.PublishModel;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.jivesoftware.smackx.shim.packet.Header;
import org.jivesoftware.smackx.shim.packet.HeadersExtension;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Creating an instance has side effects: it hooks into the shared XMPP client as its custom stanza
 * listener and adds parsers to Smack's process-wide provider registry.
 */
public class PubSubGroupChatManager extends BaseManager implements StanzaListener {

    private Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());

    /**
     * Copy-on-write set, so processPacket can iterate while listeners are added or removed on
     * other threads without a ConcurrentModificationException; set semantics mean a listener added
     * twice is notified once.
     */
    private final Set<PubSubGroupChatMessageListener> listeners = new CopyOnWriteArraySet<>();

    public PubSubGroupChatManager(CoreService coreService) {
        super(coreService);
        // After this call, stanzas the client routes to its custom listener arrive in
        // processPacket.
        mXmppClient.setCustomStanzaListener(this);
        // Both providers are needed for the affiliation lists that getGroupMembers fetches through
        // ExtendedNode to be parsed into ExtendedAffiliation objects. They are bound to the
        // element name and the basic pubsub namespace for the whole process, not only for this
        // client.
        ProviderManager.addExtensionProvider("affiliations", PubSubNamespace.BASIC.getXmlns(), new ExtendedAffiliationsProvider());
        ProviderManager.addExtensionProvider("affiliation", PubSubNamespace.BASIC.getXmlns(), new ExtendedAffiliationProvider());
    }

    @Override
    public void allManagersCreated() {

    }

    /**
     * The sender must equal the pubsub service address exactly; a from value that carries a
     * resource or a different host returns false, and so does a null from.
     */
    public static boolean isMessageFromPubSub(Message stanza) {
        return "pubsub.messenger.example".equals(stanza.getFrom());
    }

    /**
     * Rewrites the message in place so group messages have the same shape as multi-user-chat
     * messages: the room is the message's to value and the occupant nickname is the local part of
     * the sender. The to value is then the current user's JID, built from settings, so this works
     * while disconnected. Example: from "alice@host/res" and to "group42" give from
     * "group42/alice".
     */
    public void convertMessageToMUCFormat(final Message message) {
        String pubSubFrom = message.getFrom();
        String pubSubTo = message.getTo();
        // Only the text before the first @ is kept. A sender with no @ is used whole as the
        // nickname, and a null sender throws here.
        String[] fromParts = pubSubFrom.split("@");
        String resultFrom = pubSubTo + "/" + fromParts[0];

        message.setFrom(resultFrom);
        message.setTo(getCurrentUserJidWithoutConnection());

        logger.debug("convertMessageToMUCFormat \npubSubFrom {} pubSubTo {} \nresultFrom {}", pubSubFrom, pubSubTo, resultFrom);
    }

    /**
     * Precondition: the stanza carries a pubsub event whose event is an items extension;
     * processPacket checks this with isPubSub before calling. Each item must be a PayloadItem
     * whose payload is a full serialized message, as sendMessage publishes. Each parsed message is
     * rewritten by convertMessageToMUCFormat, so the list can be shorter than the item count, or
     * empty.
     */
    public List<Message> getMessagesFromPubSub(Stanza packet) {
        List<Message> result = new ArrayList<>();
        EventElement event = (EventElement) packet.getExtension(
                "event", PubSubNamespace.EVENT.getXmlns());

        ItemsExtension itemElem = (ItemsExtension) event.getEvent();
        ItemPublishEvent itemPublishEvent =
                new ItemPublishEvent(
                        itemElem.getNode(),
                        itemElem.getItems(),
                        getSubscriptionIds(packet),
                        DelayInformationManager.getDelayTimestamp(packet));

        // Items are handled one at a time. A parse failure is logged with the raw XML and skipped,
        // so one bad item does not drop the other items in the event.
        for (Object publishedItem : itemPublishEvent.getItems()) {
            PayloadItem item = (PayloadItem) publishedItem;

            // The payload XML is the message stanza that sendMessage embedded, so it is parsed
            // again with Smack's message parser rather than read as custom data.
            String stringMessage = item.getPayload().toXML().toString();
            try {

                XmlPullParser parser = PacketParserUtils.getParserFor(stringMessage);
                Message message = PacketParserUtils.parseMessage(parser);
                convertMessageToMUCFormat(message);
                result.add(message);
            } catch (XmlPullParserException e) {
                logger.error("PUBSUB: Error parsing incoming message: " + stringMessage, e);

            } catch (IOException e) {
                logger.error("PUBSUB: Error parsing incoming message: " + stringMessage, e);
            } catch (SmackException e) {
                logger.error("PUBSUB: Error parsing incoming message: " + stringMessage, e);
            }
        }

        return result;
    }

    /**
     * Acts only on Message stanzas that carry a pubsub event and come from the pubsub service;
     * every other stanza passes through untouched.
     */
    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        packet.getStanzaId();

        if (isPubSub(packet) && packet instanceof Message && isMessageFromPubSub((Message) packet)) {

            List<Message> messages = getMessagesFromPubSub(packet);
            // Delivery goes listener by listener, each receiving all messages in order. An
            // exception thrown by a listener is not caught, so it stops delivery to the listeners
            // after it.
            for (PubSubGroupChatMessageListener listener : listeners) {
                for (Message message : messages) {
                    listener.onMessageReceived(message);
                }
            }
        }
    }

    /**
     * Checks for the same event extension, by element name and pubsub#event namespace, that
     * getMessagesFromPubSub later casts and reads.
     */
    public static boolean isPubSub(Stanza packet) {
        return packet.hasExtension("event", "http://jabber.org/protocol/pubsub#event");
    }

    /**
     * Collects the values of the SHIM headers in order. When the stanza has no headers extension
     * it returns null rather than an empty list.
     */
    private static List<String> getSubscriptionIds(Stanza packet) {
        List<String> subscriptionIds = null;
        HeadersExtension headers = (HeadersExtension)
                packet.getExtension("headers", "http://jabber.org/protocol/shim");
        if (headers != null) {
            subscriptionIds = new ArrayList<>(headers.getHeaders().size());
            for (Header header : headers.getHeaders()) {
                subscriptionIds.add(header.getValue());
            }
        }
        return subscriptionIds;
    }

    /**
     * Create group.
     *
     * @param uid      Unique id of group(MUST be unique).
     */
    public LeafNode createGroup(String uid, String metadata) throws PubSubGroupChatException {
        // Two separate server requests in order: the node is created first, then the creator is
        // added as owner through an affiliation change. If the second request fails, the node
        // already exists and the exception still reaches the caller.
        LeafNode leafNode = createGroupNode(uid, metadata);
        addGroupOwners(uid, Arrays.asList(getCurrentUserJid()));
        return leafNode;
    }

    /**
     * Delete group.
     *
     * @param uid Unique id of group(MUST be unique).
     */
    public void deleteGroup(String uid) throws PubSubGroupChatException, PubSubGroupChatNotFoundException {
        try {
            mXmppClient.throwIfNotAuthenticated();
            logger.debug("deleteGroup group {}", uid);

            // Looking the node up first turns a missing group into
            // PubSubGroupChatNotFoundException, because getGroupNode returns null for
            // item-not-found instead of throwing.
            LeafNode leafNode = getGroupNode(uid);
            if (leafNode == null) {
                throw new PubSubGroupChatNotFoundException(uid);
            }

            getPubSubManager().deleteNode(uid);
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error deleting node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error deleting node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error deleting node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error deleting node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        }
    }

    /**
     * Only resolves the node through getGroupNode and sends no subscribe request. A missing node
     * returns null, so this method returns without error in that case.
     */
    public void joinGroup(String uid) throws PubSubGroupChatException {
        getGroupNode(uid);
    }

    /**
     * Leave group.
     *
     * @param uid Unique id of group(MUST be unique).
     */
    public void leaveGroup(String uid) throws PubSubGroupChatException, PubSubGroupChatNotFoundException {
        try {
            mXmppClient.throwIfNotAuthenticated();
            logger.debug("leave group {}", uid);

            // Same null check as deleteGroup; a missing group is thrown as
            // PubSubGroupChatNotFoundException before any unsubscribe request for the current
            // user's JID is sent.
            LeafNode leafNode = getGroupNode(uid);
            if (leafNode == null) {
                throw new PubSubGroupChatNotFoundException(uid);
            }

            leafNode.unsubscribe(getCurrentUserJid());
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error leaving group '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            // Only a missing response is rethrown. Server errors, a lost connection and a
            // logged-out state are logged here, and leaveGroup then returns normally.
            logger.error("PUBSUB: Error leaving group '" + uid, e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error leaving group '" + uid, e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error leaving group '" + uid, e);
        }
    }

    /**
     * Owner affiliation is what getGroupMembers maps back to GroupRole.ADMIN.
     */
    public void addGroupOwners(String uid, List<String> userJIds) throws PubSubGroupChatException {
        logger.debug("addGroupOwners group {} jids {}", uid, TextUtils.join(",", userJIds));
        modifyGroupAffiliations(uid, userJIds, Affiliation.Type.owner);
    }

    /**
     * Publisher affiliation maps back to GroupRole.MEMBER, and the publishers publish model set at
     * creation lets these members post.
     */
    public void addGroupMembers(String uid, List<String> userJIds) throws PubSubGroupChatException {
        logger.debug("addGroupMembers group {} jids {}", uid, TextUtils.join(",", userJIds));
        modifyGroupAffiliations(uid, userJIds, Affiliation.Type.publisher);
    }

    /**
     * Affiliation none takes the JIDs out of the node's whitelist of affiliated users.
     */
    public void removeGroupMembers(String uid, List<String> userJIds) throws PubSubGroupChatException {
        logger.debug("removeGroupMembers group {} jids {}", uid, TextUtils.join(",", userJIds));
        modifyGroupAffiliations(uid, userJIds, Affiliation.Type.none);
    }

    /**
     * Reads the node's affiliation list through ExtendedNode, which relies on the providers
     * registered in the constructor, and turns each entry into a GroupMemberInfo with its JID and
     * role.
     */
    public List<GroupMemberInfo> getGroupMembers(String uid) throws PubSubGroupChatException {
        logger.debug("getGroupMembers group {}", uid);

        try {
            mXmppClient.throwIfNotAuthenticated();

            LeafNode leafNode = getGroupNode(uid);
            ExtendedNode extendedNode = new ExtendedNode(leafNode);
            List<ExtendedAffiliation> affiliations = extendedNode.getAffiliations();

            List<GroupMemberInfo> result = new ArrayList<>();
            for (ExtendedAffiliation affiliation : affiliations) {
                logger.debug("getGroupMembers group {} userJid {} userTpe {}", uid, affiliation.getJid(), affiliation.getType());

                // Only publisher and owner are mapped. Any other affiliation type leaves the role
                // null, and that entry is still added to the result.
                GroupRole role = null;
                switch (affiliation.getType()) {
                    case publisher:
                        role = GroupRole.MEMBER;
                        break;
                    case owner:
                        role = GroupRole.ADMIN;
                        break;
                }

                GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                groupMemberInfo.setJid(affiliation.getJid());
                groupMemberInfo.setGroupRole(role);
                result.add(groupMemberInfo);
            }

            return result;
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error getting affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error getting affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error getting affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (InterruptedException e) {
            logger.error("PUBSUB: Error getting affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error getting affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        }
    }

    /**
     * Builds one affiliation entry per JID, all with the same type and the owner namespace, so the
     * whole list is sent in a single change rather than one request per user.
     */
    public void modifyGroupAffiliations(String uid, List<String> userJIds, Affiliation.Type affiliationType) throws PubSubGroupChatException {
        ArrayList<ExtendedAffiliation> affiliations = new ArrayList<>();
        for (String jid : userJIds) {
            affiliations.add(new ExtendedAffiliation(jid, uid, affiliationType, PubSubNamespace.OWNER));
        }

        modifyGroupAffiliations(uid, affiliations);
    }

    /**
     * Shared by the add-owner, add-member and remove-member paths. The change is sent as an owner
     * operation in the current user's name, so it goes through only if the server accepts that
     * user as owner of the node.
     */
    private void modifyGroupAffiliations(String uid, List<ExtendedAffiliation> affiliations) throws PubSubGroupChatException {
        try {
            mXmppClient.throwIfNotAuthenticated();
            LeafNode leafNode = getGroupNode(uid);
            ExtendedNode extendedNode = new ExtendedNode(leafNode);
            extendedNode.modifyAffiliationsAsOwner(getCurrentUserJid(), affiliations);
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error modifying affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error modifying affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error modifying affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (InterruptedException e) {
            logger.error("PUBSUB: Error modifying affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error modifying affiliations for node '" + uid, e);
            throw new PubSubGroupChatException(e);
        }
    }

    public void sendMessage(String uid, Message message) throws PubSubGroupChatException, PubSubGroupChatNotFoundException {
        // The whole message stanza is stored as XML inside a payload element named message in the
        // pubsub:groupchat namespace; getMessagesFromPubSub parses this text back into a Message
        // on receipt.
        SimplePayload payload = new SimplePayload("message", "pubsub:groupchat", message.toXML().toString());
        // The item id joins the stanza id and the current milliseconds, for example stanza id "a1"
        // at time 1234 gives "a1/1234". Sends of the same stanza in different milliseconds
        // therefore get distinct item ids.
        PayloadItem item = new PayloadItem<>(message.getStanzaId() + "/" + System.currentTimeMillis(), payload);
        try {
            mXmppClient.throwIfNotAuthenticated();
            LeafNode leafNode = getGroupNode(uid);
            if (leafNode == null) {
                throw new PubSubGroupChatNotFoundException(uid);
            }

            leafNode.send(item);
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error sending item to node '" + uid + "': " + message.toXML().toString(), e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error sending item to node '" + uid + "': " + message.toXML().toString(), e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error sending item to node '" + uid + "': " + message.toXML().toString(), e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error sending item to node '" + uid + "': " + message.toXML().toString(), e);
            throw new PubSubGroupChatException(e);
        }
    }

    /**
     * Add the message listener
     *
     * @param messageListener the listener to add
     */
    public void addMessageListener(PubSubGroupChatMessageListener messageListener) {
        // A null listener is ignored. An existing listener is not added twice.
        if (messageListener != null) {
            listeners.add(messageListener);
        }
    }

    /**
     * Remove the message listener
     *
     * @param messageListener the listener to remove
     */
    public void removeMessageListener(PubSubGroupChatMessageListener messageListener) {
        // Removing a listener that was never added, or null, leaves the set unchanged.
        listeners.remove(messageListener);
    }

    private String getCurrentUserJid() {
        return mXmppClient.getCurrentUserJid();
    }

    /**
     * Builds the JID from the user hash stored in settings and the fixed messenger domain instead
     * of asking the client, so incoming items can be rewritten without a live connection.
     */
    private String getCurrentUserJidWithoutConnection() {
        String userHash = mSettingsHelperPref.getSetting("my_hash", "");
        String jid = userHash + "@messenger.example";
        return jid;
    }

    private PubSubManager getPubSubManager() {
        return mXmppClient.getPubSubManager();
    }

    /**
     * Configuration for a new group node. Whitelist access limits the node to affiliated users,
     * and only publishers may post. Payloads come with notifications, and retractions are
     * notified. Items are not kept, notifications use the normal message type, and the last item
     * is never sent on subscribe. The caller's metadata goes in the custom pubsub#metadata field,
     * which getGroupMetadata reads back.
     */
    private static ConfigureForm groupNodeConfigurationForm(String metadata) {
        ConfigureForm form = new ConfigureForm(DataForm.Type.submit);
        form.setAccessModel(AccessModel.whitelist);
        form.setPublishModel(PublishModel.publishers);
        form.setDeliverPayloads(true);
        form.setNotifyRetract(true);
        form.setPersistentItems(false);

        FormField notificationTypeField = new FormField("pubsub#notification_type");
        notificationTypeField.addValue("normal");
        form.addField(notificationTypeField);

        FormField nodeSendLastPublishedItem = new FormField("pubsub#send_last_published_item");//never
        nodeSendLastPublishedItem.addValue("never");
        form.addField(nodeSendLastPublishedItem);

        FormField nodeMetadata = new FormField("pubsub#metadata");
        nodeMetadata.addValue(metadata);
        form.addField(nodeMetadata);

        return form;
    }

    /**
     * Reads metadata from the node's disco#info reply. Unlike deleteGroup, it reports a missing
     * node as a PubSubGroupChatException whose cause is PubSubGroupChatNotFoundException.
     */
    public String getGroupMetadata(String uid) throws PubSubGroupChatException {
        try {
            mXmppClient.throwIfNotAuthenticated();
            LeafNode leafNode = getGroupNode(uid);
            if (leafNode == null) {
                throw new PubSubGroupChatException(new PubSubGroupChatNotFoundException(uid));
            }
            DiscoverInfo discoveryResponse = leafNode.discoverInfo();
            List<ExtensionElement> extensionElementsList = discoveryResponse.getExtensions();

            String metadata = null;
            // Returns the first value of pubsub#metadata from the first data form of type form
            // that contains it. It returns null when no form carries that field.
            for (ExtensionElement extensionElement : extensionElementsList) {
                if (extensionElement instanceof DataForm) {
                    if (((DataForm) extensionElement).getType() == DataForm.Type.form) {
                        DataForm extDataForm = (DataForm) extensionElement;
                        FormField metadataField = extDataForm.getField("pubsub#metadata");
                        if (metadataField != null && metadataField.getValues() != null) {
                            metadata = metadataField.getValues().get(0);
                            return metadata;
                        }
                    }
                }
            }
            return metadata;
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error getting metadata from node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error getting metadata from node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error getting metadata from node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error getting metadata from node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        }
    }

    /**
     * Submits a configuration form that carries only the metadata field. A missing node is wrapped
     * as a not-found cause, as in getGroupMetadata.
     */
    public void setGroupMetadata(String uid, String metadata) throws PubSubGroupChatException {
        try {
            mXmppClient.throwIfNotAuthenticated();
            ConfigureForm form = new ConfigureForm(DataForm.Type.submit);
            FormField nodeMetadata = new FormField("pubsub#metadata");
            nodeMetadata.addValue(metadata);
            form.addField(nodeMetadata);
            LeafNode leafNode = getGroupNode(uid);
            if (leafNode == null) {
                throw new PubSubGroupChatException(new PubSubGroupChatNotFoundException(uid));
            }
            leafNode.sendConfigurationForm(form);
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error setting metadata for node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error setting metadata for node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error setting metadata for node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error setting metadata for node '" + uid + "'", e);
            throw new PubSubGroupChatException(e);
        }
    }

    /**
     * Creates the node with the uid as its name and the group configuration form. A uid already in
     * use makes the server reject the request, which reaches the caller as a wrapped
     * XMPPErrorException.
     */
    private LeafNode createGroupNode(String uid, String metadata) throws PubSubGroupChatException {
        LeafNode myNode;
        try {
            mXmppClient.throwIfNotAuthenticated();
            myNode = (LeafNode) getPubSubManager().createNode(uid, groupNodeConfigurationForm(metadata));
        } catch (SmackException.NoResponseException e) {
            logger.error("PUBSUB: Error creating new node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            logger.error("PUBSUB: Error creating new node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error creating new node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error creating new node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        }

        return myNode;
    }

    /**
     * Central node lookup for every group operation. It returns null only for the item-not-found
     * case below; every other failure is logged and wrapped. Callers treat null differently:
     * deleteGroup, leaveGroup and sendMessage throw PubSubGroupChatNotFoundException, the metadata
     * methods wrap it, and joinGroup ignores it.
     */
    private LeafNode getGroupNode(String uid) throws PubSubGroupChatException {
        try {
            mXmppClient.throwIfNotAuthenticated();
            return (LeafNode) getPubSubManager().getNode(uid);
        } catch (SmackException.NoResponseException e) {
            logger.info("PUBSUB: Error getting node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        } catch (XMPPException.XMPPErrorException e) {
            // A missing node is reported as null instead of an error
            if (e.getMessage().contains("item-not-found")) {
                return null;
            }

            logger.error("PUBSUB: Error getting node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotConnectedException e) {
            logger.error("PUBSUB: Error getting node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("PUBSUB: Error getting node '" + uid + "': ", e);
            throw new PubSubGroupChatException(e);
        }
    }
}
