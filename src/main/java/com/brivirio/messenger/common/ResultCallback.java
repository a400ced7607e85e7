/*
 * The error type is Exception, so onError cannot carry an Error.
 */
package com.brivirio.messenger.common;

/**
 * Outcome callback for work that produces a value of type T, or an error instead.
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(Exception error);
}
