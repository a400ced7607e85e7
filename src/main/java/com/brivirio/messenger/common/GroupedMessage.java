/*
 * Represents several messages as a single chat row. createFrom builds a group from a message, the
 * caller fills the live list returned by getGroupedMessages(), and the row then shows the copied
 * fields while the members come from that list.
 */
package com.brivirio.messenger.common;

import com.brivirio.messenger.common.db.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat row standing for a run of plain images shown together. It copies the fields of the first
 * image of the run, so it sorts, colours and names like that image, and holds the images
 * themselves in getGroupedMessages(). It is never stored: equality stays by identity, so a group
 * never equals one of its images.
 */
public class GroupedMessage extends Message {

    /**
     * Final and created with the object, so getGroupedMessages() never returns null; a new group
     * starts with an empty list.
     */
    private final List<Message> mGroupedMessages = new ArrayList<>();

    public GroupedMessage() {
    }

    /**
     * Builds an empty group that takes over the fields of the given message. The message itself is
     * not added; callers add it to getGroupedMessages().
     */
    public static GroupedMessage createFrom(Message message) {
        // Only the fields set below are copied through the public setters; any other state of the
        // source message keeps the default a new GroupedMessage has.
        GroupedMessage grouped = new GroupedMessage();
        // The group gets the same id as the message it was built from, so code that compares ids
        // cannot tell the group and that message apart.
        grouped.setId(message.getId());
        grouped.setIsBroadcast(message.getIsBroadcast());
        grouped.setText(message.getText());
        grouped.setStanzaId(message.getStanzaId());
        grouped.setIsMy(message.getIsMy());
        grouped.setReadEventSent(message.getReadEventSent());
        grouped.setStatus(message.getStatus());
        grouped.setAttachmentType(message.getAttachmentType());
        grouped.setAttachmentPayload(message.getAttachmentPayload());
        grouped.setAttachmentId(message.getAttachmentId());
        grouped.setAttempts(message.getAttempts());
        grouped.setIsAttachmentOpened(message.getIsAttachmentOpened());
        grouped.setContactId(message.getContactId());
        grouped.setTime(message.getTime());
        grouped.setBubbleId(message.getBubbleId());
        grouped.setParentMessageId(message.getParentMessageId());
        grouped.setIsCanceled(message.getIsCanceled());
        grouped.setPreviewImage(message.getPreviewImage());
        grouped.setPreviewUrl(message.getPreviewUrl());
        grouped.setPreviewTitle(message.getPreviewTitle());
        grouped.setPreviewScanned(message.getPreviewScanned());
        grouped.setAttachmentOpenedEventSent(message.getAttachmentOpenedEventSent());
        grouped.setRemoteRemoved(message.getRemoteRemoved());
        grouped.setReplyStanzaId(message.getReplyStanzaId());
        grouped.setPreviewDescription(message.getPreviewDescription());
        return grouped;
    }

    /**
     * The images of the group, in chat order. The list is live: callers add and remove in place.
     */
    public List<Message> getGroupedMessages() {
        return mGroupedMessages;
    }
}
