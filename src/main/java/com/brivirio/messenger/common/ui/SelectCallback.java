/*
 * A callback that reports a chosen item together with its position.
 */
package com.brivirio.messenger.common.ui;

public interface SelectCallback<T> {

    void onSelect(int position, T item);
}
