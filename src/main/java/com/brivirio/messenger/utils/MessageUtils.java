/*
 * Helpers that read a message's attachment, judge its send state and build its preview text.
 * extractAttachment maps the message's AttachmentType to a concrete attachment class and decodes
 * the JSON payload with the shared mapper. The state checks read the message's own, cancelled,
 * attempts and status fields, and the list checks scan until the first message that decides the
 * answer. getMessageText prefers the message text and otherwise builds a label from the
 * attachment, decoding it through extractAttachment for documents, locations and contacts. The
 * helpers keep no state between calls.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.GroupedMessage;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentContact;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentLocation;
import com.brivirio.messenger.core.extension.attachment.AttachmentPoll;
import com.brivirio.messenger.core.extension.attachment.AttachmentSticker;
import com.brivirio.messenger.core.extension.attachment.AttachmentStickerV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * Message helpers: reading the attachment stored as JSON in the message, send state checks and
 * preview texts.
 */
public class MessageUtils {

    /**
     * Send attempts after which a message is no longer retried automatically; MessageManager stops
     * at the same count.
     */
    public static final int MAX_SEND_ATTEMPTS = 10;

    /**
     * {0} and {1} are latitude and longitude and appear twice, once for the map centre and once
     * for the marker; {2} and {3} are width and height. getMapFragmentUrl fills them.
     */
    private static final String STATIC_MAP_URL =
            "https://maps.googleapis.com/maps/api/staticmap?center={0},{1}&zoom=15&size={2}x{3}&markers={0},{1}";

    private static final Logger logger = LoggerProvider.getLogger(MessageUtils.class);

    private MessageUtils() {
    }

    /**
     * The attachment of the message, decoded from its JSON payload with the class of its
     * attachment type. Returns null for messages without an attachment (NONE, UNREAD_COUNT, an
     * empty payload) and when the payload can't be decoded. Each call decodes a new object.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AttachmentBase> T extractAttachment(Message message) {
        // TextUtils.isEmpty covers both a null and an empty payload, so messages that carry no
        // attachment return before the mapper is reached.
        if (message == null || message.getAttachmentType() == null || TextUtils.isEmpty(message.getAttachmentPayload())) {
            return null;
        }
        // Types with no class in getAttachmentClass, such as NONE, return null here instead of
        // being decoded.
        Class<? extends AttachmentBase> type = getAttachmentClass(message.getAttachmentType());
        if (type == null) {
            return null;
        }
        try {
            // The cast is unchecked and T is erased, so a caller that picks the wrong T gets no
            // error here. A ClassCastException comes at the caller's assignment instead, for
            // example when the result for an IMAGE message is stored in an AttachmentLocation.
            return (T) MapperProvider.getMapper().adapter(type).fromJson(message.getAttachmentPayload());
        } catch (Exception e) {
            // Any decoding failure, including malformed JSON, is logged and turned into null.
            // Callers therefore can't tell a broken payload from a message with no attachment.
            logger.error("Error while parse attachment of message {} type {}", message.getId(), message.getAttachmentType(), e);
            return null;
        }
    }

    /**
     * Every attachment type that should be decodable needs a case here; any type without one makes
     * extractAttachment return null.
     */
    private static Class<? extends AttachmentBase> getAttachmentClass(AttachmentType type) {
        switch (type) {
            case IMAGE:
                return AttachmentImage.class;
            case VIDEO:
                return AttachmentVideo.class;
            case AUDIO:
                return AttachmentAudio.class;
            case FILE:
                return AttachmentFile.class;
            case LOCATION:
                return AttachmentLocation.class;
            case CONTACT:
                return AttachmentContact.class;
            case STICKER:
                return AttachmentSticker.class;
            case SYSTEM:
                return AttachmentSystem.class;
            case POLL:
                return AttachmentPoll.class;
            case STICKERV2:
                return AttachmentStickerV2.class;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- states

    /**
     * Statuses of an own message that has not reached the server yet: COMPRESSING,
     * COPY_TO_FOLDER, UPLOADING and NEW.
     */
    public static boolean isNotSent(MessageStatus status) {
        // A null status counts as sent, so isNeedManualResend is also false for such a message.
        if (status == null) {
            return false;
        }
        switch (status) {
            case COMPRESSING:
            case COPY_TO_FOLDER:
            case UPLOADING:
            case NEW:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for an own, unsent message that is no longer sent automatically: it was cancelled or
     * used up MAX_SEND_ATTEMPTS. Only the user's resend starts it again.
     */
    public static boolean isNeedManualResend(Message message) {
        // Boolean.TRUE.equals treats a null isMy as not the user's own. Only own messages that are
        // still unsent get past this guard.
        if (message == null || !Boolean.TRUE.equals(message.getIsMy()) || !isNotSent(message.getStatus())) {
            return false;
        }
        Integer attempts = message.getAttempts();
        // A null attempts count is treated as below the limit. For example, 10 attempts gives true
        // and 9 gives false, unless the message is cancelled.
        return Boolean.TRUE.equals(message.getIsCanceled()) || (attempts != null && attempts >= MAX_SEND_ATTEMPTS);
    }

    /**
     * An incoming message that has been received but not yet read.
     */
    public static boolean isNewForMe(Message message) {
        // Only the RECEIVED status counts as new. A null isMy counts as incoming.
        return message != null && !Boolean.TRUE.equals(message.getIsMy())
                && MessageStatus.RECEIVED.equals(message.getStatus());
    }

    /**
     * True when every message is the user's own; true for an empty list.
     */
    public static boolean isAllMy(List<Message> messages) {
        for (Message message : messages) {
            // A message whose isMy is null ends the scan with false.
            if (!Boolean.TRUE.equals(message.getIsMy())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any message has already been removed for the other members.
     */
    public static boolean hasRemoteRemoved(List<Message> messages) {
        for (Message message : messages) {
            if (Boolean.TRUE.equals(message.getRemoteRemoved())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- attachment types

    /**
     * Attachments backed by a file: image, video, audio and document.
     */
    public static boolean isMediaAttachment(AttachmentType type) {
        return AttachmentType.IMAGE.equals(type) || AttachmentType.VIDEO.equals(type)
                || AttachmentType.AUDIO.equals(type) || AttachmentType.FILE.equals(type);
    }

    /**
     * True when any message carries a media attachment (see isMediaAttachment). Grouped images
     * count as media.
     */
    public static boolean containsMedia(Collection<Message> messages) {
        for (Message message : messages) {
            // A GroupedMessage counts as media whatever its own attachment type is.
            if (message instanceof GroupedMessage || isMediaAttachment(message.getAttachmentType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any message is a sticker, old or new kind.
     */
    public static boolean containsSticker(Collection<Message> messages) {
        for (Message message : messages) {
            if (AttachmentType.STICKER.equals(message.getAttachmentType())
                    || AttachmentType.STICKERV2.equals(message.getAttachmentType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any message in the collection is a poll.
     */
    public static boolean containsPoll(Collection<Message> messages) {
        for (Message message : messages) {
            if (AttachmentType.POLL.equals(message.getAttachmentType())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- texts

    /**
     * Text for previews, notifications and replies. The message's own text when it has one,
     * otherwise a label of its attachment: the file name for documents, the contact's name, the
     * place for locations, or the kind of media. Empty when there is nothing to show.
     */
    public static String getMessageText(Context context, Message message) {
        if (message == null) {
            return "";
        }
        // Text wins even when the message also has media. Text that is blank or only whitespace
        // falls through to the attachment label.
        if (StringUtils.isNotBlank(message.getText())) {
            return message.getText();
        }
        AttachmentType type = message.getAttachmentType();
        if (type == null) {
            return "";
        }
        switch (type) {
            case IMAGE:
                return context.getString(R.string.media_type_images);
            case VIDEO:
                return context.getString(R.string.media_type_videos);
            case AUDIO:
                return context.getString(R.string.media_type_audios);
            case FILE: {
                // Only the name of the base attachment is needed, so the payload is decoded as
                // AttachmentBase; a missing or blank name gives the generic documents label.
                AttachmentBase attachment = extractAttachment(message);
                return attachment != null && StringUtils.isNotBlank(attachment.getName())
                        ? attachment.getName() : context.getString(R.string.media_type_documents);
            }
            case LOCATION: {
                AttachmentLocation location = extractAttachment(message);
                // When the location can't be decoded, the result is an empty string, not a label.
                return location == null ? "" : getLocationString(location);
            }
            case CONTACT: {
                AttachmentContact contact = extractAttachment(message);
                return contact != null && StringUtils.isNotBlank(contact.getName())
                        ? contact.getName() : context.getString(R.string.title_attached_contact_info);
            }
            case STICKER:
            // Both sticker kinds share one label.
            case STICKERV2:
                return context.getString(R.string.notification_attach_sticker);
            case POLL:
                return context.getString(R.string.poll);
            default:
                return "";
        }
    }

    /**
     * The place name of the location when it has one, otherwise its coordinates as
     * "latitude, longitude".
     */
    public static String getLocationString(AttachmentLocation location) {
        if (location == null) {
            return "";
        }
        // When the provider field is set, it is shown as the place name.
        if (StringUtils.isNotBlank(location.getProvider())) {
            return location.getProvider();
        }
        // For example, latitude 51.5 and longitude -0.12 give "51.5, -0.12".
        return String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude());
    }

    /**
     * URL of a static map image of width x height pixels, centred on the location with a marker.
     */
    public static String getMapFragmentUrl(AttachmentLocation location, int width, int height) {
        // The values are passed as strings so that MessageFormat applies no locale number
        // formatting. Passed as numbers, a width of 1080 would become "1,080", and some locales
        // would write a decimal comma inside the coordinates.
        return java.text.MessageFormat.format(STATIC_MAP_URL,
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                String.valueOf(width), String.valueOf(height));
    }

    /**
     * The first 8 characters of a stanza id, for log and debug lines; "null" for null.
     */
    public static String shortStanzaId(String stanzaId) {
        if (stanzaId == null) {
            return "null";
        }
        // For example, "abcdef0123456789" becomes "abcdef01"; ids of 8 characters or fewer come
        // back unchanged.
        return stanzaId.length() <= 8 ? stanzaId : stanzaId.substring(0, 8);
    }
}
