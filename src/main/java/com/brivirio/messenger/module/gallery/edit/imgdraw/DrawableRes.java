/*
 * Wraps one drawable resource id, fixed at construction; with no equals or hashCode of its own,
 * equality is object identity.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

/**
 * A drawable resource offered in the picker grid, by its resource id.
 */
public class DrawableRes {

    private final int mId;

    public DrawableRes(int id) {
        mId = id;
    }

    /**
     * The drawable resource id.
     */
    public int getId() {
        return mId;
    }
}
