/*
 * Serializable data holder for one sticker, filled through setters. The id and numbers default to
 * 0 and the links and meta to null until set. toString prints only id, version and priority,
 * leaving out the links and search words.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import java.io.Serializable;

/**
 * One sticker of a shop pack. version changes whenever the icon or audio is replaced; priority
 * orders stickers in the pack, higher first, with 0 meaning none.
 */
public class ApiSticker implements Serializable {

    private long id;
    private String iconLink;
    private String audioLink;
    /**
     * Search words of the sticker.
     */
    private String meta;
    /**
     * Comparing this with a stored version for the same id shows whether a cached icon or audio
     * file is out of date.
     */
    private int version;
    /**
     * Because 0 means none, sorting by priority with the highest first puts stickers without one
     * last; for example, priorities 5, 0 and 2 sort as 5, 2, 0.
     */
    private int priority;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getAudioLink() {
        return audioLink;
    }

    public void setAudioLink(String audioLink) {
        this.audioLink = audioLink;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "ApiSticker{id=" + id + ", version=" + version + ", priority=" + priority + '}';
    }
}
