/*
 * Carries one poll as exchanged with the server: id, owner and group, title, status, timing, vote
 * count, answers and option flags. It has a getter and setter per field and is Serializable so it
 * can be passed whole. Dates stay as strings, and nothing here checks or derives a value.
 * PollFacade returns it from fetch, status, create and vote calls, and PollList wraps a list of
 * them.
 */
package com.brivirio.messenger.common.server.facade.impl.poll;

import com.brivirio.messenger.common.db.PollStatus;

import java.io.Serializable;
import java.util.List;

public class ApiPollModel implements Serializable {

    private long id;
    private String username;
    private String groupJid;

    private String title;
    /**
     * Enum status; PollFacade.updatePollStatus sends a status by its constant name.
     */
    private PollStatus status;
    /**
     * Kept as the text received; createPoll formats the outgoing due date with PollManager.SDF.
     */
    private String dueDate;
    private String createdAt;
    /**
     * Plain int taken from the response, not recomputed from the answers.
     */
    private int totalVoteCount;

    /**
     * Stays null until set, so an unset poll has no list rather than an empty one.
     */
    private List<ApiPollAnswer> answers;
    /**
     * These three flags match the multiAnswers, customAnswer and anonymous values that createPoll
     * sends.
     */
    private boolean multiAnswers;
    private boolean customAnswer;
    private boolean anonymous;
    private String details;
    /**
     * This is the value updatePollStatus sets through its showResult argument.
     */
    private boolean publishResults;
    private boolean stoppedManually;
    /**
     * Matches the hidden flag that hidePoll sends in its PUT body.
     */
    private boolean hidden;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public PollStatus getStatus() {
        return status;
    }

    public void setStatus(PollStatus status) {
        this.status = status;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getTotalVoteCount() {
        return totalVoteCount;
    }

    public void setTotalVoteCount(int totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    public List<ApiPollAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<ApiPollAnswer> answers) {
        this.answers = answers;
    }

    public boolean isMultiAnswers() {
        return multiAnswers;
    }

    public void setMultiAnswers(boolean multiAnswers) {
        this.multiAnswers = multiAnswers;
    }

    public boolean isCustomAnswer() {
        return customAnswer;
    }

    public void setCustomAnswer(boolean customAnswer) {
        this.customAnswer = customAnswer;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isPublishResults() {
        return publishResults;
    }

    public void setPublishResults(boolean publishResults) {
        this.publishResults = publishResults;
    }

    public boolean isStoppedManually() {
        return stoppedManually;
    }

    public void setStoppedManually(boolean stoppedManually) {
        this.stoppedManually = stoppedManually;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
