/*
 * Shows system attachments in the popup chat as a single line of text. SystemAttachmentManager
 * turns the attachment into display text, and bindView puts a fixed label before it, colored with
 * the holder's color. The row is hidden whenever the formatted text is empty, so system events
 * that format to nothing take no space. Unlike the other popup delegates in this package, bindView
 * does not call the base binding and sets only visibility and text itself.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupSystemMessageHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class PopupChatSystemMessageAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    /**
     * Turns a system attachment into display text; set once in the constructor.
     */
    private final SystemAttachmentManager mSystemAttachmentManager;

    public PopupChatSystemMessageAdapterDelegateImpl(Context context,
                                                     ChatAdapter.ChatListener chatListener,
                                                     StyleUtils styleUtils,
                                                     SettingsHelper settingsHelper,
                                                     SystemAttachmentManager systemAttachmentManager,
                                                     ShowNameProvider showNameProvider,
                                                     MessageManager messageManager) {
        super(context, styleUtils, settingsHelper, chatListener, showNameProvider, messageManager);
        mSystemAttachmentManager = systemAttachmentManager;
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Reuses the member message row layout inside a system holder; the view type is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message, parent, false);
        return new PopupSystemMessageHolder(view);
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.SYSTEM.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder viewHolder) {
        return viewHolder instanceof PopupSystemMessageHolder;
    }

    @Override
    public void bindView(Message message, PopupChatViewHolder viewHolder, int position) {
        // The cast has no check, so the holder must be a PopupSystemMessageHolder, the class that
        // isCanHandle(viewHolder) tests for.
        final PopupSystemMessageHolder holder = (PopupSystemMessageHolder) viewHolder;
        final AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
        // The formatted text may be empty, and that case decides visibility below.
        String formatedMessage = mSystemAttachmentManager.formatMessageText(attachmentSystem);
        holder.itemView.setVisibility(TextUtils.isEmpty(formatedMessage) ? View.GONE : View.VISIBLE);

        // Label and message are built into one spannable so that only the label part carries the
        // color.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        final String TEXT_PREFIX = "Sampleapp system message" + ": ";
        // The label is passed as both text arguments and holder.color supplies the color; the
        // plain formatted message is appended after it.
        builder.append(StringUtils
                .getColoredTextSpannable(TEXT_PREFIX, TEXT_PREFIX, holder.color)).append(formatedMessage);
        // Both the row and the text view follow the empty check, so a reused holder that was shown
        // before is hidden again for an empty system message.
        holder.itemView.setVisibility(TextUtils.isEmpty(formatedMessage) ? View.GONE : View.VISIBLE);
        holder.mMessageTextView.setVisibility(TextUtils.isEmpty(formatedMessage) ? View.GONE : View.VISIBLE);
        holder.mMessageTextView.setText(builder);
    }

    @Override
    public int getTypeOf(Message message) {
        if(AttachmentType.SYSTEM.equals(message.getAttachmentType())){
            // System attachments map to one member system view type; any other type gives -1.
            return PopupViewTypes.VIEW_TYPE_MEMBER_SYSTEM_MESSAGE;
        }
        return -1;
    }
    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == PopupViewTypes.VIEW_TYPE_MEMBER_SYSTEM_MESSAGE;
    }
}
