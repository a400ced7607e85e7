/*
 * Callback that receives the clicked item of type T, without its position.
 */
package com.brivirio.messenger.common.ui;

public interface OnItemClickListener<T> {
    void onItemClick(T item);
}
