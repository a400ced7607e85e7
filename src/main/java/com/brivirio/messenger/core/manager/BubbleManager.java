/*
 * Keeps the local database of chat bubbles (single chats and their topics, groups with topics,
 * broadcasts and archived copies) in step with the XMPP pub-sub group service, and tells the UI
 * about changes through event-bus posts. The UI-facing "FromUI" and "Async" methods check
 * connectivity and queue work on the connection thread through runOnConnectionThread. That work
 * then mirrors each change on the server, in the database and as a system message to the other
 * members. Changes from the server come in through proceedGroupSystemMessage, createBubbleFor and
 * discoveryAndCreateBubbleifNeed, which build bubbles from fetched group metadata and member
 * lists. Every group and topic creation runs combineGroups, which links parents and children by
 * jid prefix, repacks topic slots and unifies member colours. allManagersCreated must run before
 * the other methods, because it wires the sibling managers that nearly every path uses.
 */
package com.brivirio.messenger.core.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.Nullable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.GroupRole;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.dao.BubbleDao;
import com.brivirio.messenger.common.db.dao.BubbleMemberDao;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.PhoneChecksResult;
import com.brivirio.messenger.common.server.facade.impl.StringValueResponse;
import com.brivirio.messenger.core.CoreJob;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.GroupInfo;
import com.brivirio.messenger.core.GroupMemberInfo;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.builder.BubbleBuilder;
import com.brivirio.messenger.core.builder.BubbleMemberBuilder;
import com.brivirio.messenger.core.builder.MessageBuilder;
import com.brivirio.messenger.core.event.bubble.BubbleAvatarUploadedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleClearEvent;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedByDiscovery;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleDeletedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleFixEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.bubble.DecideBubbleEvent;
import com.brivirio.messenger.core.event.screen.UpdateHomeFragmentEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.manager.group.GroupDesc;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatException;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatNotFoundException;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.PredicateUtils;
import com.brivirio.messenger.utils.PrintUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.UserHashUtils;
import com.brivirio.messenger.utils.XmppUtils;
import com.squareup.moshi.JsonAdapter;

import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smackx.bubblediscovery.BubbleDiscoverItems;
import org.jivesoftware.smackx.bubblediscovery.BubbleDiscoverManager;

/**
 * Most writes go through update(), which saves the row and posts BubbleUpdatedEvent. Calls made
 * straight on mBubbleDao skip that event, so choose between the two deliberately when changing a
 * path. Several methods are synchronized on the manager itself, while the server-facing group work
 * locks mBubbleUpdateSync instead.
 */
public class BubbleManager extends BaseManager {

    /**
     * Lock shared by createGroupMainFromUI, updateBubbleMembersFromServer and
     * discoveryAndCreateBubbleifNeed, so their server sequences run one at a time. It is separate
     * from the manager's own monitor used by the synchronized methods, so holding one does not
     * block the other.
     */
    private final Object mBubbleUpdateSync = new Object();
    /**
     * Built once in the constructor and reused by findForSynchronize. It matches top-level
     * (ParentId null), non-archived rows that either have a non-zero last send or receive time or
     * are groups. Unlike the home-list filter in findVisibleBubbles, it ignores IsHidden and does
     * not admit broadcasts by type alone.
     */
    private final WhereCondition mQueryConditionForSynchronize;
    /**
     * Null means no bubble is open; getCurrentActiveBubbleId turns that into -1.
     */
    private Long mCurrentActiveBubbleId;
    private BubbleDao mBubbleDao;
    private BubbleMemberDao mBubbleMemberDao;
    private MessageDao mMessageDao;

    private ColorManager mColorManager;
    private NotificationManager mNotificationManager;
    private ContactsManager mContactsManager;
    private MessageManager mMessageManager;
    private SystemAttachmentManager mSystemAttachmentManager;
    private ConnectionManager mConnectionManager;
    private PubSubGroupChatManager mPubSubGroupChatManager;
    private ActivityManager mActivityManager;
    private PollManager mPollManager;
    private BubbleDiscoverManager mBubbleDiscoverManager;
    private com.brivirio.messenger.core.manager.security.SecurityManager mSecurityManager;

    /**
     * Per-jid cache of Smack Chat objects. getChat fills it lazily and allManagersCreated empties
     * it. It is a plain HashMap with no locking.
     */
    private final Map<String, Chat> mChats = new HashMap<String, Chat>();

    /**
     * Registered with the Smack ChatManager so that every chat, created locally or remotely,
     * forwards its messages to mMessageManager. The contains check stops the same listener being
     * attached twice to one chat.
     */
    private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            if (!chat.getListeners().contains(mMessageManager)) {
                chat.addMessageListener(mMessageManager);
            }
        }
    };
    /**
     * Moshi adapter that turns GroupDesc into the JSON stored as pub-sub group metadata and back.
     * It is used by createGroup, setGroupMetadata and getGroupDesc.
     */
    private final JsonAdapter<GroupDesc> mGroupDescAdatper;

    public BubbleManager(CoreService service) {
        super(service);

        // Only the DAOs are fetched here. The sibling managers may not exist yet, so they are
        // wired later in allManagersCreated.
        DaoSession daoSession = getDaoSession();
        mBubbleDao = daoSession.getBubbleDao();
        mBubbleMemberDao = daoSession.getBubbleMemberDao();
        mMessageDao = daoSession.getMessageDao();

        setTimerDivider(100);

        mGroupDescAdatper = MapperProvider.getMapper().adapter(GroupDesc.class);

        // Example: a single chat with no traffic (both times 0) is left out, while a group with
        // both times 0 still matches because of the type clause inside the OR.
        mQueryConditionForSynchronize = mBubbleDao.queryBuilder().and(
                mBubbleDao.queryBuilder().or(
                        BubbleDao.Properties.LastSendTime.notEq(0L)
                        , BubbleDao.Properties.LastReceiveTime.notEq(0L)
                        , BubbleDao.Properties.Type.eq(BubbleType.GROUP.getValue())

                ), BubbleDao.Properties.ParentId.isNull(), BubbleDao.Properties.IsArchived.eq(false));
    }

    /**
     * Called once every manager exists; sibling references are resolved here rather than in the
     * constructor. Clearing mChats makes getChat create fresh Chat objects through the current
     * ChatManager. The listener is added only when absent, so repeated calls do not stack
     * registrations.
     */
    @Override
    public void allManagersCreated() {
        mColorManager = mCoreService.getColorManager();
        mNotificationManager = mCoreService.getNotificationManager();
        mContactsManager = mCoreService.getContactsManager();
        mMessageManager = mCoreService.getMessageManager();
        mSystemAttachmentManager = mCoreService.getSystemAttachmentManager();
        mConnectionManager = mCoreService.getConnectionManager();
        mPubSubGroupChatManager = mCoreService.getPubSubGroupChatManager();
        mActivityManager = mCoreService.getActivityManager();
        mPollManager = mCoreService.getPollManager();
        mBubbleDiscoverManager = mCoreService.getXmppClient().getBubbleDiscoverManager();
        mSecurityManager = mCoreService.getSecurityManager();

        mChats.clear();

        ChatManager chatManager = mXmppClient.getChatManager();
        if (!chatManager.getChatListeners().contains(mChatManagerListener)) {
            chatManager.addChatListener(mChatManagerListener);
        }
    }

    /**
     * Runs on every connection. The message listener is removed before it is added, so this
     * manager keeps at most one registration with the pub-sub manager however many reconnects
     * happen. Every group bubble is then re-joined.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        mPubSubGroupChatManager.removeMessageListener(mMessageManager);
        mPubSubGroupChatManager.addMessageListener(mMessageManager);
        joinToMultiChats();
    }

    /**
     * Queues one MAX-priority job that loads every GROUP row, topics and left groups included.
     * joinToMultiChat skips the left ones itself.
     */
    private void joinToMultiChats() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                List<Bubble> bubbles = mBubbleDao.queryBuilder().where(BubbleDao.Properties.Type.eq(BubbleType.GROUP.getValue())).list();
                for (Bubble bubble : bubbles) {
                    joinToMultiChat(bubble);
                }
            }

            @Override
            public String getLogString() {
                return "joinToMultiChats()";
            }
        }, JobPriority.MAX);
    }

    /**
     * Makes no network call while offline, and rejects non-group bubbles through the predicate
     * check. Only the owner, whose creator contact resolves to me through getOwner, pushes pending
     * invites. Every member then processes offline messages. Exceptions from either step are
     * logged and swallowed, so one failing group does not stop the loop in joinToMultiChats.
     */
    private void joinToMultiChat(Bubble bubble) {
        if (!mConnectionManager.isConnected()) return;

        PredicateUtils.checkPredicate("Bubble for join must be a group", BubbleType.GROUP.equals(bubble.getType()));

        if (bubble.getIsLeft()) {
            logger.debug("Bubble has left, join not need");
            return;
        }

        try {
            Contact owner = getOwner(bubble);
            if (owner != null && owner.getIsMe()) {
                inviteMembersToGroup(bubble);
            }
            mMessageManager.processOfflineBubbleMessage(bubble);
        } catch (Exception e) {
            logger.error("Error while join to multi chat", e);
        }
    }

    /**
     * When theirHash is null, returns the top-level bubble whose jid is myHash. Otherwise it
     * builds a topic jid from both hashes with JidUtils.singleSubJid and matches it with no parent
     * filter. Returns null when nothing matches; unique() expects at most one row.
     */
    public @Nullable
    Bubble findSingleChatBubble(String myHash, String theirHash) {
        Bubble bubble;

        if (theirHash == null) {
            bubble = mBubbleDao.queryBuilder().where(BubbleDao.Properties.Jid.eq(myHash), BubbleDao.Properties.ParentId.isNull()).unique();
        } else {
            String contactsJid = JidUtils.singleSubJid(myHash, theirHash);
            bubble = mBubbleDao.queryBuilder().where(BubbleDao.Properties.Jid.eq(contactsJid)).unique();
        }

        return bubble;
    }

    /**
     * Reloads the row by id on the connection thread, so a bubble deleted in the meantime is
     * ignored. It posts the update first, then refreshes the launcher badge, then clears the
     * system notification for that bubble.
     */
    public void clearUnreadNotification(final long bubbleId) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                Bubble bubble = mBubbleDao.load(bubbleId);
                if (bubble == null) return;

                mEventBus.post(new BubbleUpdatedEvent(bubble));

                updateBadgerCount();

                mNotificationManager.clearNotification(bubble, "BubbleManager:clearUnreadNotification");
            }

            @Override
            public String getLogString() {
                return "clearUnreadNotification";
            }
        }, JobPriority.MAX);
    }

    /**
     * The badge count comes from MessageManager.countTotalUnread across all bubbles. A count of
     * zero or less removes the badge. The long is narrowed to int for ShortcutBadger.
     */
    public void updateBadgerCount() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                long count = mMessageManager.countTotalUnread();
                if (count > 0) {
                    ShortcutBadger.applyCount(getContext(), (int) count);
                } else {
                    ShortcutBadger.removeCount(getContext());
                }
            }

            @Override
            public String getLogString() {
                return "updateBadgerCount";
            }
        }, JobPriority.LOW);
    }

    /**
     * A broadcast gets a freshly generated jid in the pub-sub domain and starts visible (hidden
     * false). Both timestamps are set to now, which also lets it pass the time clauses of the list
     * filters. No server group is created for a broadcast.
     */
    public Bubble createBroadcast(List<Contact> contacts, String name) {
        String jid = JidUtils.generate() + "@pubsub.messenger.example";

        Bubble bubble = new BubbleBuilder()
                .initDefault()
                .withJid(jid)
                .withHidden(false)
                .withName(name)
                .withType(BubbleType.BROADCAST)
                .withLastReceiveTime(System.currentTimeMillis())
                .withLastSendTime(System.currentTimeMillis())
                .withColor(mColorManager.getRandomBubbleColor())
                .build();

        // insert assigns the short name and stores the row. Members need the bubble's id to
        // reference it, so this must come before the member loop.
        insert(bubble);

        // Resets the cached member list to empty, so the loop below builds it from exactly the
        // passed contacts.
        bubble.getBubbleMemberList().clear();

        for (Contact contact : contacts) {
            BubbleMember member = new BubbleMemberBuilder()
                    .initDefaults(mColorManager.getRandomMemberColor())
                    .withBubble(bubble)
                    .withContact(contact)
                    .build();

            // The returned row id is copied onto the entity, so the in-memory member list holds
            // members that have ids.
            Long itemId = mBubbleMemberDao.insert(member);
            member.setId(itemId);

            bubble.getBubbleMemberList().add(member);
        }
        mBubbleDao.update(bubble);

        // BubbleCreatedEvent is posted only after all members are saved, so listeners see the
        // complete broadcast.
        mEventBus.post(new BubbleCreatedEvent(bubble));
        return bubble;
    }

    /**
     * Overload that always posts BubbleCreatedEvent when a new bubble has to be created.
     */
    public Bubble getOrCreateMainSingle(Contact contact) {
        return getOrCreateMainSingle(contact, true);
    }

    /**
     * Looks up the top-level bubble keyed by the contact's user-hash jid. Only when it is missing
     * does it create one, with a single member for the contact. Because the method is synchronized
     * on the manager, two concurrent calls cannot both miss the lookup and both insert. New main
     * bubbles start hidden (IsHidden true), so findSingleVisibleBubbles and the home list exclude
     * them. They also take BubbleUtils.firstFreePosition as their free topic slot.
     */
    public synchronized Bubble getOrCreateMainSingle(Contact contact, boolean sendNotification) {

        String fromHash = UserHashUtils.getUserHashJidFrom(contact);
        Bubble bubble = mBubbleDao.queryBuilder()
                .where(
                        BubbleDao.Properties.Jid.eq(fromHash),
                        BubbleDao.Properties.ParentId.isNull()).unique();

        if (bubble == null) {
            bubble = new BubbleBuilder()
                    .initDefault()
                    .withJid(fromHash)
                    .withName(contact.getName())
                    .withAvatar(contact.getAvatarUrl())
                    .withType(BubbleType.SINGLE)
                    .withHidden(true)
                    .withFreePosition(BubbleUtils.firstFreePosition())
                    .withColor(mColorManager.getRandomBubbleColor())
                    .build();

            insert(bubble);

            BubbleMember member = new BubbleMemberBuilder()
                    .initDefaults(mColorManager.getRandomMemberColor())
                    .withBubble(bubble)
                    .withContact(contact)
                    .build();

            long memberId = mBubbleMemberDao.insert(member);
            member.setId(memberId);

            bubble.getBubbleMemberList().add(member);
            mBubbleDao.update(bubble);

            // With sendNotification false the bubble is still saved, but no creation event is
            // posted.
            if (sendNotification) {
                mEventBus.post(new BubbleCreatedEvent(bubble));
            }
        }
        return bubble;
    }

    /**
     * Folds SINGLE rows that share a jid into one. For each row, every other SINGLE row with the
     * same jid has its messages and members moved onto it and is queued for removal. All queued
     * rows are deleted together at the end in one transaction. Example: rows 5 and 9 share a jid
     * and 5 comes first; 9 is merged into 5 and queued, and when the loop reaches 9 it is skipped
     * as already merged.
     */
    public void mergeMainSingleBubbles() {
        long start = System.currentTimeMillis();
        final List<Bubble> bubbles = mBubbleDao.queryBuilder().where(BubbleDao.Properties.Type.eq(BubbleType.SINGLE.getValue())).list();
        final List<Bubble> bubblesToRemove = new ArrayList<>();

        for (final Bubble singleBubble : bubbles) {
            logger.debug("mergeSingleMainBubble: processing bubble {} ", PrintUtils.formatString(singleBubble));

            if (bubblesToRemove.contains(singleBubble)) {
                logger.debug("mergeSingleMainBubble: Already merged : {}", PrintUtils.formatString(singleBubble));
                continue;
            }
            // A row without an id or jid cannot be matched by the duplicate query below, so it is
            // left as it is.
            if (singleBubble.getId() == null || singleBubble.getJid() == null) {
                logger.debug("mergeSingleMainBubble: INCORRECT BUBBLE: {}", PrintUtils.formatString(singleBubble));
                continue;
            }

            List<Bubble> list = mBubbleDao.queryBuilder().where(
                    BubbleDao.Properties.Jid.eq(singleBubble.getJid()),
                    BubbleDao.Properties.Type.eq(BubbleType.SINGLE.getValue()),
                    BubbleDao.Properties.Id.notEq(singleBubble.getId())
            ).list();
            if (!list.isEmpty()) {
                logger.debug("mergeSingleMainBubble: FOUND duplicates for {} ", PrintUtils.formatString(singleBubble));
                for (Bubble singleMainBubble : list) {
                    final Bubble removed = mergeFromTo(singleMainBubble, singleBubble);
                    if (removed != null) {
                        bubblesToRemove.add(removed);
                    }
                }
            }
            list.clear();
        }
        logger.debug("mergeSingleMainBubble: Total merged bubbles count {}", bubblesToRemove.size());
        if (!bubblesToRemove.isEmpty()) {
            mBubbleDao.deleteInTx(bubblesToRemove);
        }
        logger.debug("mergeSingleMainBubble: Merge completed, time {}", System.currentTimeMillis() - start);
    }

    /**
     * Despite the parameter names, rows move from mainBubble to single. Every message and member
     * of mainBubble is reassigned, and mainBubble is returned so the caller can delete it. The
     * updates run one at a time, not in a transaction. On any exception the method logs and
     * returns null, so mainBubble is not deleted even if some rows were already moved.
     */
    private Bubble mergeFromTo(Bubble mainBubble, Bubble single) {
        try {
            logger.debug("mergeFromTo: Merge from [{}] to [{}]", PrintUtils.formatString(mainBubble), PrintUtils.formatString(single));

            MessageDao messageDao = mCoreService.getDaoSession().getMessageDao();
            BubbleMemberDao memberDao = mCoreService.getDaoSession().getBubbleMemberDao();

            List<Message> messages = messageDao.queryBuilder().where(MessageDao.Properties.BubbleId.eq(mainBubble.getId())).list();
            logger.debug("mergeFromTo: Found messages to merge : {}", messages.size());
            for (Message message : messages) {
                message.setBubbleId(single.getId());
                messageDao.update(message);
            }

            List<BubbleMember> bubbleMembers = memberDao.queryBuilder().where(BubbleMemberDao.Properties.BubbleId.eq(mainBubble.getId())).list();
            logger.debug("mergeFromTo: Found members to merge : {}", bubbleMembers.size());
            for (BubbleMember member : bubbleMembers) {
                member.setBubble(single);
                memberDao.update(member);
            }
            logger.debug("mergeFromTo: merge from OK {} to {}", PrintUtils.formatString(mainBubble), PrintUtils.formatString(single));
            return mainBubble;
        } catch (Exception e) {
            logger.debug("mergeSingleMainBubble: merge from ERROR {} to {}", PrintUtils.formatString(mainBubble), PrintUtils.formatString(single));
            logger.error("mergeSingleMainBubble: Error while merge bubble", e);
        }
        return null;
    }

    /**
     * Same as the overload below with no name filter.
     */
    public List<Bubble> findSingleVisibleBubbles() {
        return findSingleVisibleBubbles(null);
    }

    /**
     * Returns top-level, non-archived, non-hidden SINGLE bubbles. A non-blank namePart adds a LIKE
     * clause built as "%namePart%", so "ann" becomes "%ann%" and matches any name containing it. A
     * null or blank namePart means no name clause at all.
     */
    public List<Bubble> findSingleVisibleBubbles(String namePart) {
        final boolean useName = StringUtils.isNotBlank(namePart);

        WhereCondition startCondition =
                mBubbleDao.queryBuilder().and(
                        BubbleDao.Properties.IsArchived.eq(false)
                        , BubbleDao.Properties.Type.eq(BubbleType.SINGLE.getValue())
                        , BubbleDao.Properties.ParentId.isNull()
                        , BubbleDao.Properties.IsHidden.eq(false)
                );
        if (useName) {
            startCondition = mBubbleDao.queryBuilder().and(startCondition,
                    BubbleDao.Properties.Name.like(MessageFormat.format("%{0}%", namePart == null ? "" : namePart)));
        }

        return mBubbleDao.queryBuilder().where(startCondition).list();
    }

    public List<Bubble> findVisibleBubbles(boolean groups) {
        return findVisibleBubbles(groups, null);
    }

    /**
     * With groups true, returns top-level non-archived GROUP rows whether hidden or not. With
     * groups false, returns the home list: top-level, non-archived, non-hidden rows that are
     * broadcasts, groups, or have any send or receive time. A hidden main single bubble, or one
     * with both times 0, is therefore left out. The optional name filter works as in
     * findSingleVisibleBubbles.
     */
    public List<Bubble> findVisibleBubbles(boolean groups, String namePart) {
        final boolean useName = StringUtils.isNotBlank(namePart);
        WhereCondition startCondition;
        if (groups) {
            startCondition =
                    mBubbleDao.queryBuilder().and(
                            BubbleDao.Properties.IsArchived.eq(false)
                            , BubbleDao.Properties.Type.eq(BubbleType.GROUP.getValue())
                            , BubbleDao.Properties.ParentId.isNull()
                    );
            if (useName) {
                startCondition =
                        mBubbleDao.queryBuilder().and(
                                startCondition, BubbleDao.Properties.Name.like(MessageFormat.format("%{0}%", namePart == null ? "" : namePart)));
            }
        } else {
            startCondition =
                    mBubbleDao.queryBuilder().and(
                            mBubbleDao.queryBuilder().or(
                                    BubbleDao.Properties.LastSendTime.notEq(0L)
                                    , BubbleDao.Properties.LastReceiveTime.notEq(0L)
                                    , BubbleDao.Properties.Type.eq(BubbleType.BROADCAST.getValue())
                                    , BubbleDao.Properties.Type.eq(BubbleType.GROUP.getValue())
                            )
                            , BubbleDao.Properties.ParentId.isNull()
                            , BubbleDao.Properties.IsArchived.eq(false)
                            , BubbleDao.Properties.IsHidden.eq(false)
                    );
            if (useName) {
                startCondition =
                        mBubbleDao.queryBuilder().and(
                                startCondition, BubbleDao.Properties.Name.like(MessageFormat.format("%{0}%", namePart == null ? "" : namePart)));
            }
        }
        return mBubbleDao.queryBuilder().where(startCondition).list();
    }

    /**
     * Unlike the other finders, applies the name clause even when namePart is null or empty. That
     * clause becomes "%%", which matches every non-null name. There is no parent filter, so topics
     * are included. The types list holds BubbleType integer values.
     */
    public List<Bubble> findBubbles(ArrayList<Integer> types, String namePart) {

        WhereCondition startCondition =
                mBubbleDao.queryBuilder().and(
                        BubbleDao.Properties.IsArchived.eq(false)
                        , BubbleDao.Properties.Type.in(types)
                        , BubbleDao.Properties.Name.like(MessageFormat.format("%{0}%", namePart == null ? "" : namePart))
                );

        return mBubbleDao.queryBuilder().where(startCondition).list();
    }

    /**
     * Non-archived bubbles that have their own wallpaper; setDefaultWallpaper uses this list.
     */
    public List<Bubble> findBubblesWithWallpaper() {

        WhereCondition startCondition =
                mBubbleDao.queryBuilder().and(
                        BubbleDao.Properties.IsArchived.eq(false)
                        , BubbleDao.Properties.Wallpaper.isNotNull()
                );

        return mBubbleDao.queryBuilder().where(startCondition).list();
    }

    public List<Bubble> findForSynchronize() {
        return mBubbleDao.queryBuilder().where(mQueryConditionForSynchronize).list();
    }

    /**
     * Returns -1 while no bubble is marked active.
     */
    public long getCurrentActiveBubbleId() {
        return mCurrentActiveBubbleId != null ? mCurrentActiveBubbleId : -1L;
    }

    public void setCurrentActiveBubbleId(Long currentActiveBubbleId) {
        this.mCurrentActiveBubbleId = currentActiveBubbleId;
    }

    public void clearCurrentActiveBubbleId() {
        mCurrentActiveBubbleId = null;
    }

    public Bubble getBubble(Long bubbleId) {
        return mBubbleDao.load(bubbleId);
    }

    /**
     * Any row with UnreadCount above zero, including archived rows and topics.
     */
    public List<Bubble> findUnreadBubbles() {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.UnreadCount.gt(0L)).list();
    }

    /**
     * Creates a Smack Chat the first time a jid is asked for, then returns the cached one. mChats
     * is a plain HashMap.
     */
    public Chat getChat(String userJid) {
        ChatManager chatManager = mXmppClient.getChatManager();

        Chat chat = mChats.get(userJid);
        if (chat == null) {
            chat = chatManager.createChat(userJid);
            mChats.put(userJid, chat);
        }

        return chat;
    }

    /**
     * Deletes each bubble in turn on the connection thread. Each per-bubble call gets a null
     * listener, so listener.onEnd fires once after the loop. The failure runnable given to
     * runOnConnectionThread calls onFailed.
     */
    public void deleteBubblesAsync(final List<Bubble> bubbles, final ResultListener listener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                for (Bubble bubble : bubbles) {
                    deleteBubbleFromUI(bubble, null);
                }
                if (listener != null) {
                    listener.onEnd();
                }
            }

            @Override
            public String getLogString() {
                return "deleteBubblesAsync";
            }
        }, JobPriority.HIGHEST, new CoreJob.FailedRunnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Single-bubble variant; deleteBubbleFromUI itself calls listener.onEnd.
     */
    public void deleteBubbleAsync(final Bubble bubble, final ResultListener listener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                deleteBubbleFromUI(bubble, listener);
            }

            @Override
            public String getLogString() {
                return "deleteBubble";
            }
        }, JobPriority.HIGHEST, new CoreJob.FailedRunnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Decides what to tell the server, then removes the bubble locally. Broadcasts need no
     * connection. Any other bubble is deleted only while connected; otherwise the need-internet
     * prompt is shown and nothing changes, though listener.onEnd still fires. Inactive groups skip
     * all server calls but are still deleted locally.
     */
    private void deleteBubbleFromUI(Bubble bubble, @Nullable ResultListener listener) {

        Contact me = mContactsManager.getMyContact();

        if (BubbleUtils.isBroadcastBubble(bubble) || mConnectionManager.isConnected()) {
            // A single topic only needs the delete system message sent to the peer.
            if (BubbleUtils.isSingleTopicBubble(bubble)) {
                mSystemAttachmentManager.sendSystemMessageDeleteBubble(bubble);
            } else if (BubbleUtils.isGroupBubble(bubble) && BubbleUtils.isActive(bubble)) {
                // A group topic announces its deletion and is then deleted on the server by its
                // uid.
                if (BubbleUtils.isTopicBubble(bubble)) {
                    mSystemAttachmentManager.sendSystemMessageDeleteBubble(bubble);
                    try {
                        mPubSubGroupChatManager.deleteGroup(JidUtils.getUid(bubble));
                    } catch (Exception e) {
                        logger.error("Error while delete group", e);
                    }
                } else if (BubbleUtils.hasAnotherAdmin(bubble, me)) {
                    mSystemAttachmentManager.sendSystemMessageLeaveGroup(bubble);
                    for (Bubble child : bubble.getChildren()) {
                        mSystemAttachmentManager.sendSystemMessageLeaveGroup(child);
                    }
                    try {
                        mPubSubGroupChatManager.leaveGroup(JidUtils.getUid(bubble));
                    } catch (Exception e) {
                        logger.error("Error while leave group", e);
                    }
                } else {
                    mSystemAttachmentManager.sendSystemMessageDeleteBubble(bubble);
                    try {
                        for (Bubble child : bubble.getChildren()) {
                            if (BubbleUtils.isAdminOf(me, child)) {

                                for (BubbleMember childMember : child.getBubbleMemberList()) {
                                    // The topic's delete message is sent once for every topic
                                    // member that BubbleUtils.isExternal reports against the main
                                    // group's member list. A topic with two such members therefore
                                    // sends two messages.
                                    if (BubbleUtils.isExternal(childMember, bubble.getBubbleMemberList())) {
                                        mSystemAttachmentManager.sendSystemMessageDeleteBubble(child);
                                    }
                                }

                                mPubSubGroupChatManager.deleteGroup(JidUtils.getUid(child));

                            } else {
                                // A failure to leave one topic is logged and the loop goes on. A
                                // failure to delete an admin topic aborts the rest of the try,
                                // skipping the main group deletion, but the local bubble is still
                                // deleted below.
                                try {
                                    mPubSubGroupChatManager.leaveGroup(JidUtils.getUid(child));
                                } catch (Exception e) {
                                    logger.error("Error while leave group", e);
                                }
                            }
                        }
                        mPubSubGroupChatManager.deleteGroup(JidUtils.getUid(bubble));
                    } catch (Exception e) {
                        logger.error("Error while delete group", e);
                    }
                }
            }
            // Local deletion runs even when the server calls above failed, because their
            // exceptions are caught and logged.
            deleteBubble(bubble);
        } else {
            CommonUtil.showNeedInternet(getContext());
        }

        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Has two outcomes. A top-level SINGLE bubble is not removed: it is hidden, its decide flag
     * and pin are cleared, and messages of it and its topics are deleted through
     * deleteMessagesWithOutTags. Every other bubble (groups, broadcasts, topics) is removed along
     * with its members, messages, polls, child rows and launcher shortcut. When a topic is
     * removed, its parent gets the slot back.
     */
    public void deleteBubble(Bubble bubble) {

        // Reattaches the DAO session, so lazy relations such as getParent, getChildren and
        // getBubbleMemberList resolve on a bubble object that came from elsewhere.
        bubble.__setDaoSession(mCoreService.getDaoSession());
        // The id is read before deletion because the shortcut removal and BubbleDeletedEvent need
        // it after the row is gone.
        long bubbleId = bubble.getId();
        Bubble parentBubble = bubble.getParent();
        if (parentBubble == null && BubbleUtils.isSingleBubble(bubble)) {

            bubble.setIsHidden(true);
            bubble.setIsNeedDecide(false);
            mMessageManager.deleteMessagesWithOutTags(bubble, false);

            for (Bubble child : bubble.getChildren()) {
                mMessageManager.deleteMessagesWithOutTags(child, false);
                // Dropping the cached message lists makes later reads reload from the database
                // instead of showing deleted messages.
                child.resetMessageList();
            }

            bubble.resetMessageList();
            bubble.setUnreadCount(0);
            // FixIndex 0 unpins the bubble, matching the gt(0) test in fixedBubbleCount and
            // getFixedBubbles.
            bubble.setFixIndex(0L);

            update(bubble);

            mEventBus.post(new UpdateHomeFragmentEvent());

            updateBadgerCount();
            arrangeTopicsPositions(bubble);
        } else {
            mBubbleMemberDao.deleteInTx(bubble.getBubbleMemberList());
            mMessageManager.deleteMessagesWithOutTags(bubble, false);

            List<Bubble> bubbles = new ArrayList<>();
            bubbles.addAll(bubble.getChildren());
            bubbles.add(bubble);

            // Polls are removed for every child topic and for the bubble itself; the list built
            // above holds all of them.
            for (Bubble bubbleForDelete : bubbles) {
                for (Poll poll : mPollManager.findPollsByBubble(bubbleForDelete)) {
                    mPollManager.deletePollFromDatabase(bubbleForDelete, poll);
                }
            }
            mCoreService.getShortcutHelper().removeShortcutById(String.valueOf(bubbleId));
            // Child rows are deleted in one transaction before the bubble row.
            mBubbleDao.deleteInTx(bubble.getChildren());
            mBubbleDao.delete(bubble);
            mEventBus.post(new BubbleDeletedEvent(bubbleId));

            // Removing a topic frees its slot. The parent's free position becomes the topic's old
            // position, and the parent's cached children list is dropped so the next read excludes
            // the deleted row. Example: removing the topic at position 3 sets freePosition to 3,
            // and arrangeTopicsPositions below may lower it to an earlier free slot.
            if (parentBubble != null) {
                parentBubble.setFreePosition(bubble.getPosition());
                mBubbleDao.update(parentBubble);
                parentBubble.resetChildren();
                mEventBus.post(new BubbleUpdatedEvent(parentBubble));
            }

            updateBadgerCount();
            // Given the deleted bubble, this works on its parent (or on the bubble itself when it
            // is top-level) and repacks the slots.
            arrangeTopicsPositions(bubble);
        }
    }

    /**
     * Creates a hidden SINGLE topic with a caller-given jid under the contact's main bubble, which
     * getOrCreateMainSingle creates if needed. The topic copies the main bubble's colour and takes
     * its free slot, and the parent's free slot then moves on. A null name falls back to the
     * contact's name. No system message is sent from here.
     */
    public synchronized Bubble createNewSingleChatBubble(String jidForChat, String name, Contact contact) {
        if (name == null) {
            name = contact.getName();
        }

        Bubble singleMainBubble = getOrCreateMainSingle(contact);

        int color;
        if (singleMainBubble != null) {
            color = singleMainBubble.getColor();
        } else {
            color = mColorManager.getRandomBubbleColor();
        }

        Bubble newSingleChatBubble = new BubbleBuilder()
                .initDefault()
                .withJid(jidForChat)
                .withName(name)
                .withType(BubbleType.SINGLE)
                .withAvatar(singleMainBubble == null ? contact.getAvatarUrl() : null)
                .withParent(singleMainBubble)
                .withHidden(true)
                .withPosition(singleMainBubble.getFreePosition())
                .withColor(color)
                .build();

        singleMainBubble.getChildren().add(newSingleChatBubble);
        // The new topic is added to the cached children before findFreePosition runs, so the slot
        // it just took is counted as used.
        singleMainBubble.setFreePosition(BubbleUtils.findFreePosition(singleMainBubble));

        insert(newSingleChatBubble);

        BubbleMember bubbleMember = new BubbleMemberBuilder()
                .initDefaults(color)
                .withBubble(newSingleChatBubble)
                .withContact(contact)
                .build();

        mBubbleMemberDao.insert(bubbleMember);
        newSingleChatBubble.getBubbleMemberList().add(bubbleMember);
        mBubbleDao.update(newSingleChatBubble);

        mBubbleDao.update(singleMainBubble);
        return newSingleChatBubble;
    }

    /**
     * Does nothing unless isConnectedOrShowNeedInternet returns true. The parent must be SINGLE or
     * an IllegalArgumentException is thrown. The call returns quietly when the parent already has
     * 8 children, which matches the 8 slots (0 to 7) that arrangeTopicsPositions hands out. The
     * topic jid is the parent's main part, an underscore and a generated id, the same shape used
     * for group topics.
     */
    public synchronized void createSingleTopic(Bubble parentBubble, String topicName) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            if (parentBubble.getType() != BubbleType.SINGLE) {
                throw new IllegalArgumentException("Bubble should be single chat");
            }
            if (parentBubble.getChildren().size() == 8) return;

            String prefix = JidUtils.jidMainFrom(parentBubble.getJid()) + "_";
            String jidForChat = prefix + JidUtils.generate() + "@messenger.example";

            Integer color = parentBubble.getColor();

            Bubble newBubble = new BubbleBuilder()
                    .initDefault()
                    .withJid(jidForChat)
                    .withColor(color)
                    .withParent(parentBubble)
                    .withName(topicName)
                    .withType(parentBubble.getType())
                    .withPosition(parentBubble.getFreePosition())
                    .build();

            parentBubble.getChildren().add(newBubble);
            parentBubble.setFreePosition(BubbleUtils.findFreePosition(parentBubble));

            // The parent's new free slot is saved before the topic row is inserted.
            mBubbleDao.update(parentBubble);
            insert(newBubble);

            // The topic's only member is the parent's single contact, as extracted by
            // BubbleUtils.extractSingleContact.
            Contact contact = BubbleUtils.extractSingleContact(parentBubble);

            // The member reuses the parent's colour when it is set, and otherwise gets a random
            // member colour.
            BubbleMember bubbleMember = new BubbleMemberBuilder()
                    .initDefaults(color != null ? color : mColorManager.getRandomMemberColor())
                    .withBubble(newBubble)
                    .withContact(contact)
                    .build();

            mBubbleMemberDao.insert(bubbleMember);
            newBubble.getBubbleMemberList().add(bubbleMember);
            mBubbleDao.update(newBubble);

            // No pub-sub call is made for single topics; this system message is how the peer
            // learns of the new topic.
            mSystemAttachmentManager.sendSystemMessageCreateBubbleSingleTopic(newBubble);
        }
    }

    /**
     * Creates the local group bubble synchronously and returns it at once. Server creation, member
     * adds, the join and the creation system message are queued on the connection thread. Returns
     * null when offline. If the queued server work throws PubSubGroupChatException, the error is
     * logged and the local bubble stays.
     */
    public Bubble createGroupMainFromUI(final List<Contact> contacts, String name, String avatarUrl) {

        if (mConnectionManager.isConnectedOrShowNeedInternet()) {

            // jids is taken before prepareGroupMembers appends my contact to contacts, so
            // addGroupMembers receives only the contacts that were passed in.
            final List<String> jids = JidUtils.getJids(contacts);
            Map<Contact, GroupRole> members = prepareGroupMembers(contacts, true);
            final String newMainJid = JidUtils.generate() + "@pubsub.messenger.example";

            final Bubble bubble = createGroupMain(members, newMainJid, name, avatarUrl);
            // Set on the in-memory object only. joinToMultiChat in the queued job reads it from
            // this same object, so getOwner resolves to me and the owner-only invite step runs.
            bubble.setJidCreator(UserHashUtils.getUserHashJidFrom(mContactsManager.getMyContact()));

            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    // Holds mBubbleUpdateSync for the whole server sequence, so discovery and the
                    // queued member refresh wait until the group exists and its members are added.
                    synchronized (mBubbleUpdateSync) {
                        try {
                            String groupId = JidUtils.getUid(newMainJid);
                            GroupDesc metadata = BubbleUtils.buildGroupDescForBubble(bubble);
                            String json = mGroupDescAdatper.toJson(metadata);

                            // The order matters: the group must exist on the server before members
                            // are added, and both must be done before joining and announcing the
                            // creation.
                            mPubSubGroupChatManager.createGroup(groupId, json);
                            mPubSubGroupChatManager.addGroupMembers(groupId, jids);

                            joinToMultiChat(bubble);

                            mSystemAttachmentManager.sendSystemMessageCreateBubble(bubble);
                        } catch (PubSubGroupChatException e) {
                            logger.error("Error while create main group", e);
                        }
                    }
                }

                @Override
                public String getLogString() {
                    return "createGroupMainFromUI";
                }
            }, JobPriority.HIGHEST);
            return bubble;
        } else {
            return null;
        }
    }

    private Map<Contact, GroupRole> prepareGroupMembers(List<Contact> contacts, boolean includeMe) {
        for (Contact contact : contacts) {
            logger.debug("prepareGroupMembers {}", PrintUtils.formatString(contact));
        }

        Map<Contact, GroupRole> memberRoles = new HashMap<>();
        for (Contact contact : contacts) {
            memberRoles.put(contact, GroupRole.MEMBER);
        }

        if (includeMe) {
            Contact me = mContactsManager.getMyContact();
            contacts.add(me);
            memberRoles.put(me, GroupRole.ADMIN);
        }
        return memberRoles;
    }

    /**
     * Inserts a top-level GROUP bubble at position 0 with both timestamps set to now, then one
     * member per map entry with the given role and isInviteSent true, so inviteMembersToGroup will
     * not re-invite them. A null jid generates a new pub-sub jid. combineGroups then links family
     * rows by jid, and appendAdminsRole only acts if that gave the bubble a parent.
     */
    private synchronized Bubble createGroupMain(Map<Contact, GroupRole> data, String jid, String name, String avatarUrl) {

        final String jidForChat = jid == null ? JidUtils.generate() + "@pubsub.messenger.example" : jid;
        final long currentTime = System.currentTimeMillis();

        Bubble bubble = new BubbleBuilder()
                .initDefault()
                .withJid(jidForChat)
                .withName(name)
                .withParent(null)
                .withFreePosition(BubbleUtils.firstFreePosition())
                .withPosition(0)
                .withType(BubbleType.GROUP)
                .withAvatar(avatarUrl)
                .withLastReceiveTime(currentTime)
                .withLastSendTime(currentTime)
                .withColor(mColorManager.getRandomBubbleColor())
                .build();

        insert(bubble);
        logger.debug("createGroupMain for {}", jidForChat);

        List<BubbleMember> members = bubble.getBubbleMemberList();
        members.clear();
        for (Map.Entry<Contact, GroupRole> entry : data.entrySet()) {

            Contact contact = entry.getKey();
            GroupRole memberRole = entry.getValue();

            BubbleMember bubbleMember = new BubbleMemberBuilder()
                    .initDefaults(mColorManager.getRandomMemberColor())
                    .withBubble(bubble)
                    .withContact(contact)
                    .withRole(memberRole)
                    .withIsInviteSent(true)
                    .build();

            members.add(bubbleMember);
            mBubbleMemberDao.insert(bubbleMember);
        }
        mBubbleDao.update(bubble);

        combineGroups(bubble);
        appendAdminsRole(bubble);

        return bubble;
    }

    /**
     * Runs entirely on the connection thread, and only when online. It builds the topic jid from
     * the parent's main part plus a generated id, creates the local topic, then the server group
     * and its members, then joins and sends the topic creation message. Unlike
     * createGroupMainFromUI, it returns nothing and does not take mBubbleUpdateSync.
     */
    public void createGroupTopicFromUI(final List<Contact> contacts, final String groupName, final Bubble parentBubble) {

        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    try {
                        List<String> jids = JidUtils.getJids(contacts);

                        // As in createGroupMainFromUI, jids is read before my contact is appended,
                        // so only the chosen contacts are sent to addGroupMembers.
                        Map<Contact, GroupRole> data = prepareGroupMembers(contacts, true);
                        String newTopicJid = JidUtils.jidMainFrom(parentBubble.getJid()) + "_" + JidUtils.generate() + "@pubsub.messenger.example";
                        String groupId = JidUtils.getUid(newTopicJid);

                        Bubble bubble = createGroupTopic(data, newTopicJid, groupName, parentBubble);
                        bubble.setJidCreator(UserHashUtils.getUserHashJidFrom(mContactsManager.getMyContact()));

                        GroupDesc metadata = BubbleUtils.buildGroupDescForBubble(bubble);
                        String json = mGroupDescAdatper.toJson(metadata);

                        mPubSubGroupChatManager.createGroup(groupId, json);
                        mPubSubGroupChatManager.addGroupMembers(groupId, jids);

                        joinToMultiChat(bubble);

                        mSystemAttachmentManager.sendSystemMessageCreateBubbleGroupTopic(bubble);
                    } catch (PubSubGroupChatException e) {
                        logger.error("Error while create sub group", e);
                    }
                }

                @Override
                public String getLogString() {
                    return "createGroupTopicFromUI";
                }
            }, JobPriority.HIGHEST);
        }
    }

    /**
     * The parent must be a GROUP. The topic takes the parent's first free slot and its colour.
     * Each member reuses the colour that contact already has in the parent or in a sibling topic,
     * and falls back to a random colour. The parent's timestamps are set to now, which keeps it in
     * the time-based lists.
     */
    private synchronized Bubble createGroupTopic(
            Map<Contact, GroupRole> data
            , String jidTopic
            , String name
            , Bubble parentBubble) {

        PredicateUtils.checkPredicate("Parent bubble for new topic is a group", BubbleType.GROUP.equals(parentBubble.getType()));

        String jidForChat = jidTopic == null ? JidUtils.jidMainFrom(parentBubble.getJid()) + "_" + JidUtils.generate() + "@pubsub.messenger.example" : jidTopic;
        int position = BubbleUtils.findFreePosition(parentBubble);

        long currentTime = System.currentTimeMillis();

        Bubble newTopicBubble = new BubbleBuilder().initDefault()
                .withJid(jidForChat)
                .withName(name)
                .withParent(parentBubble)
                .withFreePosition(BubbleUtils.firstFreePosition())
                .withPosition(position)
                .withType(BubbleType.GROUP)
                .withLastReceiveTime(currentTime)
                .withLastSendTime(currentTime)
                .withColor(parentBubble.getColor())
                .build();

        insert(newTopicBubble);

        // Sibling members are read first and the parent's members last, so the parent's colour
        // wins when a contact differs. Example: contact 12 is red in topic A and blue in the
        // parent, so the new topic's member for contact 12 gets blue.
        Map<Long, Integer> colors = new HashMap<>();
        for (Bubble bubble : parentBubble.getChildren()) {
            for (BubbleMember member : bubble.getBubbleMemberList()) {
                colors.put(member.getContactId(), member.getColor());
            }
        }
        for (BubbleMember member : parentBubble.getBubbleMemberList()) {
            colors.put(member.getContactId(), member.getColor());
        }

        List<BubbleMember> members = newTopicBubble.getBubbleMemberList();
        members.clear();
        for (Map.Entry<Contact, GroupRole> entry : data.entrySet()) {

            Contact contact = entry.getKey();
            GroupRole memberRole = entry.getValue();

            Integer memberColor = colors.get(contact.getId());

            BubbleMember bubbleMember = new BubbleMemberBuilder()
                    .initDefaults(memberColor != null ? memberColor : mColorManager.getRandomMemberColor())
                    .withBubble(newTopicBubble)
                    .withContact(contact)
                    .withRole(memberRole)
                    .build();

            members.add(bubbleMember);
            mBubbleMemberDao.insert(bubbleMember);
        }
        mBubbleDao.update(newTopicBubble);

        parentBubble.getChildren().add(newTopicBubble);
        // The parent's free position is set to the slot just used. combineGroups below places the
        // topic at that slot when it finds the parent by jid, and then advances the parent's free
        // slot with findFreePosition.
        parentBubble.setFreePosition(position);
        parentBubble.setLastReceiveTime(currentTime);
        parentBubble.setLastSendTime(currentTime);
        mBubbleDao.update(parentBubble);

        combineGroups(newTopicBubble);

        // Makes every non-left admin or owner of the parent an ADMIN of the new topic, adding and
        // inviting any who are missing.
        appendAdminsRole(newTopicBubble);

        return newTopicBubble;
    }

    /**
     * Builds a local bubble for a pub-sub message from a group that is not stored locally. It
     * forces a connection if needed, then fetches the group's metadata and member list and maps
     * the members to contacts. It creates a topic under the main bubble when a main jid can be
     * derived and that bubble exists; otherwise it creates a main group. Both timestamps come from
     * the message date, and the new bubble is joined and its family's slots repacked.
     */
    public Bubble createBubbleFor(org.jivesoftware.smack.packet.Message message, String tag) {

        String jid = message.getFrom();

        String groupJid = JidUtils.jidGroup(jid);
        String jidBubbleMain = JidUtils.findMain(jid);
        Date date = XmppUtils.getDate(message);

        GroupInfo groupInfo = new GroupInfo();

        if (!mXmppClient.isConnected()) {
            mConnectionManager.forceConnect("createBubbleFor", false);
        }

        List<GroupMemberInfo> membersInfo = new ArrayList<>();
        // If the metadata fetch fails, groupInfo keeps its default name, avatar, creator and
        // created values, and the bubble is built from those. A failed member fetch leaves an
        // empty member map.
        try {
            GroupDesc info = getGroupDesc(JidUtils.getUid(groupJid));
            groupInfo.setName(info.getName());
            groupInfo.setAvatar(info.getAvatarUrl());
            groupInfo.setJidCreator(info.getJidCreator());
            groupInfo.setCreated(info.getCreated());
        } catch (PubSubGroupChatException e) {
            logger.error("Error while retrieve group desc", e);
        } catch (Exception e) {
            logger.error("Error while retrieve group desc", e);
        }

        try {
            membersInfo = mPubSubGroupChatManager.getGroupMembers(JidUtils.getUid(groupJid));
        } catch (PubSubGroupChatException e) {
            logger.error("Error while retrieve group members", e);
        }
        logger.debug("createBubbleFor: {}", Arrays.toString(membersInfo.toArray()));
        groupInfo.setMembers(membersInfo);

        Map<Contact, GroupRole> members = new HashMap<>();
        for (GroupMemberInfo memberInfo : groupInfo.getMembers()) {
            Contact contact = mContactsManager.findOrCreateContact(memberInfo.getJid(), memberInfo.getNickname());
            members.put(contact, memberInfo.getGroupRole());
        }

        Bubble bubble;
        // A null from findMain means the jid is itself a main group.
        if (jidBubbleMain == null) {
            bubble = createGroupMain(members, groupJid, groupInfo.getName(), groupInfo.getAvatar());
            bubble.setJidCreator(groupInfo.getJidCreator());
            bubble.setCreated(groupInfo.getCreated());

            bubble.setLastReceiveTime(date.getTime());
            bubble.setLastSendTime(date.getTime());

            joinToMultiChat(bubble);

            mBubbleDao.update(bubble);
        } else {
            Bubble mainBubble = findByJid(jidBubbleMain);

            if (mainBubble != null) {
                bubble = createGroupTopic(members, groupJid, groupInfo.getName(), mainBubble);
                bubble.setJidCreator(groupInfo.getJidCreator());
                bubble.setCreated(groupInfo.getCreated());

                bubble.setLastReceiveTime(date.getTime());
                bubble.setLastSendTime(date.getTime());

                joinToMultiChat(bubble);

                mBubbleDao.update(bubble);
            } else {
                bubble = createGroupMain(members, groupJid, groupInfo.getName(), null);
                bubble.setCreated(groupInfo.getCreated());
                bubble.setJidCreator(groupInfo.getJidCreator());

                bubble.setLastReceiveTime(date.getTime());
                bubble.setLastSendTime(date.getTime());

                joinToMultiChat(bubble);

                mBubbleDao.update(bubble);
            }
        }
        arrangeTopicsPositions(bubble);
        logger.debug("created bubble with id {}, jid {}, from {}", bubble.getId(), bubble.getJid(), tag);

        return bubble;
    }

    /**
     * Only topics are affected; top-level bubbles return at once. Every parent member who has not
     * left and whose role passes BubbleUtils.isAdminOrOwnerPermission must be an ADMIN in the
     * topic. Missing ones are added as ADMIN and invited; existing ones are promoted.
     */
    private void appendAdminsRole(Bubble bubble) {
        Bubble parentBubble = bubble.getParent();
        if (parentBubble != null) {
            List<BubbleMember> parentMembers = parentBubble.getBubbleMemberList();
            List<BubbleMember> adminsInParent = new ArrayList<>();
            for (BubbleMember member : parentMembers) {
                if (member.getIsLeft()) continue;
                if (BubbleUtils.isAdminOrOwnerPermission(member.getRole())) {
                    adminsInParent.add(member);
                }
            }
            for (BubbleMember parentMember : adminsInParent) {
                Contact contact = parentMember.getContact();
                BubbleMember member = BubbleUtils.findBubbleMember(contact, bubble);
                if (member == null) {
                    addGroupMember(bubble, contact, GroupRole.ADMIN);
                    // Dropping the cached member list makes inviteMembersToGroup reload it and see
                    // the admin just added.
                    bubble.resetBubbleMemberList();
                    mEventBus.post(new BubbleUpdatedEvent(bubble));
                    inviteMembersToGroup(bubble);
                } else {
                    if (!GroupRole.ADMIN.equals(member.getRole())) {
                        member.setRole(GroupRole.ADMIN);
                    }
                    // The row is saved and an event posted even when the role was already ADMIN.
                    mBubbleMemberDao.update(member);
                    mEventBus.post(new BubbleUpdatedEvent(bubble));
                }
            }
        }
    }

    /**
     * Links groups by jid. For a main group jid, every other row whose jid starts with the main
     * part is adopted as a child: it takes the parent's free slot, a fresh short name and the
     * parent's colour, and the free slot moves on. For any other jid, the bubble whose jid equals
     * findMain of it adopts this bubble the same way. Both paths end by repacking slots and
     * unifying member colours.
     */
    private void combineGroups(Bubble bubble) {

        logger.debug("combineGroups: try combine bubble {} bubble jid {}", bubble.getName(), bubble.getJid());

        String jid = bubble.getJid();

        if (JidUtils.isMainGroupJid(jid)) {
            String parentJid = JidUtils.jidMainFrom(jid);

            // Example: if jidMainFrom yields abc, topics created as abc_ followed by a generated
            // id match the prefix LIKE. The notEq clause excludes the main row itself.
            List<Bubble> candidates = mBubbleDao.queryBuilder().where(
                    BubbleDao.Properties.Jid.like(parentJid + "%")
                    , BubbleDao.Properties.Jid.notEq(jid))
                    .list();

            logger.debug("combineGroups: find children for {} found {}", parentJid, candidates.size());

            List<Bubble> existingChildren = bubble.getChildren();

            for (Bubble newChild : candidates) {
                // Children already in the cached list are not repositioned, recoloured or renamed.
                if (!existingChildren.contains(newChild)) {
                    existingChildren.add(newChild);
                    newChild.setParent(bubble);
                    newChild.setPosition(bubble.getFreePosition());
                    newChild.setShortName(findShortName(newChild));
                    newChild.setColor(bubble.getColor());

                    bubble.setFreePosition(BubbleUtils.findFreePosition(bubble));
                    // The parent and each newly adopted child are saved through update, so an
                    // event is posted for each.
                    update(bubble);
                    update(newChild);
                }
            }
        } else {
            // Already having a parent is only logged; the lookup below still runs and can reparent
            // the bubble.
            if (bubble.getParent() != null) {
                logger.debug("combineGroups: group {} already has parent {}", bubble, bubble.getParent());
            }

            String parentJid = JidUtils.findMain(jid);

            Bubble parentBubble = mBubbleDao.queryBuilder().where(BubbleDao.Properties.Jid.eq(parentJid)).unique();

            logger.debug("combineGroups: search parent with parent jid {} is {}", parentJid, parentBubble);

            if (parentBubble != null) {
                List<Bubble> children = parentBubble.getChildren();
                // Keeps the parent's cached children list free of duplicates when this bubble is
                // already in it.
                if (!children.contains(bubble)) {
                    children.add(bubble);
                }
                bubble.setParent(parentBubble);
                bubble.setPosition(parentBubble.getFreePosition());
                bubble.setShortName(findShortName(bubble));
                bubble.setColor(parentBubble.getColor());
                parentBubble.setFreePosition(BubbleUtils.findFreePosition(parentBubble));

                update(parentBubble);
                update(bubble);
            }
        }
        arrangeTopicsPositions(bubble);
        combineGroupMemberColors(bubble);
    }

    /*
     * Присвоим текущим участникам бабл(е) цвет одному из цветов участников с таким же contactId
     */
    synchronized private void combineGroupMemberColors(Bubble bubble) {
        // Only group bubbles are processed, and the family root is the parent, or the bubble
        // itself when it is top-level. Colours are collected from the root's children except this
        // bubble, and then from the root's members, which overwrite the children's. Every member
        // in the family whose contact has a collected colour is set to it. Example: contact 4 was
        // added to topic T with a random colour and is green in the root, so T's member turns
        // green. Errors are logged and swallowed.
        if (BubbleUtils.isGroupBubble(bubble)) {
            try {
                Bubble topicSource = bubble.getParent();
                if (topicSource == null) {
                    topicSource = bubble;
                }
                final LongSparseArray<Integer> colors = new LongSparseArray<>();
                for (Bubble child : topicSource.getChildren()) {
                    if (bubble.getId().equals(child.getId())) {
                        continue;
                    }
                    for (BubbleMember member : child.getBubbleMemberList()) {
                        colors.put(member.getContactId(), member.getColor());
                    }
                }
                for (BubbleMember member : topicSource.getBubbleMemberList()) {
                    colors.put(member.getContactId(), member.getColor());
                }

                Set<BubbleMember> membersForUpdate = new HashSet<>();
                Set<Bubble> bubblesForUpdate = new HashSet<>();

                List<Bubble> allBubbles = new ArrayList<>();
                allBubbles.addAll(topicSource.getChildren());
                allBubbles.add(topicSource);
                for (Bubble childBubble : allBubbles) {
                    for (BubbleMember member : childBubble.getBubbleMemberList()) {
                        // LongSparseArray.get returns null for a contact that appears only in this
                        // bubble, so that member keeps its current colour.
                        Integer colorId = colors.get(member.getContactId());
                        if (colorId != null) {
                            member.setColor(colorId);
                            membersForUpdate.add(member);
                            bubblesForUpdate.add(childBubble);
                        }

                    }
                }
                // Every matched member is rewritten, even when its colour did not change. Each
                // touched bubble has its cached member list dropped and is saved with an update
                // event.
                mBubbleMemberDao.updateInTx(membersForUpdate);
                for (Bubble bubbleForUpdate : bubblesForUpdate) {
                    bubbleForUpdate.resetBubbleMemberList();
                    update(bubbleForUpdate);
                }
            } catch (Exception e) {
                logger.error("Error when update bubble members color", e);
            }
        }
    }

    /**
     * Repacks topic positions into the 8 slots 0 to 7. A child with a valid, not-yet-taken
     * position keeps it. Duplicates, out-of-range values and nulls are given the lowest remaining
     * slots in iteration order, or -1 once all 8 are taken. The parent's free position becomes the
     * lowest slot left, or findFreePosition's answer when none is left. Example: children at 0, 3,
     * 3 and 9 keep 0 and 3, the second 3 and the 9 become 1 and 2, and the free position becomes
     * 4.
     */
    private void arrangeTopicsPositions(Bubble bubble) {
        Bubble parent = bubble.getParent() != null ? bubble.getParent() : bubble;
        final List<Integer> topicFreePositions = new ArrayList<>(Arrays.asList(
                Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3),
                Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7)));

        List<Bubble> changedBubbles = new ArrayList<>();
        for (Bubble child : parent.getChildren()) {
            Integer position = child.getPosition();
            if (topicFreePositions.contains(position)) {
                // position is an Integer, so this is List.remove(Object) and removes the value 3
                // rather than the element at index 3. A null position is never contained, so such
                // a child counts as misplaced.
                topicFreePositions.remove(position);
            } else {
                child.setPosition(-1);
                changedBubbles.add(child);
            }
        }
        if (!changedBubbles.isEmpty()) {
            for (Bubble child : changedBubbles) {
                if (!topicFreePositions.isEmpty()) {
                    int newPosition = topicFreePositions.get(0);
                    child.setPosition(newPosition);
                    // Here remove(0) is by index: it drops the head of the ascending free list
                    // that was just assigned.
                    topicFreePositions.remove(0);
                } else {
                    child.setPosition(-1);
                }
            }
        }
        // All children are saved in one transaction whether or not they changed. The parent is
        // saved through update, so an event is posted for it.
        mBubbleDao.updateInTx(parent.getChildren());
        if (!topicFreePositions.isEmpty()) {
            parent.setFreePosition(topicFreePositions.get(0));
        } else {
            parent.setFreePosition(BubbleUtils.findFreePosition(parent));
        }
        update(parent);
    }

    /**
     * Online only. On the connection thread, each child topic is left before the main group.
     */
    public void leaveGroupFromUI(Bubble bubble) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    for (Bubble child : bubble.getChildren()) {
                        leaveGroup(child);
                    }
                    leaveGroup(bubble);
                }

                @Override
                public String getLogString() {
                    return "leaveGroupFromUI()";
                }
            }, JobPriority.MAX);
        }
    }

    /**
     * Announces the leave, leaves on the server, then marks the bubble as left and deletes my own
     * member row locally. If the server call throws, the local state is unchanged, although the
     * system message has already gone out. update runs twice: once for IsLeft, and again after my
     * member row is removed.
     */
    private void leaveGroup(Bubble bubble) {
        try {
            mSystemAttachmentManager.sendSystemMessageLeaveGroup(bubble);

            mPubSubGroupChatManager.leaveGroup(JidUtils.getUid(bubble));

            bubble.setIsLeft(true);
            update(bubble);

            // Members are indexed by Contact, so finding mine relies on Contact equality with
            // getMyContact.
            Map<Contact, BubbleMember> members = new HashMap<>();
            List<BubbleMember> memberList = bubble.getBubbleMemberList();
            for (BubbleMember member : memberList) {
                members.put(member.getContact(), member);
            }

            BubbleMember me = members.get(mContactsManager.getMyContact());

            if (me != null) {
                memberList.remove(me);
                mBubbleMemberDao.deleteInTx(me);
            }
            update(bubble);
        } catch (PubSubGroupChatException e) {
            logger.error("Error leaving group", e);
        } catch (PubSubGroupChatNotFoundException e) {
            logger.error("Error leaving group", e);
        }
    }

    /**
     * Broadcasts are local only: no server call and no system message.
     */
    public void addBroadcastMemberFromUI(Bubble broadcastBubble, Contact contact) {
        addGroupMember(broadcastBubble, contact, GroupRole.MEMBER);
        mEventBus.post(new BubbleUpdatedEvent(broadcastBubble));
    }

    /**
     * Member rows are added at once on the calling thread, for each bubble that does not already
     * have the contact. Bubbles that already contain the contact are skipped completely. Invites
     * and invite system messages are queued afterwards, one per added member.
     */
    public void addMembersToGroupsFromUI(List<Bubble> bubbles, final Contact newMemberContact) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            final List<BubbleMember> bubbleMembers = new ArrayList<>();
            for (Bubble bubble : bubbles) {
                if (!BubbleUtils.contactIsMember(newMemberContact, bubble)) {
                    BubbleMember bubbleMember = addGroupMember(bubble, newMemberContact, GroupRole.MEMBER);
                    bubbleMembers.add(bubbleMember);

                    mEventBus.post(new BubbleUpdatedEvent(bubble));
                }
            }
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    for (BubbleMember member : bubbleMembers) {
                        Bubble bubble = member.getBubble();
                        inviteMembersToGroup(bubble);
                        mSystemAttachmentManager.sendSystemMessageInviteToGroup(bubble, member);
                    }
                }

                @Override
                public String getLogString() {
                    return "addMembersToGroupsFromUI()";
                }
            }, JobPriority.MAX);
        }
    }

    /**
     * For each bubble where the contact has a member row, removes it through
     * deleteGroupMemberFromUI. That method checks connectivity on every call. onEnd fires once at
     * the end.
     */
    public void deleteMembersFromGroupsAsync(final List<Bubble> bubbles, final Contact memberContact, final ResultListener listener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                for (Bubble bubble : bubbles) {
                    BubbleMember member = BubbleUtils.findBubbleMember(memberContact, bubble);
                    if (member != null) {
                        deleteGroupMemberFromUI(member, bubble, null);
                    }
                }
                if (listener != null) {
                    listener.onEnd();
                }
            }

            @Override
            public String getLogString() {
                return "deleteMembersFromGroupsAsync";
            }
        }, JobPriority.MAX, new CoreJob.FailedRunnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Queued at MAX priority; a failure of the job calls listener.onFailed.
     */
    public void addGroupMemberAsync(final Bubble bubble, final Contact contact, final ResultListener listener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                addGroupMemberFromUI(bubble, contact, listener);
            }

            @Override
            public String getLogString() {
                return "addGroupMemberAsync";
            }
        }, JobPriority.MAX, new CoreJob.FailedRunnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });

    }

    /**
     * When offline, nothing changes, but onEnd is still called.
     */
    private void addGroupMemberFromUI(Bubble bubble, Contact contact, ResultListener listener) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {

            BubbleMember bubbleMember = addGroupMember(bubble, contact, GroupRole.MEMBER);
            mEventBus.post(new BubbleUpdatedEvent(bubble));

            inviteMembersToGroup(bubble);
            mSystemAttachmentManager.sendSystemMessageInviteToGroup(bubble, bubbleMember);
        }
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Works per contact. An existing member is returned as it is, role unchanged, after colour
     * unification runs again. Otherwise a new row with a random colour is saved and then
     * recoloured to match the contact's colour elsewhere in the family.
     */
    private BubbleMember addGroupMember(Bubble bubble, Contact contact, GroupRole role) {
        BubbleMember existsMember = BubbleUtils.findBubbleMember(contact, bubble);
        if (existsMember != null) {
            combineGroupMemberColors(bubble);
            return existsMember;
        } else {
            BubbleMember bubbleMember = new BubbleMemberBuilder()
                    .initDefaults(mColorManager.getRandomMemberColor())
                    .withBubble(bubble)
                    .withContact(contact)
                    .withRole(role)
                    .build();

            mBubbleMemberDao.insert(bubbleMember);
            bubble.getBubbleMemberList().add(bubbleMember);
            mBubbleDao.update(bubble);

            combineGroupMemberColors(bubble);
            return bubbleMember;
        }
    }

    /**
     * Requires a GROUP bubble. It walks members not yet marked invited, skipping me, pings the
     * server before each one, and adds them on the server as members or owners according to their
     * role. isInviteSent is set and saved only after a call returns without exception. Members
     * that failed, or were skipped by a failed ping, are tried again on a later call, such as
     * joinToMultiChat after a reconnect.
     */
    private void inviteMembersToGroup(Bubble bubble) {
        PredicateUtils.checkPredicate("Bubble is group", BubbleType.GROUP.equals(bubble.getType()));

        try {
            for (BubbleMember member : bubble.getBubbleMemberList()) {
                if (member.getIsInviteSent()) {
                    continue;
                }
                Contact contact = member.getContact();

                if (contact.getIsMe()) {
                    continue;
                }

                boolean inviteIsSuccess = false;
                try {
                    String memberJid = JidUtils.jidFrom(contact);

                    mActivityManager.fixSomeActivity("inviteMembersToGroup_next");

                    if (!mConnectionManager.pingServer()) {
                        continue;
                    }

                    // Only the MEMBER and ADMIN roles issue a server call here.
                    switch (member.getRole()) {
                        case MEMBER:
                            mPubSubGroupChatManager.addGroupMembers(JidUtils.getUid(bubble), Collections.singletonList(memberJid));
                            break;
                        case ADMIN:
                            mPubSubGroupChatManager.addGroupOwners(JidUtils.getUid(bubble), Collections.singletonList(memberJid));
                            break;
                    }
                    inviteIsSuccess = true;

                    logger.debug("Send invite for {} to {} OK", contact.getName(), bubble.getName());
                } catch (Exception e) {
                    logger.error("Error while invite member to group", e);
                    logger.debug("Send invite for {} to {} ERROR {}", contact.getName(), bubble.getName(), e);
                }
                if (inviteIsSuccess) {
                    member.setIsInviteSent(true);
                    mBubbleMemberDao.update(member);
                }
            }
            mActivityManager.fixSomeActivity("inviteMembersToGroup_end");
        } catch (Exception e) {
            logger.error("Error while invite member to group", e);
        }
    }

    /**
     * The predicate restricts this to broadcasts. The member is deleted locally only.
     */
    public void deleteBroadcastMemberFromUI(BubbleMember member, Bubble bubble) {
        PredicateUtils.checkPredicate("Bubble is broadcast", BubbleType.BROADCAST.equals(bubble.getType()));

        mBubbleMemberDao.delete(member);
        bubble.getBubbleMemberList().remove(member);

        mBubbleDao.update(bubble);
        mEventBus.post(new BubbleUpdatedEvent(bubble));
    }

    /**
     * Queued at HIGHEST priority; a failure of the job calls listener.onFailed.
     */
    public void deleteGroupMemberAsync(final BubbleMember member, final Bubble bubble, final ResultListener listener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                deleteGroupMemberFromUI(member, bubble, listener);
            }

            @Override
            public String getLogString() {
                return "deleteBubble";
            }
        }, JobPriority.HIGHEST, new CoreJob.FailedRunnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Online only. The removal system message is sent before the member is removed on the server,
     * so the removed member is still a recipient. The row is then deleted locally. A
     * PubSubGroupChatException leaves the local row in place. onEnd fires whether or not it was
     * online.
     */
    private void deleteGroupMemberFromUI(BubbleMember member, Bubble bubble, ResultListener listener) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {

            // Reattaches the DAO session so getContact and getBubbleMemberList resolve on objects
            // passed in from elsewhere.
            bubble.__setDaoSession(mCoreService.getDaoSession());
            member.__setDaoSession(mCoreService.getDaoSession());


            PredicateUtils.checkPredicate("Bubble is group", BubbleType.GROUP.equals(bubble.getType()));
            final String jid = JidUtils.jidFrom(member.getContact());
            try {
                mSystemAttachmentManager.sendSystemMessageRemoveFromGroup(bubble, member);

                mPubSubGroupChatManager.removeGroupMembers(JidUtils.getUid(bubble), Collections.singletonList(jid));

                mBubbleMemberDao.delete(member);
                bubble.getBubbleMemberList().remove(member);

                update(bubble);
            } catch (PubSubGroupChatException e) {
                logger.error("Error while delete member from group", e);
            }
        }
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Loads the message, then its bubble. getBubbleId is unboxed to a long.
     */
    public Bubble getBubbleFromMessage(long messageId) {
        Message message = mMessageManager.load(messageId);
        long bubbleId = message.getBubbleId();
        return mBubbleDao.load(bubbleId);
    }

    /**
     * True only when exactly one row has that id.
     */
    public boolean isExistsBubble(long bubbleId) {
        long count = mBubbleDao.queryBuilder().where(BubbleDao.Properties.Id.eq(bubbleId)).count();
        return count == 1L;
    }

    public Bubble load(long bubbleId) {
        return mBubbleDao.load(bubbleId);
    }

    /**
     * Every insert through this helper computes the short name first, comparing against sibling
     * short names when a parent id is set.
     */
    private long insert(Bubble bubble) {
        bubble.setShortName(findShortName(bubble));
        return mBubbleDao.insert(bubble);
    }

    /**
     * Collects the upper-cased short names of every other child of the same parent and passes
     * them, with the bubble's name, to BubbleUtils.generateShortName. A top-level bubble passes an
     * empty list. A bubble not yet inserted has a null id, so none of its siblings is skipped.
     */
    public String findShortName(Bubble bubble) {
        Long parentId = bubble.getParentId();
        List<String> shortNames = new ArrayList<>();
        if (parentId != null) {
            String allNames = "";
            for (Bubble child : mBubbleDao.queryBuilder().where(BubbleDao.Properties.ParentId.eq(parentId)).list()) {
                if (child.getId().equals(bubble.getId())) {
                    continue;
                }
                shortNames.add(child.getShortName().toUpperCase());
                allNames += "|" + child.getShortName().toUpperCase();
            }
            logger.debug("allNames = " + allNames);
        }
        return BubbleUtils.generateShortName(bubble.getName(), shortNames);
    }

    /**
     * The standard save path: writes the row and posts BubbleUpdatedEvent, synchronized on the
     * manager.
     */
    public synchronized void update(Bubble bubble) {
        mBubbleDao.update(bubble);
        mEventBus.post(new BubbleUpdatedEvent(bubble));
    }

    public synchronized List<Bubble> findByJidsIn(List<String> jidList) {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.Jid.in(jidList)).list();
    }

    /**
     * Expects at most one row per jid, because unique() is used; returns null when there is none.
     */
    public synchronized Bubble findByJid(String jid) {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.Jid.eq(jid)).unique();
    }

    /**
     * Uploads the file and reports the URL to the listener and through BubbleAvatarUploadedEvent;
     * no bubble is changed here. Errors that are Throwables but not Exceptions are only logged,
     * and the listener is not called.
     */
    public void uploadAvatar(File imageFile, final ImageUploadListener listener) {
        getUploadFacade().uploadAvatar(imageFile, new FacadeCallback<StringValueResponse>() {
            @Override
            public void onSuccess(StringValueResponse response) {
                String url = response.getValue();
                if (listener != null) {
                    listener.onSuccess(url);
                }
                mEventBus.post(new BubbleAvatarUploadedEvent(url));
            }

            @Override
            public void onError(Throwable error) {
                logger.error("Error while upload group avatar", error);
                if (error instanceof Exception) {
                    if (listener != null) {
                        listener.onError((Exception) error);
                    }
                    mEventBus.post(new BubbleAvatarUploadedEvent((Exception) error));
                }
            }
        });

    }

    /**
     * A null member is only logged; nothing is saved.
     */
    public void updateBubbleMemberKey(@Nullable BubbleMember member, String key) {
        if (member != null) {
            member.setKey(key);
            mBubbleMemberDao.update(member);
            logger.debug("updateBubbleMemberKey member id {}, contact id {}", member.getId(), member.getContactId());
        } else {
            logger.error("updateBubbleMemberKey for null member");
        }
    }

    /**
     * from only labels the log line so call sites can be told apart.
     */
    public void markBubbleMemberForSendKey(@Nullable BubbleMember bubbleMember, boolean mark, String from) {
        if (bubbleMember != null) {
            bubbleMember.setMarkForSend(mark);
            mBubbleMemberDao.update(bubbleMember);
            logger.debug("markBubbleMemberForSendKey member id {}, mark {}, contact id {}, point {}"
                    , bubbleMember.getId(), mark, bubbleMember.getContactId(), from);
        } else {
            logger.error("markBubbleMemberForSendKey for null member, point {}", from);
        }
    }

    /**
     * Runs only when the bubble has no key (null or empty). It generates a base64 AES key through
     * SecurityManager and saves it with an event. It then reloads the member list and marks every
     * member for send in one transaction. If the algorithm is missing, the bubble stays keyless
     * and no member is marked.
     */
    public void generateBubbleKeyAndMarkForSendIfNeed(Bubble bubble) {
        if (TextUtils.isEmpty(bubble.getKey())) {
            logger.debug("try to generate aes key for bubble {}", bubble.getId());
            try {
                String key = mSecurityManager.generateAesKeyWithBase64();

                bubble.setKey(key);
                update(bubble);

                bubble.resetBubbleMemberList();
                List<BubbleMember> members = bubble.getBubbleMemberList();
                for (BubbleMember member : members) {
                    member.setMarkForSend(true);
                    logger.debug("generateBubbleKeyAndMarkForSendIfNeed: set markForSend true for {}", member.getId());
                }
                mBubbleMemberDao.updateInTx(members);
            } catch (NoSuchAlgorithmException e) {
                logger.error("generateBubbleKeyAndMarkForSendIfNeed error generating aes key", e);
            }
            logger.debug("after generate aes key for bubble {}", bubble.getId());
        }
    }

    /**
     * Deletes the messages through deleteMessagesWithOutTags and posts BubbleClearEvent. It then
     * recomputes this bubble's unread count from what is left, which also refreshes the badge.
     */
    public void clearBubble(Bubble bubble) {
        mMessageManager.deleteMessagesWithOutTags(bubble, false);
        mEventBus.post(new BubbleClearEvent(bubble));

        updateBubbleUnreadCount(bubble);
    }

    /**
     * A FixIndex above zero marks a pinned bubble.
     */
    public long fixedBubbleCount() {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.FixIndex.gt(0)).count();
    }

    public List<Bubble> getFixedBubbles() {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.FixIndex.gt(0)).list();
    }

    /**
     * Pinning stores the current time as FixIndex, which is positive and so matches the gt(0)
     * queries; unpinning stores 0. The launcher shortcut is added or removed to match, and then
     * BubbleFixEvent is posted.
     */
    public void fix(Bubble bubble, boolean fix) {
        if (fix) {
            bubble.setFixIndex(System.currentTimeMillis());
            update(bubble);
            mCoreService.getShortcutHelper().addShortcut(bubble);
        } else {
            bubble.setFixIndex(0L);
            update(bubble);
            mCoreService.getShortcutHelper().removeBubble(bubble);
        }
        mEventBus.post(new BubbleFixEvent(bubble));
    }

    public void mute(Bubble bubble, boolean mute) {
        bubble.setIsMuted(mute);
        update(bubble);
    }

    /**
     * Mutes or unmutes the bubble and all its children. The children are saved in one transaction
     * without events; the parent is saved through update.
     */
    public void muteAll(Bubble bubble, boolean mute) {
        bubble.setIsMuted(mute);
        for (Bubble child : bubble.getChildren()) {
            child.setIsMuted(mute);
        }
        mBubbleDao.updateInTx(bubble.getChildren());
        update(bubble);
    }

    /**
     * Reads members straight from the table by bubble id rather than from a cached list. Members
     * who have left are always skipped, and my own contact is skipped when withOutMe is true.
     */
    public List<Contact> loadContacts(long bubbleId, boolean withOutMe) {

        List<BubbleMember> members = mBubbleMemberDao.queryBuilder()
                .where(BubbleMemberDao.Properties.BubbleId.eq(bubbleId))
                .list();

        List<Contact> contacts = new ArrayList<>();
        for (BubbleMember member : members) {
            Contact contact = member.getContact();

            if ((withOutMe && contact.getIsMe()) || member.getIsLeft()) {
                continue;
            }

            contacts.add(contact);
        }

        return contacts;
    }

    /**
     * Makes an archived snapshot. Any earlier archive with the same source jid and id is removed
     * first, so each live bubble has at most one archive. A copy marked as archived, with the
     * current date, the parent's name and the source ids, is inserted. Copies of its members and
     * messages follow, each pointed at the new row.
     */
    public void saveBubble(Bubble bubble) {

        Bubble oldArchiveBubble = mBubbleDao.queryBuilder().where(
                BubbleDao.Properties.ArchivedJid.eq(bubble.getJid())
                , BubbleDao.Properties.ArchivedId.eq(bubble.getId()))
                .unique();

        if (oldArchiveBubble != null) {
            removeArchived(oldArchiveBubble);
        }

        Bubble parent = bubble.getParent();

        String parentName = null;
        if (parent != null) {
            parentName = parent.getName();
        }

        Bubble archivedBubble = new BubbleBuilder()
                .initDefault()
                .withCopy(bubble)
                .withIsArchive(true)
                .withArchived(new Date())
                .withArchivedId(bubble.getId())
                .withArchivedJid(bubble.getJid())
                .withArchivedParentName(parentName)
                .build();

        insert(archivedBubble);

        List<BubbleMember> members = archivedBubble.getBubbleMemberList();
        members.clear();

        for (BubbleMember member : bubble.getBubbleMemberList()) {
            BubbleMember archivedMember = new BubbleMemberBuilder()
                    .initDefaults()
                    .withCopy(member)
                    .withBubble(archivedBubble)
                    .build();

            long memberId = mBubbleMemberDao.insert(archivedMember);
            archivedMember.setId(memberId);

            members.add(archivedMember);
        }

        List<Message> messages = archivedBubble.getMessageList();
        messages.clear();

        for (Message message : mMessageManager.findMessages(bubble)) {
            Message archivedMessage = new MessageBuilder()
                    .initDefaults()
                    .withCopy(message)
                    .withIsMy(message.getIsMy())
                    .withContact(message.getContact())
                    .withBubbleId(archivedBubble.getId())
                    .build();

            // Incoming copies that are not READ become READ, so the snapshot carries no unread
            // incoming messages. My own messages keep their status.
            if (!archivedMessage.getIsMy() && !MessageStatus.READ.equals(archivedMessage.getStatus())) {
                archivedMessage.setStatus(MessageStatus.READ);
            }

            // The returned id is set explicitly, so the archived bubble's message list holds
            // messages that have ids.
            long messageId = mMessageDao.insert(archivedMessage);
            archivedMessage.setId(messageId);
            messages.add(archivedMessage);
        }

        mBubbleDao.update(archivedBubble);
    }

    /**
     * All archived bubbles, newest archive date first.
     */
    public List<Bubble> getArchivedBubbles() {
        return mBubbleDao.queryBuilder()
                .where(BubbleDao.Properties.IsArchived.eq(true))
                .orderDesc(BubbleDao.Properties.Archived)
                .list();
    }

    /**
     * A blank jid returns an empty list without querying.
     */
    public List<Bubble> getArchivedBubbleByJid(String jid) {
        if (StringUtils.isBlank(jid)) {
            return new ArrayList<>();
        }
        return mBubbleDao.queryBuilder()
                .where(BubbleDao.Properties.IsArchived.eq(true), BubbleDao.Properties.ArchivedJid.eq(jid))
                .orderDesc(BubbleDao.Properties.Archived)
                .list();
    }

    /**
     * Deletes the archive's messages, members and row, then recounts the badge. Children of the
     * row are not touched.
     */
    public void removeArchived(Bubble bubble) {

        mMessageManager.deleteMessagesWithOutTags(bubble, true);
        mBubbleMemberDao.deleteInTx(bubble.getBubbleMemberList());
        mBubbleDao.delete(bubble);

        updateBadgerCount();
    }

    /**
     * Finds a contact for a phone number, asking the server for the user hash when no local
     * contact exists. It returns the contact's main single bubble, creating it if needed. The
     * one-element array lets the callback write the result. The calling thread blocks on the latch
     * while the lookup runs on a separate thread.
     */
    public Bubble startChatWith(final String phone, final String name) {
        final Contact[] contact = {mContactsManager.findContactOld(phone)};

        if (contact[0] == null) {
            CountDownLatch latch = new CountDownLatch(1);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPhoneFacade().checkPhone(phone, new FacadeCallback<PhoneChecksResult>() {
                        @Override
                        public void onSuccess(PhoneChecksResult data) {
                            String hash = data.findHash(phone);
                            contact[0] = mContactsManager.findOrCreateContact(hash, name);
                            System.out.println();
                            latch.countDown();
                        }

                        @Override
                        public void onError(Throwable error) {
                            logger.error("startChatWith", error);
                            latch.countDown();
                        }
                    });
                }
            }).start();

            try {
                // The return value of await is ignored. After 10 seconds the method continues even
                // if the callback has not run yet.
                latch.await(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error("await InterruptedException ", e);
            }

            // On error or timeout, the raw phone string is passed to findOrCreateContact in place
            // of a hash.
            if (contact[0] == null) {
                contact[0] = mContactsManager.findOrCreateContact(phone, name);
            }
        }

        return getOrCreateMainSingle(contact[0]);
    }

    /**
     * Ids of the direct children of the given bubble, read from the table.
     */
    public Collection<? extends Long> findBubbleChildrenIds(long bubbleId) {
        List<Bubble> bubbles = mBubbleDao.queryBuilder().where(BubbleDao.Properties.ParentId.eq(bubbleId)).list();
        List<Long> ids = new ArrayList<>();
        for (Bubble bubble : bubbles) {
            ids.add(bubble.getId());
        }
        return ids;
    }

    /**
     * Applies a group system message to the local bubble; the attachment is cast to
     * AttachmentSystem. An invite adds the first actor, and clears IsLeft when that actor is me. A
     * removal or leave deletes the member, clears the bubble key and marks the remaining members
     * for key send. The next call to generateBubbleKeyAndMarkForSendIfNeed then produces a fresh
     * key. Admin grants and revokes change only the local role.
     */
    public void proceedGroupSystemMessage(Bubble bubble, Message message) {
        AttachmentSystem system = (AttachmentSystem) MessageUtils.extractAttachment(message);

        switch (system.getSystemAttachmentType()) {
            case INVITE_TO_BUBBLE: {
                // Only the first jid in getJidActors is used.
                String userJid = system.getJidActors()[0];

                Contact contact = mContactsManager.findOrCreateContact(userJid, null);
                addGroupMember(bubble, contact, GroupRole.MEMBER);
                if (contact.getIsMe()) {
                    bubble.setIsLeft(false);
                }
                logger.debug("proceedGroupSystemMessage INVITE_TO_BUBBLE payload {}", system.getPayload());
                update(bubble);

                // The invited contact's profile is refreshed after the bubble is saved.
                mContactsManager.updateContactInfoFromProfile(contact);
                break;
            }
            case REMOVE_FROM_BUBBLE: {
                String userJid = system.getJidActors()[0];
                Contact contact = mContactsManager.findOrCreateContact(userJid, null);

                Map<String, BubbleMember> members = new HashMap<>();
                List<BubbleMember> memberList = bubble.getBubbleMemberList();
                for (BubbleMember member : memberList) {
                    members.put(JidUtils.jidFrom(member), member);
                }

                BubbleMember member = BubbleUtils.findBubbleMember(contact, bubble);

                if (member != null) {
                    memberList.remove(member);
                    mBubbleMemberDao.deleteInTx(member);
                }

                if (contact.getIsMe()) {
                    bubble.setIsLeft(true);
                }
                // The key is dropped after any removal, whoever was removed.
                bubble.setKey(null);

                // The sender of the system message is not marked for key send. If the sender has
                // no member row, every remaining member is marked.
                BubbleMember systemMessageSendContact = BubbleUtils.findBubbleMember(message.getContact(), bubble);

                for (BubbleMember bubbleMemberForRegenerate : memberList) {
                    if (systemMessageSendContact == null || !bubbleMemberForRegenerate.getId().equals(systemMessageSendContact.getId())) {
                        bubbleMemberForRegenerate.setMarkForSend(true);
                        logger.debug("REMOVE_FROM_BUBBLE: set markForSend true for {}", bubbleMemberForRegenerate.getId());
                    }
                }
                mBubbleMemberDao.updateInTx(memberList);
                logger.debug("proceedGroupSystemMessage REMOVE_FROM_BUBBLE payload {}", system.getPayload());
                update(bubble);
                break;
            }
            case CREATE_BUBBLE_GROUP: {
                logger.debug("proceedGroupSystemMessage CREATE_BUBBLE_GROUP payload {}", system.getPayload());
                break;
            }
            case DELETE_BUBBLE: {
                markBubbleToProceedDelete(bubble);
                break;
            }
            case LEAVE_BUBBLE: {
                // A leave uses the initiator jid and matches it against JidUtils.jidFrom of each
                // member. With no match, the list is unchanged, but the key is still cleared and
                // every remaining member is marked.
                String userJid = system.getJidInitiator();

                Map<String, BubbleMember> members = new HashMap<>();
                List<BubbleMember> memberList = bubble.getBubbleMemberList();
                for (BubbleMember member : memberList) {
                    members.put(JidUtils.jidFrom(member), member);
                }

                BubbleMember member = members.get(userJid);

                if (member != null) {
                    memberList.remove(member);
                    mBubbleMemberDao.deleteInTx(member);
                }
                bubble.setKey(null);
                for (BubbleMember bubbleMemberForRegenerate : memberList) {
                    bubbleMemberForRegenerate.setMarkForSend(true);
                    logger.debug("LEAVE_BUBBLE: set markForSend true for {}", bubbleMemberForRegenerate.getId());
                }
                mBubbleMemberDao.updateInTx(memberList);

                update(bubble);
                break;
            }
            // Updates only the local row. An unknown jid creates a contact through
            // findOrCreateContact, but no member row is added for it.
            case GRANT_ADMIN_ROLE: {
                String jid = system.getJidActors()[0];

                Contact admin = mContactsManager.findOrCreateContact(jid, null);
                BubbleMember member = BubbleUtils.findBubbleMember(admin, bubble);
                if (member != null) {
                    member.setRole(GroupRole.ADMIN);
                    mBubbleMemberDao.update(member);

                    mEventBus.post(new BubbleUpdatedEvent(bubble));
                }
                break;
            }
            case REVOKE_ADMIN_ROLE: {
                String jid = system.getJidActors()[0];

                Contact admin = mContactsManager.findOrCreateContact(jid, null);
                BubbleMember member = BubbleUtils.findBubbleMember(admin, bubble);
                if (member != null) {
                    member.setRole(GroupRole.MEMBER);
                    mBubbleMemberDao.update(member);

                    mEventBus.post(new BubbleUpdatedEvent(bubble));
                }
                break;
            }
            // The short name is recomputed with the new name against the siblings' short names.
            case RENAME_BUBBLE_GROUP: {
                bubble.setName(system.getPayload());
                bubble.setShortName(findShortName(bubble));
                update(bubble);
                break;
            }
            case RENAME_BUBBLE_GROUP_TOPIC: {
                bubble.setName(system.getPayload());
                bubble.setShortName(findShortName(bubble));
                update(bubble);
                break;
            }
            case CHANGE_BUBBLE_PICTURE: {
                bubble.setAvatarUrl(system.getPayload());
                update(bubble);
                break;
            }
            case REMOVE_BUBBLE_PICTURE: {
                bubble.setAvatarUrl(null);
                update(bubble);
                break;
            }
        }
    }

    /**
     * Handles the subset of system messages that apply to single bubbles: deletion, topic rename
     * and picture changes.
     */
    public void proceedSingleSystemMessage(Bubble bubble, Message message) {
        AttachmentSystem system = (AttachmentSystem) MessageUtils.extractAttachment(message);
        switch (system.getSystemAttachmentType()) {
            case DELETE_BUBBLE: {
                markBubbleToProceedDelete(bubble);
                break;
            }
            case RENAME_BUBBLE_SINGLE_TOPIC: {
                bubble.setName(system.getPayload());
                bubble.setShortName(findShortName(bubble));
                update(bubble);
                break;
            }
            case CHANGE_BUBBLE_PICTURE: {
                bubble.setAvatarUrl(system.getPayload());
                update(bubble);
                break;
            }
            case REMOVE_BUBBLE_PICTURE: {
                bubble.setAvatarUrl(null);
                update(bubble);
                break;
            }
        }
    }

    /**
     * Sets IsNeedDecide, saves with an event, and posts DecideBubbleEvent. findFirstBubbleToDecide
     * later returns such bubbles.
     */
    private void markBubbleToProceedDelete(Bubble bubble) {
        bubble.setIsNeedDecide(true);
        update(bubble);
        mEventBus.post(new DecideBubbleEvent());
    }

    /**
     * Broadcast renames are local only. Group renames need a connection and go through
     * renameGroup. A single bubble can be renamed only as a topic (one with a parent); renaming a
     * main single bubble is refused with a log line.
     */
    public void renameBubbleFromUI(Bubble bubble, String newName) {
        switch (bubble.getType()) {
            case BROADCAST:
                bubble.setName(newName);
                update(bubble);
                break;
            case GROUP:
                if (mConnectionManager.isConnectedOrShowNeedInternet()) {
                    renameGroup(bubble, newName);
                }
                break;
            case SINGLE:
                if (bubble.getParent() != null) {
                    if (mConnectionManager.isConnectedOrShowNeedInternet()) {
                        renameSingleTopic(bubble, newName);
                    }
                } else {
                    logger.error("Attempt rename main single bubble");
                }
                break;
        }
    }

    /**
     * The name and short name change in memory and the system message is sent at once. The row is
     * saved only by the queued uploadBubbleDescOnServer, after the server accepts the new
     * metadata. Main groups and topics send different rename messages.
     */
    private void renameGroup(Bubble bubble, String newName) {
        bubble.setName(newName);
        bubble.setShortName(findShortName(bubble));

        uploadBubbleDescOnServer(bubble);

        if (bubble.getParent() == null) {
            mSystemAttachmentManager.sendSystemMessageRenameGroup(bubble);
        } else {
            mSystemAttachmentManager.sendSystemMessageRenameGroupTopic(bubble);
        }
    }

    /**
     * Overwrites the name, short name, creator, avatar and created date with the server's metadata
     * and saves with an event. getGroupDesc runs before any field is set, so a failed fetch leaves
     * the bubble untouched.
     */
    public void updateBubbleDescFromServer(final Bubble bubble, int priority) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    String id = JidUtils.getUid(bubble);
                    GroupDesc metadata = getGroupDesc(id);
                    bubble.setName(metadata.getName());
                    bubble.setShortName(findShortName(bubble));
                    bubble.setJidCreator(metadata.getJidCreator());
                    bubble.setAvatarUrl(metadata.getAvatarUrl());
                    bubble.setCreated(metadata.getCreated());
                    update(bubble);
                } catch (Exception e) {
                    logger.error("Error while update group desc on server", e);
                }
            }

            @Override
            public String getLogString() {
                return "uploadBubbleInfoOnServer()";
            }
        }, priority);
    }

    /**
     * Reads the group's metadata JSON and parses it with Moshi, which throws IOException on
     * malformed JSON.
     */
    private GroupDesc getGroupDesc(String id) throws PubSubGroupChatException, IOException {
        String json = mPubSubGroupChatManager.getGroupMetadata(id);
        return mGroupDescAdatper.fromJson(json);
    }

    /**
     * Serialises the bubble's current in-memory state as GroupDesc and writes it as the group's
     * metadata. The row is then saved with an update event. Errors are logged, and then the row is
     * not saved.
     */
    private void uploadBubbleDescOnServer(final Bubble bubble) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    String id = JidUtils.getUid(bubble);
                    GroupDesc metadata = BubbleUtils.buildGroupDescForBubble(bubble);

                    String json = mGroupDescAdatper.toJson(metadata);
                    mPubSubGroupChatManager.setGroupMetadata(id, json);
                    update(bubble);
                } catch (Exception e) {
                    logger.error("Error while update group desc on server", e);
                }
            }

            @Override
            public String getLogString() {
                return "uploadBubbleInfoFromServer()";
            }
        }, JobPriority.MAX);

    }

    /**
     * Requires a SINGLE topic. The rename is saved immediately, and then the peer is notified.
     */
    private void renameSingleTopic(Bubble bubble, String name) {
        PredicateUtils.checkPredicate("Bubble should be single and has parent", BubbleType.SINGLE.equals(bubble.getType()) && bubble.getParent() != null);
        bubble.setName(name);
        bubble.setShortName(findShortName(bubble));
        update(bubble);

        mSystemAttachmentManager.sendSystemMessageRenameSingleTopic(bubble);
    }

    /**
     * First looks for a top-level bubble flagged IsNeedDecide. If one exists, its first child is
     * returned when it has any, whether or not that child is flagged, and otherwise the bubble
     * itself. With no flagged top-level row, returns the first flagged topic, or null.
     */
    public Bubble findFirstBubbleToDecide() {
        List<Bubble> parents = mBubbleDao.queryBuilder()
                .where(BubbleDao.Properties.IsNeedDecide.eq(true), BubbleDao.Properties.ParentId.isNull())
                .limit(1)
                .list();

        if (!parents.isEmpty()) {
            Bubble parent = parents.get(0);
            List<Bubble> children = parent.getChildren();
            return children.isEmpty() ? parent : children.get(0);
        } else {
            List<Bubble> children = mBubbleDao.queryBuilder()
                    .where(BubbleDao.Properties.IsNeedDecide.eq(true), BubbleDao.Properties.ParentId.isNotNull())
                    .limit(1).list();
            return !children.isEmpty() ? children.get(0) : null;
        }
    }

    /**
     * Checks my contact's admin status through BubbleUtils.isAdminOf.
     */
    public boolean isMeAdminOf(Bubble bubble) {
        Contact contact = mContactsManager.getMyContact();
        return BubbleUtils.isAdminOf(contact, bubble);
    }

    /**
     * Applies to the whole family: the main group and every topic. Where the contact is missing,
     * it is added as ADMIN, invited and sent an invite message. Where it is present, it is
     * promoted on the server and locally.
     */
    public void grandGroupAdminRoleFromUI(Bubble bubble, Contact contact) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    Bubble group = bubble.getParent();
                    if (group == null) {
                        group = bubble;
                    }

                    List<Bubble> bubbles = new ArrayList<>();
                    bubbles.add(group);
                    bubbles.addAll(group.getChildren());

                    for (Bubble elem : bubbles) {
                        BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contact, elem);
                        if (bubbleMember == null) {
                            BubbleMember newMember = addGroupMember(elem, contact, GroupRole.ADMIN);
                            bubble.resetBubbleMemberList();
                            mEventBus.post(new BubbleUpdatedEvent(elem));
                            inviteMembersToGroup(elem);
                            mSystemAttachmentManager.sendSystemMessageInviteToGroup(elem, newMember);
                        } else {
                            grandGroupAdminRole(bubbleMember);
                        }
                    }
                }

                @Override
                public String getLogString() {
                    return "grandGroupAdminRoleFromUI";
                }
            }, JobPriority.HIGHEST);
        }
    }

    /**
     * Demotes the contact in every bubble of the family where it has a member row; the others are
     * skipped.
     */
    public void revokeGroupAdminRoleFromUI(Bubble bubble, Contact contact) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    Bubble group = bubble.getParent();
                    if (group == null) {
                        group = bubble;
                    }

                    List<Bubble> bubbles = new ArrayList<>();
                    bubbles.add(group);
                    bubbles.addAll(group.getChildren());

                    for (Bubble elem : bubbles) {
                        BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contact, elem);
                        if (bubbleMember != null) {
                            revokeGroupAdmin(bubbleMember);
                        }
                    }
                }

                @Override
                public String getLogString() {
                    return "revokeGroupAdminRole";
                }
            }, JobPriority.HIGHEST);
        }
    }

    /**
     * Promotes on the server through addGroupOwners first. The local role, the event and the
     * system message follow only if that call does not throw.
     */
    private void grandGroupAdminRole(BubbleMember bubbleMember) {
        Bubble bubble = bubbleMember.getBubble();
        Contact contact = bubbleMember.getContact();
        try {
            String userBubbleId = JidUtils.jidFrom(contact);

            mPubSubGroupChatManager.addGroupOwners(JidUtils.getUid(bubble), Collections.singletonList(userBubbleId));

            bubbleMember.setRole(GroupRole.ADMIN);
            mBubbleMemberDao.update(bubbleMember);

            mEventBus.post(new BubbleUpdatedEvent(bubble));

            mSystemAttachmentManager.sendSystemMessageGrandAdminRole(bubble, bubbleMember);
        } catch (PubSubGroupChatException e) {
            logger.error("Error while grand admin role");
        }
    }

    /**
     * Demotion works by adding the jid again through addGroupMembers. The local role, event and
     * system message follow only if that call does not throw.
     */
    private void revokeGroupAdmin(BubbleMember member) {
        Bubble bubble = member.getBubble();
        Contact contact = member.getContact();

        try {
            String userBubbleId = JidUtils.jidFrom(contact);

            mPubSubGroupChatManager.addGroupMembers(JidUtils.getUid(bubble), Collections.singletonList(userBubbleId));

            member.setRole(GroupRole.MEMBER);
            mBubbleMemberDao.update(member);

            mEventBus.post(new BubbleUpdatedEvent(bubble));

            mSystemAttachmentManager.sendSystemMessageRevokeAdminRole(bubble, member);
        } catch (PubSubGroupChatException e) {
            logger.error("Error while grand admin role");
        }
    }

    /**
     * Returns only top-level GROUP bubbles in which the contact has a member row. Topics, singles,
     * broadcasts and rows with a missing bubble are filtered out.
     */
    public List<Bubble> getGroupsWhereContactIsMember(Long contactId) {
        List<BubbleMember> members = mBubbleMemberDao.queryBuilder().where(BubbleMemberDao.Properties.ContactId.eq(contactId)).list();
        List<Bubble> bubbles = new ArrayList<>();
        for (BubbleMember member : members) {
            Bubble bubble = member.getBubble();
            if (bubble != null && bubble.getType().equals(BubbleType.GROUP) && bubble.getParentId() == null) {
                bubbles.add(bubble);
            }
        }
        return bubbles;
    }

    /**
     * Returns null when the creator jid is blank. Otherwise it calls findOrCreateContact, so a
     * contact may be created as a side effect.
     */
    public Contact getOwner(Bubble bubble) {
        String jidCreator = bubble.getJidCreator();
        return StringUtils.isNotBlank(jidCreator) ? mContactsManager.findOrCreateContact(jidCreator, null) : null;
    }

    /**
     * Clears the avatar locally first, then propagates the change: a group's metadata is uploaded,
     * and a remove-picture system message is sent.
     */
    public void removeBubbleAvatarFromUI(Bubble bubble) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            bubble.setAvatarUrl(null);
            update(bubble);
            updateBubbleAvatar(bubble, null);
        }
    }

    /**
     * Online only. Uploads the file. On success it decodes the local file and caches the bitmap
     * under the returned URL, so the image loader already holds the new picture. The bubble is
     * then saved and the change propagated. A null bubble only fills the cache. Upload errors are
     * ignored.
     */
    public void updateBubbleAvatarFromUI(String pathFile, final Bubble bubble) {
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            final File file = new File(pathFile);

            getUploadFacade().uploadAvatar(file, new FacadeCallback<StringValueResponse>() {
                @Override
                public void onSuccess(StringValueResponse data) {
                    ImageLoader imageLoader = BriviRioApplication.getInstance().getCoreService().getImageLoader();
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    imageLoader.putInCache(data.getValue(), bitmap);

                    if (bubble != null) {
                        String url = data.getValue();
                        bubble.setAvatarUrl(url);

                        update(bubble);

                        updateBubbleAvatar(bubble, url);
                    }
                }

                @Override
                public void onError(Throwable error) {

                }
            });
        }
    }

    /**
     * Group avatars are written into the group metadata on the server; broadcasts get no avatar
     * event. Then a change or remove-picture system message is sent.
     */
    private void updateBubbleAvatar(Bubble bubble, String avatarUrl) {
        switch (bubble.getType()) {
            case GROUP:
                bubble.setAvatarUrl(avatarUrl);
                uploadBubbleDescOnServer(bubble);
                mEventBus.post(new BubbleAvatarUploadedEvent(avatarUrl));
            case SINGLE:
                mEventBus.post(new BubbleAvatarUploadedEvent(avatarUrl));
                break;
            case BROADCAST:
                break;
        }

        // A null or blank URL counts as removal.
        if (StringUtils.isNotBlank(avatarUrl)) {
            mSystemAttachmentManager.sendSystemMessageChangeBubblePicture(bubble);
        } else {
            mSystemAttachmentManager.sendSystemMessageRemoveBubblePicture(bubble);
        }
    }

    /**
     * Finds the bubble whose jid equals the contact's jid. When the names differ, it copies the
     * contact's name over and recomputes the short name. It saves through mBubbleDao directly, so
     * no BubbleUpdatedEvent is posted. Queued at LOWEST priority.
     */
    public void onContactUpdated(final Contact contact) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                Bubble bubble = findByJid(JidUtils.jidFrom(contact));
                if (bubble != null) {
                    if (bubble.getName() == null || !bubble.getName().equals(contact.getName())) {
                        bubble.setName(contact.getName());
                        bubble.setShortName(findShortName(bubble));
                        mBubbleDao.update(bubble);
                    }
                }
            }

            @Override
            public String getGroup() {
                return "updateSingleBubbleByContact";
            }

            @Override
            public String getLogString() {
                return "updateSingleBubbleByContact";
            }
        }, JobPriority.LOWEST);
    }

    /**
     * A null bubble is ignored. The unread count is recomputed from this bubble's messages and
     * saved with an event, and then the badge is refreshed.
     */
    public void updateBubbleUnreadCount(Bubble bubble) {
        if (bubble == null) return;
        bubble.setUnreadCount((int) mMessageManager.countTotalUnread(bubble.getId()));
        update(bubble);
        updateBadgerCount();
    }

    /**
     * Queues two independent jobs: metadata at MAX priority, then members at HIGHEST.
     */
    public void updateAllBubbleInfoServer(final Bubble bubble) {
        updateBubbleDescFromServer(bubble, JobPriority.MAX);
        updateBubbleMembersFromServer(bubble, JobPriority.HIGHEST);
    }

    /**
     * Synchronous counterpart of updateBubbleMembersFromServer, locked on the manager instead of
     * mBubbleUpdateSync. It reconciles in two passes. First, local rows missing from the server
     * list or holding a different role are deleted. Then server members that BubbleUtils.isNotIn
     * reports as absent are inserted with isInviteSent true and a random colour. A row deleted for
     * a role change is no longer in members during the second pass. Only PubSubGroupChatException
     * is caught here.
     */
    synchronized public void updateBubbleMembersFromServerSync(Bubble bubble) {
        boolean isChanged = false;
        try {
            List<GroupMemberInfo> membersOnServer = mPubSubGroupChatManager.getGroupMembers(JidUtils.getUid(bubble));

            // Reloads members from the database, so the comparison does not run on a stale cached
            // list.
            bubble.resetBubbleMemberList();

            List<BubbleMember> bubbleMembersForDelete = new ArrayList<>();
            for (BubbleMember member : bubble.getBubbleMemberList()) {
                if (BubbleUtils.isNotInOrDifferentRole(member, membersOnServer)) {
                    bubbleMembersForDelete.add(member);
                    isChanged = true;
                }
            }

            if (!bubbleMembersForDelete.isEmpty()) {
                bubble.getBubbleMemberList().removeAll(bubbleMembersForDelete);
                mBubbleMemberDao.deleteInTx(bubbleMembersForDelete);
            }

            List<BubbleMember> members = bubble.getBubbleMemberList();
            for (GroupMemberInfo memberOnServer : membersOnServer) {
                if (BubbleUtils.isNotIn(memberOnServer, members)) {
                    Contact contact = mContactsManager.findOrCreateContact(memberOnServer.getJid(), memberOnServer.getNickname());
                    BubbleMember bubbleMember = new BubbleMemberBuilder()
                            .initDefaults(mColorManager.getRandomMemberColor())
                            .withBubble(bubble)
                            .withContact(contact)
                            .withRole(memberOnServer.getGroupRole())
                            .withIsInviteSent(true)
                            .build();

                    members.add(bubbleMember);
                    mBubbleMemberDao.insert(bubbleMember);
                    isChanged = true;
                }
            }

            // The bubble is saved and colours unified only when a row was deleted or inserted.
            if (isChanged) {
                update(bubble);
                combineGroupMemberColors(bubble);
            }
        } catch (PubSubGroupChatException e) {
            logger.error("while update group members info", e);
        }
    }

    /**
     * The same reconciliation, queued at the given priority, run under mBubbleUpdateSync, and
     * catching every Exception rather than only the pub-sub one.
     */
    public void updateBubbleMembersFromServer(final Bubble bubble, int priority) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                synchronized (mBubbleUpdateSync) {
                    boolean isChanged = false;
                    try {
                        List<GroupMemberInfo> membersOnServer = mPubSubGroupChatManager.getGroupMembers(JidUtils.getUid(bubble));

                        bubble.resetBubbleMemberList();

                        List<BubbleMember> bubbleMembersForDelete = new ArrayList<>();
                        for (BubbleMember member : bubble.getBubbleMemberList()) {
                            if (BubbleUtils.isNotInOrDifferentRole(member, membersOnServer)) {
                                bubbleMembersForDelete.add(member);
                                isChanged = true;
                            }
                        }

                        if (!bubbleMembersForDelete.isEmpty()) {
                            bubble.getBubbleMemberList().removeAll(bubbleMembersForDelete);
                            mBubbleMemberDao.deleteInTx(bubbleMembersForDelete);
                        }

                        List<BubbleMember> members = bubble.getBubbleMemberList();
                        for (GroupMemberInfo memberOnServer : membersOnServer) {
                            if (BubbleUtils.isNotIn(memberOnServer, members)) {
                                Contact contact = mContactsManager.findOrCreateContact(memberOnServer.getJid(), memberOnServer.getNickname());
                                BubbleMember bubbleMember = new BubbleMemberBuilder()
                                        .initDefaults(mColorManager.getRandomMemberColor())
                                        .withBubble(bubble)
                                        .withContact(contact)
                                        .withRole(memberOnServer.getGroupRole())
                                        .withIsInviteSent(true)
                                        .build();

                                members.add(bubbleMember);
                                mBubbleMemberDao.insert(bubbleMember);
                                isChanged = true;
                            }
                        }

                        if (isChanged) {
                            update(bubble);
                            combineGroupMemberColors(bubble);
                        }
                    } catch (Exception e) {
                        logger.error("while update group members info", e);
                    }
                }
            }

            @Override
            public String getGroup() {
                return "updateBubbleMembersFromServer";
            }

            @Override
            public String getLogString() {
                return "updateBubbleMembersFromServer";
            }
        }, priority);
    }

    @Override
    public void onTimerWithDivider() {

    }

    /**
     * The int id is stored as its decimal string.
     */
    public void setWallPaper(Bubble bubble, int wallpaperId) {
        setWallPaper(bubble, String.valueOf(wallpaperId));
    }

    public void setWallPaper(Bubble bubble, String wallpaperId) {
        if (bubble != null) {
            bubble.setWallpaper(wallpaperId);
            update(bubble);
        }
    }

    /**
     * Falls back to the global key_wallpaper setting, empty string if unset, when the bubble is
     * null or has no wallpaper of its own.
     */
    public String getWallpaper(Bubble bubble) {
        return (bubble == null || bubble.getWallpaper() == null)
                ? mCoreService.getSettingsHelperPref().getSetting("key_wallpaper", "")
                : bubble.getWallpaper();
    }

    /**
     * Bubbles that already have their own wallpaper are switched to the new id too, and then the
     * global default is stored. Bubbles without one follow the global setting through
     * getWallpaper.
     */
    public void setDefaultWallpaper(String wallpaperId) {
        for (Bubble bubble : findBubblesWithWallpaper()) {
            setWallPaper(bubble, wallpaperId);
            logger.debug("changed wallpaper for {}", BubbleUtils.getBubbleName(bubble));
        }
        mSettingsHelperPref.setSetting("key_wallpaper", wallpaperId);
    }

    /**
     * Count of bubbles flagged IsExcludeMute; getExcludeMute returns the rows themselves.
     */
    public long getExcludeMuteCount() {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.IsExcludeMute.eq(true)).count();
    }

    public List<Bubble> getExcludeMute() {
        return mBubbleDao.queryBuilder().where(BubbleDao.Properties.IsExcludeMute.eq(true)).list();
    }

    /**
     * Refreshes the data around a bubble. For a single bubble, it updates the contact's profile
     * and last activity. For a group, it queues metadata and member refreshes at LOW priority, and
     * updates contacts from the group and its topics along with their last activity. It then
     * queues the same metadata and member refresh for every child topic.
     */
    public void updateBubbleLastInfo(final Bubble bubble) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                if (BubbleUtils.isSingleBubble(bubble)) {
                    Contact contact = BubbleUtils.extractSingleContact(bubble);
                    mContactsManager.updateContactInfoFromProfile(contact, JobPriority.LOW);
                    mActivityManager.updateLastActivity(contact);
                } else if (BubbleUtils.isGroupBubble(bubble)) {
                    updateBubbleDescFromServer(bubble, JobPriority.LOW);
                    updateBubbleMembersFromServer(bubble, JobPriority.LOW);

                    List<Contact> contacts = BubbleUtils.getContactsWithChildren(bubble);
                    mContactsManager.updateContactInfoFromServer(contacts, false);
                    mActivityManager.updateLastActivity(contacts, JobPriority.MIDDLE);

                    Bubble parent = bubble;

                    if (parent != null) {
                        for (Bubble child : parent.getChildren()) {
                            updateBubbleDescFromServer(child, JobPriority.LOW);
                            updateBubbleMembersFromServer(child, JobPriority.LOW);
                        }
                    }
                }
            }

            @Override
            public String getLogString() {
                return "updateBubbleLastInfo";
            }
        }, JobPriority.MAX);
    }

    /**
     * Asks the discover manager for main nodes and their sub nodes. Each main node is handled
     * before its sub nodes, so topics can find their parent by jid. BubbleCreatedByDiscovery is
     * posted after each main node and its topics. KEY_BUBBLES_DISCOVERED is written only when the
     * whole loop finishes without an exception.
     */
    public void discoveryBubblesFromServer() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    for (BubbleDiscoverItems.Item item : mBubbleDiscoverManager.discoverNodes().getItems()) {
                        String mainNodeId = item.getMainNode();
                        discoveryAndCreateBubbleifNeed(mainNodeId);
                        logger.debug("discoveryBubble {}", mainNodeId);

                        for (String subNodeId : item.getSubNodes()) {
                            discoveryAndCreateBubbleifNeed(subNodeId);
                            logger.debug("discoveryBubble {}", subNodeId);
                        }

                        mEventBus.post(new BubbleCreatedByDiscovery());
                    }

                    mSettingsHelperPref.setSetting("KEY_BUBBLES_DISCOVERED", true);
                } catch (Exception e) {
                    logger.error("Error when discoveryBubblesFromServer", e);
                }
            }

            @Override
            public String getLogString() {
                return "discoveryBubblesFromServer";
            }
        }, JobPriority.MAX);
    }

    /**
     * Takes a node id, not a jid: the pub-sub domain is appended to form the bubble jid. Does
     * nothing if a bubble with that jid already exists. Otherwise it follows the same steps as
     * createBubbleFor, except that timestamps are now, no connection is forced and the bubble is
     * not joined. Runs under mBubbleUpdateSync.
     */
    private void discoveryAndCreateBubbleifNeed(String subNodeId) {
        synchronized (mBubbleUpdateSync) {
            String bubbleId = subNodeId + "@pubsub.messenger.example";
            Bubble bubble = findByJid(bubbleId);
            if (bubble == null) {
                String jidForChat = bubbleId;

                String groupJid = JidUtils.jidGroup(jidForChat);
                String jidBubbleMain = JidUtils.findMain(jidForChat);
                Date date = new Date();

                GroupInfo groupInfo = new GroupInfo();

                List<GroupMemberInfo> membersInfo = new ArrayList<>();
                try {
                    GroupDesc info = getGroupDesc(JidUtils.getUid(groupJid));
                    groupInfo.setName(info.getName());
                    groupInfo.setAvatar(info.getAvatarUrl());
                    groupInfo.setJidCreator(info.getJidCreator());
                    groupInfo.setCreated(info.getCreated());
                } catch (PubSubGroupChatException e) {
                    logger.error("Error while retrieve group desc", e);
                } catch (IOException e) {
                    logger.error("Error while retrieve group desc", e);
                }

                try {
                    membersInfo = mPubSubGroupChatManager.getGroupMembers(JidUtils.getUid(groupJid));
                } catch (PubSubGroupChatException e) {
                    logger.error("Error while retrieve group members", e);
                }

                logger.debug("createBubbleFor: {}", Arrays.toString(membersInfo.toArray()));
                groupInfo.setMembers(membersInfo);

                Map<Contact, GroupRole> members = new HashMap<>();
                for (GroupMemberInfo memberInfo : groupInfo.getMembers()) {
                    Contact contact = mContactsManager.findOrCreateContact(memberInfo.getJid(), memberInfo.getNickname());
                    members.put(contact, memberInfo.getGroupRole());
                }

                Bubble newBubble;
                if (jidBubbleMain == null) {
                    newBubble = createGroupMain(members, groupJid, groupInfo.getName(), groupInfo.getAvatar());
                    newBubble.setJidCreator(groupInfo.getJidCreator());
                    newBubble.setCreated(groupInfo.getCreated());

                    newBubble.setLastReceiveTime(date.getTime());
                    newBubble.setLastSendTime(date.getTime());

                    mBubbleDao.update(newBubble);
                } else {
                    Bubble mainBubble = findByJid(jidBubbleMain);

                    if (mainBubble != null) {
                        newBubble = createGroupTopic(members, groupJid, groupInfo.getName(), mainBubble);
                        newBubble.setJidCreator(groupInfo.getJidCreator());
                        newBubble.setCreated(groupInfo.getCreated());

                        newBubble.setLastReceiveTime(date.getTime());
                        newBubble.setLastSendTime(date.getTime());

                        mBubbleDao.update(newBubble);
                    } else {
                        newBubble = createGroupMain(members, groupJid, groupInfo.getName(), null);
                        newBubble.setCreated(groupInfo.getCreated());
                        newBubble.setJidCreator(groupInfo.getJidCreator());

                        newBubble.setLastReceiveTime(date.getTime());
                        newBubble.setLastSendTime(date.getTime());

                        mBubbleDao.update(newBubble);
                    }
                }

                arrangeTopicsPositions(newBubble);
                logger.debug("discoveryAndCreateBubbleifNeed bubble id {}, jid {}", newBubble.getId(), newBubble.getJid());
            }
        }
    }

    /**
     * Clears the key and saves the single row in a transaction, without an event.
     */
    public void removeKeyFromBubble(Bubble bubble) {
        bubble.setKey(null);
        mBubbleDao.updateInTx(bubble);
    }

    /**
     * Clears the key on every bubble, archived ones included, in one transaction and without
     * events.
     */
    public void removeAllMyBubblesKeys() {
        List<Bubble> bubbles = mBubbleDao.queryBuilder().list();
        for (Bubble bubble : bubbles) {
            bubble.setKey(null);
        }
        mBubbleDao.updateInTx(bubbles);
        logger.debug("removeAllMyBubblesKeys bubbles size {}", bubbles.size());
    }

    /**
     * Marks every member row of this contact, in every bubble, for key send, and saves them in one
     * transaction.
     */
    public void markForSendBubbleMembersWithContact(Contact contact) {
        List<BubbleMember> bubbleMembers = mBubbleMemberDao.queryBuilder()
                .where(BubbleMemberDao.Properties.ContactId.eq(contact.getId()))
                .list();

        for (BubbleMember member : bubbleMembers) {
            member.setMarkForSend(true);
            logger.debug("markForSendBubbleMembersWithContact: set markForSend true for {}", member.getId());
        }
        mBubbleMemberDao.updateInTx(bubbleMembers);
        logger.debug("markForSendBubbleMembersWithContact for contact {}, name {}, size {}", contact.getId(), ContactsUtil.getContactName(contact), bubbleMembers.size());
    }
}
