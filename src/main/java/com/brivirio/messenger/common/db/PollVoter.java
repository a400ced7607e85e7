/*
 * Holds one POLL_VOTER row and resolves its answer lazily through the DaoSession set by
 * __setDaoSession. getPollAnswer reloads whenever answerId differs from the key it last resolved
 * and throws DaoException while the entity has no session; setPollAnswer stores the object, its id
 * and that key together so no lookup follows.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.PollAnswerDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Entity mapped to table "POLL_VOTER".
 * A user who voted for an answer. answerId refers to the local row id of the answer.
 */
public class PollVoter implements Serializable {

    private Long id;
    private String jid;
    private Long answerId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached answer and the answerId it belongs to; a mismatch makes getPollAnswer query again.
     */
    private PollAnswer pollAnswer;
    private Long pollAnswer__resolvedKey;

    public PollVoter() {
    }

    public PollVoter(Long id) {
        this.id = id;
    }

    public PollVoter(Long id, String jid, Long answerId) {
        this.id = id;
        this.jid = jid;
        this.answerId = answerId;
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

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Long getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Long answerId) {
        this.answerId = answerId;
    }

    /** To-one relationship, resolved on first access. */
    public PollAnswer getPollAnswer() {
        // Copied once so the check, the load and the stored key all use the same value even if
        // answerId is set meanwhile.
        Long __key = this.answerId;
        if (pollAnswer__resolvedKey == null || !pollAnswer__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PollAnswerDao targetDao = daoSession.getPollAnswerDao();
            PollAnswer pollAnswerNew = targetDao.load(__key);
            // Only the store of the loaded answer and its key is locked, so setPollAnswer never
            // sees one without the other.
            synchronized (this) {
                pollAnswer = pollAnswerNew;
                pollAnswer__resolvedKey = __key;
            }
        }
        return pollAnswer;
    }

    public void setPollAnswer(PollAnswer pollAnswer) {
        synchronized (this) {
            this.pollAnswer = pollAnswer;
            // answerId becomes the given answer's own local id, not its server answerId field;
            // null clears both key fields.
            answerId = pollAnswer == null ? null : pollAnswer.getId();
            pollAnswer__resolvedKey = answerId;
        }
    }

}
