/*
 * Holds a gallery entry's final id, path and MIME type, plus a video flag that can be changed.
 * equals and hashCode use only id and path, so neither the flag nor the type affects identity.
 */
package com.brivirio.messenger.module.gallery.entity;

import java.io.Serializable;

/**
 * A picture or video of the device gallery: its media store id (-1 when it has none), the path
 * it is shown from and its MIME type. Two items are equal when id and path are equal, whatever
 * their subclass, so a selection can be matched against edited copies.
 */
public class MediaItem implements Serializable {

    private final long id;
    private final String path;
    private final String mimeType;
    /**
     * Not final and not part of equals, so setting it never changes which item this is.
     */
    private boolean video;

    public MediaItem(long id, String path, String mimeType) {
        this.id = id;
        this.path = path;
        this.mimeType = mimeType;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) o;
        if (id != other.id) {
            return false;
        }
        // Null-safe: two items with the same id and null paths are equal.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        // Combines the folded id with the path's hash using the usual multiplier of 31, so equal
        // items hash alike; a null path adds 0.
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out mimeType.
        return "MediaItem{id=" + id + ", path='" + path + "', video=" + video + '}';
    }
}
