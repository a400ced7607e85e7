/*
 * Builds the Hungarian text of the same system notices for the SystemMessageSet base, which
 * supplies isMyJid and getNameByJid. Each notice with an actor checks whether that JID is the
 * local user's and, if so, returns a second-person sentence. Otherwise it formats the actor's
 * display name into a MessageFormat pattern. Notices with a target run a second check that rewords
 * the sentence when the local user is the target. The class has no fields, so results depend only
 * on the arguments and on what the base class reports.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetHungarian extends SystemMessageSet {

    /**
     * Protected, so construction happens within this package or in subclasses. The manager is only
     * forwarded to the base class.
     */
    protected SystemMessageSetHungarian(ContactsManager contactsManager) {
        super(contactsManager);
    }


    @Override
    public String getChangePictureMessage(String senderJidString) {
        // The local-user branch returns a constant and skips the name lookup entirely.
        if (isMyJid(senderJidString)) {
            return "Megváltoztattad a képet";
        }
        return MessageFormat.format("{0} megváltoztatta a képet", getNameByJid(senderJidString));
    }

    @Override
    public String getRemovePictureMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Eltávolítottad a képet";
        }
        return MessageFormat.format("{0} eltávolította a képet", getNameByJid(senderJidString));
    }


    @Override
    public String getCreateBubbleGroupMessage(String senderJidString, List<String> allParticipants) {
        // The array is sized to the list, and i advances once per entry, so every slot is filled.
        // The local user becomes "Neked" instead of a looked-up name. Example: [B, me] gives
        // [nameB, "Neked"].
        String[]  names = new String[allParticipants.size()];
        int i = 0;
        for (String jid : allParticipants) {
            if (isMyJid(jid)) {names[i] = "Neked";}
            else {names[i] = getNameByJid(jid);}
            i++;
        }
        // The joined names form a single argument, "nameB, Neked" for the example above. An empty
        // list produces an empty string at the end of the sentence.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Létrehoztál egy csoportot (-val,-vel) {0}", TextUtils.join(", ", names));
        }
        return MessageFormat.format("{0} létrejött egy csoport (-val,-vel) {1}", getNameByJid(senderJidString), TextUtils.join(", ", names));

    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String senderJidString, List<String> allParticipants) {
        // Builds the names the same way as getCreateBubbleGroupMessage. Only the noun in the
        // sentence changes to the topic word.
        String[]  names = new String[allParticipants.size()];
        int i = 0;
        for (String jid : allParticipants) {
            if (isMyJid(jid)) {names[i] = "Neked";}
            else {names[i] = getNameByJid(jid);}
            i++;
        }
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Létrehoztál egy témát (-val,-vel) {0}", TextUtils.join(", ", names));
        }
        return MessageFormat.format("{0} létrejött egy téma (-val,-vel) {1}", getNameByJid(senderJidString), TextUtils.join(", ", names));
    }

    @Override
    public String getInviteToBubbleMessage(String senderJidString, String invitedJidString) {
        // The sender is tested before the invitee. When the local user is both, the sender wording
        // is chosen.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Te meghívtad {0} a csoporthoz", getNameByJid(invitedJidString));
        }
        if (isMyJid(invitedJidString)) {
            return MessageFormat.format("{0} meghívtak a csoporthoz", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} hat {1} csoporthoz meghívva", getNameByJid(senderJidString), getNameByJid(invitedJidString));
    }

    @Override
    public String getRemoveFromBubbleMessage(String senderJidString, String bubbledRemovedJidString) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Te eltávolítottad {0} a csoportból", getNameByJid(bubbledRemovedJidString));
        }
        // This case is reached only when the sender is someone else, so only the sender's name is
        // formatted and the removed JID is not looked up.
        if (isMyJid(bubbledRemovedJidString)) {
            return MessageFormat.format("{0} eltávolítottak a csoportból", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} {1} csoportból eltávolítva", getNameByJid(senderJidString), getNameByJid(bubbledRemovedJidString));
    }

    @Override
    public String getLeaveBubbleMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Te elhagytad a csoportot";
        }

        return MessageFormat.format("{0} elhagyta a csoportot", getNameByJid(senderJidString));
    }

    @Override
    public String getRenameGroupMessage(String senderJidString, String bubbleName) {
        // The new group name is inserted as passed, with no lookup.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Átnevezted a csoportot {0}", bubbleName);
        }
        return MessageFormat.format("{0} átnevezte a csoportot {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRenameGroupTopicMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Átnevezted a témát {0}", bubbleName);
        }
        return MessageFormat.format("{0} a témát átnevezte {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRenameSingleTopicMessage(String senderJidString, String bubbleName) {
        // Delegates to the group-topic rename, so both notices share one text.
        return getRenameGroupTopicMessage(senderJidString, bubbleName);
    }

    @Override
    public String getCreateSingleTopicMessage(String senderJidString, String bubbleName) {
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Létrehoztál egy témát: {0}", bubbleName);
        }
        return MessageFormat.format("{0} létrejött egy téma: {1}", getNameByJid(senderJidString), bubbleName);
    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String senderJidString) {
        if (isMyJid(senderJidString)) {
            return "Eltávolítottad a témát";
        }
        return MessageFormat.format("{0} a téma eltávolítva", getNameByJid(senderJidString));
    }

    @Override
    public String getGrandAdminRoleMessage(String senderJidString, String newAdminJidString) {
        // Follows the same order as the invite notice: local sender, then local new admin, then
        // two names.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Kijelölted {0} Adminnak", getNameByJid(newAdminJidString));
        }
        if (isMyJid(newAdminJidString)) {
            return MessageFormat.format("{0} kijelölt Adminnak", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0} {1} Adminnak kijelölve", getNameByJid(senderJidString), getNameByJid(newAdminJidString));
    }

    @Override
    public String getRevokeAdminRoleMessage(String senderJidString, String revokedAdminJidString) {
        // Follows the same three-way split. In the two-name pattern below, {0} and {1} fill the
        // sender and the revoked admin in that order.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Te elvetted {0} az Admin jogokat", getNameByJid(revokedAdminJidString));
        }
        if (isMyJid(revokedAdminJidString)) {
            return MessageFormat.format("{0} elvették tőled az Admin jogokat", getNameByJid(senderJidString));
        }
        return MessageFormat.format("{0}  {1} az Admin jogok elvéve", getNameByJid(senderJidString), getNameByJid(revokedAdminJidString));
    }

    @Override
    public String getStickerGiftMessage(String senderJidString, String recepientJidString) {
        // Only the sender is tested. The recipient's name is used only when the local user sent
        // the gift.
        if (isMyJid(senderJidString)) {
            return MessageFormat.format("Te egy matricaszettet ajándékoztál {0} részére", getNameByJid(recepientJidString));
        }
        return MessageFormat.format("{0} ajándékozott neked egy matricaszettet", getNameByJid(senderJidString));
    }


    @Override
    public String getPublicKeyChangedMessage() {
        // The text is constant, so no formatting step is applied.
        return "A kontaktpartnered egy új fiókot hozott létre. Kérlek szkenneld be az új kódot, a kapcsolat megújítása és maximális biztonsága érdekében.A visszaigazolás nincs semmilyen hatással a kódolásra. Maga a kódolás független az igazolástól.";
    }
}
