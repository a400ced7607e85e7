/*
 * Sets the contract for one message kind in the popup chat. The adapter finds a delegate by
 * message to get a view type, by view type to create a holder, and by holder to bind or recycle
 * it.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.view.ViewGroup;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;

public interface PopupChatAdapterDelegate {

    /**
     * getItemViewType returns this when no delegate accepts a message.
     */
    int NO_VIEW_TYPE = -1;

    PopupChatViewHolder createViewHolder(ViewGroup parent, final int viewType);

    void bindView(Message message, final PopupChatViewHolder holder, int position);

    boolean isCanHandle(Message message);

    boolean isCanHandle(PopupChatViewHolder holder);

    boolean isCanHandle(int viewType);

    int getTypeOf(Message message);

    void onViewRecycled(PopupChatViewHolder holder);
}
