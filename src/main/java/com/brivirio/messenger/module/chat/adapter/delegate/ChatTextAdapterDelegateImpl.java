/*
 * Sorts messages and holders into the plain text row kind and inflates its two layouts, leaving
 * all binding to BaseChatAdapterDelegate. The adapter offers a message to isCanHandle(Message) and
 * getTypeOf to get a view type. It then passes that type to createViewHolder, and later offers the
 * holder to isCanHandle(ChatViewHolder) before binding or recycling. The constructor only forwards
 * its collaborators to the base class; the class keeps no state of its own.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberMessageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyMessageViewHolder;
import com.brivirio.messenger.utils.StyleUtils;

/**
 * Binds plain text messages (no attachment): view type 1 for own messages, 2 for others'. All the
 * binding (text, time, tags, reply, link preview) is the base class's.
 */
public class ChatTextAdapterDelegateImpl extends BaseChatAdapterDelegate {

    public ChatTextAdapterDelegateImpl(Context context,
                                       ChatAdapter.ChatListener chatListener,
                                       StyleUtils styleUtils,
                                       SettingsHelper settingsHelper,
                                       ShowNameProvider showNameProvider,
                                       MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
    }

    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the list itself.
            case ChatViewTypes.VIEW_TYPE_MY_MESSAGE: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_chat_my_message, parent, false);
                return new MyMessageViewHolder(view);
            }
            case ChatViewTypes.VIEW_TYPE_MEMBER_MESSAGE: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_chat_member_message, parent, false);
                return new MemberMessageViewHolder(view);
            }
        }
        // Any view type other than 1 or 2 ends here with null, so the adapter must route only
        // types for which isCanHandle(int) returned true.
        return null;
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Calling equals on the constant means a null attachment type gives false instead of
        // throwing. This test is the same one getTypeOf uses, so an accepted message never gets
        // -1.
        return AttachmentType.NONE.equals(message.getAttachmentType());
    }

    /**
     * Exact class match: the audio, file, contact, poll and other holders subclass these two and
     * belong to their own delegates.
     */
    @Override
    public boolean isCanHandle(ChatViewHolder holder) {
        // getClass equality, not instanceof, so a subclass holder fails this test even though it
        // is a MyMessageViewHolder or MemberMessageViewHolder.
        return holder.getClass().equals(MyMessageViewHolder.class)
                || holder.getClass().equals(MemberMessageViewHolder.class);
    }

    @Override
    public boolean isCanHandle(int viewType) {
        return viewType == ChatViewTypes.VIEW_TYPE_MY_MESSAGE
                || viewType == ChatViewTypes.VIEW_TYPE_MEMBER_MESSAGE;
    }

    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.NONE.equals(message.getAttachmentType())) {
            // Example: a message with no attachment and getIsMy true gives type 1; the same
            // message from someone else gives type 2.
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_MESSAGE : ChatViewTypes.VIEW_TYPE_MEMBER_MESSAGE;
        }
        return -1;
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
