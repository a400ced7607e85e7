/*
 * Callback that receives the clicked item together with its position.
 */
package com.brivirio.messenger.common.ui;

public interface OnItemPositionClickListener<T> {
    void onItemClick(T item, int position);
}
