/*
 * A media item built from only an id and a name, with null passed as its third constructor
 * argument.
 */
package com.brivirio.messenger.module.gallery.entity;

public class ThumbItem extends MediaItem {
    public ThumbItem(long id, String name) {
        super(id, name, null);
    }
}
