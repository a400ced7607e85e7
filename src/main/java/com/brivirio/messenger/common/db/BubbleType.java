/*
 * Lists three bubble kinds, each carrying an integer code read through getValue.
 */
package com.brivirio.messenger.common.db;

public enum BubbleType {
    SINGLE(1), GROUP(2), BROADCAST(3);

    private int value;

    BubbleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
