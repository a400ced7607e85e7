/*
 * Builds the Portuguese text shown for conversation events: picture changes, group and topic
 * creation, invitations, removals, leaving, renames, admin-role changes, sticker gifts and a
 * key-change notice. Each event method first asks the inherited isMyJid whether the acting JID is
 * the local user. If it is, the method returns a second-person sentence. Otherwise it fetches a
 * display name with getNameByJid and inserts it through MessageFormat.format. Two-party events
 * test the actor, then the affected participant, and finally name both. The class declares no
 * fields, so every result depends only on the arguments and the inherited helpers.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetPortuguese extends SystemMessageSet {

    /**
     * Protected, so instances are created from this package or a subclass; the ContactsManager is
     * handed straight to SystemMessageSet and nothing is stored here.
     */
    protected SystemMessageSetPortuguese(ContactsManager contactsManager) {
        super(contactsManager);
    }

    @Override
    public String getChangePictureMessage(String jid) {
        // Every pattern in this class follows MessageFormat rules. A single quote starts quoted
        // text and braces mark placeholders. A literal apostrophe added to any of these sentences
        // must therefore be written as two quotes, or the placeholder after it is printed
        // verbatim.
        if (isMyJid(jid)) {
            return "Alteraste a imagem";
        } else {
            // {0} receives the looked-up name as is; if that name is null, MessageFormat renders
            // the text "null".
            return MessageFormat.format("{0} alterou a imagem", this.getNameByJid(jid));
        }
    }

    @Override
    public String getRemovePictureMessage(String jid) {
        if (isMyJid(jid)) {
            return "Eliminaste a imagem";
        } else {
            return MessageFormat.format("{0} eliminou a imagem", this.getNameByJid(jid));
        }
    }

    @Override
    public String getCreateBubbleGroupMessage(String jid, List<String> participants) {
        // The array is sized from the list, so the loop fills exactly one slot per participant in
        // iteration order. An empty list gives an empty array, and TextUtils.join turns that into
        // an empty string, so the sentence ends right after "com ".
        String[] names = new String[participants.size()];
        int i = 0;
        for (String participant : participants) {
            // The local user appears as the pronoun "contigo" instead of a name. For participants
            // [own JID, other JID], names becomes ["contigo", name of other], which joins to
            // "contigo, " followed by that name.
            if (this.isMyJid(participant)) {
                names[i] = "contigo";
            } else {
                names[i] = this.getNameByJid(participant);
            }

            // The index advances in step with the for-each loop, so names keeps the list's order.
            i++;
        }

        // Only the creator is tested here; participant entries that are the local user were
        // already replaced by the pronoun above.
        if (isMyJid(jid)) {
            return MessageFormat.format("Criaste um grupo com {0}", TextUtils.join(", ", names));
        } else {
            return MessageFormat.format("{0} criou um grupo com {1}", this.getNameByJid(jid), TextUtils.join(", ", names));
        }
    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String jid, List<String> participants) {
        // Same name-building as getCreateBubbleGroupMessage, with only the sentences differing; a
        // change to one loop must be copied to the other to keep both outputs consistent.
        String[] names = new String[participants.size()];
        int i = 0;
        for (String participant : participants) {
            if (this.isMyJid(participant)) {
                names[i] = "contigo";
            } else {
                names[i] = this.getNameByJid(participant);
            }

            i++;
        }

        if (isMyJid(jid)) {
            return MessageFormat.format("Criaste um tema com {0}", TextUtils.join(", ", names));
        } else {
            return MessageFormat.format("{0} criou um tema com {1}", this.getNameByJid(jid), TextUtils.join(", ", names));
        }
    }

    @Override
    public String getInviteToBubbleMessage(String jid, String participant) {
        // The actor is tested before the participant. If both JIDs are the local user, this first
        // branch wins, and the participant's own looked-up name follows "Convidaste".
        if (isMyJid(jid)) {
            return MessageFormat.format("Convidaste {0} para o grupo", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} convidou-te para o grupo", this.getNameByJid(jid));
        } else {
            // Neither side is the local user, so two lookups are made: {0} is the actor and {1}
            // the invited participant.
            return MessageFormat.format("{0} convidou {1} para o grupo", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getRemoveFromBubbleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Removeste {0} do grupo", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} removeu-te do grupo", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} removeu {1} do grupo", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getLeaveBubbleMessage(String jid) {
        if (isMyJid(jid)) {
            return "Saíste do grupo";
        } else {
            return MessageFormat.format("{0} saiu do grupo", this.getNameByJid(jid));
        }
    }

    @Override
    public String getRenameGroupMessage(String jid, String groupName) {
        if (isMyJid(jid)) {
            // groupName is inserted directly, without a contacts lookup. Braces or quotes inside
            // it are plain data, because MessageFormat parses only the pattern and not its
            // arguments.
            return MessageFormat.format("Mudaste o nome do grupo para {0}", groupName);
        } else {
            return MessageFormat.format("{0} mudou o nome do grupo para {1}", this.getNameByJid(jid), groupName);
        }
    }

    @Override
    public String getRenameGroupTopicMessage(String jid, String topicName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Mudaste o tema para {0}", topicName);
        } else {
            return MessageFormat.format("{0} mudou o tema para {1}", this.getNameByJid(jid), topicName);
        }
    }

    @Override
    public String getRenameSingleTopicMessage(String jid, String topicName) {
        // Single-chat topic renames reuse the group wording, so editing getRenameGroupTopicMessage
        // changes both results.
        return getRenameGroupTopicMessage(jid, topicName);
    }

    @Override
    public String getCreateSingleTopicMessage(String jid, String topicName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Criaste um tema {0}", topicName);
        } else {
            return MessageFormat.format("{0} criou um tema {1}", this.getNameByJid(jid), topicName);
        }
    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String jid) {
        if (isMyJid(jid)) {
            return "Eliminaste o tema";
        } else {
            return MessageFormat.format("{0} eliminou o tema", this.getNameByJid(jid));
        }
    }

    @Override
    public String getGrandAdminRoleMessage(String jid, String participant) {
        // Same actor-then-participant order as the invite and remove methods, giving three
        // possible sentences.
        if (isMyJid(jid)) {
            return MessageFormat.format("Tornaste {0} administrador", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} tornou-te administrador", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} tornou {1} administrador", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getRevokeAdminRoleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Removeste {0} do cargo de administrador", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} removeu-te do cargo de administrador", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} removeu {1} do cargo de administrador", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getStickerGiftMessage(String initiator, String receiver) {
        // receiver is read only when the local user is the giver. The other branch uses only
        // initiator and phrases the gift as received by the local user.
        if (isMyJid(initiator)) {
            return MessageFormat.format("Ofereceste um pacote de stickers a {0}", this.getNameByJid(receiver));
        } else {
            return MessageFormat.format("{0} ofereceu-te um pacote de stickers", this.getNameByJid(initiator));
        }
    }


    @Override
    public String getPublicKeyChangedMessage() {
        // A fixed sentence joined from literals at compile time; no lookup or MessageFormat
        // parsing happens, so quote escaping does not apply here.
        return "O teu parceiro de contacto gerou a sua nova chave. Digitaliza a nova chave para revalidares " +
                "este contacto e obteres a máxima segurança. A validação não afeta a encriptação de ponta a ponta. " +
                "Esta está sempre ativa, independentemente da validação. ";
    }
}
