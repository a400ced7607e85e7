/*
 * Callbacks for a call view's accept, decline and message actions.
 */
package com.brivirio.messenger.module.call;

public interface CallViewListener {
    void onAccept();

    void onDecline();

    void onMessage();

}
