/*
 * Builds the English text of chat system notices, such as picture changes, group and topic
 * creation, invites, removals, renames, admin role changes, sticker gifts and a key-change
 * warning. Most methods check the acting jid with the inherited isMyJid and return a "You ..."
 * sentence when it matches. Otherwise they put names from the inherited getNameByJid into a
 * MessageFormat pattern. No pattern contains an apostrophe, so none needs MessageFormat's quote
 * escaping. The class has no fields of its own, and its methods do not depend on call order.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetEnglish extends SystemMessageSet {

	/**
	 * Because the constructor is protected, only this package or a subclass can create instances.
	 * contactsManager goes unchanged to the SystemMessageSet constructor.
	 */
	protected SystemMessageSetEnglish(ContactsManager contactsManager) {
		super(contactsManager);
	}

	@Override
	public String getChangePictureMessage(String jid) {
		if (isMyJid(jid)) {
			return "You have changed the picture";
		}

		return MessageFormat
				.format("{0} has changed the picture", getNameByJid(jid));
	}

	@Override
	public String getRemovePictureMessage(String jid) {
		if(isMyJid(jid)){
			return "You have removed the picture";
		}
		
		return MessageFormat
				.format("{0} has removed the picture", getNameByJid(jid));
	}

	@Override
	public String getCreateBubbleGroupMessage(String jid, List<String> jids) {
		// Each jid in the list yields one entry at the same position: "You" for the local user,
		// otherwise the looked-up name. Example: [a, me, b] gives "name(a), You, name(b)" after
		// joining. An empty list joins to an empty string, so the sentence ends after "with ".
		String[] names = new String[jids.size()];
		int index = 0;
		for (String current_jid : jids) {
			// 如果是我自己的JID
			if (isMyJid(current_jid)) {
				names[index] = "You";
			} else {
				names[index] = getNameByJid(current_jid);
			}
			++index;
		}

		// The creator's own jid is tested after the list is built. The joined list is inserted
		// whole, even if it already contains "You".
		if (isMyJid(jid)) {
			return MessageFormat.format(
					"You have created a group with {0}",
					TextUtils.join(", ", names));
		}

		return MessageFormat.format(
				"{0} has created a group with {1}",
				getNameByJid(jid), TextUtils.join(", ", names));
	}

	@Override
	public String getCreateBubbleGroupTopicMessage(String jid, List<String> jids) {
		// This repeats the group loop and differs only in the word topic in the final patterns.
		String[] names = new String[jids.size()];
		int index = 0;
		for (String current_jid : jids) {
			// 如果是我自己的JID
			if (isMyJid(current_jid)) {
				names[index] = "You";
			} else {
				names[index] = getNameByJid(current_jid);
			}
			++index;
		}

		if (isMyJid(jid)) {
			return MessageFormat.format(
					"You have created a topic with {0}",
					TextUtils.join(", ", names));
		}

		return MessageFormat.format(
				"{0} has created a topic with {1}",
				getNameByJid(jid), TextUtils.join(", ", names));
	}

	@Override
	public String getInviteToBubbleMessage(String jid, String other_jid) {
		// message holds the fallback pattern, used only when neither jid nor other_jid is the
		// local user. The two earlier branches return first.
		String message = "{0} has invited {1} to join the group";

		if (isMyJid(jid)) {
			return MessageFormat.format("You have invited {0} to join the group",
					getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0} has invited you to join the group",
					getNameByJid(jid));
		}

		return MessageFormat.format(message, getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getRemoveFromBubbleMessage(String jid, String other_jid) {
		String message = "{0} has removed {1} from the group";

		// The actor is tested before the target. If both are the local user, the first branch
		// wins: "You have removed You..." is not produced, because other_jid is resolved through
		// getNameByJid.
		if (isMyJid(jid)) {
			return MessageFormat.format(
					"You have removed {0} from the group",
					getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0} has removed you from the group",
					getNameByJid(jid));
		}

		return MessageFormat.format(message, getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getLeaveBubbleMessage(String jid) {
		if (isMyJid(jid)) {
			// Calling toString on a String literal returns the same string, so this is just the
			// constant text.
			return "You have left the group".toString();
		}

		return MessageFormat.format("{0} has left the group",
				getNameByJid(jid));
	}

	@Override
	public String getRenameGroupMessage(String jid, String old_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("You renamed the group to {0}",
					old_name);
		}

		return MessageFormat.format("{0} has renamed the group to {1}",
				getNameByJid(jid), old_name);
	}
	
	@Override
	public String getRenameGroupTopicMessage(String jid, String old_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("You renamed the Topic to {0}",
					old_name);
		}

		return MessageFormat.format("{0} has renamed the Topic to {1}",
				getNameByJid(jid), old_name);
	}	

	@Override
	public String getRenameSingleTopicMessage(String jid, String new_name) {
		// Delegating means a single-topic rename reads exactly like a group-topic rename.
		return getRenameGroupTopicMessage(jid, new_name);
	}

	@Override
	public String getCreateSingleTopicMessage(String jid, String topic_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("You created a Topic {0}", topic_name);
		}

		return MessageFormat.format("{0} has created a topic {1}",
				getNameByJid(jid), topic_name);
	}

	@Override
	public String getRemoveBubbleSingleTopicMessage(String jid) {
		if (isMyJid(jid)) {
			return "You have removed the topic";
		}

		return MessageFormat.format("{0} has removed the topic",
				getNameByJid(jid));
	}
	
	@Override
	public String getGrandAdminRoleMessage(String jid, String other_jid) {
		// The order of checks matters. If the actor is the local user, the sentence names the
		// target; if only the target is, it names the actor; otherwise both names are looked up.
		if (isMyJid(jid)) {
			return MessageFormat.format("You have appointed {0} as admin", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0} has appointed you as admin", getNameByJid(jid));
		}

		return MessageFormat.format("{0} has appointed {1} as admin", 
				getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getRevokeAdminRoleMessage(String jid, String other_jid) {
		if (isMyJid(jid)) {
			return MessageFormat.format("You have withdrawn administrative rights for {0}", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0} has withdrawn your administrative rights", getNameByJid(jid));
		}

		return MessageFormat.format("{0} has withdrawn administrative rights for {1}", 
				getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getStickerGiftMessage(String jid, String other_jid) {
		// There are just two outcomes. When jid is the local user, other_jid's name is shown.
		// Otherwise the text reads that jid's owner sent you the set.
		if (isMyJid(jid)) {
			return MessageFormat.format("You sent {0} a sticker set", getNameByJid(other_jid));
		}

		return MessageFormat.format("{0} sent you a sticker set", getNameByJid(jid));
	}

	@Override
	public String getPublicKeyChangedMessage() {
		// The warning is returned as a constant, without MessageFormat and without any names.
		return "Your contact partner has generated a new code. Please scan the new code to re-verify this contact for maximum security. The verification has no impact on the end-to-end encryption. It is always active, regardless of the verification.";
	}

}
