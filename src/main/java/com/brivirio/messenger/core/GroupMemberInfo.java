/*
 * A plain holder for one group member's JID, nickname and role, set and read through its
 * accessors. Every field stays null until its setter runs, and no setter checks its value.
 * toString quotes the JID and nickname, so a missing value prints as 'null'.
 */
package com.brivirio.messenger.core;

import com.brivirio.messenger.common.db.GroupRole;

/**
 * One member of a group as listed by the server: its JID, an optional nickname and its role.
 */
public class GroupMemberInfo {

    private String mJid;
    private String mNickname;
    /**
     * Any GroupRole value or null; the class itself never checks or changes the role.
     */
    private GroupRole mGroupRole;

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    /**
     * Null when the server gave no nickname.
     */
    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    /**
     * Null for an affiliation that maps to no role.
     */
    public GroupRole getGroupRole() {
        return mGroupRole;
    }

    public void setGroupRole(GroupRole groupRole) {
        mGroupRole = groupRole;
    }

    @Override
    public String toString() {
        return "GroupMemberInfo{" +
                "jid='" + mJid + '\'' +
                ", nickname='" + mNickname + '\'' +
                ", groupRole=" + mGroupRole +
                '}';
    }
}
