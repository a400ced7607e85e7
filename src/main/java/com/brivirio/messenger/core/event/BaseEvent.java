/*
 * An immutable event result that holds either data or an exception; each of the two constructors
 * sets one field and nulls the other. isOk looks only at the exception field. Both fields are
 * final, so a posted event can't be changed afterwards.
 */
package com.brivirio.messenger.core.event;

/**
 * Base of the events posted on the core event bus. An event carries either its data or the
 * exception that stopped the work; isOk() tells which.
 *
 * @param <T> type of the data
 */
public abstract class BaseEvent<T> {

    private final T mData;
    private final Exception mException;

    protected BaseEvent(T data) {
        mData = data;
        mException = null;
    }

    /**
     * Passing a null exception here gives an event with no data that isOk still reports as fine,
     * since isOk checks only the exception field.
     */
    protected BaseEvent(Exception exception) {
        mData = null;
        mException = exception;
    }

    /**
     * True when the event carries no exception.
     */
    public boolean isOk() {
        return mException == null;
    }

    public T getData() {
        return mData;
    }

    public Exception getException() {
        return mException;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{data=" + mData + ", exception=" + mException + '}';
    }
}
