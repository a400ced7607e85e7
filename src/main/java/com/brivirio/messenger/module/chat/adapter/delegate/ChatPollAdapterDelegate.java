/*
 * Renders chat rows whose attachment is a poll, using the ordinary sent or received message
 * layouts and adding a poll card into the holder's attachment container. bindView looks the poll
 * up in PollManager by the server id stored in the attachment, then shows its title, end date or
 * finished state, vote statistics against the chat's member count, and a list of enabled poll
 * options. If the poll is not found locally, only a "not found" title is shown. getTypeOf,
 * createViewHolder and the isCanHandle overloads give the adapter the same two-type routing the
 * other delegates use.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentPoll;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.BaseMessageHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberPollViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyPollViewHolder;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.text.MessageFormat;

public class ChatPollAdapterDelegate extends BaseChatAdapterDelegate {
    
    /**
     * Source of poll records, due dates, finished and stopped state, and the chat whose member
     * count is the vote total's denominator.
     */
    private PollManager mPollManager;

    public ChatPollAdapterDelegate(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper,
                            ShowNameProvider showNameProvider, PollManager pollManager, MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        this.mPollManager = pollManager;
    }

    /**
     * Poll rows reuse the generic message layouts; the poll card is added later in bindView, not
     * inflated here. Unknown view types return null.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder viewHolder = null;
        View view = null;
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_POLL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_message, parent, false);
                viewHolder = new MyPollViewHolder(view);
                break;
            case ChatViewTypes.VIEW_TYPE_MEMBER_POLL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_message, parent, false);
                viewHolder = new MemberPollViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void bindView(Message message, ChatViewHolder holder, int position) {
        super.bindView(message, holder, position);
        if (holder instanceof BaseMessageHolder) {
            // Layouts without an attachment container are left as the base binding made them.
            final ViewGroup mMessageAttachmentView = ((BaseMessageHolder) holder).mMessageAttachmentView;
            if (mMessageAttachmentView == null) {
                return;
            }
            // Holders are recycled, so the previous row's poll card is removed first; without this
            // each bind would stack another card.
            mMessageAttachmentView.removeAllViews();
            AttachmentType attachmentType = message.getAttachmentType();
            if (attachmentType == AttachmentType.NONE) {
                mMessageAttachmentView.setVisibility(View.GONE);
            } else {
                AttachmentPoll attachmentPoll = (AttachmentPoll) MessageUtils.extractAttachment(message);
                long pollServerId = attachmentPoll.getPollId();
                // The poll is resolved from local storage on every bind; a missing record takes
                // the "not found" branch instead of failing.
                Poll foundPoll = mPollManager.getPollByServerId(pollServerId);
                View view = LayoutInflater.from(mContext).inflate(R.layout.content_attachment_poll, mMessageAttachmentView, false);
                TextView nameView = (TextView) view.findViewById(R.id.attachmentPollName);
                TextView endView = (TextView) view.findViewById(R.id.attachmentPollEnd);
                TextView stats = (TextView) view.findViewById(R.id.attachmentPollStats);
                TextView additionalPollInfo = (TextView) view.findViewById(R.id.additionalPollInfo);
                String title;
                String end = "";
                String statsText = "";
                // With no poll record only the title is shown; the end and statistics views are
                // hidden and their text is set to empty strings below.
                if (foundPoll == null) {
                    logger.error("poll with server id  {} is null ", pollServerId);
                    title = mContext.getString(R.string.poll_not_found);
                    endView.setVisibility(View.GONE);
                    stats.setVisibility(View.GONE);
                } else {
                    title = foundPoll.getTitle();
                    end = MessageFormat.format(mContext.getString(R.string.poll_will_end_on_template), DateTimeUtils.getFormatForPoll(mPollManager.getDueDate(foundPoll)));
                    Bubble bubble = mPollManager.findBubbleForPoll(foundPoll);
                    Integer totalVoteCount = foundPoll.getTotalVoteCount();
                    // With no chat found the member count is 0, which the percentage guard below
                    // turns into 0%.
                    int bubbleSize = bubble != null ? bubble.getBubbleMemberList().size() : 0;
                    // The float cast avoids integer division, and the zero checks avoid dividing
                    // by zero; for example 3 votes in a chat of 4 members gives 3 / 4 = 0.75,
                    // times 100 = 75.
                    int percentage = totalVoteCount != 0 && bubbleSize != 0 ? (int) (((float) totalVoteCount / bubbleSize) * 100) : 0;
                    // With the numbers above this reads "3/4 - 75%"; these are Integer arguments,
                    // so MessageFormat formats them with the locale's number format.
                    statsText = MessageFormat.format("{0}/{1} - {2}%", totalVoteCount, bubbleSize, percentage);
                    // A finished poll replaces the due-date text with "stopped manually" or
                    // "finished" and colours it red; an open poll keeps the due date in a fixed
                    // colour.
                    if (mPollManager.isFinished(foundPoll)) {
                        end = mPollManager.isStoppedManually(foundPoll) ? mContext.getString(R.string.stopped_manually) : mContext.getString(R.string.finished);
                        endView.setTextColor(ContextCompat.getColor(mContext, R.color.business_red));
                    } else {
                        endView.setTextColor(Color.parseColor("#666666"));
                    }
                    // Builds one "- " line per enabled option, each followed by a newline except
                    // the last; for example anonymous plus custom answers gives the anonymous
                    // line, a newline, then the custom-answer line.
                    String additionInfo = (foundPoll.getAnonymous() ? "- " + mContext.getString(R.string.anonymous_vote) : "") + (foundPoll.getAnonymous() ? "\n" : "") +
                            (foundPoll.getMultiAnswers() ? "- " + mContext.getString(R.string.allow_multiple_options) : "") + (foundPoll.getMultiAnswers() ? "\n" : "") +
                            (foundPoll.getCustomAnswer() ? "- " + mContext.getString(R.string.allow_other_to_add_options) : "");
                    additionalPollInfo.setText(additionInfo);
                    // Newlines are stripped before the emptiness check so text made only of
                    // separators still counts as empty and the view is hidden.
                    additionalPollInfo.setVisibility(TextUtils.isEmpty(additionInfo.replaceAll("\n", "")) ? View.GONE : View.VISIBLE);
                    endView.setVisibility(View.VISIBLE);
                    stats.setVisibility(View.VISIBLE);
                }
                nameView.setText(title);
                endView.setText(end);
                stats.setText(statsText);
                // The card is added and the container shown only on the attachment path; the NONE
                // path keeps it hidden.
                mMessageAttachmentView.addView(view);
                mMessageAttachmentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.POLL.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(ChatViewHolder chatViewHolder) {
        return (chatViewHolder instanceof MyPollViewHolder)
                || (chatViewHolder instanceof MemberPollViewHolder);
    }

    /**
     * Maps a POLL message to the sent or received view type by getIsMy; other attachments give -1,
     * which isCanHandle(int) rejects.
     */
    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.POLL.equals(message.getAttachmentType())) {
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_POLL :
                    ChatViewTypes.VIEW_TYPE_MEMBER_POLL;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == ChatViewTypes.VIEW_TYPE_MEMBER_POLL
                || typeOf == ChatViewTypes.VIEW_TYPE_MY_POLL;
    }
}
