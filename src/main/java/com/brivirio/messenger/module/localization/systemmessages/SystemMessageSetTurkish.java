/*
 * Builds the Turkish text shown in chats for system events: picture changes, group and topic
 * creation, invitations, removals, renames, admin role changes, sticker gifts and key changes.
 * Each method asks the inherited isMyJid whether the acting or target JID belongs to the local
 * user. If it does, the method returns a second-person sentence. Otherwise it puts the contact
 * name from getNameByJid into a MessageFormat pattern. Both lookups come from the base class,
 * which receives the contacts manager through the constructor.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetTurkish extends SystemMessageSet {
  /**
   * Protected, so only code in this package or in subclasses can construct it; the contacts
   * manager is handed straight to the base class.
   */
  protected SystemMessageSetTurkish(ContactsManager contactsManager) {
    super(contactsManager);
  }

  @Override
  public String getChangePictureMessage(final String fromJid) {
    if(isMyJid(fromJid)) {
      return "Fotoğrafı değiştirdin";
    }
    return MessageFormat.format("{0} fotoğrafı değiştirdi", getNameByJid(fromJid));
  }

  @Override
  public String getRemovePictureMessage(final String fromJid) {
    if(isMyJid(fromJid)) {
      return "Fotoğrafı sildin";
    }
    return MessageFormat.format("{0} fotoğrafı sildi" , getNameByJid(fromJid));
  }

  /**
   * Builds one display atom per listed JID, in list order, replacing the local user with the fixed
   * word "Sana", then joins the atoms with ", ". Example: list [me, A] with sender B gives atoms
   * ["Sana", nameA] and the text "nameB Sana, nameA ile bir grup uluşturdu". An empty list joins
   * to an empty string, so the pattern then starts with " ile".
   */
  @Override
  public String getCreateBubbleGroupMessage(final String fromJid, final List<String> listOfJids) {
    String[] atoms = new String[listOfJids.size()];

    int i = 0;
    for (String jid : listOfJids) {
      if (isMyJid(jid)) {
        atoms[i] = "Sana";
      } else {
        atoms[i] = getNameByJid(jid);
      }
      i++;
    }
    // The sender is checked after the loop, so the atoms are built the same way whichever branch
    // returns.
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} ile bir grup uluşturdun", TextUtils.join(", ", atoms));
    }

    return MessageFormat.format("{0} {1} ile bir grup uluşturdu", getNameByJid(fromJid), TextUtils.join(", ", atoms));
  }

  /**
   * Same atom construction as getCreateBubbleGroupMessage; only the pattern wording differs.
   */
  @Override
  public String getCreateBubbleGroupTopicMessage(final String fromJid, final List<String> listOfJids) {
    String[] atoms = new String[listOfJids.size()];

    int i = 0;
    for (String jid : listOfJids) {
      if (isMyJid(jid)) {
        atoms[i] = "Sana";
      } else {
        atoms[i] = getNameByJid(jid);
      }
      i++;
    }
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} ile bir konu oluşturdun.", TextUtils.join(", ", atoms));
    }

    return MessageFormat.format("{0} {1} ile bir konu oluşturdu.", getNameByJid(fromJid), TextUtils.join(", ", atoms));
  }

  /**
   * The sender is checked first, so when both JIDs are the local user the "you invited" wording
   * wins over "invited you".
   */
  @Override
  public String getInviteToBubbleMessage(final String fromJid, final String toJid) {
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} gruba davet ettin ", getNameByJid(toJid));
    }
    if(isMyJid(toJid)) {
      return MessageFormat.format("{0} seni gruba davet etti", getNameByJid(fromJid));
    }
    return MessageFormat.format("{0} {1} gruba davet ettin", getNameByJid(fromJid), getNameByJid(toJid));
  }

  /**
   * Same precedence as the invite message: local sender first, then local target, then the
   * two-name form.
   */
  @Override
  public String getRemoveFromBubbleMessage(final String fromJid, final String toJid) {
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} gruptan sildin", getNameByJid(toJid));
    }
    if(isMyJid(toJid)) {
      return MessageFormat.format("{0} seni gruptan sildi", getNameByJid(fromJid));
    }
    return MessageFormat.format("{0} {1} gruptan sildi", getNameByJid(fromJid), getNameByJid(toJid));
  }

  @Override
  public String getLeaveBubbleMessage(final String fromJid) {
    if (isMyJid(fromJid)) {
      return "Gruptan cıktın";
    }
    return MessageFormat.format("{0} gruptan cıktı", getNameByJid(fromJid));
  }

  @Override
  public String getRenameGroupMessage(final String fromJid, final String newName) {
    if (isMyJid(fromJid)) {
      return MessageFormat.format("Grubun ismini değiştirdin. Yeni ismi {0}", newName);
    }
    return MessageFormat.format("{0} grubun ismini değiştirdi. Yeni ismi {1}", getNameByJid(fromJid), newName);
  }

  /**
   * Uses the same patterns as getRenameGroupMessage, so topic renames read exactly like group
   * renames.
   */
  @Override
  public String getRenameGroupTopicMessage(final String fromJid, final String newName) {
    if (isMyJid(fromJid)) {
      return MessageFormat.format("Grubun ismini değiştirdin. Yeni ismi {0}", newName);
    }
    return MessageFormat.format("{0} grubun ismini değiştirdi. Yeni ismi {1}", getNameByJid(fromJid), newName);
  }

  /**
   * Delegates, so single-topic renames produce the same text as group-topic renames.
   */
  @Override
  public String getRenameSingleTopicMessage(final String fromJid, final String newTopic) {
    return getRenameGroupTopicMessage(fromJid, newTopic);
  }

  @Override
  public String getCreateSingleTopicMessage(final String fromJid, final String topic) {
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} konusunu oluşturdun", topic);
    }
    return MessageFormat.format("{0} {1} konusunu oluşturdu", getNameByJid(fromJid), topic);
  }

  @Override
  public String getRemoveBubbleSingleTopicMessage(final String fromJid) {
    if(isMyJid(fromJid)) {
      return "Konuyu sildin";
    }
    return MessageFormat.format("{0} konuyu sildi", getNameByJid(fromJid));
  }

  /**
   * Same three-way precedence as the invite message: a local sender wins, then a local target.
   */
  @Override
  public String getGrandAdminRoleMessage(final String fromJid, final String toJid) {
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} yönetmen olarak belirledin", getNameByJid(toJid));
    }
    if(isMyJid(toJid)) {
      return MessageFormat.format("{0} seni yönetmen olarak belirledi", getNameByJid(fromJid));
    }
    return MessageFormat.format("{0} {1} yönetmen olarak belirledi", getNameByJid(fromJid), getNameByJid(toJid));
  }

  /**
   * Follows the same precedence; only the first branch does not read fromJid's name.
   */
  @Override
  public String getRevokeAdminRoleMessage(final String fromJid, final String toJid) {
    if(isMyJid(fromJid)) {
      return MessageFormat.format(" {0} yönetmenlik haklarını elinden aldın", getNameByJid(toJid));
    }
    if(isMyJid(toJid)) {
      return MessageFormat.format("{0} yönetmenlik haklarını elinden aldı", getNameByJid(fromJid));
    }
    return MessageFormat.format("{0} {1} yönetmenlik haklarını elinden aldı", getNameByJid(fromJid), getNameByJid(toJid));
  }

  /**
   * Has only two cases: when the sender is not the local user, the text always addresses the local
   * user as recipient and toJid is not read.
   */
  @Override
  public String getStickerGiftMessage(final String fromJid, final String toJid) {
    if(isMyJid(fromJid)) {
      return MessageFormat.format("{0} bir çıkartma hediye ettın", getNameByJid(toJid));
    }
    return MessageFormat.format("{0} sana bir çıkartma hediye ettı", getNameByJid(fromJid));
  }

  /**
   * Fixed notice with no parameters, so it never consults the contacts manager.
   */
  @Override
  public String getPublicKeyChangedMessage() {
    return "İletişim ortağın anahtarını yeni üretti. Yeni anahtarı tarayıp, kişiyi yeniden doğrulayabilirsin ve öylece güvenliğini sağlayabilirsin. Doğrulama uçtan uca şifrelemeyi etkilemez. Uçtan uca şifrelemesi doğrulamadan tamamen bağımsız bir şekilde her zaman aktif.";
  }
}
