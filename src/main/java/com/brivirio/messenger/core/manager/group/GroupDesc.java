/*
 * Plain mutable holder for a group's name, avatar URL, creator JID and creation date, written and
 * read only through its getters and setters. Nothing is checked, so any field may be null, and
 * toString prints all four, writing absent ones as null.
 */
package com.brivirio.messenger.core.manager.group;

import java.util.Date;

/**
 * Description of a group as published in its PubSub node metadata (JSON through the shared
 * mapper; the creation date travels as epoch milliseconds).
 */
public class GroupDesc {

    private String name;
    private String avatarUrl;
    private String jidCreator;
    /**
     * The getter and setter hand over the same Date object, so a caller that changes it changes
     * this description too.
     */
    private Date created;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getJidCreator() {
        return jidCreator;
    }

    public void setJidCreator(String jidCreator) {
        this.jidCreator = jidCreator;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public String toString() {
        return "GroupDesc{" +
                "name='" + name + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", jidCreator='" + jidCreator + '\'' +
                ", created=" + created +
                '}';
    }
}
