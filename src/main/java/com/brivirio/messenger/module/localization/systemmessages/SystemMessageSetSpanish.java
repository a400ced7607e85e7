/*
 * Supplies the Spanish sentences shown for conversation events, such as group and topic changes,
 * membership, admin roles, stickers and key changes. Each event method asks the inherited isMyJid
 * whether a JID is the local user. That answer picks a "tú"-form sentence or a third-person one,
 * with names from getNameByJid inserted by MessageFormat.format. Methods with an actor and a
 * participant test the actor first, then the participant, and otherwise name both. There is no
 * instance state here; every result is computed fresh from the arguments and the inherited
 * helpers.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetSpanish extends SystemMessageSet {

    /**
     * Protected, so creation is limited to this package and subclasses; the ContactsManager is
     * forwarded to SystemMessageSet and not held here.
     */
    protected SystemMessageSetSpanish(ContactsManager contactsManager) {
        super(contactsManager);
    }

    @Override
    public String getChangePictureMessage(String jid) {
        // The local-user branch returns a plain literal, with no lookup and no formatting.
        if (isMyJid(jid)) {
            return "Has cambiado la imagen";
        } else {
            // Any apostrophe later added to a pattern like this must be doubled. MessageFormat
            // otherwise treats it as the start of quoted text and prints the placeholder
            // literally.
            return MessageFormat.format("{0} ha cambiado la imagen", this.getNameByJid(jid));
        }
    }

    @Override
    public String getRemovePictureMessage(String jid) {
        if (isMyJid(jid)) {
            return "Has eliminado la imagen";
        } else {
            return MessageFormat.format("{0} ha eliminado la imagen", this.getNameByJid(jid));
        }
    }

    @Override
    public String getCreateBubbleGroupMessage(String jid, List<String> participants) {
        // Sized to the participant count so each slot is written once. An empty list joins to an
        // empty string, and the result then ends with "con ".
        String[] names = new String[participants.size()];
        int i = 0;
        for (String participant : participants) {
            // The local user appears as "contigo" rather than by name. For [own JID, other JID],
            // names is ["contigo", name of other], which joins to "contigo, " followed by that
            // name.
            if (this.isMyJid(participant)) {
                names[i] = "contigo";
            } else {
                names[i] = this.getNameByJid(participant);
            }

            // Increments after each element, keeping the array order equal to the list's iteration
            // order.
            i++;
        }

        // The creator alone selects the sentence form; participants were resolved independently
        // above.
        if (isMyJid(jid)) {
            return MessageFormat.format("Has creado un grupo con {0}", TextUtils.join(", ", names));
        } else {
            return MessageFormat.format("{0} ha creado un grupo con {1}", this.getNameByJid(jid), TextUtils.join(", ", names));
        }
    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String jid, List<String> participants) {
        // Same loop as in getCreateBubbleGroupMessage; a change to the pronoun or the separator
        // must be made in both.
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
            return MessageFormat.format("Has creado un tema con {0}", TextUtils.join(", ", names));
        } else {
            return MessageFormat.format("{0} ha creado un tema con {1}", this.getNameByJid(jid), TextUtils.join(", ", names));
        }
    }

    @Override
    public String getInviteToBubbleMessage(String jid, String participant) {
        // When both JIDs are the local user, this first branch is taken, and the participant is
        // shown by its looked-up name.
        if (isMyJid(jid)) {
            return MessageFormat.format("Has invitado a {0} al grupo", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} te ha invitado al grupo", this.getNameByJid(jid));
        } else {
            // Third-party case with two lookups: {0} is the inviter and {1} the invited person.
            return MessageFormat.format("{0} ha invitado a {1} al grupo", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getRemoveFromBubbleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Has eliminado a {0} del grupo", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            // Reached only when someone else removed the local user; the sentence names only that
            // actor.
            return MessageFormat.format("{0} te ha eliminado del grupo", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} ha eliminado a {1} del grupo", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getLeaveBubbleMessage(String jid) {
        if (isMyJid(jid)) {
            return "Has abandonado el grupo";
        } else {
            return MessageFormat.format("{0} ha abandonado el grupo", this.getNameByJid(jid));
        }
    }

    @Override
    public String getRenameGroupMessage(String jid, String groupName) {
        if (isMyJid(jid)) {
            // groupName is inserted as given, not resolved through contacts. Its characters are
            // not parsed as pattern syntax.
            return MessageFormat.format("Has cambiado el nombre del grupo a {0}", groupName);
        } else {
            return MessageFormat.format("{0} ha cambiado el nombre del grupo a {1}", this.getNameByJid(jid), groupName);
        }
    }

    @Override
    public String getRenameGroupTopicMessage(String jid, String topicName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Has cambiado el nombre del tema a {0}", topicName);
        } else {
            return MessageFormat.format("{0} ha cambiado el nombre del tema a {1}", this.getNameByJid(jid), topicName);
        }
    }

    @Override
    public String getRenameSingleTopicMessage(String jid, String topicName) {
        // Reuses the group-topic sentence, so single and group topic renames always produce
        // identical text.
        return getRenameGroupTopicMessage(jid, topicName);
    }

    @Override
    public String getCreateSingleTopicMessage(String jid, String topicName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Has creado el tema {0}", topicName);
        } else {
            return MessageFormat.format("{0} ha creado el tema {1}", this.getNameByJid(jid), topicName);
        }
    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String jid) {
        if (isMyJid(jid)) {
            return "Has eliminado el tema";
        } else {
            return MessageFormat.format("{0} ha eliminado el tema", this.getNameByJid(jid));
        }
    }

    @Override
    public String getGrandAdminRoleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            // The "/a" suffix is ordinary text with no meaning to MessageFormat. Only {0} is
            // substituted.
            return MessageFormat.format("Has nombrado administrador/a a {0}", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            return MessageFormat.format("{0} te ha nombrado administrador/a", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} ha nombrado administrador/a a {1}", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getRevokeAdminRoleMessage(String jid, String participant) {
        if (isMyJid(jid)) {
            return MessageFormat.format("Has revocado los derechos de administrador de {0}", this.getNameByJid(participant));
        } else if (this.isMyJid(participant)) {
            // The actor is tested before the participant in this three-way pattern, as in the
            // invite, remove and grant methods.
            return MessageFormat.format("{0} ha revocado tus derechos de administrador", this.getNameByJid(jid));
        } else {
            return MessageFormat.format("{0} ha revocado los derechos de administrador de {1}", this.getNameByJid(jid), this.getNameByJid(participant));
        }
    }

    @Override
    public String getStickerGiftMessage(String initiator, String receiver) {
        // receiver is read only when the local user gave the gift. The other branch uses initiator
        // alone and phrases the gift as received by the local user.
        if (isMyJid(initiator)) {
            return MessageFormat.format("Has regalado un set de stickers a {0}", this.getNameByJid(receiver));
        } else {
            return MessageFormat.format("{0} te ha regalado un set de stickers", this.getNameByJid(initiator));
        }
    }


    @Override
    public String getPublicKeyChangedMessage() {
        // Fixed text concatenated from literals at compile time; it needs no lookup, and
        // MessageFormat quoting rules do not apply.
        return "Tu compañero de comunicación ha regenerado su clave. Escanea la nueva clave para " +
                "volver a verificar este contacto y garantizar la máxima seguridad. La verificación " +
                "no tiene influencia en el cifrado de extremo a extremo. El cifrado de extremo a " +
                "extremo siempre se activa, independientemente de la verificación.";
    }
}
