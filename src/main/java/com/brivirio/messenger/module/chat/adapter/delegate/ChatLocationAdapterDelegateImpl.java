/*
 * Renders chat rows whose attachment is a location, choosing a sent or received layout by whether
 * the message is the user's own. The adapter first calls getTypeOf to map a message to one of two
 * view types, then createViewHolder inflates the matching layout, and bindView fills it with the
 * location text and a map preview image loaded by Fresco. Tapping the preview either opens the
 * coordinates in a browser map or, while multi-choice mode is on, toggles the message's selection.
 * The isCanHandle overloads let the adapter route a type, message or holder to this delegate.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentLocation;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberLocationViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyLocationViewHolder;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

import java.text.MessageFormat;

public class ChatLocationAdapterDelegateImpl extends BaseChatAdapterDelegate {

    /**
     * Pixel size of the static map image requested for the preview; 640 by 360 keeps a 16:9 frame
     * for both the sent and received layouts.
     */
    private static final int MAP_FRAGMENT_WIDTH = 640;
    private static final int MAP_FRAGMENT_HEIGHT = 360;

    public ChatLocationAdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils,
                                           SettingsHelper settingsHelper, ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
    }

    /**
     * Inflates the sent or received location layout for the view type chosen by getTypeOf; any
     * other view type returns null, so the adapter must only pass types that isCanHandle(int)
     * accepts.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder viewHolder = null;
        View view = null;
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_LOCATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_location, parent, false);
                viewHolder = new MyLocationViewHolder(view);
                break;
            case ChatViewTypes.VIEW_TYPE_MEMBER_LOCATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_location, parent, false);
                viewHolder = new MemberLocationViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Runs the base binding first, then fills whichever of the two holder types was created; both
     * branches do the same work on different holder classes. The click listener keeps the message
     * and position passed to this bind, so a tap reports that position until the row is bound
     * again.
     */
    @Override
    public void bindView(final Message message, final ChatViewHolder holder, final int position) {
        super.bindView(message, holder, position);
        if (holder instanceof MyLocationViewHolder) {
            final MyLocationViewHolder myHolder = (MyLocationViewHolder) holder;
            // The cast relies on the adapter sending only messages of attachment type LOCATION
            // here, as getTypeOf and isCanHandle check.
            final AttachmentLocation attachmentLocation = (AttachmentLocation) MessageUtils.extractAttachment(message);
            myHolder.locationTextView.setText(MessageUtils.getLocationString(attachmentLocation));
            Uri uri = ImageUtil.getUriForString(MessageUtils.getMapFragmentUrl
                    (attachmentLocation, MAP_FRAGMENT_WIDTH, MAP_FRAGMENT_HEIGHT));
            // A fresh hierarchy with an empty ColorDrawable placeholder, plus a new controller, is
            // set on every bind so a recycled row drops the previous row's map before the new one
            // loads.
            myHolder.imageView.setHierarchy(getNewGenericDraweeHierarchy(new ColorDrawable(), false));
            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri).setAutoPlayAnimations(true).build();
            myHolder.imageView.setController(draweeController);
            myHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In multi-choice mode a tap selects or deselects the message instead of
                    // leaving the app.
                    if (!mIsMultiChoiceMode) {
                        String url = "http://maps.google.com/maps?q=loc:{0},{1}";
                        // Coordinates are passed as strings because MessageFormat would format
                        // numeric arguments with the locale's number format, which can add
                        // grouping, use a comma decimal point or cut 55.75583 to 55.756.
                        url = MessageFormat.format(url, String.valueOf(attachmentLocation.getLatitude()),
                                String.valueOf(attachmentLocation.getLongitude()));
                        AndroidUtil.viewInBrowser(mContext, url);
                    } else {
                        mChatListener.onMessageChecked(message, position);
                    }
                }
            });
        } else if (holder instanceof MemberLocationViewHolder) {
            final MemberLocationViewHolder memberHolder = (MemberLocationViewHolder) holder;
            final AttachmentLocation attachmentLocation = (AttachmentLocation) MessageUtils.extractAttachment(message);
            memberHolder.locationTextView.setText(MessageUtils.getLocationString(attachmentLocation));
            Uri uri = ImageUtil.getUriForString(MessageUtils.getMapFragmentUrl
                    (attachmentLocation, MAP_FRAGMENT_WIDTH, MAP_FRAGMENT_HEIGHT));
            memberHolder.imageView.setHierarchy(getNewGenericDraweeHierarchy(new ColorDrawable(), false));
            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri).setAutoPlayAnimations(true).build();
            memberHolder.imageView.setController(draweeController);
            memberHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mIsMultiChoiceMode) {
                        String url = "http://maps.google.com/maps?q=loc:{0},{1}";
                        url = MessageFormat.format(url, String.valueOf(attachmentLocation.getLatitude()),
                                String.valueOf(attachmentLocation.getLongitude()));
                        AndroidUtil.viewInBrowser(mContext, url);
                    } else {
                        mChatListener.onMessageChecked(message, position);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(ChatViewHolder chatViewHolder) {
        super.onViewRecycled(chatViewHolder);
    }


    /**
     * Maps a LOCATION message to the sent or received view type by getIsMy; any other attachment
     * gives -1, which this delegate's isCanHandle(int) rejects.
     */
    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.LOCATION.equals(message.getAttachmentType())) {
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_LOCATION :
                    ChatViewTypes.VIEW_TYPE_MEMBER_LOCATION;
        }
        return -1;
    }

    /**
     * Accepts exactly the two view types getTypeOf can return, so getTypeOf, isCanHandle and
     * createViewHolder stay in step.
     */
    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == ChatViewTypes.VIEW_TYPE_MEMBER_LOCATION
                || typeOf == ChatViewTypes.VIEW_TYPE_MY_LOCATION;
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.LOCATION.equals(message.getAttachmentType());
    }

    /**
     * Matches holders by class, so a recycled holder returns to this delegate only if one of these
     * two classes created it.
     */
    @Override
    public boolean isCanHandle(ChatViewHolder chatViewHolder) {
        return (chatViewHolder instanceof MyLocationViewHolder)
                || (chatViewHolder instanceof MemberLocationViewHolder);
    }
}
