/*
 * Builds Arabic system-message text. Each method first asks isMyJid whether the actor is the local
 * user and, if so, uses first-person wording; otherwise it fills MessageFormat placeholders with
 * names from getNameByJid. Two-party events test the actor first, then the target, and use fully
 * third-person wording only when neither is the local user.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import android.text.TextUtils;

import com.brivirio.messenger.core.manager.ContactsManager;

import java.text.MessageFormat;
import java.util.List;

public class SystemMessageSetArabic extends SystemMessageSet {

    protected SystemMessageSetArabic(ContactsManager contactsManager) {
        super(contactsManager);
    }

    @Override
    public String getChangePictureMessage(String jid) {
        // The first-person case is a literal with no placeholders, so MessageFormat is skipped.
        if (isMyJid(jid)) {
            return "لقد قمت بتغيير الصورة";
        } else {
            // MessageFormat prints a null argument as the text "null", so a contact with no name,
            // nickname or phone shows that word.
            return MessageFormat.format("قام {0} بتغيير الصورة", getNameByJid(jid));
        }
    }

    @Override
    public String getRemovePictureMessage(String jid) {
        if (isMyJid(jid)) {
            return "لقد قمت بإزالة الصورة";
        } else {
            return MessageFormat.format("قام {0} بإزالة الصورة", getNameByJid(jid));
        }
    }

    @Override
    public String getCreateBubbleGroupMessage(String jid, List<String> bubbleJidList) {
        // Names fill the array in list order, one slot per member; the local user gets a fixed
        // pronoun instead of a name.
        String[] names = new String[bubbleJidList.size()];
        int counter = 0;
        for (String memberJid : bubbleJidList) {
            if (isMyJid(memberJid)) {
                names[counter] = "لك";
            } else {
                names[counter] = getNameByJid(memberJid);
            }
            counter++;
        }
        // Joined with a Latin comma and space whatever the language. Example: members [A, me, B]
        // give "A, <pronoun>, B"; an empty list gives an empty string.
        String joinedNames = TextUtils.join(", ", names);
        // The actor is tested separately from the members, so an actor who is also in the list
        // appears in both places.
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد أنشأت مجموعة مع {0}", joinedNames);
        } else {
            return MessageFormat.format("أنشأ {0} مجموعة مع {1}", getNameByJid(jid), joinedNames);
        }
    }

    @Override
    public String getCreateBubbleGroupTopicMessage(String jid, List<String> bubbleJidList) {
        // Same member handling as group creation; only the wording differs.
        String[] names = new String[bubbleJidList.size()];
        int counter = 0;
        for (String memberJid : bubbleJidList) {
            if (isMyJid(memberJid)) {
                names[counter] = "لك";
            } else {
                names[counter] = getNameByJid(memberJid);
            }
            counter++;
        }
        String joinedNames = TextUtils.join(", ", names);
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد أنشأت موضوعًا مع {0}", joinedNames);
        } else {
            return MessageFormat.format("أنشأ {0} موضوعًا مع {1}", getNameByJid(jid), joinedNames);
        }
    }

    @Override
    public String getInviteToBubbleMessage(String jid, String secondJid) {
        // The actor is checked before the target, so when both jids are the local user the "you
        // invited" wording wins.
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد دعوت {0} إلى المجموعة", getNameByJid(secondJid));
        } else if (isMyJid(secondJid)) {
            return MessageFormat.format("دعاك {0} إلى المجموعة", getNameByJid(jid));
        } else {
            return MessageFormat.format("قام {0} بدعوة {1} إلى المجموعة", getNameByJid(jid), getNameByJid(secondJid));
        }
    }

    @Override
    public String getRemoveFromBubbleMessage(String jid, String secondJid) {
        // Same branch order as invitations: actor, then target, then neither.
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد استبعدت {0} من المجموعة", getNameByJid(secondJid));
        } else if (isMyJid(secondJid)) {
            return MessageFormat.format("استبعدك {0} من المجموعة", getNameByJid(jid));
        } else {
            return MessageFormat.format("قام {0} باستبعاد {1} من المجموعة", getNameByJid(jid), getNameByJid(secondJid));
        }
    }

    @Override
    public String getLeaveBubbleMessage(String jid) {
        if (isMyJid(jid)) {
            return "لقد غادرت المجموعة";
        } else {
            return MessageFormat.format("غادر {0} المجموعة", getNameByJid(jid));
        }
    }

    @Override
    public String getRenameGroupMessage(String jid, String newName) {
        if (isMyJid(jid)) {
            // The new name is passed as an argument, not spliced into the pattern, so quotes or
            // braces in it do not disturb MessageFormat.
            return MessageFormat.format("لقد قمت بإعادة تسمية المجموعة إلى {0}", newName);
        } else {
            return MessageFormat.format("أعاد {0} تسمية المجموعة إلى {1}", getNameByJid(jid), newName);
        }
    }

    @Override
    public String getRenameGroupTopicMessage(String jid, String newName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد قمت بإعادة تسمية الموضوع إلى {0}", newName);
        } else {
            return MessageFormat.format("أعاد {0} تسمية الموضوع إلى {1}", getNameByJid(jid), newName);
        }
    }

    @Override
    public String getRenameSingleTopicMessage(String jid, String newName) {
        // Single topics reuse the group-topic rename text unchanged.
        return getRenameGroupTopicMessage(jid, newName);
    }

    @Override
    public String getCreateSingleTopicMessage(String jid, String newName) {
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد أنشأت موضوع {0}", newName);
        }
        // Reached only when the actor is not the local user; the branch above returns early.
        return MessageFormat.format("أنشأ {0} موضوع {1}", getNameByJid(jid), newName);

    }

    @Override
    public String getRemoveBubbleSingleTopicMessage(String jid) {
        if (isMyJid(jid)) {
            return "لقد قمت بإزالة الموضوع";
        }

        return MessageFormat.format("قام {0} بإزالة الموضوع", getNameByJid(jid));

    }

    @Override
    public String getGrandAdminRoleMessage(String jid, String secondJid) {
        // Same three-way order as invitations: actor, then target, then neither.
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد قمت بتعيين {0} كمدير", getNameByJid(secondJid));
        } else if (isMyJid(secondJid)) {
            return MessageFormat.format("قام {0} بتعيينك كمدير", getNameByJid(jid));
        } else {
            return MessageFormat.format("قام {0} بتعيين {1} كمدير", getNameByJid(jid), getNameByJid(secondJid));
        }
    }

    @Override
    public String getRevokeAdminRoleMessage(String jid, String secondJid) {
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد سحبت حقوق المدير من {0}", getNameByJid(secondJid));
        } else if (isMyJid(secondJid)) {
            return MessageFormat.format("قام {0} بسحب حقوق المدير منك", getNameByJid(jid));
        } else {
            return MessageFormat.format("قام {0} بسحب حقوق المدير من {1}", getNameByJid(jid), getNameByJid(secondJid));
        }
    }

    @Override
    public String getStickerGiftMessage(String jid, String secondJid) {
        // Only two cases: when the actor is not the local user, secondJid is ignored and the text
        // addresses the local user as the recipient.
        if (isMyJid(jid)) {
            return MessageFormat.format("لقد أرسلت مجموعة ملصقات إلى {0}", getNameByJid(secondJid));
        } else {
            return MessageFormat.format("أرسل {0} إليك مجموعة ملصقات", getNameByJid(jid));
        }
    }

    @Override
    public String getPublicKeyChangedMessage() {
        // Four fixed literals are concatenated; each of the first three ends in a space so the
        // sentences do not run together.
        return "أعاد شريك الاتصال إنشاء مفتاح من جديد. " +
                "يرجى مسح المفتاح الجديد ضوئيا للتحقق من شريك الاتصال لديك والتمتع بأقصى قدر من الأمان. " +
                "لن تؤثر عملية التحقق على خاصية التشفير من الطرفين. " +
                "كما تظل نشطة دائما دون الارتباط بعملية التحقق.";
    }
}
