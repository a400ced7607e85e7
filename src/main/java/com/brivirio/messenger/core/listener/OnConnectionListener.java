/*
 * Callbacks a connection source invokes as a connection succeeds, fails, closes or already exists.
 */
package com.brivirio.messenger.core.listener;

public interface OnConnectionListener {
    void onConnected();

    void onConnectionOnError(Exception e);

    void connectionClosed();

    void alreadyConnected();

    void onConnection();
}
