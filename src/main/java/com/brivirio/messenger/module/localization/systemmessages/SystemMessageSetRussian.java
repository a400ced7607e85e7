/*
 * Produces the Russian text for conversation events: picture changes, group and subgroup creation,
 * invitations, removals, leaving, renames, admin-role changes, sticker gifts and a key-change
 * notice. Each event method first asks isMyJid whether the acting JID is the local user. If so, it
 * picks a sentence built on the polite pronoun "Вы". Otherwise it substitutes a name from
 * getNameByJid into a MessageFormat pattern. For two-party events, the affected participant is
 * tested only after the actor, and the third branch names both. No fields are declared here; the
 * helpers come from SystemMessageSet, which receives the ContactsManager at construction.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetRussian extends SystemMessageSet {

    /**
     * Protected constructor; the ContactsManager is passed to the superclass unchanged and is not
     * kept in this class.
     */
    protected SystemMessageSetRussian(ContactsManager contactsManager) {
        super(contactsManager);
    }

    @Override
    public String getChangePictureMessage(String jid) {
        // The ownership check comes first, so getNameByJid is not called when the local user acted
        // in these single-actor methods.
        if (isMyJid(jid)) {
            return "Вы сменили изображение";
        } else {
            // MessageFormat fills placeholders by index. {0} is the name returned for jid,
            // inserted without further parsing.
            return MessageFormat.format("{0} сменил изображение", this.getNameByJid(jid));
        }
    }

    @Override
    public String getRemovePictureMessage(String jid) {
        if (isMyJid(jid)) {
            return "Вы удалили изображение";
        } else {
            return MessageFormat.format("{0} удалил изображение", this.getNameByJid(jid));
        }
    }

    @Override
    public String getCreateBubbleGroupMessage(String jid, List<String> participants) {
        // One array slot per participant, filled in list order. With zero participants the joined
        // text is empty, and the sentence ends right after "с ".
        String[] names = new String[participants.size()];
        int i = 0;
        for (String participant : participants) {
            // The local user is written as "Вами", the pronoun form used after "с". For [other
            // JID, own JID], the joined text is the other name, then ", Вами".
            if (this.isMyJid(participant)) {
                names[i] = "Вами";
            } else {
                names[i] = this.getNameByJid(participant);
            }

            // Manual index kept in step with the for-each, so slot i always matches the i-th list
            // element.
            i++;
        }

        // Only the creator decides between the two sentences; participants were already resolved
        // above, one by one.
        if (isMyJid(jid)) {
            return MessageFormat.format("Вы создали группу с {0}", TextUtils.join(", ", names));
        } else {
            return MessageFormat.format("{0} создал группу с {1}", this.getNameByJid(jid), TextUtils.join(", ", names));
        }
    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String jid, List<String> participants) {
        // Duplicate of the loop in getCreateBubbleGroupMessage; both must stay aligned if the
        // pronoun or the separator changes.
        String[] names = new String[participants.size()];
        int i = 0;
        for (String participant : participants) {
            if (this.isMyJid(participant)) {
                names[i] = "Вами";
            } else {
                names[i] = this.getNameByJid(participant);
            }

            i++;
        }

        if (isMyJid(jid)) {
            return MessageFormat.format("Вы создали подгруппу с {0}", TextUtils.join(", ", names));
        } else {
            return MessageFormat.format("{0} создал подгруппу с {1}", this.getNameByJid(jid), TextUtils.join(", ", names));
        }
    }

    @Override
    public String getInviteToBubbleMessage(String jid, String participant) {
        // Branch order defines the result when both JIDs are the local user. The actor test wins,
        // and the participant is then shown by its looked-up name.
        if (isMyJid(jid)) {
            return MessageFormat.format("Вы пригласили {0} в группу", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} пригласил Вас в группу", this.getNameByJid(jid));
        } else {
            // Third-party case: two lookups, {0} for the inviter and {1} for the invited
            // participant.
            return MessageFormat.format("{0} пригласил {1} в группу", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getRemoveFromBubbleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Вы удалили {0} из группы", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            // Reached only when the actor is not the local user but the removed participant is, so
            // the sentence names only the actor.
            return MessageFormat.format("{0} удалил Вас из группы", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} удалил {1} из группы", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getLeaveBubbleMessage(String jid) {
        if (isMyJid(jid)) {
            return "Вы покинули группу";
        } else {
            return MessageFormat.format("{0} покинул группу", this.getNameByJid(jid));
        }
    }

    @Override
    public String getRenameGroupMessage(String jid, String groupName) {
        if (isMyJid(jid)) {
            // groupName goes in exactly as supplied. Quotes or braces inside it are not
            // interpreted, because MessageFormat parses only the pattern.
            return MessageFormat.format("Вы переименовали группу в {0}", groupName);
        } else {
            return MessageFormat.format("{0} переименовал группу в {1}", this.getNameByJid(jid), groupName);
        }
    }

    @Override
    public String getRenameGroupTopicMessage(String jid, String topicName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Вы переименовали подгруппу в {0}", topicName);
        } else {
            return MessageFormat.format("{0} переименовал подгруппу в {1}", this.getNameByJid(jid), topicName);
        }
    }

    @Override
    public String getRenameSingleTopicMessage(String jid, String topicName) {
        // Delegates to the group-topic wording, so single and group topic renames share one
        // sentence and change together.
        return getRenameGroupTopicMessage(jid, topicName);
    }

    @Override
    public String getCreateSingleTopicMessage(String jid, String topicName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Вы создали подгруппу {0}", topicName);
        } else {
            return MessageFormat.format("{0} создал подгруппу {1}", this.getNameByJid(jid), topicName);
        }
    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String jid) {
        if (isMyJid(jid)) {
            return "Вы удалили подгруппу";
        } else {
            return MessageFormat.format("{0} удалил подгруппу", this.getNameByJid(jid));
        }
    }

    @Override
    public String getGrandAdminRoleMessage(String jid, String participant) {
        // Actor first, then the participant, then both named; the same three-way pattern as
        // invitations and removals.
        if (isMyJid(jid)) {
            return MessageFormat.format("Вы назначили {0} администратором", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} назначил Вас администратором", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} назначил {1} администратором", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getRevokeAdminRoleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            // The placeholder sits at the end of the sentence. MessageFormat places arguments by
            // index, not by position, so each language can order words freely.
            return MessageFormat.format("Вы отозвали права администратора у {0}", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} отозвал права администратора у Вас", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} отозвал права администратора у {1}", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getStickerGiftMessage(String initiator, String receiver) {
        // receiver is consulted only when the local user gave the gift. The other branch formats
        // only initiator and addresses the local user as recipient.
        if (isMyJid(initiator)) {
            return MessageFormat.format("You sent a gift for {0}", this.getNameByJid(receiver));
        } else {
            return MessageFormat.format("{0} sent a gift for you", this.getNameByJid(initiator));
        }
    }


    @Override
    public String getPublicKeyChangedMessage() {
        // Constant text concatenated at compile time; no lookup or formatting happens, so
        // MessageFormat quoting rules do not apply to it.
        return "Your communication partner has regenerated his key. Please scan the new key " +
                "in order to verify this contact and to ensure maximum security. The " +
                "verification has no influence on end-to-end encryption. End-to-end encryption " +
                "is always activated, irrespective of verification.";
    }
}
