/*
 * Single callback, invoked once a disconnect has taken place.
 */
package com.brivirio.messenger.core.listener;

public interface OnDisconnectedListener {
    public void onDisconnected();
}
