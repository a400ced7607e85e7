/*
 * greenDAO entity for a call record, with a lazily loaded link to its Contact. A DaoSession is
 * attached through __setDaoSession, and getContact uses it to load the contact named by contactId.
 * The loaded contact is cached together with the key it was loaded for, while setContact sets the
 * contact, the id and the key together, so no load is needed.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.ContactDao;
import com.brivirio.messenger.common.db.dao.DaoSession;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity mapped to table "CALL".
 * One audio/video call with a contact. callId is the unique id both sides use for the call.
 */
public class Call implements Serializable {

    private Long id;
    private Long contactId;
    /** Not-null value. */
    private String callId;
    private Boolean initiator;
    private Date start;
    private Date end;
    private CallStatus status;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Contact contact;
    /**
     * The id the cached contact was loaded or set for; getContact compares it with contactId to
     * decide whether the cache is still valid.
     */
    private Long contact__resolvedKey;

    public Call() {
    }

    public Call(Long id) {
        this.id = id;
    }

    public Call(Long id, Long contactId, String callId, Boolean initiator, Date start, Date end, CallStatus status) {
        this.id = id;
        this.contactId = contactId;
        this.callId = callId;
        this.initiator = initiator;
        this.start = start;
        this.end = end;
        this.status = status;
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

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    /** Not-null value. */
    public String getCallId() {
        return callId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setCallId(String callId) {
        this.callId = callId;
    }

    public Boolean getInitiator() {
        return initiator;
    }

    public void setInitiator(Boolean initiator) {
        this.initiator = initiator;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        Long __key = this.contactId;
        // Reloads whenever contactId differs from the cached key: after setContactId(7) on a call
        // cached for contact 5, the next getContact loads contact 7. A null contactId leaves the
        // key null, so every call takes the load path.
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Reached only when a load is needed; a contact already cached for the current key
                // is returned even when detached, for example after deserialization, where
                // daoSession, being transient, is null.
                throw new DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            // The load runs outside the lock; only storing the contact and its key happens under
            // it, so setContact never sees the pair half updated.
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
            // Keeps contactId, the cached contact and the key in step, so a following getContact
            // returns this object without a database access, even when detached. The exception is
            // a null contact, which clears the key, so the next getContact loads again.
            contactId = contact == null ? null : contact.getId();
            contact__resolvedKey = contactId;
        }
    }

}
