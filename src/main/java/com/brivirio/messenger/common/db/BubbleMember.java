/*
 * Holds one membership row that links a bubble to a contact, along with a color, a role and
 * Boolean flags. Both ends are resolved lazily through a greenDAO session. Each link is kept
 * twice, as an id field and as a cached object. Each getter reloads when its id no longer matches
 * the key it was resolved for, and each setter updates the object, the id and the key together.
 * Relation queries, delete, update and refresh need a non-null session from __setDaoSession first.
 * The session fields are transient, so a deserialized member starts detached.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.BubbleMemberDao;
import com.brivirio.messenger.common.db.dao.DaoSession;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class BubbleMember implements Serializable {
    private Long id;

    /**
     * Compared with bubble__resolvedKey by getBubble, so changing it through setBubbleId makes the
     * next getBubble load the new bubble.
     */
    private Long bubbleId;

    /**
     * Compared with contact__resolvedKey by getContact, so changing it through setContactId makes
     * the next getContact load the new contact.
     */
    private Long contactId;

    /**
     * Cached bubble, valid only while bubble__resolvedKey equals bubbleId.
     */
    private Bubble bubble;

    private Integer color;

    private Boolean isInviteSent;

    private Boolean isLeft;

    private GroupRole role;

    private Boolean markForSend;

    private String key;

    /**
     * Cached contact, valid only while contact__resolvedKey equals contactId.
     */
    private Contact contact;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBubbleId() {
        return bubbleId;
    }

    public void setBubbleId(Long bubbleId) {
        this.bubbleId = bubbleId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Boolean getIsInviteSent() {
        return isInviteSent;
    }

    public void setIsInviteSent(Boolean isInviteSent) {
        this.isInviteSent = isInviteSent;
    }

    public Boolean getIsLeft() {
        return isLeft;
    }

    public void setIsLeft(Boolean isLeft) {
        this.isLeft = isLeft;
    }

    public GroupRole getRole() {
        return role;
    }

    public void setRole(GroupRole role) {
        this.role = role;
    }

    public Boolean getMarkForSend() {
        return markForSend;
    }

    public void setMarkForSend(Boolean markForSend) {
        this.markForSend = markForSend;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public BubbleMember() {
    }

    /**
     * Attaches this entity to a DAO session, or detaches it when the session is null.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO follows the session, so a null session also disables delete, update and refresh.
        myDao = daoSession != null ? daoSession.getBubbleMemberDao() : null;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Bubble getBubble() {
        Long __key = this.bubbleId;
        // Example of a miss: with the bubble resolved for key 3, changing bubbleId to 4 makes 3
        // differ from 4, so bubble 4 is loaded. A null resolved key always queries.
        if (bubble__resolvedKey == null || !bubble__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Bubble bubbleNew = daoSession.getBubbleDao().load(__key);
            // The object and its key change in one locked step, the same lock setBubble takes.
            synchronized (this) {
                bubble = bubbleNew;
                bubble__resolvedKey = __key;
            }
        }
        return bubble;
    }

    public void setBubble(Bubble bubble) {
        synchronized (this) {
            this.bubble = bubble;
            // Keeps the id and the resolved key equal, so getBubble returns this object without a
            // query. A bubble with no id yet leaves bubbleId null.
            bubbleId = bubble == null ? null : bubble.getId();
            bubble__resolvedKey = bubbleId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Contact getContact() {
        Long __key = this.contactId;
        // Same cache rule as getBubble, applied to contactId and the contact DAO.
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Contact contactNew = daoSession.getContactDao().load(__key);
            synchronized (this) {
                contact = contactNew;
                contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    public void setContact(Contact contact) {
        synchronized (this) {
            this.contact = contact;
            // Keeps contactId and the resolved key in step, so a following getContact needs no
            // query.
            contactId = contact == null ? null : contact.getId();
            contact__resolvedKey = contactId;
        }
    }

    /**
     * Sets the column fields only. The cached objects and resolved keys stay null, so the first
     * getBubble and getContact each query.
     */
    public BubbleMember(Long id, Long bubbleId, Long contactId, Integer color, Boolean isInviteSent, Boolean isLeft, GroupRole role, Boolean markForSend, String key) {
        this.id = id;
        this.bubbleId = bubbleId;
        this.contactId = contactId;
        this.color = color;
        this.isInviteSent = isInviteSent;
        this.isLeft = isLeft;
        this.role = role;
        this.markForSend = markForSend;
        this.key = key;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * The bubbleId the cached bubble belongs to. Null counts as unresolved.
     */
    private Long bubble__resolvedKey;

    /**
     * The contactId the cached contact belongs to. Null counts as unresolved.
     */
    private Long contact__resolvedKey;

    /**
     * Set only by __setDaoSession. Null means detached, which delete, update and refresh check
     * for.
     */
    private transient BubbleMemberDao myDao;

    /**
     * Transient, so serialization drops the session and the member must be reattached before it
     * queries again.
     */
    private transient DaoSession daoSession;

    public BubbleMember(Long id) {
        this.id = id;
    }
}
