/*
 * Holds one POLL_ANSWER row and reaches its poll and voters lazily through the DaoSession a DAO
 * hands it by __setDaoSession. getPoll reloads whenever pollId differs from the key it last
 * resolved, while setPoll writes the object, its id and that key together so no reload follows.
 * getPollVoterList runs one query by this row's id and caches the list until resetPollVoterList.
 * Both relation getters throw DaoException while no session is set, and daoSession is transient,
 * so a deserialized copy must be attached again before it can follow relations.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.PollDao;
import com.brivirio.messenger.common.db.dao.PollVoterDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * Entity mapped to table "POLL_ANSWER".
 * One answer of a poll. answerId is the server id of the answer; pollId refers to the
 * local row id of the poll.
 */
public class PollAnswer implements Serializable {

    private Long id;
    private Long answerId;
    private String answer;
    private Integer totalVoteCount;
    private Long pollId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached poll plus the pollId it was loaded for; getPoll trusts the cache only while the two
     * keys still match.
     */
    private Poll poll;
    private Long poll__resolvedKey;

    /**
     * Null means not loaded yet or reset; once set, every caller gets this same list.
     */
    private List<PollVoter> pollVoterList;

    public PollAnswer() {
    }

    public PollAnswer(Long id) {
        this.id = id;
    }

    public PollAnswer(Long id, Long answerId, String answer, Integer totalVoteCount, Long pollId) {
        this.id = id;
        this.answerId = answerId;
        this.answer = answer;
        this.totalVoteCount = totalVoteCount;
        this.pollId = pollId;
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

    public Long getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Long answerId) {
        this.answerId = answerId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public Integer getTotalVoteCount() {
        return totalVoteCount;
    }

    public void setTotalVoteCount(Integer totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    public Long getPollId() {
        return pollId;
    }

    public void setPollId(Long pollId) {
        this.pollId = pollId;
    }

    /** To-one relationship, resolved on first access. */
    public Poll getPoll() {
        // Copied once so the check, the load and the stored key all use one value even if pollId
        // is set meanwhile.
        Long __key = this.pollId;
        // Example: loaded for pollId 5, then setPollId(7) makes 5 differ from 7, so the next call
        // loads poll 7. A null resolved key counts as unresolved, so with pollId null the lookup
        // repeats on every call.
        if (poll__resolvedKey == null || !poll__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PollDao targetDao = daoSession.getPollDao();
            Poll pollNew = targetDao.load(__key);
            // The lookup runs outside the lock; the lock only stores the object and its key as one
            // pair.
            synchronized (this) {
                poll = pollNew;
                poll__resolvedKey = __key;
            }
        }
        return poll;
    }

    public void setPoll(Poll poll) {
        synchronized (this) {
            this.poll = poll;
            // Passing null empties pollId and the resolved key, so the next getPoll looks up
            // again.
            pollId = poll == null ? null : poll.getId();
            poll__resolvedKey = pollId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PollVoter> getPollVoterList() {
        if (pollVoterList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PollVoterDao targetDao = daoSession.getPollVoterDao();
            List<PollVoter> pollVoterListNew = targetDao._queryPollAnswer_PollVoterList(id);
            synchronized (this) {
                // Checked again under the lock: if another thread stored a list first, that one is
                // kept so all callers share one list.
                if(pollVoterList == null) {
                    pollVoterList = pollVoterListNew;
                }
            }
        }
        return pollVoterList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPollVoterList() {
        pollVoterList = null;
    }

}
