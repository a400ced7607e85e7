/*
 * A mutable holder for a group's description and member list, filled through its setters and read
 * through its getters. The member list is created empty with the object, and setMembers replaces
 * null with a new empty list, so getMembers never returns null. A non-null list passed to
 * setMembers is kept by reference, not copied, so later changes to it by the caller show here.
 * toString prints every member through that member's own toString.
 */
package com.brivirio.messenger.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the server tells about a group when a local bubble is built for it: its description and
 * its members.
 */
public class GroupInfo {

    private String mName;
    private String mAvatar;
    private String mJidCreator;
    private Date mCreated;
    /**
     * Starts as an empty list, so a GroupInfo whose members were never set still yields an empty,
     * modifiable list.
     */
    private List<GroupMemberInfo> mMembers = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Avatar URL of the group.
     */
    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public String getJidCreator() {
        return mJidCreator;
    }

    public void setJidCreator(String jidCreator) {
        mJidCreator = jidCreator;
    }

    public Date getCreated() {
        return mCreated;
    }

    public void setCreated(Date created) {
        mCreated = created;
    }

    /**
     * Never null; an empty list until members are set.
     */
    public List<GroupMemberInfo> getMembers() {
        return mMembers;
    }

    public void setMembers(List<GroupMemberInfo> members) {
        // Null becomes a fresh empty list, which keeps the never-null rule of getMembers; any
        // other list, including an empty one, is stored as given.
        mMembers = members != null ? members : new ArrayList<GroupMemberInfo>();
    }

    @Override
    public String toString() {
        // The output grows with the member count, because each member contributes its own toString
        // text.
        return "GroupInfo{" +
                "name='" + mName + '\'' +
                ", avatar='" + mAvatar + '\'' +
                ", jidCreator='" + mJidCreator + '\'' +
                ", created=" + mCreated +
                ", members=" + mMembers +
                '}';
    }
}
