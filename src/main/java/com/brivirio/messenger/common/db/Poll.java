/*
 * greenDAO entity for a poll, with a to-many link to its answers that is loaded on demand. Once a
 * DaoSession is attached through __setDaoSession, getPollAnswerList queries the answers by this
 * row's local id. It keeps the list until resetPollAnswerList clears it, after which the next call
 * queries again.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.PollAnswerDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "POLL".
 * A poll of a group. id is the local row id; pollId is the id the server gave the poll.
 */
public class Poll implements Serializable {

    /**
     * The local row id is the key getPollAnswerList passes to the answer query; pollId plays no
     * part in loading answers.
     */
    private Long id;
    private Long pollId;
    private String username;
    private String groupJid;
    private String title;
    private String details;
    private PollStatus status;
    /**
     * dueDate and createdAt are stored and returned as the same Date objects, not as copies.
     */
    private Date dueDate;
    private Date createdAt;
    /**
     * A stored count, not derived from the answer list; nothing here keeps the two in step.
     */
    private Integer totalVoteCount;
    /**
     * The Boolean flags are boxed and may be null; unboxing one that was never set throws
     * NullPointerException.
     */
    private Boolean multiAnswers;
    private Boolean customAnswer;
    private Boolean anonymous;
    private Boolean publishResults;
    private Boolean stoppedManually;
    private Boolean hidden;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached answers; null means they have not been loaded yet. The field is not transient, so it
     * is part of the poll's serialized form, unlike daoSession.
     */
    private List<PollAnswer> pollAnswerList;

    public Poll() {
    }

    public Poll(Long id) {
        this.id = id;
    }

    public Poll(Long id, Long pollId, String username, String groupJid, String title, String details, PollStatus status, Date dueDate, Date createdAt, Integer totalVoteCount, Boolean multiAnswers, Boolean customAnswer, Boolean anonymous, Boolean publishResults, Boolean stoppedManually, Boolean hidden) {
        this.id = id;
        this.pollId = pollId;
        this.username = username;
        this.groupJid = groupJid;
        this.title = title;
        this.details = details;
        this.status = status;
        this.dueDate = dueDate;
        this.createdAt = createdAt;
        this.totalVoteCount = totalVoteCount;
        this.multiAnswers = multiAnswers;
        this.customAnswer = customAnswer;
        this.anonymous = anonymous;
        this.publishResults = publishResults;
        this.stoppedManually = stoppedManually;
        this.hidden = hidden;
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

    public Long getPollId() {
        return pollId;
    }

    public void setPollId(Long pollId) {
        this.pollId = pollId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public PollStatus getStatus() {
        return status;
    }

    public void setStatus(PollStatus status) {
        this.status = status;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getTotalVoteCount() {
        return totalVoteCount;
    }

    public void setTotalVoteCount(Integer totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    public Boolean getMultiAnswers() {
        return multiAnswers;
    }

    public void setMultiAnswers(Boolean multiAnswers) {
        this.multiAnswers = multiAnswers;
    }

    public Boolean getCustomAnswer() {
        return customAnswer;
    }

    public void setCustomAnswer(Boolean customAnswer) {
        this.customAnswer = customAnswer;
    }

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public Boolean getPublishResults() {
        return publishResults;
    }

    public void setPublishResults(Boolean publishResults) {
        this.publishResults = publishResults;
    }

    public Boolean getStoppedManually() {
        return stoppedManually;
    }

    public void setStoppedManually(Boolean stoppedManually) {
        this.stoppedManually = stoppedManually;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PollAnswer> getPollAnswerList() {
        // Double-checked: the query runs outside the lock, so two threads may both query, but only
        // the first result to reach the synchronized block is kept, and both callers return
        // whatever pollAnswerList then holds.
        if (pollAnswerList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Thrown only when nothing is cached; a list loaded before the poll was detached
                // is still returned.
                throw new DaoException("Entity is detached from DAO context");
            }
            PollAnswerDao targetDao = daoSession.getPollAnswerDao();
            List<PollAnswer> pollAnswerListNew = targetDao._queryPoll_PollAnswerList(id);
            synchronized (this) {
                if(pollAnswerList == null) {
                    pollAnswerList = pollAnswerListNew;
                }
            }
        }
        return pollAnswerList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPollAnswerList() {
        // Synchronized like the storing step in getPollAnswerList, so a reset cannot interleave
        // with it. After a reset, a detached poll throws on the next getPollAnswerList.
        pollAnswerList = null;
    }

}
