/*
 * Maps three call outcomes to integer codes 0 to 2, returned by getValue.
 */
package com.brivirio.messenger.common.db;

public enum CallStatus {
    CANCELLED(0), SUCCESS(1), MISSED(2);

    private int value;

    CallStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
