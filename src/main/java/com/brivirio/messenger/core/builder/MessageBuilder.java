/*
 * Assembles Message entities either from a fresh default message (initDefaults) or by editing one
 * the caller already has (workWith); one of these must run first, as every other method writes to
 * the held message. Each typed attachment helper constructs an attachment object and passes it to
 * withAttachment. withAttachment serialises the object to JSON with the shared Moshi mapper and
 * stores that text as the attachment payload, together with the matching AttachmentType. build
 * returns the held message itself, so no copy separates the builder from the result.
 */
package com.brivirio.messenger.core.builder;

import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.Sticker;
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
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.utils.XmppUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.Date;
import java.util.List;

public class MessageBuilder {
    /**
     * Either a message made by initDefaults or the caller's own object adopted by workWith; every
     * setter writes straight into it.
     */
    private Message mMessage;

    /**
     * The timestamp comes from XmppUtils.generateDateWithServerOffset here, at initialisation
     * rather than at build, so a builder kept for a while keeps its start time unless withTime
     * overrides it. The attachment type starts as NONE with id 0 and the payload untouched; the
     * parent message id starts at 0 and the reply stanza id at null.
     */
    public MessageBuilder initDefaults(){
        mMessage = new Message();

        mMessage.setStatus(MessageStatus.NEW);

        mMessage.setIsBroadcast(false);
        mMessage.setIsMy(false);
        mMessage.setReadEventSent(false);
        mMessage.setTime(XmppUtils.generateDateWithServerOffset());
        mMessage.setAttachmentType(AttachmentType.NONE);
        mMessage.setIsAttachmentOpened(false);
        mMessage.setAttachmentId(0L);
        mMessage.setParentMessageId(0L);
        mMessage.setAttempts(0);
        mMessage.setIsCanceled(false);
        mMessage.setPreviewScanned(false);
        mMessage.setAttachmentOpenedEventSent(false);
        mMessage.setRemoteRemoved(false);
        mMessage.setReplyStanzaId(null);
        return this;
    }

    /**
     * Adopts the given message without copying it and without applying defaults, so every later
     * call edits the caller's object directly.
     */
    public MessageBuilder workWith(Message message){
        mMessage = message;
        return  this;
    }

    /**
     * Copies the text, broadcast flag, status and the three attachment fields from message, but
     * always sets isMy to true whatever the source holds. The bubble id, contact, stanza id and
     * time stay as already set, so callers must supply them separately.
     */
    public MessageBuilder withCopy(Message message){
        mMessage.setText(message.getText());
        mMessage.setIsBroadcast(message.getIsBroadcast());
        mMessage.setAttachmentPayload(message.getAttachmentPayload());
        mMessage.setAttachmentType(message.getAttachmentType());
        mMessage.setAttachmentId(message.getAttachmentId());
        mMessage.setIsMy(true);
        mMessage.setStatus(message.getStatus());
        return  this;
    }

    public MessageBuilder withText(String text){
        mMessage.setText(text);
        return  this;
    }

    public MessageBuilder withIsBroadcast(boolean isBroadcast){
        mMessage.setIsBroadcast(isBroadcast);
        return  this;
    }

    public MessageBuilder withBubbleId(Long bubbleId){
        mMessage.setBubbleId(bubbleId);
        return  this;
    }

    public MessageBuilder withIsMy(boolean isMy){
        mMessage.setIsMy(isMy);
        return  this;
    }

    public MessageBuilder withStanzaId(String stanzaId){
        mMessage.setStanzaId(stanzaId);
        return  this;
    }

    public MessageBuilder withStatus(MessageStatus status){
        mMessage.setStatus(status);
        return  this;
    }

    public MessageBuilder withContact(Contact contact){
        mMessage.setContact(contact);
        return  this;
    }

    public MessageBuilder withTime(Date date){
        mMessage.setTime(date);
        return  this;
    }

    public MessageBuilder withAttachmentType(AttachmentType attachmentType){
        mMessage.setAttachmentType(attachmentType);
        return  this;
    }

    /**
     * Sets only the id; the payload and the type stay as they were.
     */
    public MessageBuilder withAttachmentId(long attachmentId){
        mMessage.setAttachmentId(attachmentId);
        return  this;
    }

    /**
     * Routes through withAttachment, which stores the location as JSON and sets the type to
     * LOCATION.
     */
    public MessageBuilder withLocationAttachment(double latitude, double longitude,
                                                 String provider, String accuracy){
        return withAttachment(new AttachmentLocation(latitude, longitude, provider, accuracy));
    }

    public MessageBuilder withContactAttachment(String phoneNumber, String userId, List<ContactItem> contactItems, boolean isSavedUser){
        return withAttachment(new AttachmentContact(phoneNumber, userId, contactItems, isSavedUser));
    }

    /**
     * Builds the older AttachmentSticker, which withAttachment stores with type STICKER, whereas
     * withStickerAttachmentV2 stores STICKERV2.
     */
    @Deprecated
    public MessageBuilder withStickerAttachment(String stickerId){
        return withAttachment(new AttachmentSticker(stickerId));
    }

    public MessageBuilder withStickerAttachmentV2(Sticker sticker){
        // The whole Sticker is handed to AttachmentStickerV2, which is stored with type STICKERV2.
        return withAttachment(new AttachmentStickerV2(sticker));
    }

    /**
     * The AttachmentImage constructor takes width and height before the image type, an order that
     * differs from this method's parameters, so the arguments are rearranged here.
     */
    public MessageBuilder withImageAttachment(String name, String url, String thumbnail, long size, AttachmentImage.ImageType type, int width, int height){
        return withAttachment(new AttachmentImage(name, url, thumbnail, size, width, height, type));
    }

    /**
     * The arguments reach AttachmentVideo in the same order as this method's parameters.
     */
    public MessageBuilder withVideoAttachment(String name, String url, int duration, String thumbnail, long size, int width, int height, boolean hasSound){
        return withAttachment(new AttachmentVideo(name, url, duration, thumbnail, size, width, height, hasSound));
    }

    /**
     * Only the poll's title and poll id go into the attachment; a null poll fails on getTitle with
     * a NullPointerException.
     */
    public MessageBuilder WithPollAttachment(Poll poll){
        return withAttachment(new AttachmentPoll(poll.getTitle(), poll.getPollId()));
    }

    /**
     * The arguments are reordered for the AttachmentAudio constructor, which takes the name first
     * and the url second.
     */
    public MessageBuilder withAudioAttachment(String url, AttachmentAudio.AudioType type, int duration, String name, long size){
        return withAttachment(new AttachmentAudio(name, url, type, duration, size));
    }

    public MessageBuilder withAttachOpened(boolean isOpened){
        mMessage.setIsAttachmentOpened(isOpened);
        return  this;
    }

    /**
     * The parameters pass to AttachmentFile in the same order, and the result is stored with type
     * FILE.
     */
    public MessageBuilder withDocumentAttachment(String url, String contentType, long fileSize, String item, boolean isEditable){
        return withAttachment(new AttachmentFile(url,contentType,fileSize,item, isEditable));
    }

    /**
     * Accepts a ready AttachmentSystem; a null one leaves the message unchanged, because
     * withAttachment returns early.
     */
    public MessageBuilder withSystemAttachment(AttachmentSystem attach) {
        return withAttachment(attach);
    }

    /**
     * Shares the attachment id, type and raw payload with source without serialising again; the
     * opened flag and other attachment state are not carried over.
     */
    public MessageBuilder withAttachFrom(Message source){
        mMessage.setAttachmentId(source.getAttachmentId());
        mMessage.setAttachmentType(source.getAttachmentType());
        mMessage.setAttachmentPayload(source.getAttachmentPayload());

        return this;
    }

    public MessageBuilder withParentMessageId(long parentId){
        mMessage.setParentMessageId(parentId);
        return this;
    }

    public MessageBuilder withScanned(boolean isScanned){
        mMessage.setPreviewScanned(isScanned);

        return this;
    }

    /**
     * Overrides the null reply stanza id that initDefaults sets.
     */
    public MessageBuilder withReplyStanzaId(String stanza){
        mMessage.setReplyStanzaId(stanza);

        return this;
    }

    /**
     * Returns the held message; after workWith, this is the very object that was passed in.
     */
    public Message build(){
        return mMessage;
    }

    /**
     * Dispatches on the runtime class. The first matching instanceof branch serialises the
     * attachment with an adapter for that concrete class, so the class's own fields reach the
     * JSON, and then sets the payload and the matching type. For example, withImageAttachment
     * yields an AttachmentImage, which lands in the first branch and ends with type IMAGE. A null
     * attachment, or an AttachmentBase subclass that no branch matches, returns with the payload
     * and type untouched.
     */
    public MessageBuilder withAttachment(AttachmentBase attachment){
        if (attachment == null) return  this;

        // The mapper is fetched from MapperProvider on every call rather than held by the builder.
        Moshi mapper = MapperProvider.getMapper();
        if (attachment instanceof AttachmentImage){
            AttachmentImage data = (AttachmentImage)attachment;

            JsonAdapter<AttachmentImage> jsonAdapter = mapper.adapter(AttachmentImage.class);
            String json = jsonAdapter.toJson(data);

            mMessage.setAttachmentPayload(json);
            // Each branch sets the payload and then the type, both taken from the same attachment,
            // so after a matched call the two describe the same object.
            mMessage.setAttachmentType(AttachmentType.IMAGE);
        }  else if (attachment instanceof AttachmentVideo){
            AttachmentVideo data = (AttachmentVideo)attachment;

            JsonAdapter<AttachmentVideo> jsonAdapter = mapper.adapter(AttachmentVideo.class);
            String json = jsonAdapter.toJson(data);

            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.VIDEO);
        } else if (attachment instanceof AttachmentSticker){
            AttachmentSticker data = (AttachmentSticker)attachment;
            JsonAdapter<AttachmentSticker> jsonAdapter = mapper.adapter(AttachmentSticker.class);
            String json = jsonAdapter.toJson(data);

            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.STICKER);
        } else if (attachment instanceof AttachmentAudio){
            AttachmentAudio data = (AttachmentAudio)attachment;
            JsonAdapter<AttachmentAudio> jsonAdapter = mapper.adapter(AttachmentAudio.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.AUDIO);
        } else if (attachment instanceof AttachmentFile){
            AttachmentFile data = (AttachmentFile) attachment;
            JsonAdapter<AttachmentFile> jsonAdapter  = mapper.adapter(AttachmentFile.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.FILE);

        } else if (attachment instanceof AttachmentSystem){
            AttachmentSystem data = (AttachmentSystem) attachment;
            JsonAdapter<AttachmentSystem> jsonAdapter  = mapper.adapter(AttachmentSystem.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.SYSTEM);
        }  else if (attachment instanceof AttachmentLocation){
            AttachmentLocation data = (AttachmentLocation) attachment;
            JsonAdapter<AttachmentLocation> jsonAdapter  = mapper.adapter(AttachmentLocation.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.LOCATION);
        }  else if (attachment instanceof AttachmentContact){
            AttachmentContact data = (AttachmentContact) attachment;
            JsonAdapter<AttachmentContact> jsonAdapter  = mapper.adapter(AttachmentContact.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.CONTACT);
        }  else if (attachment instanceof AttachmentPoll){
            AttachmentPoll data = (AttachmentPoll) attachment;
            JsonAdapter<AttachmentPoll> jsonAdapter  = mapper.adapter(AttachmentPoll.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.POLL);
        }  else if (attachment instanceof AttachmentStickerV2){
            AttachmentStickerV2 data = (AttachmentStickerV2) attachment;
            JsonAdapter<AttachmentStickerV2> jsonAdapter  = mapper.adapter(AttachmentStickerV2.class);
            String json = jsonAdapter.toJson(data);
            mMessage.setAttachmentPayload(json);
            mMessage.setAttachmentType(AttachmentType.STICKERV2);
        }
        return  this;
    }
}
