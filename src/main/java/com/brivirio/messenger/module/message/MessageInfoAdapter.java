/*
 * Lists, for one sent message, each recipient contact with the times it was received, displayed
 * and had its attachment opened. The constructor and update copy a contact-to-info map into a
 * private map and a contact list, which share the same keys. The list is sorted so contacts with
 * more delivery timestamps come first. RecyclerView then asks getItemViewType, which uses the
 * chat's bubble type: single chats get a plain status row, while groups and broadcasts get a row
 * that also shows the member's avatar and name. onBindViewHolder reads the contact at a list
 * position, looks up its info in the map and fills the timestamps or clears them.
 */
package com.brivirio.messenger.module.message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.MessageInfo;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageInfoAdapter extends RecyclerView.Adapter<MessageInfoAdapter.MessageInfoViewHolder> {

    private static final int VIEW_TYPE_SINGLE = 1;
    private static final int VIEW_TYPE_GROUP = 2;

    /**
     * Holds the per-contact info. It is never reassigned and never null, and update only clears
     * and refills it.
     */
    private Map<com.brivirio.messenger.common.db.Contact, MessageInfo> mMessageInfoMap = new HashMap<>();
    /**
     * Gives the display order for the map's keys and always holds exactly the same contacts as
     * mMessageInfoMap.
     */
    private List<Contact> mContacts = new ArrayList<>();
    private BubbleType mBubbleType;
    /**
     * Decides, for every row, whether the attachment-opened container is shown.
     */
    private boolean mShowOpenedAttachment;

    public MessageInfoAdapter(Map<com.brivirio.messenger.common.db.Contact, MessageInfo> messageInfoMap,
                              BubbleType bubbleType, boolean showOpenedAttachment) {
        mBubbleType = bubbleType;
        mShowOpenedAttachment = showOpenedAttachment;
        update(messageInfoMap);
    }

    /**
     * Replaces all content at once. A null map empties the list instead of being ignored, and both
     * branches notify RecyclerView of the full change.
     */
    public void update(Map<com.brivirio.messenger.common.db.Contact, MessageInfo> messageInfoMap) {
        if (messageInfoMap != null) {
            mContacts.clear();
            mMessageInfoMap.clear();

            // The list is filled from the same entries as the map, so getItemCount, which uses the
            // map size, matches the list size.
            mMessageInfoMap.putAll(messageInfoMap);
            for (Map.Entry<Contact, MessageInfo> entry : messageInfoMap.entrySet()) {
                mContacts.add(entry.getKey());
            }

            // Contacts with more delivery statuses (received, displayed) come first
            Collections.sort(mContacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact contact, Contact contact2) {
                    // The comparator reads from the field map, which was already refilled above,
                    // so the sort must come after putAll.
                    MessageInfo messageInfo = mMessageInfoMap.get(contact);
                    MessageInfo messageInfo2 = mMessageInfoMap.get(contact2);
                    // The score is the number of non-null timestamps among received and displayed,
                    // from 0 to 2. For example, A with both has 2 and B with only received has 1,
                    // so compare(A, B) = 1 - 2 = -1 and A sorts first. Collections.sort is stable,
                    // so contacts with equal scores keep the map's iteration order.
                    int messageInfoCount = (messageInfo.getReceived() != null ? 1 : 0) + (messageInfo.getDisplayed() != null ? 1 : 0);
                    int messageInfoCount2 = (messageInfo2.getReceived() != null ? 1 : 0) + (messageInfo2.getDisplayed() != null ? 1 : 0);
                    return messageInfoCount2 - messageInfoCount;
                }
            });
            notifyDataSetChanged();
        } else {
            mContacts.clear();
            mMessageInfoMap.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public MessageInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType only returns the two handled values, so one of the cases always assigns
        // a holder.
        MessageInfoViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_SINGLE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message_info_single, parent, false);
                viewHolder = new MessageInfoViewHolder(view);
                break;
            case VIEW_TYPE_GROUP:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message_info_group, parent, false);
                viewHolder = new MemberMessageInfoViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessageInfoViewHolder holder, int position) {
        Contact contact = mContacts.get(position);
        MessageInfo messageInfo = mMessageInfoMap.get(contact);

        // Visibility is set on every bind because holders are reused across rows.
        holder.attachmentOpenedContainer.setVisibility(mShowOpenedAttachment ? View.VISIBLE : View.GONE);

        // Each status either shows a formatted interval with its own icon or is reset to empty
        // text and the "new" icon. Without the else branches, a recycled holder would keep another
        // contact's times.
        if (messageInfo.getReceived() != null) {
            holder.sentStatusTextView.setText(DateTimeUtils.getFormatInterval(messageInfo.getReceived()));
            holder.sentStatusImageView.setImageResource(R.drawable.ic_chat_message_status_received);
        } else {
            holder.sentStatusTextView.setText(null);
            holder.sentStatusImageView.setImageResource(R.drawable.ic_chat_message_status_new);
        }
        if (messageInfo.getDisplayed() != null) {
            holder.seenStatusTextView.setText(DateTimeUtils.getFormatInterval(messageInfo.getDisplayed()));
            holder.seenStatusImageView.setImageResource(R.drawable.ic_chat_message_status_read);
        } else {
            holder.seenStatusTextView.setText(null);
            holder.seenStatusImageView.setImageResource(R.drawable.ic_chat_message_status_new);
        }

        if (messageInfo.getAttachmentOpened() != null) {
            holder.attachmentOpenedStatusTextView.setText(DateTimeUtils.getFormatInterval(messageInfo.getAttachmentOpened()));
            // The opened-attachment status uses a microphone icon, unlike the two delivery
            // statuses.
            holder.attachmentOpenedStatusImageView.setImageResource(R.drawable.ic_mic_green_vector);
        } else {
            holder.attachmentOpenedStatusTextView.setText(null);
            holder.attachmentOpenedStatusImageView.setImageResource(R.drawable.ic_chat_message_status_new);
        }

        // Only holders created for the group view type have the avatar and name views. Single-chat
        // rows skip this block.
        if (holder instanceof MemberMessageInfoViewHolder) {
            MemberMessageInfoViewHolder userHolder = (MemberMessageInfoViewHolder) holder;
            if (contact != null) {
                ChatHelper.setMemberAvatar(contact, userHolder.avatarView, userHolder.shortNameView,
                        ContextCompat.getColor(userHolder.itemView.getContext(), R.color.briviRioPurple));
                // Falls back to the phone number when the contact has no name.
                userHolder.nameView.setText(contact.getName() != null ? contact.getName() : contact.getPhoneNumber());
            }
        }
    }

    @Override
    public int getItemCount() {
        // The map is always non-null, so this returns its size, which equals mContacts.size().
        return mMessageInfoMap != null ? mMessageInfoMap.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // BROADCAST falls through to GROUP, and any other bubble type reaches the default return
        // of the single layout.
        switch (mBubbleType) {
            case SINGLE:
                return VIEW_TYPE_SINGLE;
            case BROADCAST:
            case GROUP:
                return VIEW_TYPE_GROUP;
        }
        return VIEW_TYPE_SINGLE;
    }

    /**
     * The base holder binds only the status views that both row layouts share.
     */
    class MessageInfoViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.sentStatusImageView)
        ImageView sentStatusImageView;
        @Bind(R.id.sentStatusTextView)
        TextView sentStatusTextView;

        @Bind(R.id.seenStatusImageView)
        ImageView seenStatusImageView;
        @Bind(R.id.seenStatusTextView)
        TextView seenStatusTextView;

        @Bind(R.id.attachmentOpenedStatusImageView)
        ImageView attachmentOpenedStatusImageView;
        @Bind(R.id.attachmentOpenedStatusTextView)
        TextView attachmentOpenedStatusTextView;

        @Bind(R.id.attachmentOpenedContainer)
        ViewGroup attachmentOpenedContainer;

        public MessageInfoViewHolder(View view) {
            super(view);
            // ButterKnife picks the binder for the holder's runtime class. For a
            // MemberMessageInfoViewHolder this call therefore also fills the avatar and name
            // fields.
            ButterKnife.bind(this, view);
        }
    }

    class MemberMessageInfoViewHolder extends MessageInfoViewHolder {
        @Bind(R.id.avatar)
        BrivirioCircleImageView avatarView;
        @Bind(R.id.contactShortName)
        TextView shortNameView;
        @Bind(R.id.name)
        TextView nameView;

        /**
         * No extra bind is needed here, because the super constructor already bound all the fields
         * of this subclass.
         */
        public MemberMessageInfoViewHolder(View view) {
            super(view);
        }
    }
}
