/*
 * Builds the Chinese text of chat system notices, such as picture changes, group and topic
 * creation, invites, removals, renames, admin role changes, sticker gifts and a key-change
 * warning. Most methods first ask the inherited isMyJid whether the acting jid is the local user
 * and return a sentence that starts with 你. Otherwise they fill a MessageFormat pattern with names
 * from the inherited getNameByJid. The class keeps no fields of its own, so its methods can be
 * called in any order.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetChina extends SystemMessageSet {

	/**
	 * The constructor is protected, so instances are made only from this package or a subclass.
	 * contactsManager is passed unchanged to the SystemMessageSet constructor.
	 */
	protected SystemMessageSetChina(ContactsManager contactsManager) {
		super(contactsManager);
	}

	@Override
	public String getChangePictureMessage(String jid) {
		if (isMyJid(jid)) {
			return "你更改了图片";
		}

		return MessageFormat.format("{0} 更改了图片", getNameByJid(jid));
	}

	@Override
	public String getRemovePictureMessage(String jid) {
		if(isMyJid(jid)){
			return "你移除了图片";
		}
		
		return MessageFormat.format("{0}移除了图片", getNameByJid(jid));
	}

	@Override
	public String getCreateBubbleGroupMessage(String jid, List<String> jids) {
		// names is sized to the list, and index advances once per element, so names[i] lines up
		// with the i-th jid in iteration order. An empty list gives an empty array, which
		// TextUtils.join turns into an empty string, so nothing follows 和.
		String[] names = new String[jids.size()];
		int index = 0;
		for (String current_jid : jids) {
			// 如果是我自己的JID
			if (isMyJid(current_jid)) {
				names[index] = "你";
			} else {
				names[index] = getNameByJid(current_jid);
			}
			++index;
		}

		// Example: jids holds a, the local user and b, so names becomes [name(a), 你, name(b)]. If
		// jid is also the local user, the result is 你和name(a), 你, name(b)建立了一个组群.
		if(isMyJid(jid)){
			return MessageFormat.format("你和{0}建立了一个组群", TextUtils.join(
					", ", names));
		}
		
		return MessageFormat.format("{0}和{1}建立了一个组群", getNameByJid(jid),
				TextUtils.join(", ", names));
	}
	
	@Override
	public String getCreateBubbleGroupTopicMessage(String jid, List<String> jids) {
		// This is the same name-building loop as the group message. Only the final patterns
		// differ, using 话题 in place of 组群.
		String[] names = new String[jids.size()];
		int index = 0;
		for (String current_jid : jids) {
			// 如果是我自己的JID
			if (isMyJid(current_jid)) {
				names[index] = "你";
			} else {
				names[index] = getNameByJid(current_jid);
			}
			++index;
		}

		if(isMyJid(jid)){
			return MessageFormat.format("你和{0}建立了一个话题", TextUtils.join(
					", ", names));
		}
		
		return MessageFormat.format("{0}和{1}建立了一个话题", getNameByJid(jid),
				TextUtils.join(", ", names));
	}

	@Override
	public String getInviteToBubbleMessage(String jid, String other_jid) {
		String message = "{0}邀请{1}加入小组";

		// jid is checked before other_jid, so when both are the local user the first branch wins
		// and other_jid's name is still looked up. The pattern in message is used only when
		// neither party is the local user.
		if (isMyJid(jid)) {
			return MessageFormat.format("你邀请{0}到了小组", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0}邀请你加入小组", getNameByJid(jid));
		}

		return MessageFormat.format(message, getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getRemoveFromBubbleMessage(String jid, String other_jid) {
		String message = "{0}将{1}移除出小组";

		// The three-way choice matches the invite: first the actor is the local user, then the
		// target is, then neither is.
		if (isMyJid(jid)) {
			return MessageFormat.format("你将{0}移除出小组", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0}将你移除出小组", getNameByJid(jid));
		}

		return MessageFormat.format(message, getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getLeaveBubbleMessage(String jid) {
		if (isMyJid(jid)) {
			return "你离开了小组";
		}

		return MessageFormat.format("{0}离开了小组", getNameByJid(jid));
	}

	@Override
	public String getRenameGroupMessage(String jid, String new_name) {
		if (isMyJid(jid)) {
			// new_name is a format argument, not part of the pattern, so any braces in it appear
			// literally. A null argument is printed by MessageFormat as the text null.
			return MessageFormat.format("你将小组命名为{0}", new_name);
		}

		return MessageFormat.format("{0}将小组命名为{1}", getNameByJid(jid), new_name);
	}
	
	@Override
	public String getRenameGroupTopicMessage(String jid, String new_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("你将话题命名为{0}", new_name);
		}

		return MessageFormat.format("{0}将话题命名为{1}", getNameByJid(jid), new_name);
	}	

	@Override
	public String getRenameSingleTopicMessage(String jid, String new_name) {
		// Delegating means a single-topic rename produces exactly the group-topic rename text.
		return getRenameGroupTopicMessage(jid, new_name);
	}

	@Override
	public String getCreateSingleTopicMessage(String jid, String new_name) {
		if (isMyJid(jid)) {
			return MessageFormat.format("你添加了话题{0}", new_name);
		}

		return MessageFormat.format("{0}添加了话题{1}", getNameByJid(jid), new_name);
	}

	@Override
	public String getRemoveBubbleSingleTopicMessage(String jid) {
		if (isMyJid(jid)) {
			return "你删除了话题";
		}

		return MessageFormat.format("{0}删除了话题", getNameByJid(jid));
	}	
	
	@Override
	public String getGrandAdminRoleMessage(String jid, String other_jid) {
		if (isMyJid(jid)) {
			return MessageFormat.format("你将{0} 设置为管理员", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0}将你设置为管理员", getNameByJid(jid));
		}

		return MessageFormat.format("{0}将{1}设置为管理员", 
				getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getRevokeAdminRoleMessage(String jid, String other_jid) {
		if (isMyJid(jid)) {
			return MessageFormat.format("你解除了{0}的管理权限", getNameByJid(other_jid));
		}
		if (isMyJid(other_jid)) {
			return MessageFormat.format("{0}解除了你的管理权限", getNameByJid(jid));
		}

		return MessageFormat.format("{0}解除了{1}的管理权限", 
				getNameByJid(jid),
				getNameByJid(other_jid));
	}

	@Override
	public String getStickerGiftMessage(String jid, String other_jid) {
		// There are only two cases. If jid is the local user, other_jid's name is shown. Otherwise
		// the sentence says jid's owner sent 你 the sticker set.
		if (isMyJid(jid)) {
			return MessageFormat.format("你给{0}发送了一个表情包", getNameByJid(other_jid));
		}

		return MessageFormat.format("{0}给你发送了一个表情包", getNameByJid(jid));
	}

	@Override
	public String getPublicKeyChangedMessage() {
		// The warning is a constant returned without MessageFormat, so it takes no names and needs
		// no quote escaping.
		return "你的联系人更改了他/她的二维码，请重新扫描该码，以便安全的添加该联系人。该操作不会影响点对点的数据保护，该保护是一直处于激活状态。";
	}

}
