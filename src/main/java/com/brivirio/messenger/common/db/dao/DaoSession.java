/*
 * Builds and holds one greenDAO data-access object for each of fifteen entity types, all sharing
 * the SQLite database passed to the constructor. The constructor works in a fixed order: it copies
 * each entity's DaoConfig out of the caller's map and gives the copy an identity scope of the
 * requested type, builds each DAO from its copy and this session, then registers each DAO under
 * its entity class. The config copies stay in fields so clear() can empty every identity scope
 * later. Callers reach each DAO through a getter that always returns the instance made in the
 * constructor.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.sqlite.SQLiteDatabase;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageInfo;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.db.PollVoter;
import com.brivirio.messenger.common.db.Status;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.db.TagMessage;
import com.brivirio.messenger.common.db.UnsentReceipt;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies, one per entity type; each carries the identity scope for that
     * type, which clear() empties.
     */
    private final DaoConfig statusDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig messageInfoDaoConfig;
    private final DaoConfig bubbleDaoConfig;
    private final DaoConfig bubbleMemberDaoConfig;
    private final DaoConfig tagMessageDaoConfig;
    private final DaoConfig pollDaoConfig;
    private final DaoConfig pollAnswerDaoConfig;
    private final DaoConfig pollVoterDaoConfig;
    private final DaoConfig stickerPackDaoConfig;
    private final DaoConfig stickerDaoConfig;
    private final DaoConfig callDaoConfig;
    private final DaoConfig unsentReceiptDaoConfig;

    /**
     * One DAO per entity type, created once in the constructor and never replaced, so every getter
     * call returns the same object.
     */
    private final StatusDao statusDao;
    private final TagDao tagDao;
    private final ContactDao contactDao;
    private final MessageDao messageDao;
    private final MessageInfoDao messageInfoDao;
    private final BubbleDao bubbleDao;
    private final BubbleMemberDao bubbleMemberDao;
    private final TagMessageDao tagMessageDao;
    private final PollDao pollDao;
    private final PollAnswerDao pollAnswerDao;
    private final PollVoterDao pollVoterDao;
    private final StickerPackDao stickerPackDao;
    private final StickerDao stickerDao;
    private final CallDao callDao;
    private final UnsentReceiptDao unsentReceiptDao;

    /**
     * The map must hold an entry for each of the fifteen DAO classes used below; a missing entry
     * makes get return null and the clone call throw NullPointerException. The same type sets the
     * identity scope kind for all fifteen configs.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning first means initIdentityScope changes only this session's copy, so the caller's
        // map entries are left as they were and can seed another session with its own separate
        // scope.
        statusDaoConfig = daoConfigMap.get(StatusDao.class).clone();
        statusDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        messageInfoDaoConfig = daoConfigMap.get(MessageInfoDao.class).clone();
        messageInfoDaoConfig.initIdentityScope(type);

        bubbleDaoConfig = daoConfigMap.get(BubbleDao.class).clone();
        bubbleDaoConfig.initIdentityScope(type);

        bubbleMemberDaoConfig = daoConfigMap.get(BubbleMemberDao.class).clone();
        bubbleMemberDaoConfig.initIdentityScope(type);

        tagMessageDaoConfig = daoConfigMap.get(TagMessageDao.class).clone();
        tagMessageDaoConfig.initIdentityScope(type);

        pollDaoConfig = daoConfigMap.get(PollDao.class).clone();
        pollDaoConfig.initIdentityScope(type);

        pollAnswerDaoConfig = daoConfigMap.get(PollAnswerDao.class).clone();
        pollAnswerDaoConfig.initIdentityScope(type);

        pollVoterDaoConfig = daoConfigMap.get(PollVoterDao.class).clone();
        pollVoterDaoConfig.initIdentityScope(type);

        stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
        stickerPackDaoConfig.initIdentityScope(type);

        stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
        stickerDaoConfig.initIdentityScope(type);

        callDaoConfig = daoConfigMap.get(CallDao.class).clone();
        callDaoConfig.initIdentityScope(type);

        unsentReceiptDaoConfig = daoConfigMap.get(UnsentReceiptDao.class).clone();
        unsentReceiptDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is set up, because each constructor takes its
        // finished config; passing this links each DAO back to this session.
        statusDao = new StatusDao(statusDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        messageInfoDao = new MessageInfoDao(messageInfoDaoConfig, this);
        bubbleDao = new BubbleDao(bubbleDaoConfig, this);
        bubbleMemberDao = new BubbleMemberDao(bubbleMemberDaoConfig, this);
        tagMessageDao = new TagMessageDao(tagMessageDaoConfig, this);
        pollDao = new PollDao(pollDaoConfig, this);
        pollAnswerDao = new PollAnswerDao(pollAnswerDaoConfig, this);
        pollVoterDao = new PollVoterDao(pollVoterDaoConfig, this);
        stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
        stickerDao = new StickerDao(stickerDaoConfig, this);
        callDao = new CallDao(callDaoConfig, this);
        unsentReceiptDao = new UnsentReceiptDao(unsentReceiptDaoConfig, this);

        // Registering maps each entity class to its DAO, so the base class's generic entity
        // methods can pick the DAO from an entity's class; an entity type not registered here
        // cannot be handled that way.
        registerDao(Status.class, statusDao);
        registerDao(Tag.class, tagDao);
        registerDao(Contact.class, contactDao);
        registerDao(Message.class, messageDao);
        registerDao(MessageInfo.class, messageInfoDao);
        registerDao(Bubble.class, bubbleDao);
        registerDao(BubbleMember.class, bubbleMemberDao);
        registerDao(TagMessage.class, tagMessageDao);
        registerDao(Poll.class, pollDao);
        registerDao(PollAnswer.class, pollAnswerDao);
        registerDao(PollVoter.class, pollVoterDao);
        registerDao(StickerPack.class, stickerPackDao);
        registerDao(Sticker.class, stickerDao);
        registerDao(Call.class, callDao);
        registerDao(UnsentReceipt.class, unsentReceiptDao);
    }
    
    /**
     * Empties the cached entities of all fifteen identity scopes while leaving database rows
     * untouched, so later loads build new objects instead of returning instances cached earlier.
     */
    public void clear() {
        statusDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        contactDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        messageInfoDaoConfig.getIdentityScope().clear();
        bubbleDaoConfig.getIdentityScope().clear();
        bubbleMemberDaoConfig.getIdentityScope().clear();
        tagMessageDaoConfig.getIdentityScope().clear();
        pollDaoConfig.getIdentityScope().clear();
        pollAnswerDaoConfig.getIdentityScope().clear();
        pollVoterDaoConfig.getIdentityScope().clear();
        stickerPackDaoConfig.getIdentityScope().clear();
        stickerDaoConfig.getIdentityScope().clear();
        callDaoConfig.getIdentityScope().clear();
        unsentReceiptDaoConfig.getIdentityScope().clear();
    }

    public StatusDao getStatusDao() {
        return statusDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MessageInfoDao getMessageInfoDao() {
        return messageInfoDao;
    }

    public BubbleDao getBubbleDao() {
        return bubbleDao;
    }

    public BubbleMemberDao getBubbleMemberDao() {
        return bubbleMemberDao;
    }

    public TagMessageDao getTagMessageDao() {
        return tagMessageDao;
    }

    public PollDao getPollDao() {
        return pollDao;
    }

    public PollAnswerDao getPollAnswerDao() {
        return pollAnswerDao;
    }

    public PollVoterDao getPollVoterDao() {
        return pollVoterDao;
    }

    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    public StickerDao getStickerDao() {
        return stickerDao;
    }

    public CallDao getCallDao() {
        return callDao;
    }

    public UnsentReceiptDao getUnsentReceiptDao() {
        return unsentReceiptDao;
    }

}
