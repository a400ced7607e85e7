/*
 * Builds the French text of chat system notices, such as picture changes, group and topic
 * creation, invites, removals, renames, admin role changes, sticker gifts and a key-change
 * warning. Most methods ask the inherited isMyJid whether the actor, and then sometimes the
 * target, is the local user, and pick a "Tu"/"toi" sentence in that case. Otherwise they fill a
 * MessageFormat pattern with names from the inherited getNameByJid. Apostrophes inside patterns
 * are doubled, because MessageFormat treats a single quote as the start of quoted text. The class
 * has no fields of its own.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetFrance extends SystemMessageSet {

	/**
	 * The protected constructor limits creation to this package or a subclass. contactsManager is
	 * passed unchanged to SystemMessageSet.
	 */
	protected SystemMessageSetFrance(ContactsManager contactsManager) {
		super(contactsManager);
	}

	@Override
	public String getChangePictureMessage(String jid) {
		if (isMyJid(jid)) {
			return "Tu as changé la photo";
		}
		
		return MessageFormat.format("{0} a changé la photo", getNameByJid(jid));
	}

	@Override
	public String getRemovePictureMessage(String jid) {
		if(isMyJid(jid)){
			return "Tu as supprimé la photo";
		}
		
		return MessageFormat.format("{0} a supprimé la photo", getNameByJid(jid));
	}

	@Override
	public String getCreateBubbleGroupMessage(String jid, List<String> jids) {
		// names[i] receives "toi" for the local user or the looked-up name, keeping the list's
		// order. Example: [a, me] joins to "name(a), toi". An empty list joins to an empty string,
		// leaving "avec " at the end of the sentence.
		String[] names = new String[jids.size()];
		int index = 0;
		for (String current_jid : jids) {
			// 如果是我自己的JID
			if (isMyJid(current_jid)) {
				// "toi" is lower case because it is always inserted mid-sentence after "avec".
				names[index] = "toi";
			} else {
				names[index] = getNameByJid(current_jid);
			}
			++index;
		}

		if (isMyJid(jid)) {
			return MessageFormat.format(
			    "Tu as créé un groupe avec {0}", TextUtils.join(", ", names));
		}

		return MessageFormat.format("{0} a créé un groupe avec {1}",
				getNameByJid(jid), TextUtils.join(", ", names));
	}

	@Override
	public String getCreateBubbleGroupTopicMessage(String jid, List<String> jids) {
		// This is the same loop as the group message; only the noun sujet in the final patterns
		// differs.
		String[] names = new String[jids.size()];
		int index = 0;
		for (String current_jid : jids) {
			// 如果是我自己的JID
			if (isMyJid(current_jid)) {
				names[index] = "toi";
			} else {
				names[index] = getNameByJid(current_jid);
			}
			++index;
		}

		if (isMyJid(jid)) {
			return MessageFormat.format(
			    "Tu as créé un sujet avec {0}", TextUtils.join(", ", names));
		}

		return MessageFormat.format("{0} a créé un sujet avec {1}",
				getNameByJid(jid), TextUtils.join(", ", names));
	}

	@Override
	public String getInviteToBubbleMessage(String jid, String other_jid) {
		// The fallback pattern is used only after both local-user checks fail. The actor is tested
		// first, so a local-user actor always gets the "Tu as invité" form.
		String message = "{0} a invité {1} dans le groupe";

		if (isMyJid(jid)) {
			return MessageFormat.format("Tu as invité {0} dans le groupe",
					getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			// A doubled apostrophe is MessageFormat's escape for one literal quote, so t''a prints
			// as t'a. A single quote here would open a quoted section, and {0} would be printed
			// literally instead of replaced.
			return MessageFormat.format("{0} t''a invité(e) dans le groupe",
					getNameByJid(jid));
		}

		return MessageFormat.format(message, getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getRemoveFromBubbleMessage(String jid, String other_jid) {
		String message = "{0} a retiré {1} du groupe";

		if (isMyJid(jid)) {
			return MessageFormat.format("Tu as retiré {0} du groupe",
					getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			// The doubled apostrophe is escaped the same way as in the invite message.
			return MessageFormat.format("{0} t''a retiré du groupe",
					getNameByJid(jid));
		}

		return MessageFormat.format(message, getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getLeaveBubbleMessage(String jid) {
		if (isMyJid(jid)) {
			return "Tu as quitté le groupe";
		}

		return MessageFormat.format("{0} a quitté le groupe",
				getNameByJid(jid));
	}

	@Override
	public String getRenameGroupMessage(String jid, String old_name) {
		// old_name is inserted verbatim as the new group title. As an argument, not pattern text,
		// its quotes and braces are not interpreted.
		if (isMyJid(jid)) {
			return MessageFormat.format("Tu as renommé le groupe en {0}",
					old_name);
		}

		return MessageFormat.format("{0} a renommé le groupe en {1}",
				getNameByJid(jid), old_name);
	}
	
	@Override
	public String getRenameGroupTopicMessage(String jid, String old_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("Tu as renommé le sujet en {0}",
					old_name);
		}

		return MessageFormat.format("{0} a renommé le sujet en {1}",
				getNameByJid(jid),
				old_name);
	}	

	@Override
	public String getRenameSingleTopicMessage(String jid, String new_name) {
		// Delegating means a single-topic rename produces the same text as a group-topic rename.
		return getRenameGroupTopicMessage(jid, new_name);
	}

	@Override
	public String getCreateSingleTopicMessage(String jid, String topic_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("Tu as créé un sujet {0}", topic_name);
		}

		return MessageFormat.format("{0} a créé un sujet {1}",
				getNameByJid(jid), topic_name);
	}

	@Override
	public String getRemoveBubbleSingleTopicMessage(String jid) {
		if (isMyJid(jid)) {
			return "Tu as supprimé le sujet";
		}

		return MessageFormat.format("{0} a supprimé le sujet",
				getNameByJid(jid));
	}
	
	@Override
	public String getGrandAdminRoleMessage(String jid, String other_jid) {
		if (isMyJid(jid)) {
			return MessageFormat.format("Tu as nommé {0} administrateur", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			// When the local user is the target, the sentence is passive, with the actor's name
			// placed after "par".
			return MessageFormat.format("Tu as été nommé administrateur par {0}", getNameByJid(jid));
		}

		return MessageFormat.format("{0} a nommé {1} administrateur", 
				getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getRevokeAdminRoleMessage(String jid, String other_jid) {
		if (isMyJid(jid)) {
			// Each d'administrateur is written with a doubled quote, so MessageFormat outputs one
			// apostrophe and still substitutes {0} or {1}.
			return MessageFormat.format("Tu as retiré les droits d''administrateur à {0}", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0} t''a retiré les droits d''administrateur", getNameByJid(jid));
		}

		return MessageFormat.format("{0} a retiré les droits d''administrateur à {1}", 
				getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getStickerGiftMessage(String jid, String other_jid) {
		if (isMyJid(jid)) {
			// When jid is the local user, the target is named. Otherwise the sentence says jid's
			// owner gave the set to the local user.
			return MessageFormat.format("Tu as offert un set de stickers à {0}", getNameByJid(other_jid));
		}

		return MessageFormat.format("{0} t''a offert un set de stickers", getNameByJid(jid));
	}

	@Override
	public String getPublicKeyChangedMessage() {
		// This constant never goes through MessageFormat, so its single apostrophe in n'a needs no
		// doubling.
		return "Ton contact a généré un nouveau code. Scanne son nouveau code pour vérifier à nouveau ce contact et conserver une sécurité maximale. La vérification n'a aucun impact sur le chiffrement de bout en bout, qui restera toujours activé.";
	}

}
