/*
 * Static helpers that bind chat views: member avatars with an initials fallback, message status
 * icons, the sender's accent colour, and a compact reply preview built inside a container. Avatar
 * binding always draws the initials placeholder first and swaps to the loaded picture only when
 * the image loader reports success. fillReplyView picks a layout and fields from the message's
 * attachment type, then tints the reply brackets with the colour from getMessageColor and can
 * stretch the result to full width. Design type, profile, bubbles, polls and the image loader all
 * come from the BriviRioApplication singleton, so these helpers need the application and its core
 * service to exist.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.DocType;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentLocation;
import com.brivirio.messenger.core.extension.attachment.AttachmentPoll;
import com.brivirio.messenger.core.extension.attachment.AttachmentSticker;
import com.brivirio.messenger.core.extension.attachment.AttachmentStickerV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.utils.AnimationUtil;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StickerUtils;
import com.brivirio.messenger.utils.StringUtils;

import org.slf4j.Logger;

public class ChatHelper {
    private static final Logger logger = LoggerProvider.getLogger(ChatHelper.class);

    /**
     * Clears the image to transparent before anything else, so a reused view never keeps showing
     * an earlier contact's picture while the new one loads. The initials placeholder is drawn
     * before the load starts and stays in place until the loader reports success. The border
     * colour is applied on every path, including when contact is null.
     */
    public static void setMemberAvatar(String avatarUrl, final Contact contact,
                                        final BrivirioImageView avatarImageView, final TextView shortName, final int color) {
        avatarImageView.setImageResource(android.R.color.transparent);
        if (contact != null) {
            if (StringUtils.isNotBlank(avatarUrl)) {
                // The placeholder goes in before displayImage because the load is asynchronous and
                // the view would otherwise sit empty until it finishes.
                ChatHelper.displayShortName(avatarImageView, color, contact, shortName);
                BriviRioApplication.getImageLoader().displayImage(avatarUrl, avatarImageView, false, new ImageLoadingListenerAdapter() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Only the initials are hidden here; the loader has already put the bitmap
                        // into the view.
                        shortName.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {
                        // On failure the placeholder is drawn again, which also overwrites
                        // whatever the loader may have left in the view.
                        ChatHelper.displayShortName(avatarImageView, color, contact, shortName);
                    }
                });
            } else {
                ChatHelper.displayShortName(avatarImageView, color, contact, shortName);
            }
        } else {
            // With no contact the placeholder drawable is still set, but displayShortName hides
            // the initials because there is no name to take them from.
            ChatHelper.displayShortName(avatarImageView, color, contact, shortName);
        }
        if (avatarImageView instanceof BrivirioCircleImageView) {
            ((BrivirioCircleImageView) avatarImageView).setBorderColor(color);
        }
    }


    /**
     * Resolves the contact's current avatar URL and defers to the full overload, so a blank URL
     * leads straight to the initials placeholder.
     */
    public static void setMemberAvatar(final Contact contact, final BrivirioImageView avatarImageView, final TextView shortName,
                                        final int color) {
        String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
        setMemberAvatar(avatarUrl, contact, avatarImageView, shortName, color);
    }

    /**
     * The placeholder depends on the design type. BUBBLE and BUSINESS draw a circle filled with
     * the member colour, but only on BrivirioCircleImageView. BUSINESSV2 uses a fixed placeholder
     * colour resource. Any other design type leaves the image view unchanged. The initials are
     * shown only when a contact is given and hidden otherwise.
     */
    private static void displayShortName(BrivirioImageView avatarImageView, int color, Contact contact, TextView shortName) {
        DesignType designType = BriviRioApplication.getInstance().getCoreService().getDesignType();
        switch (designType) {
            case BUBBLE:
            case BUSINESS:
                if (avatarImageView instanceof BrivirioCircleImageView) {
                    GradientDrawable drawable = ColorFilterUtil.getColoredCircle(avatarImageView.getContext(), color);
                    ((BrivirioCircleImageView) avatarImageView).setImageDrawable(drawable, color);
                    // Forces a redraw so the new circle shows up right away.
                    avatarImageView.invalidate();
                }
                break;
            case BUSINESSV2:
                avatarImageView.setImageResource(R.color.business_contact_placeholder_color);
                break;
        }

        if (contact != null) {
            shortName.setText(ContactsUtil.extractAvatarName(contact));
            shortName.setVisibility(View.VISIBLE);
        } else {
            shortName.setVisibility(View.GONE);
        }
    }

    /**
     * A cancelled message always shows the NEW icon and has any spin stopped, whatever its stored
     * status.
     */
    public static void setStatusDrawable(Message message, ImageView imageView, Context context) {
        if (message.getIsCanceled()) {
            imageView.setImageResource(R.drawable.ic_chat_message_status_new);
            imageView.clearAnimation();
        } else {
            setStatusDrawable(message.getStatus(), imageView, context);
        }
    }

    /**
     * The running animation is cleared first, so a view that moves from an in-progress state to a
     * final one stops rotating. The three in-progress states get the loading icon plus a rotate
     * animation. Statuses without a case keep the previous image.
     */
    public static void setStatusDrawable(MessageStatus status, ImageView imageView, Context context) {
        imageView.clearAnimation();
        switch (status) {
            case COMPRESSING:
            case COPY_TO_FOLDER:
            case UPLOADING:
                imageView.setImageResource(R.drawable.ic_chat_message_status_loading);
                imageView.startAnimation(AnimationUtil.getRotateAnimation(context));
                break;
            case NEW:
                imageView.setImageResource(R.drawable.ic_chat_message_status_new);
                break;
            case SEND:
                imageView.setImageResource(R.drawable.ic_chat_message_status_sent);
                break;
            case RECEIVED:
                imageView.setImageResource(R.drawable.ic_chat_message_status_received);
                break;
            case READ:
                imageView.setImageResource(R.drawable.ic_chat_message_status_read);
                break;
        }
    }

    /**
     * Uses the same three states that get the spinning icon in setStatusDrawable, so the two
     * switches must be changed together.
     */
    public static boolean isMessageInProgress(Message message) {
        switch (message.getStatus()) {
            case COMPRESSING:
            case COPY_TO_FOLDER:
            case UPLOADING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Own messages always use the app purple. For others, the colour is the one stored on the
     * sender's membership in the message's bubble. The purple is the fallback when the message has
     * no contact or the contact is not found among the bubble's members.
     */
    public static int getMessageColor(Context context, Message message) {
        if (message.getIsMy()) {
            return ContextCompat.getColor(context, R.color.briviRioPurple);
        } else {
            Bubble bubble = BriviRioApplication.getInstance().getCoreService().getBubbleManager().getBubble(message.getBubbleId());
            Contact contact = message.getContact();
            if (contact == null) {
                return ContextCompat.getColor(context, R.color.briviRioPurple);
            }
            BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contact, bubble);
            if (bubbleMember == null) {
                return ContextCompat.getColor(context, R.color.briviRioPurple);
            } else {
                return bubbleMember.getColor();
            }
        }
    }

    public static void fillReplyView(Context context, Message m, ViewGroup container) {
        fillReplyView(context, m, container, false);
    }

    /**
     * Clears the container first, so binding the same container again replaces the old reply
     * instead of stacking a second one. Each branch inflates with attachToRoot false and adds the
     * view itself. An attachment type with no branch leaves the container empty, and the later
     * bracket and width steps then find nothing to change.
     */
    public static void fillReplyView(Context context, Message m, ViewGroup container, boolean fullWidth) {
        container.removeAllViewsInLayout();
        View replyView;
        // Computed once and used for both the name text and the bracket tint, so the two always
        // match.
        final int color = getMessageColor(context, m);
        String userName;
        if (m.getIsMy()) {
            // For own messages the name comes from the local profile's nickname rather than from
            // the message's contact.
            userName = BriviRioApplication.getInstance().getCoreService().getProfileManager().getMyProfile().getNickname();
        } else {
            userName = ContactsUtil.getContactName(m.getContact());
        }
        final ImageLoader imageLoader = BriviRioApplication.getImageLoader();
        // Mentions are turned into spans before the font-tip formatting, and bindPreview adds the
        // link preview only for this text layout.
        if (AttachmentType.NONE.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_text_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageText = replyView.findViewById(R.id.replyMessageText);
            replyMessageText.setText(StringUtils.makeFontTips(MentionHelper.replaceHashWithSpan(context, m.getText()), false, ContextCompat.getColor(context, R.color.text_foreground_color)));
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            bindPreview(replyView, m, imageLoader);
            container.addView(replyView);
        } else if (AttachmentType.IMAGE.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            // Each media branch casts the extracted attachment to the class that matches its type,
            // so the message's attachment data must agree with getAttachmentType.
            AttachmentImage attachment = (AttachmentImage) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            // Prefers the local copy of the image. If it is missing, the full remote URL is used,
            // and the thumbnail URL only when that is blank.
            String imageUrl = FileUtils.createLocalFileNameFor(m, FileUtils.IO.READ);
            if (!FileUtils.isFileExists(imageUrl)) {
                if (StringUtils.isNotBlank(attachment.getUrl())) {
                    imageUrl = attachment.getUrl();
                } else {
                    imageUrl = attachment.getThumbnailUrl();
                }
            }
            // Loaded at 128 by 128, the size used for every thumbnail in these reply views.
            imageLoader.displayImage(imageUrl, replyImage, false, null, new ImageSize(128, 128), true);
            replyMessageInfo.setText(MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.VIDEO.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentVideo attachment = (AttachmentVideo) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            imageLoader.displayImage(attachment.getThumbnailUrl(), replyImage, false, null, new ImageSize(128, 128), true);
            // The info line is the trimmed duration, a space, then the message text, so a blank
            // message text leaves a trailing space.
            replyMessageInfo.setText(MediaUtil.getStringDuration(attachment.getLength()).trim() + " " + MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.AUDIO.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentAudio attachment = (AttachmentAudio) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            // A null audio type leaves whatever image the inflated layout provides; the tint below
            // is applied either way.
            AttachmentAudio.AudioType audioType = attachment.getAudioType();
            if (audioType != null) {
                switch (audioType) {
                    case RECORD:
                        replyImage.setImageResource(R.drawable.ic_mic_white_vector);
                        break;
                    case TRACK:
                        replyImage.setImageResource(R.drawable.ic_audio_track_vector);
                        break;
                }
            }
            // Recolours the icon with SRC_IN, so only its shape stays and every visible pixel
            // takes the text colour.
            replyImage.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.business_text), PorterDuff.Mode.SRC_IN));
            replyMessageInfo.setText(MediaUtil.getStringDuration(attachment.getLength()).trim() + " " + MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.FILE.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentFile attachment = (AttachmentFile) MessageUtils.extractAttachment(m);
            int textColor;
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            // The document type is looked up from the file name. Both branches store a colour
            // resource id, not a colour value; it is resolved to a colour only when tinting the
            // icon.
            DocType type = DocType.getTypeByName(attachment.getName());
            if (type != null) {
                textColor = type.getColorResId();
            } else {
                textColor = R.color.briviRioPurple;
            }
            replyImage.setImageResource(R.drawable.ic_document_vector);
            replyImage.setColorFilter(ContextCompat.getColor(context, textColor));
            // The info line is the formatted file size, a space, then the message text.
            replyMessageInfo.setText(FileUtils.formatFileSize(attachment.getSize()).trim() + " " + MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.LOCATION.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentLocation attachment = (AttachmentLocation) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            // The map image is requested at 128 by 128 to match the target size given to the
            // loader.
            imageLoader.displayImage(MessageUtils.getMapFragmentUrl(attachment, 128, 128), replyImage, false, null, new ImageSize(128, 128), true);
            replyMessageInfo.setText(MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.CONTACT.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            // Contact replies use a fixed placeholder icon; nothing is loaded.
            replyImage.setImageResource(R.drawable.ic_no_photo_purple_vector);
            replyMessageInfo.setText(MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.STICKER.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentSticker attachment = (AttachmentSticker) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            replyImage.setImageResource(StickerUtils.getStickerDrawable(attachment.getName()));
            replyMessageInfo.setText(MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        } else if (AttachmentType.POLL.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentPoll attachment = (AttachmentPoll) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            replyImage.setImageResource(R.drawable.ic_adm_dark_blue_vector);
            // The poll is found by its server id. A poll missing from the manager shows the
            // not-found string instead of a title.
            Poll poll = BriviRioApplication.getInstance().getCoreService().getPollManager().getPollByServerId(attachment.getPollId());
            replyMessageInfo.setText(poll == null ? context.getString(R.string.poll_not_found) : poll.getTitle());
            container.addView(replyView);
        } else if (AttachmentType.STICKERV2.equals(m.getAttachmentType())) {
            replyView = LayoutInflater.from(context).inflate(R.layout.layout_reply_media_message, container, false);
            TextView replyUserName = replyView.findViewById(R.id.replyUserName);
            TextView replyMessageInfo = replyView.findViewById(R.id.replyMessageInfo);
            ImageView replyImage = replyView.findViewById(R.id.replyImage);
            AttachmentStickerV2 attachment = (AttachmentStickerV2) MessageUtils.extractAttachment(m);
            replyUserName.setText(userName);
            replyUserName.setTextColor(color);
            // StickerUtils decides whether the sticker image still has to be loaded before it is
            // shown.
            StickerUtils.loadStickerIfNeed(replyImage, attachment);
            replyMessageInfo.setText(MessageUtils.getMessageText(context, m));
            container.addView(replyView);
        }
        // Searched in the whole container after the view is added. The layout must give
        // replyBrackets a nine-patch background, or the cast fails. The colour filter is set on
        // that background drawable, not on the view.
        View brackets = container.findViewById(R.id.replyBrackets);
        if (brackets != null) {
            final NinePatchDrawable background = (NinePatchDrawable) brackets.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        // Stretches the name, the text and the preview box to the container width and centres
        // them. Each view is checked for null because the media layout may not contain all of
        // them. The preview container's parent must be a LinearLayout, or the LayoutParams cast
        // fails.
        if (fullWidth) {
            TextView replyUserName = container.findViewById(R.id.replyUserName);
            TextView replyMessageText = container.findViewById(R.id.replyMessageText);
            View replyMessagePreviewContainer = container.findViewById(R.id.replyMessagePreviewContainer);
            if (replyUserName != null) {
                replyUserName.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyUserName.setGravity(Gravity.CENTER);
            }
            if (replyMessageText != null) {
                replyMessageText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyMessageText.setGravity(Gravity.CENTER);
            }
            if (replyMessagePreviewContainer != null) {
                replyMessagePreviewContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ((LinearLayout.LayoutParams) replyMessagePreviewContainer.getLayoutParams()).gravity = Gravity.CENTER;
            }
        }
    }

    /**
     * Does nothing when the layout has no preview container, and hides the container when the
     * message has no preview URL. Otherwise the title and URL are filled in, and the image view is
     * visible only when a preview image is set. The image load is requested in both cases.
     */
    private static void bindPreview(View replyView, Message m, ImageLoader imageLoader) {
        View imagePreviewContainer = replyView.findViewById(R.id.replyMessagePreviewContainer);
        if (imagePreviewContainer == null)
            return;
        boolean hasUrl = StringUtils.isNotBlank(m.getPreviewUrl());
        boolean hasImage = StringUtils.isNotBlank(m.getPreviewImage());
        if (!hasUrl) {
            imagePreviewContainer.setVisibility(View.GONE);
            return;
        }
        imagePreviewContainer.setVisibility(View.VISIBLE);

        ImageView replyMessagePreviewImage = imagePreviewContainer.findViewById(R.id.replyMessagePreviewImage);
        TextView replyMessagePreviewTitle = imagePreviewContainer.findViewById(R.id.replyMessagePreviewTitle);
        TextView replyMessagePreviewUrl = imagePreviewContainer.findViewById(R.id.replyMessagePreviewUrl);
        replyMessagePreviewImage.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        replyMessagePreviewTitle.setText(m.getPreviewTitle());
        replyMessagePreviewUrl.setText(m.getPreviewUrl());
        imageLoader.displayImage(m.getPreviewImage(), replyMessagePreviewImage, false, null, new ImageSize(128, 128), true);
    }
}
