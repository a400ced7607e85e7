/*
 * Data holder for one poll answer, filled through setters. Only getVoters adds behaviour: it
 * replaces a missing list with a new empty one and stores it, so later calls return that same list
 * and items added to it are kept. toString prints the stored field, so it shows null for voters
 * until getVoters has been called once.
 */
package com.brivirio.messenger.common.server.facade.impl.poll;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One answer of a poll as the server sends it: its id, text, vote count and the JIDs of the users
 * who chose it (empty for anonymous polls).
 */
public class ApiPollAnswer implements Serializable {

    private long id;
    private String answer;
    /**
     * Read this for the tally rather than voters.size(), since the voters list is empty for
     * anonymous polls.
     */
    private int totalVoteCount;
    private List<String> voters;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getTotalVoteCount() {
        return totalVoteCount;
    }

    public void setTotalVoteCount(int totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    /**
     * Never null: a missing list reads as empty.
     */
    public List<String> getVoters() {
        if (voters == null) {
            voters = new ArrayList<>();
        }
        return voters;
    }

    public void setVoters(List<String> voters) {
        this.voters = voters;
    }

    @Override
    public String toString() {
        return "ApiPollAnswer{" +
                "id=" + id +
                ", answer='" + answer + '\'' +
                ", totalVoteCount=" + totalVoteCount +
                ", voters=" + voters +
                '}';
    }
}
