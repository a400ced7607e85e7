/*
 * Static helpers that read and classify chat bubbles, each a main bubble that can hold child
 * topics with member lists, and turn them into display values, checks and launcher shortcuts. Most
 * methods only read the Bubble, BubbleMember and Contact objects they are given;
 * getOnlineUsersCount also calls resetBubbleMemberList before it counts. Members are matched by
 * contact id, or by jid when set against server-side GroupMemberInfo lists. The shared static
 * position list and random generator are used to place topics, and the shortcut methods send
 * launcher broadcasts through the application context.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.GroupRole;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.GroupMemberInfo;
import com.brivirio.messenger.core.manager.group.GroupDesc;
import com.brivirio.messenger.module.broadcast.BaseBroadcastActivity;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.group.BaseGroupInfoActivity;
import com.brivirio.messenger.module.home.view.bubble.BubbleCircleView;
import com.brivirio.messenger.module.quickchat.QuickChatActivity;
import com.brivirio.messenger.module.splash.SplashActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public class BubbleUtils {
    private static final Logger logger = LoggerProvider.getLogger(PhoneUtil.class.getSimpleName());
    /**
     * Slots 0 through 7 that a topic can take around its main bubble; findFreePosition works on a
     * copy, so this shared list keeps all eight entries.
     */
    private static final List<Integer> positions = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
    private static final Random mRandom = new Random();

    /**
     * When the "color_generation" setting is BubbleColor.NONE the bubble keeps its own stored
     * color; any other setting replaces it with that setting's color resource, so every bubble
     * then gets the same color.
     */
    public static int getBubbleColor(Context context, Bubble bubble) {
        BubbleColor bubbleColor = BriviRioApplication.getInstance().getSettingsHelperPref()
                .getSetting("color_generation", Settings.DEFAULT_COLOR_GENERATION);

        if (bubbleColor == BubbleColor.NONE) {
            return bubble.getColor();
        } else {
            return ContextCompat.getColor(context, bubbleColor.getColorResId());
        }
    }

    /**
     * Matches by contact id, not object identity, and counts members who have left too;
     * contactIsActiveMember is the variant that skips them.
     */
    public static boolean contactIsMember(Contact contact, Bubble bubble) {
        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            if (bubbleMember.getContact().getId().equals(contact.getId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean contactIsActiveMember(Contact contact, Bubble bubble) {
        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            if (bubbleMember.getIsLeft()) {
                continue;
            }
            if (bubbleMember.getContact().getId().equals(contact.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first member whose contact id matches, or null when none does, including members
     * who have left.
     */
    public static BubbleMember findBubbleMember(Contact contact, Bubble bubble) {
        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            if (bubbleMember.getContact().getId().equals(contact.getId())) {
                return bubbleMember;
            }
        }
        return null;
    }

    /**
     * Returns true as soon as a member who has not left holds the ADMIN role and is a different
     * contact by id. The contact passed in is never counted, so a lone admin asking about
     * themselves gets false.
     */
    public static boolean hasAnotherAdmin(Bubble bubble, Contact contact) {
        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            GroupRole role = bubbleMember.getRole();
            Contact tmpContact = bubbleMember.getContact();
            if (bubbleMember.getIsLeft()) {
                continue;
            }
            if (isAdminOrOwnerPermission(role) && !isSame(tmpContact, contact)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSame(Contact contact, Contact contact1) {
        return contact.getId().equals(contact1.getId());
    }


    /**
     * Only GroupRole.ADMIN passes; every other role, and null, yields false.
     */
    public static boolean isAdminOrOwnerPermission(GroupRole role) {
        return GroupRole.ADMIN.equals(role);
    }

    /**
     * A topic is any bubble with a parent id; combined with type SINGLE this separates a
     * one-to-one topic from the one-to-one main chat.
     */
    public static boolean isSingleTopicBubble(Bubble bubble) {
        return BubbleType.SINGLE.equals(bubble.getType()) && bubble.getParentId() != null;
    }

    public static boolean isSingleMainBubble(Bubble bubble) {
        return BubbleType.SINGLE.equals(bubble.getType()) && bubble.getParentId() == null;
    }

    public static boolean isTopicBubble(Bubble bubble) {
        return bubble.getParentId() != null;
    }

    public static boolean isActive(Bubble bubble) {
        return !bubble.getIsLeft();
    }


    /**
     * Null bubble gives null. A single topic uses its own avatar, while a single main bubble shows
     * the current avatar of its first member's contact, which is null when the member list is
     * empty. Group and broadcast bubbles use their stored avatar.
     */
    public static String getBubbleAvatar(Bubble bubble) {
        String avatarUrl = null;
        if (bubble != null) {
            if (bubble.getType().equals(BubbleType.SINGLE)) {
                if (bubble.getParent() != null) {
                    avatarUrl = bubble.getAvatarUrl();
                } else {
                    BubbleMember contactBubbleMember = CollectionUtils.findFirst(bubble.getBubbleMemberList());
                    if (contactBubbleMember != null) {
                        avatarUrl = AvatarUtils.getCurrentAvatarUrl(contactBubbleMember.getContact());
                    }
                }
            } else {
                avatarUrl = bubble.getAvatarUrl();
            }
        }
        return avatarUrl;
    }

    public static List<Contact> getContacts(Bubble bubble) {
        List<Contact> contacts = new ArrayList<>();
        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            contacts.add(bubbleMember.getContact());
        }
        return contacts;
    }

    /**
     * Collects members of the bubble and of every child topic into a HashSet, so a contact in
     * several topics appears once, as far as Contact's equals and hashCode make them equal; the
     * returned order is not the member order.
     */
    public static List<Contact> getContactsWithChildren(Bubble bubble) {
        Set<Contact> contacts = new HashSet<>();

        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            contacts.add(bubbleMember.getContact());
        }

        for (Bubble child : bubble.getChildren()) {
            for (BubbleMember bubbleMember : child.getBubbleMemberList()) {
                contacts.add(bubbleMember.getContact());
            }
        }

        return new ArrayList<>(contacts);
    }

    /**
     * Each child's position is struck out of a fresh copy of the eight slots, the rest are
     * shuffled, and one is picked at random. The random index is lowered by one when above zero:
     * with three free slots nextInt yields 0, 1 or 2, which become 0, 0 or 1. When no slot is left
     * the result is 0.
     */
    public static int findFreePosition(Bubble bubble) {
        List<Bubble> children = bubble.getChildren();
        List<Integer> positionsCopy = new ArrayList<>();
        positionsCopy.addAll(positions);
        int index;

        for (Bubble child : children) {
            positionsCopy.remove(child.getPosition());
        }
        Collections.shuffle(positionsCopy);

        if (!positionsCopy.isEmpty()) {
            index = mRandom.nextInt(positionsCopy.size());
            if (index > 0) {
                index--;
            }
            return positionsCopy.get(index);
        } else {
            return 0;
        }
    }

    /**
     * Returns a value from 0 to 6; slot 7 of the positions list is not produced here.
     */
    static public int firstFreePosition() {
        return mRandom.nextInt(7);
    }

    /**
     * True only when the main bubble and every child topic are muted; a muted bubble with no
     * children counts as all muted.
     */
    public static boolean isMuteAll(Bubble bubble) {
        if (!bubble.getIsMuted()) {
            return false;
        }
        for (Bubble topic : bubble.getChildren()) {
            if (!topic.getIsMuted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null arguments are logged and answered with false. The first member whose contact id matches
     * decides the result, so a matching non-admin returns false without looking further.
     */
    public static boolean isAdminOf(Contact contact, Bubble bubble) {
        if (contact == null) {
            LogUtils.logDebugInfo("Error during call isAdminOf(Contact, Bubble) method. Contact is null");
            return false;
        }

        if (bubble == null) {
            LogUtils.logDebugInfo("Error during call isAdminOf(Contact, Bubble) method. Bubble is null");
            return false;
        }

        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            Contact tmpContact = bubbleMember.getContact();
            GroupRole role = bubbleMember.getRole();
            if (tmpContact.getId().equals(contact.getId())) {
                return role.equals(GroupRole.ADMIN);
            }
        }
        return false;
    }

    /**
     * For a single main bubble the name comes from its first member's contact. A phone-book
     * contact shows its name, else its nickname, else its formatted phone number; any other
     * contact shows its nickname when it has no phone number, else "~" before the formatted
     * number.
     */
    public static String getBubbleName(Bubble bubble) {
        String bubbleName = null;
        if (BubbleType.SINGLE.equals(bubble.getType())) {
            if (bubble.getParentId() == null) {
                BubbleMember contactBubbleMember = CollectionUtils.findFirst(bubble.getBubbleMemberList());
                Contact contact = contactBubbleMember.getContact();
                try {
                    if (contact.getIsInPhoneBook()) {
                        if (StringUtils.isNotBlank(contact.getName())) {
                            bubbleName = contact.getName();
                        } else if (StringUtils.isNotBlank(contact.getNickname())) {
                            bubbleName = contact.getNickname();
                        } else {
                            bubbleName = PhoneUtil.phoneFormat(contact.getPhoneNumber());
                        }
                    } else {
                        if (TextUtils.isEmpty(contact.getPhoneNumber())) {
                            bubbleName = contact.getNickname();
                        } else {
                            bubbleName = "~" + PhoneUtil.phoneFormat(contact.getPhoneNumber());
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logDebugInfo("getBubbleName", bubble, contactBubbleMember, contact);
                }
            } else {
                bubbleName = bubble.getName();
            }
        } else {
            bubbleName = bubble.getName();
        }
        // Covers blank contact data and blank group names alike, so callers never get null or an
        // empty name.
        if (StringUtils.isBlank(bubbleName)) {
            bubbleName = "...";
        }

        return bubbleName;
    }

    public static int getOnlineUsersCount(Bubble bubble) {
        if (bubble == null) {
            logger.debug("getOnlineUsersCount bubble is null");
            return 0;
        }

        int onlineUsersCount = 0;

        // The member list is reset before the loop, so the count comes from the list as it stands
        // after the reset rather than whatever list was read earlier.
        bubble.resetBubbleMemberList();
        for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
            Contact contact = bubbleMember.getContact();
            // Members without a contact are logged and skipped instead of counted.
            if (contact == null) {
                logger.debug("getOnlineUsersCount contact from bubble member is null, bubbleMember {}", bubbleMember);
                continue;
            }

            if (contact.getIsOnline()) {
                onlineUsersCount++;
            }
        }

        return onlineUsersCount;
    }

    /**
     * Single bubbles show the online status of their contact, taken from the parent for a topic so
     * every topic shows the same person as its main chat. Group and broadcast bubbles show the
     * last contribution time, followed by a colored online count only when at least one member is
     * online; other types get an empty string.
     */
    public static CharSequence getLastInfo(Context context, Bubble bubble) {
        switch (bubble.getType()) {
            case SINGLE:
                Contact contact = bubble.getParent() != null
                        ? extractSingleContact(bubble.getParent())
                        : extractSingleContact(bubble);
                return ContactsUtil.getUserOnlineStatus(contact);
            case GROUP:
            case BROADCAST:
                final String pattern = context.getString(R.string.pattern_last_contribution);
                String onlineUsers;
                int onlineUsersCount = getOnlineUsersCount(bubble);
                Long lastReceiveTime = bubble.getLastReceiveTime();
                Long lastSendTime = bubble.getLastSendTime();
                // Picks the later of the last received and last sent times; on a tie the send time
                // is taken, which is the same value.
                Long resultDateTime = lastReceiveTime <= lastSendTime
                        ? lastSendTime
                        : lastReceiveTime;
                final String lastContribution = MessageFormat.format(pattern, DateTimeUtils.getFormatInterval(new Date(resultDateTime)));
                if (onlineUsersCount == 0) {
                    return lastContribution;
                }

                onlineUsers = MessageFormat.format(context.getString(R.string.pattern_online_count), onlineUsersCount);
                Spannable info = StringUtils.getColoredText(onlineUsers, ContextCompat.getColor(context, R.color.contact_online));
                SpannableStringBuilder userStatusBuilder = new SpannableStringBuilder();
                userStatusBuilder.append(lastContribution).append(" ").append(info);
                return userStatusBuilder;
            default:
                return "";
        }
    }

    /**
     * Relies on a single bubble's first member being the other person; an empty member list throws
     * IndexOutOfBoundsException.
     */
    public static Contact extractSingleContact(Bubble bubble) {
        return bubble.getBubbleMemberList().get(0).getContact();
    }

    public static String getShortName(Bubble bubble) {
        String shortName = bubble.getShortName();
        // "&&" stands in for a missing short name, so getGroupStartPositions always has at least
        // one character to group by.
        return shortName == null ? "&&" : shortName;
    }

    /**
     * A null bubble hides the input. A single chat hides it when its contact is blocked or the
     * bubble was left; a group hides it when only one member remains or it was left. Broadcast and
     * any other type always keep the input.
     */
    public static boolean isNeedHideInputBubble(Bubble bubble) {
        if (bubble == null) {
            return true;
        }
        switch (bubble.getType()) {
            case SINGLE:
                return extractSingleContact(bubble) != null
                        && (extractSingleContact(bubble).getIsBlocked()
                        || bubble.getIsLeft());
            case GROUP:
                if (bubble.getBubbleMemberList().size() == 1) {
                    return true;
                }
                return bubble.getIsLeft();
            case BROADCAST:
            default:
                return false;
        }
    }

    /**
     * Builds a two-character uppercase short name not in otherShortNames. An empty name gives "00"
     * and a free name of one or two characters is returned as is. Otherwise the first letter is
     * paired with each later letter of the reordered string, then with the digits 1 to 9.
     */
    public static String generateShortName(String fullName, List<String> otherShortNames) {
        String newShortName = null;

        if (fullName == null) {
            return "";
        }

        fullName = fullName.toUpperCase();
        fullName = fullName.replaceAll("\\s+", " ").trim();
        int fullNameLen = fullName.length();

        // Whitespace runs were collapsed and trimmed first, so "   " counts as empty here; names
        // of up to two characters that are already taken fall through to the token path below.
        if ((fullNameLen == 0) && (!otherShortNames.contains(fullName))) {
            return "00";
        }

        if ((fullNameLen <= 2) && (!otherShortNames.contains(fullName))) {
            return fullName.toUpperCase();
        }


        StringTokenizer st = new StringTokenizer(fullName, " ");
        logger.debug("fullName = " + fullName);
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        // Initials go to the front, the remaining letters of each word follow them
        while (st.hasMoreElements()) {
            String token = (String) st.nextElement();
            // Tokens come from a string with single spaces and no ends to trim, so none is empty
            // and index 0 always exists.
            char firstSym = token.toCharArray()[0];
            stringBuilder.insert(index, String.valueOf(firstSym));
            stringBuilder.append(token.substring(1));
            index++;
        }

        // Example: "john  smith" becomes "JOHN SMITH", the loop builds "JSOHNMITH", and
        // firstLetter is "J".
        String stringLine = stringBuilder.toString().toUpperCase();
        String firstLetter = stringLine.substring(0, 1);
        logger.debug("stringLine  = " + stringLine);
        logger.debug("firstLetter = " + firstLetter);

        // Candidates follow the reordered string, so second initials are tried before other
        // letters: for "JSOHNMITH" the order is "JS", "JO", "JH" and so on. Example: a taken "AB"
        // reaches here as "AB" and, with "AB" the only candidate, moves on to the digits.
        for (int attempt = 1; attempt <= stringLine.length() - 1; attempt++) {
            String candidateName = firstLetter + stringLine.substring(attempt, attempt + 1);
            logger.debug("candidateName  = " + candidateName + " attempt = " + attempt);
            if (!otherShortNames.contains(candidateName)) {
                newShortName = candidateName;
                logger.debug("nameFound  = " + candidateName + " attempt = " + attempt);
                break;
            }
        }

        logger.debug("newShortName after all attempts = " + newShortName);

        // The digit fallback tries "J1" to "J9"; if all nine are taken the loop ends with "J9"
        // still assigned, and that value is returned.
        if (newShortName == null) {
            for (int index2 = 1; index2 < 10; index2++) {
                newShortName = firstLetter + index2;
                if (!otherShortNames.contains(newShortName)) {
                    logger.debug("nameFound  = " + newShortName + " index = " + index2);
                    break;
                }
            }
        }

        return newShortName;
    }

    /**
     * Any non-zero fix index counts as fixed, whatever its sign.
     */
    public static boolean isFixed(Bubble bubble) {
        return bubble.getFixIndex() != 0;
    }

    /**
     * Searches child topics only; membership in the main bubble itself is not checked here.
     */
    public static boolean contactIsMemberOfAnySubgroups(Contact contact, Bubble mainBubble) {
        for (Bubble topic : mainBubble.getChildren()) {
            if (contactIsMember(contact, topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the contact is missing from at least one child topic, and false when there
     * are no children or the contact is in all of them.
     */
    public static boolean contactIsNotMemberOfAnySubgroups(Contact contact, Bubble mainBubble) {
        for (Bubble topic : mainBubble.getChildren()) {
            if (!contactIsMember(contact, topic)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainBubble(Bubble bubble) {
        return bubble.getParent() == null;
    }

    /**
     * Null-safe on the bubble, its child list and the id; ids are compared with equals, so a boxed
     * Long matches by value.
     */
    public static boolean containsChild(Bubble mainBubble, Long childId) {
        if (mainBubble == null || mainBubble.getChildren() == null || childId == null) {
            return false;
        }
        for (Bubble bubble : mainBubble.getChildren()) {
            if (childId.equals(bubble.getId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGroupBubble(Bubble bubble) {
        return BubbleType.GROUP.equals(bubble.getType());
    }

    public static boolean isSingleBubble(Bubble bubble) {
        return BubbleType.SINGLE.equals(bubble.getType());
    }

    public static boolean isBroadcastBubble(Bubble bubble) {
        return BubbleType.BROADCAST.equals(bubble.getType());
    }

    /**
     * Single chats open the contact screen of their first member and do nothing with no members;
     * groups and broadcasts open their own screens by bubble id. Any other type starts nothing.
     */
    public static void showBubbleInfo(Bubble bubble, Context context) {
        switch (bubble.getType()) {
            case SINGLE:
                BubbleMember bubbleMember = CollectionUtils.findFirst(bubble.getBubbleMemberList());
                if (bubbleMember != null) {
                    context.startActivity(BaseContactInfoActivity.prepareFor(context, bubbleMember.getContactId()));
                }
                break;
            case GROUP:
                context.startActivity(BaseGroupInfoActivity.prepareFor(context, bubble.getId()));
                break;
            case BROADCAST:
                context.startActivity(BaseBroadcastActivity.prepareFor(context, bubble.getId()));
                break;
        }
    }

    /**
     * A topic is visible only when it is not hidden and has a position other than -1; the source
     * order is kept.
     */
    public static List<Bubble> getVisibleChildren(Bubble mainBubble) {
        List<Bubble> visibleTopics = new ArrayList<>();
        for (Bubble topic : mainBubble.getChildren()) {
            if (topic.getIsHidden()) {
                continue;
            }
            if (topic.getPosition() != -1) {
                visibleTopics.add(topic);
            }
        }
        return visibleTopics;
    }

    public static boolean isChildrenEmpty(Bubble bubble) {
        return bubble.getChildren() == null || bubble.getChildren().isEmpty();
    }

    /**
     * True when the member has no contact, is absent from the server list by jid, or is present
     * with a different role. Only the first entry with a matching jid is compared; a role mismatch
     * is logged before true is returned.
     */
    public static boolean isNotInOrDifferentRole(BubbleMember bubbleMember, List<GroupMemberInfo> groupMemberInfos) {
        if (bubbleMember.getContact() == null) {
            return true;
        }
        String jid = JidUtils.jidFrom(bubbleMember);
        for (GroupMemberInfo groupMemberInfo : groupMemberInfos) {
            if (jid.equals(groupMemberInfo.getJid())) {
                if (groupMemberInfo.getGroupRole().equals(bubbleMember.getRole())) {
                    return false;
                } else {
                    logger.debug("isNotInOrDifferentRole role different, jid {}, groupMemberInfo role {}, bubble member role {}",
                            groupMemberInfo.getJid(), groupMemberInfo.getGroupRole(), bubbleMember.getRole());
                }
                break;
            }
        }
        return true;

    }

    /**
     * True when no local member maps to the given jid; used with isNotInOrDifferentRole to set
     * local and server member lists against each other from both sides.
     */
    public static boolean isNotIn(GroupMemberInfo groupMemberInfo, List<BubbleMember> bubbleMembers) {
        String jid = groupMemberInfo.getJid();
        for (BubbleMember bubbleMember : bubbleMembers) {
            if (jid.equals(JidUtils.jidFrom(bubbleMember))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Climbs to the main bubble first, so a topic passed in is checked along with its main bubble
     * and every sibling topic.
     */
    public static boolean isMemberOfAllBubbles(Bubble bubble, Contact contact) {
        Bubble mainBubble = bubble.getParent() != null ? bubble.getParent() : bubble;

        List<Bubble> bubbles = new ArrayList<>();
        bubbles.add(mainBubble);
        bubbles.addAll(mainBubble.getChildren());

        for (Bubble tmpBubble : bubbles) {
            if (!BubbleUtils.contactIsMember(contact, tmpBubble)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bubble passed in is removed from the checked set, so for a topic the contact must be an
     * admin of the main bubble and every other topic, and for a main bubble with no children the
     * result is true.
     */
    public static boolean isAdminOfAllBubbles(Bubble bubble, Contact contact) {
        Bubble mainBubble = bubble.getParent() != null
                ? bubble.getParent()
                : bubble;

        List<Bubble> bubbles = new ArrayList<>();
        bubbles.add(mainBubble);
        bubbles.addAll(mainBubble.getChildren());
        bubbles.remove(bubble);

        for (Bubble tmpBubble : bubbles) {
            // A bubble where the contact is not a member at all fails the check the same way as a
            // non-admin role.
            BubbleMember bubbleMember = findBubbleMember(contact, tmpBubble);
            if(bubbleMember == null) {
                return false;
            }
            if (!BubbleUtils.isAdminOrOwnerPermission(bubbleMember.getRole())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the name, avatar URL, creator jid and creation time only; members and other settings
     * are not carried over.
     */
    public static GroupDesc buildGroupDescForBubble(Bubble bubble) {
        GroupDesc groupDesc = new GroupDesc();
        groupDesc.setName(bubble.getName());
        groupDesc.setAvatarUrl(bubble.getAvatarUrl());
        groupDesc.setJidCreator(bubble.getJidCreator());
        groupDesc.setCreated(bubble.getCreated());

        return groupDesc;
    }

    /**
     * A null list gives false. Otherwise the member is external when no entry in the list shares
     * its contact id.
     */
    public static boolean isExternal(BubbleMember bubbleMember, List<BubbleMember> bubbleMembers) {
        if (bubbleMembers != null) {
            Long memberIdOfBubbleMember = bubbleMember.getContactId();

            for (BubbleMember tempMember : bubbleMembers) {
                if (tempMember.getContactId().equals(memberIdOfBubbleMember)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Maps each list index where the first letter changes from the previous bubble to that letter,
     * so a letter can appear more than once. Example: letters A, A, B, A give {0: A, 2: B, 3: A}.
     * lastLetter starts null, so index 0 is always an entry.
     */
    public static Map<Integer, String> getGroupStartPositionsSimp(List<Bubble> bubbleList) {
        Map<Integer, String> positions = new LinkedHashMap<>();
        String lastLetter = null;
        for (int i = 0; i < bubbleList.size(); i++) {
            Bubble bubble = bubbleList.get(i);
            String currentLetter = ContactsUtil.extractFirstLetter(bubble);
            if (!currentLetter.equals(lastLetter)) {
                positions.put(i, currentLetter);
            }
            lastLetter = currentLetter;
        }
        return positions;
    }

    /**
     * Groups by the first character of the short name, looking only at main bubbles, and records
     * each letter once at its first index. Example: main short names "AB", "AC", "BX", "AZ" give
     * {0: A, 2: B}; the later "A" is dropped because the map already holds it.
     */
    public static Map<Integer, String> getGroupStartPositions(List<Bubble> bubbleList) {
        Map<Integer, String> positions = new LinkedHashMap<>();
        String lastLetter = null;
        for (int i = 0; i < bubbleList.size(); i++) {
            Bubble bubble = bubbleList.get(i);
            String shortName = getShortName(bubble);
            // An empty short name yields an empty letter, which still forms its own group.
            String letter = shortName.length() > 0 ? String.valueOf(shortName.charAt(0)) : shortName;
            // Topics are skipped and do not update lastLetter, so a run of topics between two main
            // bubbles with the same letter does not split the group.
            if (!letter.equals(lastLetter) && bubble.getParentId() == null) {
                boolean letterFound = false;
                for (Integer index : positions.keySet()) {
                    String shortNameTemp = positions.get(index);
                    if (shortNameTemp.equals(letter)) {
                        letterFound = true;
                        break;
                    }
                }
                if (!letterFound) {
                    positions.put(i, letter);
                }
                lastLetter = letter;
            }
        }
        return positions;
    }

    /**
     * Asks the launcher for a home screen shortcut that starts QuickChatActivity with the bubble
     * id in "bubble_id_to_open", named after the bubble and drawn by BubbleCircleView at size 300.
     * The request is a broadcast with no reply, so the toast is shown whether or not a shortcut
     * was added.
     */
    public static void addLink(Bubble bubble) {
        Context context = BriviRioApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, QuickChatActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("bubble_id_to_open", bubble.getId());
        Bitmap bitmap = BubbleCircleView.createShortcut(bubble, 300, context);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, bubble.getName());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);

        Toast.makeText(context, R.string.bubble_chat_link, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends removal requests for two shortcut targets, SplashActivity and QuickChatActivity, each
     * with the same action and "bubble_id_to_open" extra, so a shortcut built with either target
     * can be matched.
     */
    public static void deleteLink(Bubble bubble) {
        Context context = BriviRioApplication.getInstance().getApplicationContext();
        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.setAction(Intent.ACTION_MAIN);
        splashIntent.putExtra("bubble_id_to_open", bubble.getId());
        Intent quickChatIntent = new Intent(context, QuickChatActivity.class);
        quickChatIntent.setAction(Intent.ACTION_MAIN);
        quickChatIntent.putExtra("bubble_id_to_open", bubble.getId());
        deleteLink(splashIntent, bubble);
        deleteLink(quickChatIntent, bubble);
    }

    /**
     * The removal request carries the target intent and the bubble's current name; if the bubble
     * was renamed after the shortcut was made, the name differs from the one addLink sent.
     */
    public static void deleteLink(Intent shortcutIntent, Bubble bubble) {
        Context context = BriviRioApplication.getInstance().getApplicationContext();
        Intent removeIntent = new Intent();
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, bubble.getName());
        removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(removeIntent);
    }
}
