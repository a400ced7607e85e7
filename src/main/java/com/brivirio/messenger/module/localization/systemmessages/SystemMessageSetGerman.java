/*
 * Builds the German text of the chat's system notices: picture changes, group and topic creation,
 * invites, removals, renames, admin role changes, sticker gifts and key changes. The base
 * SystemMessageSet supplies isMyJid and getNameByJid. Most methods first check whether the acting
 * JID is the local user's and, if so, return a second-person "Du" sentence. Otherwise they fill a
 * MessageFormat pattern with the display name getNameByJid gives for that JID. The class keeps no
 * state of its own, so its methods can be called in any order.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetGerman extends SystemMessageSet {

    /**
     * Protected, so instances are made from this package or from subclasses. The contacts manager
     * is passed unchanged to the base class, and nothing is stored here.
     */
    protected SystemMessageSetGerman(ContactsManager contactsManager) {
        super(contactsManager);
    }


    @Override
    public String getChangePictureMessage(String senderJidString) {
        // The self check comes first, so a notice caused by the local user reads in second person
        // and never shows the user's own name.
        if (isMyJid(senderJidString)) {
            return "Du hast das Bild geändert";
        }
        // {0} takes the looked-up display name. MessageFormat inserts argument strings as given,
        // so braces or quotes inside a name are not read as pattern syntax.
        return MessageFormat.format("{0} hat das Bild geändert", getNameByJid(senderJidString));
    }

    @Override
    public String getRemovePictureMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Du hast das Bild entfernt";
        }

        return MessageFormat.format("{0} hat das Bild entfernt", getNameByJid(senderJidString));
    }

    @Override
    public String getCreateBubbleGroupMessage(String senderJidString, List<String> allParticipants) {
        // Makes one slot per participant, filled in list order. The local user appears as "Dir",
        // the dative that follows "mit", instead of by name. Example: participants [me, A, B] give
        // names ["Dir", nameA, nameB].
        String[]  names = new String[allParticipants.size()];
        int i = 0;
        for (String jid : allParticipants) {
            if (isMyJid(jid)) {names[i] = "Dir";}
            else {names[i] = getNameByJid(jid);}
            i++;
        }
        // The names are joined with ", " into one format argument, so ["Dir", "Anna", "Ben"]
        // yields "... erstellt mit Dir, Anna, Ben". An empty participant list joins to "", leaving
        // nothing after "mit".
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast eine Gruppe erstellt mit {0}", TextUtils.join(", ", names));
        }
        return MessageFormat.format("{0} hat eine Gruppe erstellt mit {1}", getNameByJid(senderJidString), TextUtils.join(", ", names));

    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String senderJidString, List<String> allParticipants) {
        // Builds the names the same way as getCreateBubbleGroupMessage. Only the noun in the
        // resulting sentence differs.
        String[]  names = new String[allParticipants.size()];
        int i = 0;
        for (String jid : allParticipants) {
            if (isMyJid(jid)) {names[i] = "Dir";}
            else {names[i] = getNameByJid(jid);}
            i++;
        }
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast ein Thema erstellt mit {0}", TextUtils.join(", ", names));
        }
        return MessageFormat.format("{0} hat ein Thema erstellt mit {1}", getNameByJid(senderJidString), TextUtils.join(", ", names));

    }

    @Override
    public String getInviteToBubbleMessage(String senderJidString, String invitedJidString) {
        // The sender check runs before the target check. When both JIDs are the local user's, the
        // sender branch decides the wording.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast {0} zur Gruppe eingeladen", getNameByJid(invitedJidString));
        }
        // When the local user is the invited one, the accusative "Dich" takes the place of a name.
        if (isMyJid(invitedJidString)) {
            return MessageFormat.format("{0} hat Dich zur Gruppe eingeladen", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} hat {1} zur Gruppe eingeladen", getNameByJid(senderJidString), getNameByJid(invitedJidString));
    }

    @Override
    public String getRemoveFromBubbleMessage(String senderJidString, String bubbledRemovedJidString) {
        // Makes the same three-way choice as the invite notice: local sender, local target, or two
        // named contacts.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast {0} aus der Gruppe entfernt", getNameByJid(bubbledRemovedJidString));
        }
        if (isMyJid(bubbledRemovedJidString)) {
            return MessageFormat.format("{0} hat Dich aus der Gruppe entfernt", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} hat {1} aus der Gruppe entfernt", getNameByJid(senderJidString), getNameByJid(bubbledRemovedJidString));
    }

    @Override
    public String getLeaveBubbleMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Du hast die Gruppe verlassen";
        }

        return MessageFormat.format("{0} hat die Gruppe verlassen", getNameByJid(senderJidString));
    }

    @Override
    public String getRenameGroupMessage(String senderJidString, String bubbleName) {
        // bubbleName is the new name exactly as passed in. It is not looked up, so it appears
        // verbatim.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast die Gruppe umbenannt in {0}", bubbleName);
        }
        return MessageFormat.format("{0} hat die Gruppe umbenannt in {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRenameGroupTopicMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast das Thema umbenannt in {0}", bubbleName);
        }
        return MessageFormat.format("{0} hat das Thema umbenannt in {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRenameSingleTopicMessage(String senderJidString, String bubbleName) {
        // Single-topic renames reuse the group-topic wording, so editing that method changes both
        // notices.
        return getRenameGroupTopicMessage(senderJidString, bubbleName);
    }

    @Override
    public String getCreateSingleTopicMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast ein Thema {0} erstellt", bubbleName);
        }
        return MessageFormat.format("{0} hat ein Thema {1} erstellt", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Du hast das Thema entfernt";
        }
        return MessageFormat.format("{0} hat das Thema entfernt", getNameByJid(senderJidString));
    }

    @Override
    public String getGrandAdminRoleMessage(String senderJidString, String newAdminJidString) {
        // Uses the same sender-then-target order as the invite notice. A local target is addressed
        // with "Dich".
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast {0} zum Admin ernannt", getNameByJid(newAdminJidString));
        }
        if (isMyJid(newAdminJidString)) {
            return MessageFormat.format("{0} hat Dich zum Admin ernannt", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} hat {1} zum Admin ernannt", getNameByJid(senderJidString), getNameByJid(newAdminJidString));
    }

    @Override
    public String getRevokeAdminRoleMessage(String senderJidString, String revokedAdminJidString) {
        // A local target appears as the dative "Dir", because "entziehen" governs the dative,
        // unlike the accusative in the admin grant notice.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast {0} die Adminrechte entzogen", getNameByJid(revokedAdminJidString));
        }
        if (isMyJid(revokedAdminJidString)) {
            return MessageFormat.format("{0} hat Dir die Adminrechte entzogen", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} hat {1} die Adminrechte entzogen", getNameByJid(senderJidString), getNameByJid(revokedAdminJidString));
    }

    @Override
    public String getStickerGiftMessage(String senderJidString, String recepientJidString) {
        // Only the sender is checked. Every other case is worded as a gift to the local user, and
        // the recipient JID is read only in the local-sender branch.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Du hast {0} ein Stickerset geschenkt", getNameByJid(recepientJidString));
        }
        return MessageFormat.format("{0} hat dir ein Stickerset geschenkt", getNameByJid(senderJidString));
    }

    @Override
    public String getPublicKeyChangedMessage() {
        // The text is fixed, with no names or arguments, so it is returned directly instead of
        // going through MessageFormat.
        return "Dein Kontaktpartner hat seinen Schlüssel neu generiert. Bitte scanne den neuen Schlüssel ein, um diesen Kontakt erneut zu verifizieren und maximale Sicherheit zu erhalten. Die Verifizierung hat keinen Einfluss auf die Ende-zu-Ende Verschlüsselung. Diese bleibt unabhängig von der Verifizierung immer aktiv.";
    }
}
