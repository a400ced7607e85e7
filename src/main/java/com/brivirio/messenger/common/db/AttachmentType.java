/*
 * Enumerates attachment kinds, each bound to a fixed integer code from 1 to 13 that getValue
 * returns.
 */
package com.brivirio.messenger.common.db;

public enum AttachmentType {
    NONE(1), IMAGE(2), VIDEO(3), AUDIO(4), FILE(5), LOCATION(6), CONTACT(7), VOTE(8), STICKER(9), SYSTEM(10), UNREAD_COUNT(11), POLL(12), STICKERV2(13);

    private int value;

    AttachmentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
