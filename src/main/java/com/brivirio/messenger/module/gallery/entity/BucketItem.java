/*
 * Holds a folder id plus a cover path and display name that can be changed; equality and the hash
 * use only the final id.
 */
package com.brivirio.messenger.module.gallery.entity;

import java.io.Serializable;

/**
 * A gallery folder (media store bucket): its id (-1 for "all media"), the path of the picture
 * shown as its cover and the name shown for it. Buckets are equal when their ids are.
 */
public class BucketItem implements Serializable {

    /**
     * Final because equals and hashCode depend on it; path and name can change while the item sits
     * in a HashSet.
     */
    private final long id;
    private String path;
    private String displayName;

    public BucketItem(long id, String path, String displayName) {
        this.id = id;
        this.path = path;
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BucketItem)) {
            return false;
        }
        return id == ((BucketItem) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the same way Long.hashCode does; for -1 the two halves cancel and
        // the hash is 0.
        return (int) (id ^ (id >>> 32));
    }
}
