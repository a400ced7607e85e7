/*
 * Single-method callback signalling that an account deletion finished.
 */
package com.brivirio.messenger.core.manager;

public interface AccountDeleteListener {
    void onAccountDeleted();
}
