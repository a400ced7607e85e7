/*
 * Holds one TAG_MESSAGE row, pairing a tag key with a message key, and resolves both ends lazily
 * through the DaoSession a DAO sets via __setDaoSession. getTag and getMessage each cache the
 * loaded object with the key it was loaded for and reload when tagId or messageId no longer
 * matches, throwing DaoException while detached. setTag and setMessage update object, id and
 * resolved key in one locked step, so no lookup follows.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.db.dao.TagDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Entity mapped to table "TAG_MESSAGE".
 * Links one tag to one message.
 */
public class TagMessage implements Serializable {

    private Long id;
    private Long tagId;
    private Long messageId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Each side has its own cache and resolved key, so changing tagId leaves the cached message
     * untouched.
     */
    private Tag tag;
    private Long tag__resolvedKey;

    private Message message;
    private Long message__resolvedKey;

    public TagMessage() {
    }

    public TagMessage(Long id) {
        this.id = id;
    }

    public TagMessage(Long id, Long tagId, Long messageId) {
        this.id = id;
        this.tagId = tagId;
        this.messageId = messageId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    /** To-one relationship, resolved on first access. */
    public Tag getTag() {
        Long __key = this.tagId;
        // Example: loaded for tag 3, then setTagId(8) makes 3 differ from 8 and forces a load of
        // tag 8; a null resolved key always forces it.
        if (tag__resolvedKey == null || !tag__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TagDao targetDao = daoSession.getTagDao();
            Tag tagNew = targetDao.load(__key);
            synchronized (this) {
                tag = tagNew;
                tag__resolvedKey = __key;
            }
        }
        return tag;
    }

    public void setTag(Tag tag) {
        synchronized (this) {
            this.tag = tag;
            tagId = tag == null ? null : tag.getId();
            tag__resolvedKey = tagId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Message getMessage() {
        Long __key = this.messageId;
        // Same check for messageId; a plain setMessageId leaves the old Message cached until this
        // call sees the mismatch.
        if (message__resolvedKey == null || !message__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            Message messageNew = targetDao.load(__key);
            synchronized (this) {
                message = messageNew;
                message__resolvedKey = __key;
            }
        }
        return message;
    }

    public void setMessage(Message message) {
        synchronized (this) {
            this.message = message;
            // Uses the message's local id; passing null empties both messageId and its resolved
            // key.
            messageId = message == null ? null : message.getId();
            message__resolvedKey = messageId;
        }
    }

}
