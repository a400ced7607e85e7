/*
 * Receives one request outcome: the parsed result, or the failure.
 */
package com.brivirio.messenger.common.server.facade;

public interface FacadeCallback<T> {
    void onSuccess(T response);
    void onError(Throwable throwable);
}
