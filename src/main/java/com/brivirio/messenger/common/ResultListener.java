/*
 * Neither method carries a value or a cause, so a failure is reported without detail.
 */
package com.brivirio.messenger.common;

/**
 * Outcome callback for asynchronous work that returns no value: onEnd on success, onFailed when
 * the work could not be done.
 */
public interface ResultListener {

    void onEnd();

    void onFailed();
}
