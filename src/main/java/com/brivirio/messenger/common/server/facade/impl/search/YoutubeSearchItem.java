/*
 * Adds the video id to the fields SearchItem holds and passes the rest to its constructor;
 * toString appends the id to the superclass string.
 */
package com.brivirio.messenger.common.server.facade.impl.search;

/**
 * YouTube result. url is the watch link, preview the thumbnail; id is the video id, which
 * SearchItem equals and hashCode ignore.
 */
public class YoutubeSearchItem extends SearchItem {

    /**
     * Set only in the constructor, since there is no setter.
     */
    private String id;

    public YoutubeSearchItem(String id, String title, String url, String preview, String source, String extension) {
        super(title, url, preview, source, extension);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return super.toString() + "YoutubeSearchItem{id='" + id + "'}";
    }
}
