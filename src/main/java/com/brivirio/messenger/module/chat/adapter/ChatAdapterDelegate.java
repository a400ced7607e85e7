package com.brivirio.messenger.module.chat.adapter;

import android.view.ViewGroup;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;

import java.util.List;

/**
 * One kind of chat row. The adapter asks each delegate in turn: by message (isCanHandle then
 * getTypeOf) for the view type, by view type to create the holder, and by holder to bind and
 * recycle it. A delegate answers -1 from getTypeOf for messages it does not show.
 */
public interface ChatAdapterDelegate {

    ChatViewHolder createViewHolder(ViewGroup parent, int viewType);

    boolean isCanHandle(Message message);

    boolean isCanHandle(ChatViewHolder holder);

    boolean isCanHandle(int viewType);

    int getTypeOf(Message message);

    void bindView(Message message, ChatViewHolder holder, int position);

    /**
     * Partial rebind. The payloads are the strings passed to notifyItemChanged, such as
     * "update_selection", "update_tags" or "update_message_status".
     */
    void bindView(Message message, ChatViewHolder holder, int position, List<Object> payloads);

    void onViewRecycled(ChatViewHolder holder);
}
