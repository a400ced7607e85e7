/*
 * Renders location-attachment messages in the popup chat list. After the base binding, it replaces
 * the holder's attachment contents with a location card showing the location text and a static map
 * image loaded through the application image loader. Tapping the map opens a map search for the
 * latitude and longitude in a browser. Messages without an attachment get a hidden container
 * instead.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentLocation;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.popup.adapter.holder.PopupBaseMessageHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberLocationViewHolder;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.text.MessageFormat;

public class PopupChatLocationAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    /**
     * The width and height passed to the map image URL builder for every location card.
     */
    private final static int MAP_FRAGMENT_WIDTH = 640;
    private final static int MAP_FRAGMENT_HEIGHT = 360;

    public PopupChatLocationAdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper, ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, styleUtils, settingsHelper, chatListener, showNameProvider, messageManager);
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored; every call returns a location holder built on the generic
        // member message layout.
        return new PopupMemberLocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message,
                parent,
                false));
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.LOCATION.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        return holder instanceof PopupMemberLocationViewHolder;
    }

    @Override
    public void bindView(Message item, PopupChatViewHolder viewHolder, int position) {
        super.bindView(item, viewHolder, position);
        if (viewHolder instanceof PopupBaseMessageHolder) {
            ViewGroup messageAttachmentView = ((PopupBaseMessageHolder) viewHolder).mMessageAttachmentView;
            // Holder layouts without an attachment container receive only the base binding.
            if (messageAttachmentView == null) return;

            // Holders are recycled, so the previous card is removed before a new one is added.
            messageAttachmentView.removeAllViews();
            if (item.getAttachmentType() == AttachmentType.NONE) {
                messageAttachmentView.setVisibility(View.GONE);
                return;
            }

            // With a null root, the card's root layout_* attributes are not resolved against the
            // container when it is inflated.
            View view = LayoutInflater.from(mContext).inflate(R.layout
                            .content_attachment_location,
                    null,
                    false);
            // Declared final because the click listener below captures it.
            final AttachmentLocation attachmentLocation = MessageUtils.extractAttachment(item);
            TextView attachmentLocationText = view.findViewById(R.id.attachmentLocationText);
            ImageView attachmentLocationMapFragment = view
                    .findViewById(R.id.attachmentLocationMapFragment);

            attachmentLocationText.setText(MessageUtils.getLocationString(attachmentLocation));
            BriviRioApplication.getImageLoader().displayImage(MessageUtils.getMapFragmentUrl(attachmentLocation,
                    MAP_FRAGMENT_WIDTH,
                    MAP_FRAGMENT_HEIGHT), attachmentLocationMapFragment);
            attachmentLocationMapFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coordinates are converted to strings first because MessageFormat would
                    // otherwise format the numbers with the locale's number format, which keeps at
                    // most three fraction digits; for example, 55.755831 would become 55.756.
                    String link = MessageFormat.format("http://maps.google.com/maps?q=loc:{0},{1}",
                            String.valueOf(attachmentLocation.getLatitude()),
                            String.valueOf(attachmentLocation.getLongitude()));
                    AndroidUtil.viewInBrowser(mContext, link);
                }
            });
            messageAttachmentView.addView(view);
            messageAttachmentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getTypeOf(Message message) {
        // Non-location messages return -1, which matches no popup view type handled here.
        if (AttachmentType.LOCATION.equals(message.getAttachmentType())) {
            return PopupViewTypes.VIEW_TYPE_MEMBER_LOCATION_MESSAGE;
        }

        return -1;
    }

    @Override
    public boolean isCanHandle(int type) {
        return type == PopupViewTypes.VIEW_TYPE_MEMBER_LOCATION_MESSAGE;
    }
}
