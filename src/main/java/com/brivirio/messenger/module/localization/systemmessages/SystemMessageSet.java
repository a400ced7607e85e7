/*
 * Base for the per-language builders of chat system-message text. Subclasses word each event
 * through two helpers that resolve jids via the shared ContactsManager: isMyJid chooses between
 * first-person and third-person phrasing, and getNameByJid turns a jid into a display name. Each
 * abstract method returns finished text for one event kind.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.utils.StringUtils;

import java.util.List;

public abstract class SystemMessageSet {

    private ContactsManager mContactsManager;

    protected SystemMessageSet(ContactsManager contactsManager) {
        mContactsManager = contactsManager;
    }

    /**
     * Reads getIsMe from the contact that findOrCreateContact returns for this jid.
     */
    protected boolean isMyJid(String jid) {
        return mContactsManager.findOrCreateContact(jid, null).getIsMe();
    }

    public String getNameByJid(String jid) {
        // Tries findContactOld first; findOrCreateContact is called only when that returns null.
        Contact contact = mContactsManager.findContactOld(jid);
        if (contact == null) {
            contact = mContactsManager.findOrCreateContact(jid, null);
        }
        String name = contact.getName();
        String nickname = contact.getNickname();

        // Precedence is a non-blank name, then a non-blank nickname, then the phone number with no
        // further check. Example: with an empty name and nickname "Sam", the result is "Sam".
        if (StringUtils.isNotBlank(name)) {
            return name;
        } else {
            if (StringUtils.isNotBlank(nickname)) {
                return nickname;
            } else {
                return contact.getPhoneNumber();
            }
        }
    }

    /**
     * In the implementations shown, jid is the actor and secondJid the member acted on.
     */
    public abstract String getChangePictureMessage(String jid);

    public abstract String getRemovePictureMessage(String jid);

    public abstract String getCreateBubbleGroupMessage(String jid, List<String> bubbleJidList);

    public abstract String getCreateBubbleGroupTopicMessage(String jid, List<String> bubbleJidList);

    public abstract String getInviteToBubbleMessage(String jid, String secondJid);

    public abstract String getRemoveFromBubbleMessage(String jid, String secondJid);

    public abstract String getLeaveBubbleMessage(String jid);

    public abstract String getRenameGroupMessage(String jid, String newName);

    public abstract String getRenameGroupTopicMessage(String jid, String newName);

    public abstract String getRenameSingleTopicMessage(String jid, String newName);

    public abstract String getCreateSingleTopicMessage(String jid, String newName);

    public abstract String getRemoveBubbleSingleTopicMessage(String jid);

    public abstract String getGrandAdminRoleMessage(String jid, String secondJid);

    public abstract String getRevokeAdminRoleMessage(String jid, String secondJid);

    public abstract String getStickerGiftMessage(String jid, String secondJid);

    /**
     * Takes no jid: the text is fixed and does not depend on contacts.
     */
    public abstract String getPublicKeyChangedMessage();
}
