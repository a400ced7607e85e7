/*
 * Tracks and publishes user activity over XMPP: the local user's online presence, contacts'
 * presence and last-activity times, typing and uploading indicators in both directions, and
 * "displayed" and attachment-opened receipts for incoming messages. allManagersCreated must run
 * before anything else, because it resolves the collaborating managers and the Handler that the
 * other methods use. onConnected then registers the roster listener and re-sends receipts that are
 * still pending. Most network work is posted to the core service's connection thread with a job
 * priority. Typing state from peers is held in mTypingMap until onTimerWithDivider expires it, and
 * displayed receipts pass through a subject that groups them per contact and batches them before
 * sending.
 */
package com.brivirio.messenger.core.manager;

import android.os.Handler;
import android.util.Pair;

import androidx.collection.LongSparseArray;

import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.activity.UserTypeData;
import com.brivirio.messenger.core.activity.UserTypeSateEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.extension.SingleChatThemeExtension;
import com.brivirio.messenger.core.extension.TimestampExtension;
import com.brivirio.messenger.core.extension.UploadingStateExtension;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatException;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatNotFoundException;
import com.brivirio.messenger.core.smack.CustomPresence;
import com.brivirio.messenger.module.widget.BrivirioWidgetProvider;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.UserHashUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observables.GroupedObservable;
import io.reactivex.subjects.PublishSubject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;

/**
 * Implements RosterListener so that presence stanzas from roster contacts update each contact's
 * online flag and last-online time through presenceChanged.
 */
public class ActivityManager extends BaseManager implements RosterListener {


    /**
     * Debounce in milliseconds for non-immediate status changes. If the status goes offline and
     * then back online within 2000 ms, the second call cancels the pending post. The runnable
     * reads mPreviousStatus only when it runs, so only the latest value is sent.
     */
    private static final long STATUS_SEND_DELAY = 2000;

    // 3 sec
    public static final int INTERVAL_TYPE_STATUS_SENT = 3000;
    /**
     * Minimum gap in milliseconds between repeated "sending" uploading-state stanzas for one
     * bubble, enforced in sendUploadingStateIfNeed.
     */
    public static final long UPLOADING_STATE_DELAY = 3000;
    //  key is contactUserHash, and value is Pair - Date of last activity and userTypeData
    private final HashMap<String, Pair<Long, UserTypeData>> mTypingMap = new HashMap<>();
    /**
     * Keyed by bubble id; the value is the wall-clock time in milliseconds when the last
     * uploading-state stanza was sent for that bubble.
     */
    private final LongSparseArray<Long> mMySendingMap = new LongSparseArray<>();
    /**
     * Carries pairs of a contact user hash and an incoming message whose displayed receipt should
     * go out. The pipeline built in allManagersCreated consumes it.
     */
    private final PublishSubject<Pair<String, Message>> mSendDisplayedStatusSubject = PublishSubject.create();

    private ConnectionManager mConnectionManager;
    private ContactsManager mContactsManager;
    private BubbleManager mBubbleManager;
    private ProfileManager mProfileManager;
    private MessageManager mMessageManager;
    private SystemAttachmentManager mSystemAttachmentManager;
    private MessageDao mMessageDao;
    private PubSubGroupChatManager mPubSubGroupChatManager;
    private Handler mHandler;
    /**
     * Last status requested by the caller. It is volatile because callers write it and
     * mOnlineStatusRunnable reads it later on the handler's thread.
     */
    private volatile boolean mPreviousStatus;
    /**
     * Sends whatever mPreviousStatus holds at run time rather than a value captured at post time,
     * so repeated posts collapse to the newest status.
     */
    private Runnable mOnlineStatusRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("Change online status runnable");
            sendOnlineStatus(mPreviousStatus);
        }
    };


    public ActivityManager(CoreService coreService) {
        super(coreService);
    }

    /**
     * Resolves dependencies once all managers exist. The no-argument Handler binds to the Looper
     * of the calling thread, so the online-status runnable runs on that thread.
     */
    @Override
    public void allManagersCreated() {
        mContactsManager = mCoreService.getContactsManager();
        mBubbleManager = mCoreService.getBubbleManager();
        mProfileManager = mCoreService.getProfileManager();
        mConnectionManager = mCoreService.getConnectionManager();
        mMessageManager = mCoreService.getMessageManager();
        mSystemAttachmentManager = mCoreService.getSystemAttachmentManager();
        mMessageDao = mCoreService.getDaoSession().getMessageDao();
        mPubSubGroupChatManager = mCoreService.getPubSubGroupChatManager();
        mHandler = new Handler();

        // groupBy opens one sub-stream per contact user hash. Each sub-stream is buffered for up
        // to 1000 ms or 500 items, whichever comes first. For example, three messages from one
        // contact enqueued within the same second produce a single displayed system message
        // listing all three.
        mSendDisplayedStatusSubject
                .groupBy(new Function<Pair<String, Message>, String>() {
                    @Override
                    public String apply(Pair<String, Message> stringMessagePair) throws Exception {
                        return stringMessagePair.first;
                    }
                })
                .map(new Function<GroupedObservable<String, Pair<String, Message>>, Observable<List<Pair<String, Message>>>>() {
                    @Override
                    public Observable<List<Pair<String, Message>>> apply(GroupedObservable<String, Pair<String, Message>> groupedObservable) throws Exception {
                        // The timed buffer emits every 1000 ms even when nothing arrived, which is
                        // why empty lists are skipped below.
                        return groupedObservable.buffer(1000, TimeUnit.MILLISECONDS, 500);
                    }
                })
                .subscribe(new Consumer<Observable<List<Pair<String, Message>>>>() {
                    @Override
                    public void accept(Observable<List<Pair<String, Message>>> listObservable) throws Exception {
                        listObservable.subscribe(new Consumer<List<Pair<String, Message>>>() {
                            @Override
                            public void accept(List<Pair<String, Message>> pairs) throws Exception {
                                if (!pairs.isEmpty()) {
                                    List<Message> messagesToSend = new ArrayList<>();
                                    for (Pair<String, Message> stringMessagePair : pairs) {
                                        Message message = stringMessagePair.second;
                                        // Rechecks eligibility at flush time, since a message may
                                        // have been marked sent after it was enqueued. contains()
                                        // drops duplicates, as judged by Message.equals, that were
                                        // enqueued twice within one window.
                                        if (!message.getIsMy() && !message.getReadEventSent() && StringUtils.isNotBlank(message.getStanzaId())) {
                                            if (!messagesToSend.contains(message)) {
                                                messagesToSend.add(message);
                                            }
                                        }
                                    }

                                    if (!messagesToSend.isEmpty()) {
                                        // Every pair in a batch shares the group key, the contact
                                        // user hash, so the first message's contact stands for the
                                        // whole batch.
                                        Contact contact = messagesToSend.get(0).getContact();
                                        Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);
                                        logger.debug("send {} displayed for {}", messagesToSend.size(), contact.getUserHash());
                                        // Read flags are set only after the send returns. On any
                                        // exception none are marked, so resendDisplayed on the
                                        // next connect picks them up again.
                                        try {
                                            mSystemAttachmentManager.sendSystemMessageDisplayed(bubble, contact, messagesToSend);
                                            for (Message message : messagesToSend) {
                                                message.setReadEventSent(true);
                                                mMessageManager.update(message);
                                            }
                                        } catch (Exception e) {
                                            logger.error("mSendDisplayedStatusSubject error", e);
                                        }

                                    } else {
                                        logger.info("mSendDisplayedStatusSubject filtered messages is empty");
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onConnected() {
        // Removing before adding keeps exactly one registration of this listener across repeated
        // reconnects.
        Roster roster = mCoreService.getXmppClient().getRoster();
        roster.removeRosterListener(this);
        roster.addRosterListener(this);
        // Retries receipts that were marked read locally but never delivered, for example because
        // the connection dropped.
        resendDisplayed();
        resendOpenedAttachment();
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        logger.debug("entriesAdded: " + addresses);
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        logger.debug("entriesUpdated: " + addresses);
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        logger.debug("entriesDeleted: " + addresses);
    }

    @Override
    public void presenceChanged(Presence presence) {
        logger.debug("Presence changed: " + presence.getFrom() + " " + presence);
        String from = presence.getFrom();
        // from is the sender's full JID; jidMainFrom reduces it to the user hash used to look up
        // contacts.
        String userhash = JidUtils.jidMainFrom(from);

        // A vCard update marker (XEP-0153) in the presence means the contact's profile changed, so
        // that contact is refetched from the server.
        if (presence.hasExtension("x", "vcard-temp:x:update")) {
            logger.debug("Presence " + from + " hash " + userhash);
            mContactsManager.updateContactsFromServer(Collections.singletonList(userhash));
        }

        // A contact counts as online only when the presence is available and its mode is exactly
        // "available". Away, dnd, xa and chat, or a missing mode, all count as offline.
        boolean isOnline = presence.isAvailable() && Presence.Mode.available.equals(presence.getMode());

        logger.debug(MessageFormat.format("Presence online status {0} available is {1} mode is {2} online {3}", from, presence.isAvailable(), presence.getMode(), isOnline));

        TimestampExtension extension = TimestampExtension.from(presence);

        Date lastOnlineDate = null;
        if (extension != null) {
            // Treats the extension value as microseconds and divides by 1000 to get milliseconds;
            // a value of 5,000,000 becomes 5,000 ms. Without the extension, lastOnlineDate stays
            // null.
            lastOnlineDate = new Date(extension.getLongValue() / 1000);
        }

        mContactsManager.updateContactOnlineStatus(userhash, isOnline, lastOnlineDate);
    }

    /**
     * With sendImmediately the status is posted at once, even if unchanged, replacing any pending
     * post. Otherwise only a real change is sent, after STATUS_SEND_DELAY. A repeat of the same
     * value is ignored and does not restart the delay.
     */
    public void sendMyOnlineStatus(boolean onlineStatus, boolean sendImmediately) {
        if (sendImmediately) {
            mPreviousStatus = onlineStatus;
            mHandler.removeCallbacks(mOnlineStatusRunnable);
            mHandler.post(mOnlineStatusRunnable);
        } else if (mPreviousStatus != onlineStatus) {
            mPreviousStatus = onlineStatus;
            mHandler.removeCallbacks(mOnlineStatusRunnable);
            mHandler.postDelayed(mOnlineStatusRunnable, STATUS_SEND_DELAY);
        }
    }

    /**
     * Returns the last requested status, which may not have been sent yet or may have been dropped
     * while disconnected.
     */
    public boolean getOnlineStatus() {
        return mPreviousStatus;
    }

    private void sendOnlineStatus(final boolean isOnline) {

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {

                // Counts the send as activity, which resets the connection manager's disconnect
                // timer.
                fixSomeActivity("sendOnlineStatus");

                logger.debug("Send online status, is online: {}", isOnline);

                @SuppressWarnings("deprecation")
                CustomPresence presence1221 = new CustomPresence((isOnline ? Presence.Type.available : Presence.Type.unavailable));
                presence1221.setMode(isOnline ? Presence.Mode.available : Presence.Mode.away);
                try {
                    if (mConnectionManager.isConnected()) {
                        mXmppClient.sendStanza(presence1221);

                        if (isOnline) {
                            // Coming online also triggers fetching any messages queued on the
                            // server while offline.
                            mXmppClient.fetchOfflineMessages("ActivityManager.isonline");
                        }
                    } else {
                        // When disconnected the status is only logged, not queued. A later
                        // sendMyOnlineStatus call is needed to send it.
                        logger.error("sendOnlineStatus {}, not connected", isOnline);
                    }
                } catch (SmackException.NotConnectedException e) {
                    logger.error("Error while send user online status", e);
                }
            }

            @Override
            public String getLogString() {
                return "sendOnlineStatus()";
            }
        }, JobPriority.HIGHEST);
    }

    //region --------------------- Subscription -----------------------
    public void subscribe(final List<Contact> contactHashes) {
        // Contacts are processed one after another inside a single low-priority connection-thread
        // job.
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {

                for (Contact contact : contactHashes) {
                    subscribeTo(contact);
                }
            }

            @Override
            public String getLogString() {
                return "subscribe()";
            }
        }, JobPriority.LOW);
    }

    private void subscribeTo(Contact contact) {
        // Skips the contact when disconnected, when a subscription was already sent, or when the
        // contact is the local user.
        if (!mConnectionManager.isConnected() || contact.getIsSubscribed() || contact.getIsMe()) {
            return;
        }

        fixSomeActivity("subscribe to contact");

        Presence subscribedPresence = new Presence(Presence.Type.subscribe);
        subscribedPresence.setTo(UserHashUtils.getUserHashJidFrom(contact));
        try {
            mXmppClient.throwIfNotAuthenticated();
            // subscribe
            mXmppClient.sendStanza(subscribedPresence);
            // The subscribed flag is persisted only after the stanza is sent, so a contact whose
            // send failed is tried again on a later subscribe call.
            contact.setIsSubscribed(true);
            mContactsManager.update(contact);
        } catch (SmackException.NotConnectedException e) {
            logger.error("Error while subscribe to contact", e);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("Error while subscribe to contact", e);
        }
    }
    //endregion

    @Override
    public void onTimerWithDivider() {
        // Expires peer typing state. Plain typing lasts 3000 ms and uploading lasts 3500 ms. For
        // example, an uploading entry stamped at 10,000 survives a tick at 13,400 and expires at
        // 13,600. Expiry posts a cleared event (typing false, uploading null) so the indicator
        // disappears. Keys are removed after the loop to avoid modifying the map while iterating,
        // and the lock matches the writer in userState.
        synchronized (mTypingMap) {
            long currentTimeInMills = System.currentTimeMillis();
            ArrayList<String> keyToDelete = new ArrayList<>();
            for (Map.Entry<String, Pair<Long, UserTypeData>> entry : mTypingMap.entrySet()) {

                long span = entry.getValue().second.getUploadingType() == null ? INTERVAL_TYPE_STATUS_SENT : INTERVAL_TYPE_STATUS_SENT + 500;
                if (currentTimeInMills - entry.getValue().first > span) {
                    String key = entry.getKey();
                    UserTypeData userTypeData = mTypingMap.get(key).second;
                    userTypeData.setType(false);
                    userTypeData.setUploadingType(null);
                    mEventBus.post(new UserTypeSateEvent(userTypeData));
                    keyToDelete.add(key);
                }
            }

            for (String key : keyToDelete) {
                mTypingMap.remove(key);
            }
        }
    }


    /**
     * Logs the tag unless it contains "inviteMembersToGroup_end", then resets the disconnect
     * timer. Outgoing work calls this so the connection is not dropped as idle while in use.
     */
    public void fixSomeActivity(String tag) {
        if (tag != null && !tag.contains("inviteMembersToGroup_end")) {
            logger.debug("Fix activity {}", tag);
        }
        mConnectionManager.resetDisconnectTimer();
    }

    //region ----------------LastActivity------------------
    public void updateLastActivity(final Contact contact, int priority) {
        // Wraps the single contact so both overloads share the batched job.
        List<Contact> contactList = Collections.singletonList(contact);
        updateLastActivity(contactList, priority);
    }

    public void updateLastActivity(final Contact contact) {
        // Uses the lowest job priority.
        updateLastActivity(Collections.singletonList(contact), JobPriority.LOWEST);
    }


    /**
     * Queries last activity once per contact inside one job, run in the "last-activity-queue"
     * group at the given priority. The local user is skipped. A not-authenticated check aborts the
     * whole job, so the remaining contacts are not processed.
     */
    public void updateLastActivity(final List<Contact> contacts, int priority) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                for (Contact contact : contacts) {

                    fixSomeActivity("updateLastActivity");
                    if (contact.getIsMe()) {
                        continue;
                    }
                    String jid = JidUtils.jidFrom(contact);
                    try {
                        mXmppClient.throwIfNotAuthenticated();
                    } catch (SmackException.NotLoggedInException e) {
                        logger.error("updateLastActivity error", e);
                        return;
                    }
                    LastActivityManager lastActivityManager = mXmppClient.getLastActivityManager();
                    LastActivity lastActivity = null;
                    try {
                        lastActivity = lastActivityManager.getLastActivity(jid);
                    } catch (SmackException.NoResponseException e) {
                        logger.error("Error while update last activity time", e);
                    } catch (XMPPException.XMPPErrorException e) {
                        logger.error("Error while update last activity time", e);
                        contact.setLastOnline(null);
                        contact.setIsOnline(false);
                        mContactsManager.update(contact);
                        mEventBus.post(new ContactUpdateEvent(contact));
                    } catch (SmackException.NotConnectedException e) {
                        logger.error("Error while update last activity time", e);
                    }

                    if (lastActivity != null) {
                        // Idle time is in seconds. Zero means active now, so the contact is online
                        // with last-online set to now. Otherwise last-online is now minus the idle
                        // time; an idle time of 120 gives two minutes ago, and the contact is
                        // offline.
                        long idleTime = lastActivity.getIdleTime();

                        logger.debug("Presence online status {} last activity idleTime {} isSupported {}", jid, idleTime, false);

                        Calendar calendar = Calendar.getInstance();
                        if (idleTime == 0) {
                            contact.setLastOnline(calendar.getTime());
                            contact.setIsOnline(true);
                        } else {
                            calendar.add(Calendar.SECOND, (int) -idleTime);
                            contact.setLastOnline(calendar.getTime());
                            contact.setIsOnline(false);
                        }

                        mContactsManager.update(contact);
                        mEventBus.post(new ContactUpdateEvent(contact));
                    } else {
                        logger.debug("Presence online status {} last activity unknown isSupported {}", jid, false);
                    }
                }
            }

            @Override
            public String getGroup() {
                return "last-activity-queue";
            }

            @Override
            public String getLogString() {
                return "updateLastActivity";
            }
        }, priority);
    }
    //endregion



    //region ----------------isTyping-------------------
    public void sendIsTyping(final Bubble bubble, final boolean isTyping) {
        // Nothing is sent when the "show_write_status" setting is off; it defaults to on.
        if (!mSettingsHelperPref.getSetting("show_write_status", true)) {
            return;
        }

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
                // Uses the XEP-0085 chat states: composing while typing, paused otherwise.
                message.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.paused));
                try {
                    mXmppClient.throwIfNotAuthenticated();
                    // Only SINGLE and GROUP bubbles are handled; any other bubble type sends
                    // nothing.
                    switch (bubble.getType()) {
                        case SINGLE:
                            // For a single chat, the chat-theme info from the bubble is attached
                            // before sending through the chat addressed to the contact's user-hash
                            // JID.
                            SingleChatThemeExtension.addFromGroupTo(bubble, message);
                            mBubbleManager.getChat(UserHashUtils.getUserHashJidFrom(bubble)).sendMessage(message);

                            break;
                        case GROUP:
                            String jid = bubble.getJid();
                            // The topic id is the local part of the bubble JID; "abc@host" gives
                            // "abc". The message goes out as groupchat through the pubsub group
                            // manager.
                            String topicId = jid.split("@")[0];

                            message.setFrom(mXmppClient.getCurrentUserJid());
                            message.setTo(jid);
                            message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);

                            try {
                                mPubSubGroupChatManager.sendMessage(topicId, message);
                            } catch (PubSubGroupChatException e) {
                                logger.error("Error while send typing status to a group", e);
                            } catch (PubSubGroupChatNotFoundException e) {
                                logger.error("Error while send typing status to a group", e);
                            }
                            break;
                    }


                } catch (SmackException.NotConnectedException e) {
                    logger.error("Error while send typing status", e);
                } catch (SmackException.NotLoggedInException e) {
                    logger.error("Error while send typing status", e);
                }
            }

            @Override
            public String getLogString() {
                return "SendIsTyping()";
            }
        }, JobPriority.LOW);
    }


    /**
     * Handles an incoming chat-state message. The message must carry a chatstates extension,
     * because it is cast and dereferenced without a check.
     */
    public void processMessage(final org.jivesoftware.smack.packet.Message message) {

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                ExtensionElement extension = message.getExtension("http://jabber.org/protocol/chatstates");
                DefaultExtensionElement singleInfoExtension = (DefaultExtensionElement) message.getExtension("single-info", "com:brivirio:single:info");
                String topicId = null;

                if (singleInfoExtension != null) {
                    // The topicId from the single-info extension lets userState find the matching
                    // single-chat bubble.
                    topicId = singleInfoExtension.getValue("topicId");
                }

                ChatState state = ((ChatStateExtension) extension).getChatState();

                // Only composing counts as typing; every other state, including paused, clears it.
                // No uploading type is passed.
                userState(message.getFrom(), topicId, message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat, state == ChatState.composing, null);
            }

            @Override
            public String getLogString() {
                return "processMessage";
            }
        }, JobPriority.LOW);
    }

    /**
     * Throttles uploading-state stanzas per bubble. The first call for a bubble always sends and
     * records the time. A stop (isSending false) always sends and leaves the time unchanged. A
     * repeated start is sent only when more than 3000 ms have passed: sent at 0, a call at 2000 is
     * dropped, and a call at 3500 is sent and recorded.
     */
    public void sendUploadingStateIfNeed(final Bubble bubble, final UploadingStateExtension.Type type, final boolean isSending) {
        Long lastSentDate = mMySendingMap.get(bubble.getId());
        if (lastSentDate == null) {
            sendUploadingState(bubble, type, isSending);
            mMySendingMap.put(bubble.getId(), new Date().getTime());
        } else {
            if (!isSending) {
                sendUploadingState(bubble, type, isSending);
            } else {
                long currentDate = new Date().getTime();
                long diff = currentDate - lastSentDate;
                if (diff > UPLOADING_STATE_DELAY) {
                    logger.debug("sendUploadingStateIfNeed diff is {}", diff);
                    sendUploadingState(bubble, type, isSending);
                    mMySendingMap.put(bubble.getId(), currentDate);
                }
            }
        }
    }

    /**
     * Uses the same settings gate and per-type routing as sendIsTyping, but the payload is an
     * UploadingStateExtension built from the type and sending flag.
     */
    public void sendUploadingState(final Bubble bubble, final UploadingStateExtension.Type type, final boolean isSending) {
        if (!mSettingsHelperPref.getSetting("show_write_status", true)) {
            return;
        }

        logger.debug("sendUploadingState type {},sending {}", type, isSending);

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
                UploadingStateExtension.addTo(message, type, isSending);
                try {
                    mXmppClient.throwIfNotAuthenticated();
                    switch (bubble.getType()) {
                        case SINGLE:
                            SingleChatThemeExtension.addFromGroupTo(bubble, message);
                            mBubbleManager.getChat(UserHashUtils.getUserHashJidFrom(bubble)).sendMessage(message);

                            break;

                        case GROUP:
                            String jid = bubble.getJid();
                            String topicId = jid.split("@")[0];

                            message.setFrom(mXmppClient.getCurrentUserJid());
                            message.setTo(jid);
                            message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);

                            try {
                                mPubSubGroupChatManager.sendMessage(topicId, message);
                            } catch (PubSubGroupChatException e) {
                                logger.error("Error while sendUploadingState to a group", e);
                            } catch (PubSubGroupChatNotFoundException e) {
                                logger.error("Error while sendUploadingState to a group", e);
                            }
                            break;
                    }


                } catch (SmackException.NotConnectedException e) {
                    logger.error("Error while sendUploadingState", e);
                } catch (SmackException.NotLoggedInException e) {
                    logger.error("Error while sendUploadingState", e);
                }
            }

            @Override
            public String getLogString() {
                return "sendUploadingState()";
            }
        }, JobPriority.LOW);
    }

    /**
     * Runs on the caller's thread, unlike processMessage. If the extension is not an
     * UploadingStateExtension instance, it is logged and the message is ignored.
     */
    public void processUploadingState(org.jivesoftware.smack.packet.Message message) {
        ExtensionElement extension = message.getExtension("uploading", "com:brivirio:message:uploading");
        if (!(extension instanceof UploadingStateExtension)) {
            logger.error("processUploadingState extension is {}", extension);
            return;
        }
        UploadingStateExtension uploadingStateExtension = (UploadingStateExtension) extension;
        logger.debug("processUploadingState type {}, sending {}", uploadingStateExtension.getType(), uploadingStateExtension.isSending());
        DefaultExtensionElement singleInfoExtension = (DefaultExtensionElement) message.getExtension("single-info", "com:brivirio:single:info");
        String topicId = null;

        if (singleInfoExtension != null) {
            topicId = singleInfoExtension.getValue("topicId");
        }

        // Typing is always false here. The uploading type is passed only while sending, so a stop
        // clears the remote indicator.
        userState(message.getFrom(), topicId, message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat, false, (uploadingStateExtension.isSending() ? uploadingStateExtension.getType() : null));
    }

    /**
     * For group messages the sender hash comes from jidMember(from) and the bubble JID from
     * jidGroup(from); for single chats both are jidGroup(from). The local user's own echoes are
     * ignored.
     */
    private void userState(String from, String topicId, boolean isGroup, boolean currentUserTyping, UploadingStateExtension.Type type) {

        String userHash;
        String bubbleJid;
        if (isGroup) {
            userHash = JidUtils.jidMember(from);
            bubbleJid = JidUtils.jidGroup(from);
        } else {
            userHash = JidUtils.jidGroup(from);
            bubbleJid = userHash;
        }

        if (mProfileManager.getMyJid().equals(userHash)) {
            return;
        }

        // Find chat
        Bubble bubble;

        if (isGroup) {
            bubble = mBubbleManager.findByJid(bubbleJid);
        } else {
            bubble = mBubbleManager.findSingleChatBubble(bubbleJid, topicId);
        }

        // Find contact
        Contact contact = mContactsManager.findOrCreateContact(userHash, null);

        // State is recorded only when a bubble is found. The map is keyed by user hash alone, so
        // the same user active in two bubbles keeps only the latest entry.
        if (bubble != null && contact != null) {
            UserTypeData userTypeData = new UserTypeData(bubble, contact, currentUserTyping, type);
            mEventBus.post(new UserTypeSateEvent(userTypeData));
            synchronized (mTypingMap) {
                mTypingMap.put(userHash, new Pair<>(System.currentTimeMillis(), userTypeData));
            }
        }
    }
    //endregion

    //region ----------------- Messages Status -----------------------

    private void resendDisplayed() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // Selects incoming messages that are read locally and have a stanza id but whose
                // displayed receipt was never sent.
                List<Message> list = mMessageDao.queryBuilder()
                        .where(MessageDao.Properties.ReadEventSent.eq(false),
                                MessageDao.Properties.IsMy.eq(false),
                                MessageDao.Properties.StanzaId.isNotNull(),
                                MessageDao.Properties.Status.eq(MessageStatus.READ.getValue()))
                        .list();
                logger.debug("resend messages {}", list);
                // Passes them through the same path as live reads, so they are batched per contact
                // by the subject pipeline.
                sendStatusMessageDisplayed(list);
            }

            @Override
            public String getLogString() {
                return "resendDisplayed";
            }
        }, JobPriority.LOW);
    }

    private void resendOpenedAttachment() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // Selects read incoming audio messages with a stanza id whose attachment-opened
                // event is still pending. Each is sent on its own, without batching.
                List<Message> list = mMessageDao.queryBuilder()
                        .where(MessageDao.Properties.AttachmentOpenedEventSent.eq(false),
                                MessageDao.Properties.IsMy.eq(false),
                                MessageDao.Properties.StanzaId.isNotNull(),
                                MessageDao.Properties.Status.eq(MessageStatus.READ.getValue()),
                                MessageDao.Properties.AttachmentType.eq(AttachmentType.AUDIO.getValue()))
                        .list();
                logger.debug("resendOpenedAttachment messages {}", list);
                for (Message message : list) {
                    fixSomeActivity("resendOpenedAttachment");
                    sendAttachmentOpened(message);
                }
            }

            @Override
            public String getLogString() {
                return "resendOpenedAttachment";
            }
        }, JobPriority.LOW);
    }


    /**
     * An empty list returns before the widget refresh or any scheduling.
     */
    public void sendStatusMessageDisplayed(final List<Message> messages) {
        if (messages.isEmpty()) {
            return;
        }

        fixSomeActivity("sendStatusMessageDisplayed");

        for (Message message : messages) {
            // Marks messages READ locally and refreshes the widget on the caller's thread, before
            // any network work.
            if (!MessageStatus.READ.equals(message.getStatus())) {
                message.setStatus(MessageStatus.READ);
                mMessageManager.update(message);
            }

            message.getReadEventSent().booleanValue();
        }
        BrivirioWidgetProvider.updateWidget(getContext());

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {

                // With the "real_replay" setting off, receipts are marked sent without sending, so
                // resendDisplayed never retries them.
                if (!mSettingsHelperPref.getSetting("real_replay", true)) {
                    for (Message message : messages) {
                        message.setReadEventSent(true);
                        mMessageManager.update(message);
                    }
                    return;
                }

                // When disconnected the flags stay false, leaving the messages for resendDisplayed
                // on the next onConnected.
                if (!mXmppClient.isConnected()) {
                    return;
                }

                for (Message message : messages) {

                    if (!message.getIsMy() && !message.getReadEventSent() && StringUtils.isNotBlank(message.getStanzaId())) {
                        // Keyed by the contact's user hash so the pipeline batches receipts per
                        // contact.
                        mSendDisplayedStatusSubject.onNext(Pair.create(message.getContact().getUserHash(), message));
                    }
                }
            }

            @Override
            public String getLogString() {
                return "sendStatusMessageDisplayed";
            }
        }, JobPriority.LOW);

    }

    public void sendAttachmentOpened(final Message message) {
        // Checked before scheduling and again inside the job, since the flag may change while the
        // job waits.
        if (message.getAttachmentOpenedEventSent()) {
            return;
        }

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // With "real_replay" off, the event is marked sent without sending anything.
                if (!mSettingsHelperPref.getSetting("real_replay", true)) {
                    message.setAttachmentOpenedEventSent(true);
                    mMessageManager.update(message);
                    return;
                }

                if (!mXmppClient.isConnected() || message.getIsMy() || message.getAttachmentOpenedEventSent() || !StringUtils.isNotBlank(message.getStanzaId())) {
                    return;
                }
                try {
                    // The event goes through the contact's main single bubble. The flag is set
                    // only after a successful send, so any failure leaves it for
                    // resendOpenedAttachment.
                    Bubble bubble = mBubbleManager.getOrCreateMainSingle(message.getContact());
                    mSystemAttachmentManager.sendSystemMessageAttachmentOpened(bubble, message);
                    message.setAttachmentOpenedEventSent(true);
                    mMessageManager.update(message);
                } catch (Exception e) {
                    logger.error("Error while sending message attachment opened event", e);
                }

            }

            @Override
            public String getLogString() {
                return "sendAttachmentOpened";
            }
        }, JobPriority.LOW);

    }

    //endregion

}
