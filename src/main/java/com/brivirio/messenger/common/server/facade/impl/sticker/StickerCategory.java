/*
 * Data holder for one shop category with an int id and a title, filled through setters; toString
 * shows both and quotes the title.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import java.io.Serializable;

/**
 * A category of the sticker shop; each becomes one tab of the shop.
 */
public class StickerCategory implements Serializable {

    /**
     * Starts at 0 until set, so 0 cannot tell an unset id from a real one.
     */
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "StickerCategory{id=" + id + ", title='" + title + "'}";
    }
}
