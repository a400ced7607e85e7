/*
 * Holds one TAG row and lazily loads its TagMessage links. getTagMessageList queries TagMessageDao
 * by this row's id, caches the result until resetTagMessageList, and needs the session a DAO sets
 * through __setDaoSession, throwing DaoException without it.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.TagMessageDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * Entity mapped to table "TAG".
 * A tag that messages can be marked with. count caches the number of tagged messages;
 * localeResId is the index of a default text in default_tags, or -1 for a user tag.
 */
public class Tag implements Serializable {

    private Long id;
    private String text;
    /**
     * Nothing here ties count to getTagMessageList; it changes only through the constructor or
     * setCount, so whoever adds or removes links must update it.
     */
    private Long count;
    /**
     * Boxed, so null is possible besides an index or -1.
     */
    private Integer localeResId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Links to this tag, not the messages themselves; each TagMessage reaches its Message through
     * getMessage.
     */
    private List<TagMessage> tagMessageList;

    public Tag() {
    }

    public Tag(Long id) {
        this.id = id;
    }

    public Tag(Long id, String text, Long count, Integer localeResId) {
        this.id = id;
        this.text = text;
        this.count = count;
        this.localeResId = localeResId;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Integer getLocaleResId() {
        return localeResId;
    }

    public void setLocaleResId(Integer localeResId) {
        this.localeResId = localeResId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<TagMessage> getTagMessageList() {
        if (tagMessageList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TagMessageDao targetDao = daoSession.getTagMessageDao();
            // Matches TagMessage.tagId against this row's local id.
            List<TagMessage> tagMessageListNew = targetDao._queryTag_TagMessageList(id);
            synchronized (this) {
                // Second check under the lock keeps the first stored list if two threads loaded at
                // once.
                if(tagMessageList == null) {
                    tagMessageList = tagMessageListNew;
                }
            }
        }
        return tagMessageList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTagMessageList() {
        // Needed after links change in the database, since the cached list is never refreshed on
        // its own.
        tagMessageList = null;
    }

}
