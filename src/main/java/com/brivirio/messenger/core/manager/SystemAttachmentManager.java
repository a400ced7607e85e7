/*
 * Builds, sends, stores and renders system attachments. These are the structured control messages
 * of a bubble, such as membership changes, renames, picture changes, deletions, read receipts,
 * poll updates, sticker gifts and decryption errors. Most outgoing events go through
 * sendSystemMessage to the message manager. Receipts go through processSendTransientSingleMessage
 * and let their exceptions escape. Local-only notices go through saveSystemMessage straight into
 * the message table. formatMessageText turns a stored attachment back into display text with a
 * localized message set, parsing JSON payloads with the extract methods, and allManagersCreated
 * must run before any other method because it fills every collaborator field.
 */
package com.brivirio.messenger.core.manager;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.server.facade.impl.DecryptErrorApiModel;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.builder.MessageBuilder;
import com.brivirio.messenger.core.event.bubble.MessageCreatedEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentDecryptErrorInternal;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentStickerInternal;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentType;
import com.brivirio.messenger.core.manager.security.EncryptionException;
import com.brivirio.messenger.core.manager.security.EncryptionNoDestinationException;
import com.brivirio.messenger.core.smack.SmackAckNotReceivedException;
import com.brivirio.messenger.module.localization.systemmessages.SystemMessageLocalizer;
import com.brivirio.messenger.module.localization.systemmessages.SystemMessageSet;
import com.brivirio.messenger.utils.JidUtils;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.SmackException;

public class SystemAttachmentManager extends BaseManager {

    private MessageDao mMessageDao;
    private ContactsManager mContactsManager;
    private MessageManager mMessageManager;
    private ProfileManager mProfileManager;
    private BubbleManager mBubbleManager;
    /**
     * Localized text source; replaced on every formatMessageText call, so a language change shows
     * up on the next rendering without re-running allManagersCreated.
     */
    private SystemMessageSet mSystemMessageSet;
    private LanguageManager mLanguageManager;

    public SystemAttachmentManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        // Every collaborator field stays null until this runs, so each other method depends on it
        // having been called first.
        mMessageDao = mCoreService.getDaoSession().getMessageDao();
        mContactsManager = mCoreService.getContactsManager();
        mMessageManager = mCoreService.getMessageManager();
        mProfileManager = mCoreService.getProfileManager();
        mBubbleManager = mCoreService.getBubbleManager();
        mLanguageManager = mCoreService.getLanguageManager();

        mSystemMessageSet = SystemMessageLocalizer.getSystemMessageSet(mContactsManager, mLanguageManager.getCurrentLanguage());
    }

    /**
     * Returns display text for a system attachment, or null for any type not listed in the switch,
     * such as DELETE_MESSAGE, DISPLAYED_MESSAGE, ATTACHMENT_OPENED and POLL_UPDATED.
     */
    public String formatMessageText(AttachmentSystem attachmentSystem) {
        // Rebuilt from the current language each time rather than reusing the set made in
        // allManagersCreated.
        mSystemMessageSet = SystemMessageLocalizer.getSystemMessageSet(mContactsManager, mLanguageManager.getCurrentLanguage());
        switch (attachmentSystem.getSystemAttachmentType()) {
            case CHANGE_BUBBLE_PICTURE:
                return mSystemMessageSet.getChangePictureMessage(attachmentSystem.getJidInitiator());
            case REMOVE_BUBBLE_PICTURE:
                return mSystemMessageSet.getRemovePictureMessage(attachmentSystem.getJidInitiator());
            // The creation senders put every member into the actors, including the initiator, so
            // the initiator is dropped here to name only the others. With actors [A, B, C] and
            // initiator A, the text gets A and [B, C]. List.remove(Object) drops only the first
            // match and leaves the list unchanged when the initiator is absent.
            case CREATE_BUBBLE_GROUP: {
                List<String> jidList = new ArrayList<>();
                jidList.addAll(Arrays.asList(attachmentSystem.getJidActors()));
                jidList.remove(attachmentSystem.getJidInitiator());
                return mSystemMessageSet.getCreateBubbleGroupMessage(attachmentSystem.getJidInitiator(), jidList);
            }
            case CREATE_BUBBLE_GROUP_TOPIC: {
                List<String> jidList = new ArrayList<>();
                jidList.addAll(Arrays.asList(attachmentSystem.getJidActors()));
                jidList.remove(attachmentSystem.getJidInitiator());
                return mSystemMessageSet.getCreateBubbleGroupTopicMessage(attachmentSystem.getJidInitiator(), jidList);
            }
            // This case and the others reading getJidActors()[0] expect at least one actor; the
            // matching senders always supply a one-element array.
            case INVITE_TO_BUBBLE:
                return mSystemMessageSet.getInviteToBubbleMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getJidActors()[0]);
            case REMOVE_FROM_BUBBLE:
                return mSystemMessageSet.getRemoveFromBubbleMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getJidActors()[0]);
            case LEAVE_BUBBLE:
                return mSystemMessageSet.getLeaveBubbleMessage(attachmentSystem.getJidInitiator());
            case RENAME_BUBBLE_GROUP:
                // The payload for the rename and single-topic cases is the bubble name that the
                // matching sender stored when the message was created.
                return mSystemMessageSet.getRenameGroupMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getPayload());
            case RENAME_BUBBLE_GROUP_TOPIC:
                return mSystemMessageSet.getRenameGroupTopicMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getPayload());
            case RENAME_BUBBLE_SINGLE_TOPIC:
                return mSystemMessageSet.getRenameSingleTopicMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getPayload());
            case CREATE_BUBBLE_SINGLE_TOPIC:
                return mSystemMessageSet.getCreateSingleTopicMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getPayload());
            // DELETE_BUBBLE uses only the initiator; nothing else is stored by
            // sendSystemMessageDeleteBubble.
            case DELETE_BUBBLE:
                return mSystemMessageSet.getRemoveBubbleSingleTopicMessage(attachmentSystem.getJidInitiator());
            case GRANT_ADMIN_ROLE:
                return mSystemMessageSet.getGrandAdminRoleMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getJidActors()[0]);
            case REVOKE_ADMIN_ROLE:
                return mSystemMessageSet.getRevokeAdminRoleMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getJidActors()[0]);
            // No initiator or actors are needed; savePublicKeyChangedMessage stores neither.
            case PUBLIC_KEY_CHANGED:
                return mSystemMessageSet.getPublicKeyChangedMessage();
            // Initiator and recipient come from sendStickerGift, which puts the gifted contact as
            // the single actor.
            case STICKER_PACK_GIFT:
                return mSystemMessageSet.getStickerGiftMessage(attachmentSystem.getJidInitiator(), attachmentSystem.getJidActors()[0]);
            // The decryption error texts are fixed English strings rather than coming from the
            // message set. A fixed placeholder reason is used when the payload does not parse.
            case DECRYPT_ERROR_OPPONENT: {
                SystemAttachmentDecryptErrorInternal errorInternal = extractAttachmentDecryptErrorInternal(attachmentSystem);
                String reason = errorInternal != null ? errorInternal.getReason() : "nu";
                return "Sending message to " + mSystemMessageSet.getNameByJid(attachmentSystem.getJidActors()[0]) + " failed, reason:" + reason;
            }
            case DECRYPT_ERROR_MY: {
                SystemAttachmentDecryptErrorInternal errorInternal = extractAttachmentDecryptErrorInternal(attachmentSystem);
                String reason = errorInternal != null ? errorInternal.getReason() : "nu";
                // Unlike the opponent case, this branch tolerates a null or empty actor array and
                // falls back to an empty name.
                String name = attachmentSystem.getJidActors() == null || attachmentSystem.getJidActors().length == 0 ? "" :
                        mSystemMessageSet.getNameByJid(attachmentSystem.getJidActors()[0]);
                return "Receiving message from " + name + " failed, reason:" + reason;
            }
            case DECRYPTING_ERROR: {
                // This type carries a different payload shape and is parsed as
                // DecryptErrorApiModel instead of the internal error class.
                DecryptErrorApiModel errorInternal = extractAttachmentDecryptingErrorInternal(attachmentSystem);
                String reason = errorInternal != null ? errorInternal.getDecryptError() : "nu";
                // TextUtils.isEmpty covers both null and "", so either one gets the fixed
                // placeholder name.
                String name = TextUtils.isEmpty(attachmentSystem.getJidInitiator()) ? "un" : mSystemMessageSet.getNameByJid(attachmentSystem.getJidInitiator());
                return "Sending message to " + name + " failed, reason S:" + reason;
            }
        }
        return null;
    }

    /**
     * Parses the payload JSON with the shared Moshi mapper. Any exception is printed and
     * swallowed, so a malformed or missing payload yields null and callers must null-check the
     * result.
     */
    @Nullable
    public SystemAttachmentStickerInternal extractAttachmentStickerInternal(AttachmentSystem attachmentSystem) {
        String payload = attachmentSystem.getPayload();
        SystemAttachmentStickerInternal stickerGift = null;
        try {
            stickerGift = MapperProvider.getMapper().adapter(SystemAttachmentStickerInternal.class).fromJson(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stickerGift;
    }

    /**
     * Same parse-or-null pattern for the decryption error payload written by
     * saveDecryptErrorOpponent and getSystemAttachmentForMyDecryptError.
     */
    @Nullable
    public SystemAttachmentDecryptErrorInternal extractAttachmentDecryptErrorInternal(AttachmentSystem attachmentSystem) {
        String payload = attachmentSystem.getPayload();
        SystemAttachmentDecryptErrorInternal stickerGift = null;
        try {
            stickerGift = MapperProvider.getMapper().adapter(SystemAttachmentDecryptErrorInternal.class).fromJson(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stickerGift;
    }

    /**
     * Same parse-or-null pattern, read by the DECRYPTING_ERROR branch of formatMessageText.
     */
    @Nullable
    public DecryptErrorApiModel extractAttachmentDecryptingErrorInternal(AttachmentSystem attachmentSystem) {
        String payload = attachmentSystem.getPayload();
        DecryptErrorApiModel stickerGift = null;
        try {
            stickerGift = MapperProvider.getMapper().adapter(DecryptErrorApiModel.class).fromJson(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stickerGift;
    }

    /**
     * Announces a new group: the actors hold the JID of every member in member-list order, which
     * formatMessageText later filters to exclude the initiator.
     */
    public void sendSystemMessageCreateBubble(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.CREATE_BUBBLE_GROUP);

        // The owner JID set here is replaced by the current user's JID in sendSystemMessage, which
        // sets the initiator on everything it sends.
        attachmentSystem.setJidInitiator(JidUtils.jidFrom(mBubbleManager.getOwner(bubble)));
        List<BubbleMember> bubbleMemberList = bubble.getBubbleMemberList();
        // The array is sized to the member list and filled by a running index, so an empty member
        // list yields an empty actor array.
        String[] jidList = new String[bubbleMemberList.size()];
        int i = 0;
        for (BubbleMember bubbleMember : bubbleMemberList) {
            jidList[i++] = JidUtils.jidFrom(bubbleMember);
        }
        attachmentSystem.setJidActors(jidList);

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageCreateBubbleSingleTopic(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.CREATE_BUBBLE_SINGLE_TOPIC);
        // The payload is the bubble name, shown by the CREATE_BUBBLE_SINGLE_TOPIC branch of
        // formatMessageText.
        attachmentSystem.setPayload(bubble.getName());

        sendSystemMessage(bubble, attachmentSystem);
    }

    /**
     * Mirrors sendSystemMessageCreateBubble with the group-topic type; the actor array is built
     * the same way.
     */
    public void sendSystemMessageCreateBubbleGroupTopic(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.CREATE_BUBBLE_GROUP_TOPIC);

        attachmentSystem.setJidInitiator(JidUtils.jidFrom(mBubbleManager.getOwner(bubble)));
        List<BubbleMember> bubbleMemberList = bubble.getBubbleMemberList();
        String[] jidList = new String[bubbleMemberList.size()];
        int i = 0;
        for (BubbleMember bubbleMember : bubbleMemberList) {
            jidList[i++] = JidUtils.jidFrom(bubbleMember);
        }
        attachmentSystem.setJidActors(jidList);

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageInviteToGroup(Bubble bubble, BubbleMember member) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.INVITE_TO_BUBBLE);

        // A single-element actor array, read back as getJidActors()[0].
        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(member)});

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageRemoveFromGroup(Bubble bubble, BubbleMember member) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.REMOVE_FROM_BUBBLE);

        // The bubble key is removed before the removal message is built and sent.
        mBubbleManager.removeKeyFromBubble(bubble);

        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(member)});

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageChangeBubblePicture(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.CHANGE_BUBBLE_PICTURE);
        // The avatar URL is stored as payload, although the CHANGE_BUBBLE_PICTURE branch of
        // formatMessageText reads only the initiator.
        attachmentSystem.setPayload(bubble.getAvatarUrl());

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageRemoveBubblePicture(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.REMOVE_BUBBLE_PICTURE);

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageLeaveGroup(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.LEAVE_BUBBLE);

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageDeleteBubble(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.DELETE_BUBBLE);

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageRenameGroup(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.RENAME_BUBBLE_GROUP);
        attachmentSystem.setPayload(bubble.getName());

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageRenameGroupTopic(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.RENAME_BUBBLE_GROUP_TOPIC);
        attachmentSystem.setPayload(bubble.getName());

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageRenameSingleTopic(Bubble bubble) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.RENAME_BUBBLE_SINGLE_TOPIC);
        attachmentSystem.setPayload(bubble.getName());

        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageGrandAdminRole(Bubble bubble, BubbleMember target) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.GRANT_ADMIN_ROLE);
        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(target)});
        sendSystemMessage(bubble, attachmentSystem);
    }

    public void sendSystemMessageRevokeAdminRole(Bubble bubble, BubbleMember target) {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.REVOKE_ADMIN_ROLE);
        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(target)});
        sendSystemMessage(bubble, attachmentSystem);
    }

    /**
     * A deletion refers to its target by stanza id, so a message without one is skipped silently
     * and nothing is sent.
     */
    public void sendSystemMessageDeleteMessage(Message message) {
        if (message.getStanzaId() == null) {
            return;
        }
        // The bubble is looked up from the message's bubble id instead of being passed in.
        Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.DELETE_MESSAGE);
        attachmentSystem.setPayload(message.getStanzaId());

        sendSystemMessage(bubble, attachmentSystem);
    }

    /**
     * Sends a read receipt as a transient single message addressed to the given contact. Unlike
     * sendSystemMessage, the send exceptions propagate to the caller.
     */
    public void sendSystemMessageDisplayed(Bubble bubble, Contact contact, List<Message> messageList) throws SmackException.NotConnectedException, EncryptionException, SmackException.NotLoggedInException, EncryptionNoDestinationException, SmackAckNotReceivedException {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.DISPLAYED_MESSAGE);

        attachmentSystem.setJidInitiator(mProfileManager.getMyJid());
        List<String> stanzaIdList = new ArrayList<>();
        for (Message message : messageList) {
            stanzaIdList.add(message.getStanzaId());
        }
        // The stanza ids are serialized as a JSON array through the raw Collection adapter; for
        // ids "s1" and "s2" the payload is ["s1","s2"].
        attachmentSystem.setPayload(MapperProvider.getMapper().adapter(Collection.class).toJson(stanzaIdList));

        MessageBuilder messageBuilder = new MessageBuilder();
        Message message = messageBuilder
                .initDefaults()
                .withStatus(MessageStatus.NEW)
                .withIsBroadcast(false)
                .withIsMy(true)
                .withContact(contact)
                .withSystemAttachment(attachmentSystem)
                .build();

        // Takes the transient single path, and the initiator stays the current user because
        // sendSystemMessage is not involved.
        mMessageManager.processSendTransientSingleMessage(bubble, message);
    }

    /**
     * Reports that an attachment was opened: the payload is the original message's stanza id, and
     * the receipt goes to that message's contact.
     */
    public void sendSystemMessageAttachmentOpened(Bubble bubble, Message initialMessage) throws SmackException.NotConnectedException, EncryptionException, SmackException.NotLoggedInException, EncryptionNoDestinationException, SmackAckNotReceivedException {
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.ATTACHMENT_OPENED);
        attachmentSystem.setPayload(initialMessage.getStanzaId());

        attachmentSystem.setJidInitiator(mProfileManager.getMyJid());
        MessageBuilder messageBuilder = new MessageBuilder();
        Message message = messageBuilder
                .initDefaults()
                .withStatus(MessageStatus.NEW)
                .withIsBroadcast(false)
                .withIsMy(true)
                .withContact(initialMessage.getContact())
                .withSystemAttachment(attachmentSystem)
                .build();

        mMessageManager.processSendTransientSingleMessage(bubble, message);
    }

    /**
     * A null bubble is logged and ignored, while poll must be non-null because its id is read
     * directly.
     */
    public void sendSystemMessagePollUpdate(Bubble bubble, Poll poll) {
        if (bubble == null) {
            logger.error("sendSystemMessagePollUpdate bubble is null");
            return;
        }
        logger.debug("Poll: sendSystemMessagePollUpdate {}", poll.getPollId());
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.POLL_UPDATED);
        // The poll id is turned into text by string concatenation, so 42 becomes "42".
        attachmentSystem.setPayload(poll.getPollId() + "");

        // Set here and set again to the same value inside sendSystemMessage.
        attachmentSystem.setJidInitiator(mProfileManager.getMyJid());

        sendSystemMessage(bubble, attachmentSystem);
    }

    /**
     * Gifts a sticker pack to a contact through their main single bubble. The payload is the JSON
     * of the pack id and title, readable with extractAttachmentStickerInternal.
     */
    public void sendStickerGift(Contact contact, ApiStickerPack stickerPack) {
        Moshi mapper = MapperProvider.getMapper();

        SystemAttachmentStickerInternal attachmentStickerInternal = new SystemAttachmentStickerInternal(stickerPack.getId(), stickerPack.getTitle());
        String payload = mapper.adapter(SystemAttachmentStickerInternal.class).toJson(attachmentStickerInternal);
        // The contact's main single bubble is fetched, or created when it does not exist yet.
        Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);

        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.STICKER_PACK_GIFT);
        attachmentSystem.setPayload(payload);
        attachmentSystem.setJidInitiator(mProfileManager.getMyJid());
        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(contact)});

        sendSystemMessage(bubble, attachmentSystem);
    }

    /**
     * Only stored locally through saveSystemMessage, never sent, and it carries no payload or
     * actors.
     */
    public void savePublicKeyChangedMessage(Contact contact) {
        Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);
        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.PUBLIC_KEY_CHANGED);

        saveSystemMessage(bubble, attachmentSystem);
    }

    /**
     * Records locally that a message to a member could not be encrypted for them. The stanza and
     * error text go into a JSON payload, and the member becomes the single actor read by the
     * DECRYPT_ERROR_OPPONENT branch.
     */
    public void saveDecryptErrorOpponent(Bubble bubble, String stanza, BubbleMember member, String errorMessage) {
        Moshi mapper = MapperProvider.getMapper();

        SystemAttachmentDecryptErrorInternal attachmentDecryptErrorInternal = new SystemAttachmentDecryptErrorInternal(stanza, errorMessage);
        String payload = mapper.adapter(SystemAttachmentDecryptErrorInternal.class).toJson(attachmentDecryptErrorInternal);

        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.DECRYPT_ERROR_OPPONENT);
        attachmentSystem.setPayload(payload);
        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(member)});

        saveSystemMessage(bubble, attachmentSystem);
    }

    /**
     * Builds the attachment for a message this device failed to decrypt but neither saves nor
     * sends it; the caller decides what to do with the returned value.
     */
    public AttachmentSystem getSystemAttachmentForMyDecryptError(String stanza, Contact contact, String errorMessage) {
        Moshi mapper = MapperProvider.getMapper();

        SystemAttachmentDecryptErrorInternal attachmentDecryptErrorInternal = new SystemAttachmentDecryptErrorInternal(stanza, errorMessage);
        String payload = mapper.adapter(SystemAttachmentDecryptErrorInternal.class).toJson(attachmentDecryptErrorInternal);

        AttachmentSystem attachmentSystem = new AttachmentSystem();
        attachmentSystem.setSystemAttachmentType(SystemAttachmentType.DECRYPT_ERROR_MY);
        attachmentSystem.setPayload(payload);
        attachmentSystem.setJidActors(new String[]{JidUtils.jidFrom(contact)});

        return attachmentSystem;
    }

    /**
     * Stores a message locally with READ status and an explicit bubble id. It then updates the
     * bubble and finally posts MessageCreatedEvent, so listeners are told only after the insert.
     */
    private void saveSystemMessage(Bubble bubble, AttachmentSystem attachmentSystem) {
        MessageBuilder messageBuilder = new MessageBuilder();
        Message message = messageBuilder
                .initDefaults()
                .withStatus(MessageStatus.READ)
                .withIsBroadcast(false)
                .withBubbleId(bubble.getId())
                .withIsMy(true)
                .withSystemAttachment(attachmentSystem)
                .build();

        mMessageDao.insert(message);
        mBubbleManager.update(bubble);
        mEventBus.post(new MessageCreatedEvent(message));
    }

    /**
     * Common send path for most outgoing system messages. It overwrites the initiator with the
     * current user's JID, marks the message NEW and hands it with the bubble to
     * processSendMessage, which receives the bubble separately because the builder sets no bubble
     * id here.
     */
    private void sendSystemMessage(Bubble bubble, AttachmentSystem attachmentSystem) {
        attachmentSystem.setJidInitiator(mProfileManager.getMyJid());
        MessageBuilder messageBuilder = new MessageBuilder();
        Message message = messageBuilder
                .initDefaults()
                .withStatus(MessageStatus.NEW)
                .withIsBroadcast(false)
                .withIsMy(true)
                .withSystemAttachment(attachmentSystem)
                .build();

        mMessageManager.processSendMessage(bubble, message, true);
    }
}
