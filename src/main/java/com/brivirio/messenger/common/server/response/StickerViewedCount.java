/*
 * Holds the two counters from the viewed-count endpoint, read through getters and written through
 * plain void setters.
 */
package com.brivirio.messenger.common.server.response;

import java.io.Serializable;

/**
 * Response объект для получения количества просмотренных и не просмотренных стикеров.
 */
public class StickerViewedCount implements Serializable {

    private int viewedCount;
    private int notViewedCount;

    public int getViewedCount() {
        return viewedCount;
    }

    public void setViewedCount(int viewedCount) {
        this.viewedCount = viewedCount;
    }

    public int getNotViewedCount() {
        return notViewedCount;
    }

    public void setNotViewedCount(int notViewedCount) {
        this.notViewedCount = notViewedCount;
    }

    /**
     * Prints both counters for logging. For example, it gives StickerViewedCount{viewedCount=3,
     * notViewedCount=2}.
     */
    @Override
    public String toString() {
        return "StickerViewedCount{" +
                "viewedCount=" + viewedCount +
                ", notViewedCount=" + notViewedCount +
                '}';
    }
}
