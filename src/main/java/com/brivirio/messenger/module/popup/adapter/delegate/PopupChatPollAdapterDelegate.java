/*
 * Renders poll attachments in the popup chat. getTypeOf picks an own or member poll view type from
 * the message's sender flag, createViewHolder inflates the matching holder, and bindView fills the
 * holder's attachment container with a poll card. The card's title, due date, vote statistics and
 * option flags come from the stored Poll that PollManager finds by the attachment's server id, and
 * the member count comes from the poll's Bubble. The three isCanHandle overloads accept exactly
 * the poll attachment type, the two poll holder classes and the two poll view types, so they agree
 * with getTypeOf and createViewHolder.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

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
import com.brivirio.messenger.module.popup.adapter.holder.PopupBaseMessageHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberPollViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMyPollViewHolder;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.text.MessageFormat;

public class PopupChatPollAdapterDelegate extends BasePopupChatAdapterDelegate {

    /**
     * Source of the stored poll, its bubble, its due date and its finished or manually stopped
     * state; set once in the constructor.
     */
    private PollManager mPollManager;

    public PopupChatPollAdapterDelegate(Context context,
                                        ChatAdapter.ChatListener chatListener,
                                        StyleUtils styleUtils,
                                        SettingsHelper settingsHelper,
                                        ShowNameProvider showNameProvider,
                                        PollManager pollManager, MessageManager messageManager) {
        super(context, styleUtils, settingsHelper, chatListener, showNameProvider, messageManager);
        mPollManager = pollManager;
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Only the two poll view types produce a holder; any other value yields null, so callers
        // must pass a type that isCanHandle(int) accepts.
        switch(viewType) {
            // own poll
            case PopupViewTypes.VIEW_TYPE_MY_POLL:
                View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_message, parent, false);
                return new PopupMyPollViewHolder(myView);
            // member's poll
            case PopupViewTypes.VIEW_TYPE_MEMBER_POLL:
                View memberView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message, parent, false);
                return new PopupMemberPollViewHolder(memberView);
            default:
                return null;
        }
    }

    @Override
    public void bindView(Message message, PopupChatViewHolder viewHolder, int position) {
        // The base binding runs first, and the poll card is then added to the holder's attachment
        // container.
        super.bindView(message, viewHolder, position);
        if(viewHolder instanceof PopupBaseMessageHolder) {
            PopupBaseMessageHolder holder = (PopupBaseMessageHolder) viewHolder;
            // Holders without an attachment container keep only what the base binding gave them.
            ViewGroup mMessageAttachmentView = holder.mMessageAttachmentView;
            if(mMessageAttachmentView == null){
                return;
            }
            // Holders are reused, so the previous card is removed before a new one is added;
            // without this, cards from earlier binds would pile up in the container.
            mMessageAttachmentView.removeAllViews();

            // A message with no attachment hides the container and gets no card.
            if(message.getAttachmentType() == AttachmentType.NONE){
                mMessageAttachmentView.setVisibility(View.GONE);
                return;
            }
            // The cast assumes a poll attachment, which is the only type isCanHandle(Message)
            // accepts.
            AttachmentPoll poll = (AttachmentPoll) MessageUtils.extractAttachment(message);
            Poll pollDb = mPollManager.getPollByServerId(poll.getPollId());
            View pollView = LayoutInflater.from(mContext).inflate(R.layout.content_attachment_poll, mMessageAttachmentView, false);
            TextView pollName = pollView.findViewById(R.id.attachmentPollName);
            TextView pollEnd = pollView.findViewById(R.id.attachmentPollEnd);
            TextView pollStats = pollView.findViewById(R.id.attachmentPollStats);
            TextView pollAdditionalStats = pollView.findViewById(R.id.additionalPollInfo);
            String name = "";
            String endDate = "";
            String stats = "";
            // When the poll is not stored locally, the card shows only a not-found title, and the
            // end date and stats views are hidden with empty text.
            if(pollDb == null){
                logger.error("poll with server id  {} is null ", poll.getPollId());
                name = mContext.getString(R.string.poll_not_found);
                pollEnd.setVisibility(View.GONE);
                pollStats.setVisibility(View.GONE);
            } else {
                name = pollDb.getTitle();
                // The due-date text is built first and is replaced below if the poll has finished.
                endDate = MessageFormat.format(mContext.getString(R.string.poll_will_end_on_template), DateTimeUtils.getFormatForPoll(mPollManager.getDueDate(pollDb)));
                Bubble pollBubble = mPollManager.findBubbleForPoll(pollDb);
                Integer totaLVoteCount = pollDb.getTotalVoteCount();
                // With no bubble found the member count stays 0, so 5 votes show as "5/0 - 0%".
                int memberCount = 0;
                if(pollBubble != null){
                    memberCount = pollBubble.getBubbleMemberList().size();
                }
                int percent = 0;
                // The guard leaves percent at 0 when either count is 0, which avoids dividing by
                // zero. Example: 3 votes over 4 members gives 3f / 4 = 0.75, times 100 and
                // truncated to 75, so the stats read "3/4 - 75%". 5 votes over 4 members gives
                // 125.
                if(totaLVoteCount != 0 && memberCount != 0) {
                    percent = (int)(((float)totaLVoteCount / memberCount) * 100);
                }
                // MessageFormat formats the numbers for the default locale, so a large count such
                // as 1234 can appear with a grouping separator, as "1,234".
                stats = MessageFormat.format("{0}/{1} - {2}%", totaLVoteCount, memberCount, percent);
                if (mPollManager.isFinished(pollDb)) {
                    // A finished poll shows in red whether it was stopped manually or ended
                    // normally; an open poll keeps its due date in gray.
                    endDate = mPollManager.isStoppedManually(pollDb) ? mContext.getString(R.string.stopped_manually) : mContext.getString(R.string.finished);
                    pollEnd.setTextColor(ContextCompat.getColor(mContext, R.color.business_red));
                } else {
                    pollEnd.setTextColor(Color.parseColor("#666666"));
                }
                // Each enabled option adds a "- label" line, and the first two end in a newline so
                // the next line starts below. Example: with anonymous and others-can-add set and
                // multiple answers off, the text is the anonymous line, a newline, then the
                // add-options line.
                String additionalStatsTxt = "";
                String isAnonymousTxt = pollDb.getAnonymous() ? "- " + mContext.getString(R.string.anonymous_vote) : "";
                isAnonymousTxt += pollDb.getAnonymous() ? "\n" : "";
                additionalStatsTxt += isAnonymousTxt;
                String isMultiVoteTxt = pollDb.getMultiAnswers() ? "- " + mContext.getString(R.string.allow_multiple_options) : "";
                isMultiVoteTxt += pollDb.getMultiAnswers() ? "\n" : "";
                additionalStatsTxt += isMultiVoteTxt;
                String isOtherCanAddTxt = pollDb.getCustomAnswer() ? "- " + mContext.getString(R.string.allow_other_to_add_options) : "";
                additionalStatsTxt += isOtherCanAddTxt;
                pollAdditionalStats.setText(additionalStatsTxt);
                // The view is hidden only when all three flags are off. Newlines are stripped
                // before the empty check so that text made only of line breaks would also count as
                // empty.
                pollAdditionalStats.setVisibility(TextUtils.isEmpty(additionalStatsTxt.replaceAll("\n", "")) ? View.GONE : View.VISIBLE);
                pollEnd.setVisibility(View.VISIBLE);
                pollStats.setVisibility(View.VISIBLE);
            }
            pollName.setText(name);
            pollEnd.setText(endDate);
            pollStats.setText(stats);
            // The new card is added and the container is shown, which undoes a GONE left by an
            // earlier bind of this reused holder.
            mMessageAttachmentView.addView(pollView);
            mMessageAttachmentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Accepts only poll attachments, the same messages for which getTypeOf returns a
        // non-negative type.
        return AttachmentType.POLL.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder viewHolder) {
        return viewHolder instanceof PopupMyPollViewHolder
                || viewHolder instanceof PopupMemberPollViewHolder;
    }

    @Override
    public int getTypeOf(Message message) {

        if (AttachmentType.POLL.equals(message.getAttachmentType())) {
            // The sender flag splits polls into own and member view types; every other attachment
            // type gives -1.
            return message.getIsMy() ? PopupViewTypes.VIEW_TYPE_MY_POLL : PopupViewTypes.VIEW_TYPE_MEMBER_POLL;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == PopupViewTypes.VIEW_TYPE_MY_POLL || typeOf == PopupViewTypes.VIEW_TYPE_MEMBER_POLL;
    }
}
