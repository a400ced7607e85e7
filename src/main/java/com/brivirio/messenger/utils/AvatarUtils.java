/*
 * Builds avatar galleries for the own profile and for contacts, and picks the avatar shown at the
 * current moment. Both getAvatars overloads go through buildGallery. It puts a synthetic main
 * entry first, then appends the extras that are not flagged main and have a non-blank URL. Contact
 * extras come from a JSON string decoded with the shared Moshi mapper. getCurrentAvatarUrl and
 * isAllowAddMoreAvatars both work on that filtered gallery, so an extra flagged main or with a
 * blank URL is never counted or shown. No state is kept between calls.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.module.profile.ProfileAvatar;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Avatar galleries of the own profile and of contacts. A gallery is the main avatar (avatarUrl)
 * followed by the extra avatars. With a rotation period (in seconds) and a start time set, the
 * shown avatar moves one step through the gallery per period, starting with the main one.
 */
public class AvatarUtils {

    /**
     * Most avatars a gallery may hold, the main one included.
     */
    public static final int MAX_AVATARS = 10;

    /**
     * UUID given to the synthetic main entry; it is not read back anywhere here.
     */
    private static final String MAIN_AVATAR_UUID = "main";
    private static final Logger logger = LoggerProvider.getLogger(AvatarUtils.class);

    private AvatarUtils() {
    }

    /**
     * The gallery of the own profile: the main avatar first (flagged main), when set, then the
     * extra avatars. Returns a new list; changing it does not change the profile.
     */
    public static List<ProfileAvatar> getAvatars(Profile profile) {
        if (profile == null) {
            return new ArrayList<>();
        }
        return buildGallery(profile.getAvatarUrl(), profile.getProfileAvatars());
    }

    /**
     * The gallery of a contact, from its avatar URL and the JSON list read from its vCard. A list
     * that can't be decoded counts as empty.
     */
    public static List<ProfileAvatar> getAvatars(Contact contact) {
        if (contact == null) {
            return new ArrayList<>();
        }
        // decodeAvatarList yields null for a blank or undecodable string, and buildGallery treats
        // that as no extras.
        return buildGallery(contact.getAvatarUrl(), decodeAvatarList(contact.getAvatarsList()));
    }

    /**
     * A new list without the entries flagged main; null gives an empty list.
     */
    public static List<ProfileAvatar> getAvatarsWithoutMain(List<ProfileAvatar> avatars) {
        List<ProfileAvatar> result = new ArrayList<>();
        if (avatars != null) {
            for (ProfileAvatar avatar : avatars) {
                // Null entries, which decoded JSON can contain, are dropped here too.
                if (avatar != null && !avatar.isMain()) {
                    result.add(avatar);
                }
            }
        }
        return result;
    }

    /**
     * Removes the first entry with the given URL from the list and returns it, or null when no
     * entry has that URL.
     */
    public static ProfileAvatar removeFromProfileAvatarList(List<ProfileAvatar> avatars, String url) {
        if (avatars == null) {
            return null;
        }
        // The list is changed in place, so it must support removal through its iterator.
        Iterator<ProfileAvatar> iterator = avatars.iterator();
        while (iterator.hasNext()) {
            ProfileAvatar avatar = iterator.next();
            // A null url matches an entry whose URL is also null. Only the first match is removed;
            // later duplicates stay.
            if (avatar != null && (url == null ? avatar.getAvatarUrl() == null : url.equals(avatar.getAvatarUrl()))) {
                iterator.remove();
                return avatar;
            }
        }
        return null;
    }

    /**
     * True while the profile's gallery holds fewer than MAX_AVATARS avatars.
     */
    public static boolean isAllowAddMoreAvatars(Profile profile) {
        // Counts only the filtered gallery. Extras with blank URLs or flagged main don't use a
        // slot, while a set main avatar takes one.
        return getAvatars(profile).size() < MAX_AVATARS;
    }

    /**
     * The avatar the profile shows now, or null when it has none.
     */
    public static String getCurrentAvatarUrl(Profile profile) {
        if (profile == null) {
            return null;
        }
        return getCurrentAvatarUrl(getAvatars(profile), profile.getAvatarUrl(),
                profile.getRotationPeriod(), profile.getRotationStart());
    }

    /**
     * The avatar the contact shows now, or null when it has none.
     */
    public static String getCurrentAvatarUrl(Contact contact) {
        if (contact == null) {
            return null;
        }
        Long period = contact.getAvatarRotationPeriod();
        // A contact without a stored period gets 0, which turns rotation off.
        return getCurrentAvatarUrl(getAvatars(contact), contact.getAvatarUrl(),
                period == null ? 0 : period, contact.getAvatarRotationStart());
    }

    /**
     * Without rotation (no period, no start, or fewer than two avatars) this is the main avatar,
     * or the first extra one when no main avatar is set. Otherwise it is entry
     * (elapsed seconds / period) mod size. Example: 3 avatars, a period of 3600 and a start 2.5
     * hours ago give the third one.
     */
    private static String getCurrentAvatarUrl(List<ProfileAvatar> gallery, String mainUrl, long periodSeconds, Date start) {
        // The gallery can only be empty when mainUrl was blank, since buildGallery adds any
        // non-blank main URL. The check then keeps the result null rather than a blank string.
        if (gallery.isEmpty()) {
            return StringUtils.isNotBlank(mainUrl) ? mainUrl : null;
        }
        if (periodSeconds <= 0 || start == null || gallery.size() < 2) {
            // Entry 0 is the main avatar when one is set, otherwise the first extra.
            return gallery.get(0).getAvatarUrl();
        }
        // A start in the future is clamped to 0 elapsed seconds, so the index stays non-negative
        // and entry 0 is shown. Integer division drops partial seconds.
        long elapsedSeconds = Math.max(0, (System.currentTimeMillis() - start.getTime()) / 1000);
        // The modulo keeps the index below size, so the cast to int can't overflow. After size
        // periods the cycle starts over with the main avatar.
        int index = (int) ((elapsedSeconds / periodSeconds) % gallery.size());
        return gallery.get(index).getAvatarUrl();
    }

    private static List<ProfileAvatar> buildGallery(String mainUrl, List<ProfileAvatar> extra) {
        List<ProfileAvatar> result = new ArrayList<>();
        // The main entry is created flagged main so that getAvatarsWithoutMain can strip it again
        // later. A stored extra flagged main is dropped below rather than duplicated.
        if (StringUtils.isNotBlank(mainUrl)) {
            result.add(new ProfileAvatar(MAIN_AVATAR_UUID, mainUrl, true));
        }
        for (ProfileAvatar avatar : getAvatarsWithoutMain(extra)) {
            if (StringUtils.isNotBlank(avatar.getAvatarUrl())) {
                result.add(avatar);
            }
        }
        return result;
    }

    private static List<ProfileAvatar> decodeAvatarList(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            // The parameterized type makes Moshi decode a JSON array into a List of ProfileAvatar.
            Type type = Types.newParameterizedType(List.class, ProfileAvatar.class);
            JsonAdapter<List<ProfileAvatar>> adapter = MapperProvider.getMapper().adapter(type);
            return adapter.fromJson(json);
        } catch (Exception e) {
            logger.error("Error while decode avatars list {}", json, e);
            return null;
        }
    }
}
