/*
 * Builds the Italian text of the system notices for the SystemMessageSet base, which supplies
 * isMyJid and getNameByJid. Methods with an actor first test whether it is the local user and, if
 * so, return a second-person sentence. Otherwise they place the display name from getNameByJid
 * into a MessageFormat pattern. Where a target exists, a second test switches to "ti" wording for
 * a local target. There is no instance state, so calls are independent of each other.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetItalian extends SystemMessageSet {

    /**
     * Protected, so creation stays within this package or subclasses. The contacts manager is
     * passed straight to the base class.
     */
    protected SystemMessageSetItalian(ContactsManager contactsManager) {
        super(contactsManager);
    }


    @Override
    public String getChangePictureMessage(String senderJidString) {
        // The local-user case returns a constant string, so its apostrophe never passes through
        // MessageFormat.
        if (isMyJid(senderJidString)) {
            return "Hai modificato l’immagine";
        }
        // The apostrophe here is the typographic ’, not ASCII '. MessageFormat treats an ASCII '
        // in a pattern as a quote character and removes it, so typing "l'immagine" would print
        // "limmagine".
        return MessageFormat.format("{0} ha modificato l’immagine", getNameByJid(senderJidString));
    }

    @Override
    public String getRemovePictureMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Hai eliminato l’immagine";
        }

        return MessageFormat.format("{0} ha eliminato l’immagine", getNameByJid(senderJidString));
    }

    @Override
    public String getCreateBubbleGroupMessage(String senderJidString, List<String> allParticipants) {
        // Each participant fills one slot in list order. The local user is written "Te". Example:
        // [me, A] gives ["Te", nameA], which joins to "Te, nameA".
        String[]  names = new String[allParticipants.size()];
        int i = 0;
        for (String jid : allParticipants) {
            if (isMyJid(jid)) {names[i] = "Te";}
            else {names[i] = getNameByJid(jid);}
            i++;
        }
        // The joined list is a single format argument. With an empty participant list, the
        // sentence ends with an empty string after "con".
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai creato un gruppo con {0}", TextUtils.join(", ", names));
        }
        return MessageFormat.format("{0} ha creato un gruppo con {1}", getNameByJid(senderJidString), TextUtils.join(", ", names));

    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String senderJidString, List<String> allParticipants) {
        // Builds the names the same way as getCreateBubbleGroupMessage. Only "gruppo" becomes
        // "tema" in the sentence.
        String[]  names = new String[allParticipants.size()];
        int i = 0;
        for (String jid : allParticipants) {
            if (isMyJid(jid)) {names[i] = "Te";}
            else {names[i] = getNameByJid(jid);}
            i++;
        }
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai creato un tema con {0}", TextUtils.join(", ", names));
        }
        return MessageFormat.format("{0} ha creato un tema con {1}", getNameByJid(senderJidString), TextUtils.join(", ", names));

    }

    @Override
    public String getInviteToBubbleMessage(String senderJidString, String invitedJidString) {
        // The sender test comes before the invitee test. When the local user is both, the sender
        // wording is used.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai invitato {0} nel gruppo", getNameByJid(invitedJidString));
        }
        // For a local invitee, "ti" replaces the name, so only the sender is looked up.
        if (isMyJid(invitedJidString)) {
            return MessageFormat.format("{0} ti ha invitato nel gruppo", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} ha invitato {1} nel gruppo", getNameByJid(senderJidString), getNameByJid(invitedJidString));
    }

    @Override
    public String getRemoveFromBubbleMessage(String senderJidString, String bubbledRemovedJidString) {
        // Makes the same three-way choice as the invite notice: local sender, local removed
        // member, or two named contacts.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai eliminato {0} dal gruppo", getNameByJid(bubbledRemovedJidString));
        }
        if (isMyJid(bubbledRemovedJidString)) {
            return MessageFormat.format("{0} ti ha eliminato dal gruppo", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} ha eliminato {1} dal gruppo", getNameByJid(senderJidString), getNameByJid(bubbledRemovedJidString));
    }

    @Override
    public String getLeaveBubbleMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Hai abbandonato il gruppo";
        }

        return MessageFormat.format("{0} ha abbandonato il gruppo", getNameByJid(senderJidString));
    }

    @Override
    public String getRenameGroupMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            // bubbleName is inserted verbatim as the new name. It is not a JID and is not looked
            // up.
            return MessageFormat.format("Hai cambiato il nome del gruppo in {0}", bubbleName);
        }
        return MessageFormat.format("{0} ha cambiato il nome del gruppo in {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRenameGroupTopicMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai cambiato il nome del tema in {0}", bubbleName);
        }
        return MessageFormat.format("{0} ha cambiato il nome del tema in {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRenameSingleTopicMessage(String senderJidString, String bubbleName) {
        // Single-topic renames share the group-topic text, so changes to that method apply to both
        // notices.
        return getRenameGroupTopicMessage(senderJidString, bubbleName);
    }

    @Override
    public String getCreateSingleTopicMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai creato un tema {0}", bubbleName);
        }
        return MessageFormat.format("{0} ha creato un tema {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Hai eliminato il tema";
        }
        return MessageFormat.format("{0} ha eliminato il tema", getNameByJid(senderJidString));
    }

    @Override
    public String getGrandAdminRoleMessage(String senderJidString, String newAdminJidString) {
        if (isMyJid(senderJidString)) {
            // Uses the same sender-then-target order. A local new admin is addressed with "ti".
            return MessageFormat.format("Hai nominato {0} amministratore", getNameByJid(newAdminJidString));
        }
        if (isMyJid(newAdminJidString)) {
            return MessageFormat.format("{0} ti ha nominato amministratore", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} ha nominato {1} amministratore", getNameByJid(senderJidString), getNameByJid(newAdminJidString));
    }

    @Override
    public String getRevokeAdminRoleMessage(String senderJidString, String revokedAdminJidString) {
        if (isMyJid(senderJidString)) {
            // In the two-name pattern below, {0} is the sender and {1} is the revoked admin, which
            // fixes the argument order.
            return MessageFormat.format("Hai tolto a {0} i diritti di amministratore", getNameByJid(revokedAdminJidString));
        }
        if (isMyJid(revokedAdminJidString)) {
            return MessageFormat.format("{0} ti ha tolto i diritti di amministratore", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} ha tolto a {1} i diritti di amministratore", getNameByJid(senderJidString), getNameByJid(revokedAdminJidString));
    }

    @Override
    public String getStickerGiftMessage(String senderJidString, String recepientJidString) {
        // Only the sender is checked. Every other case is worded as a gift to the local user, and
        // the recipient's name is looked up only in this branch.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Hai regalato uno stickerset a {0}", getNameByJid(recepientJidString));
        }
        return MessageFormat.format("{0} ti ha regalato uno stickerset", getNameByJid(senderJidString));
    }

    @Override
    public String getPublicKeyChangedMessage() {
        // The text is fixed, with no placeholders, so it is returned directly.
        return "Il tuo contatto ha generato una nuova chiave. Scannerizza la nuova chiave per verificare nuovamente questo contatto e ottenere la massima sicurezza. La verifica non ha alcun influsso sulla crittografia end-to-end. La crittografia rimarrà sempre attiva, indipendentemente dalla verifica.";
    }
}
