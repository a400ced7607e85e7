/*
 * Builds and takes apart chat address strings with plain splitting and index searches. A main
 * address has no underscore, while a sub-address inserts "_<id>" before the "@". The methods
 * convert between the two forms, strip the resource after "/", and derive member addresses from
 * contacts.
 */
package com.brivirio.messenger.utils;

import androidx.annotation.Nullable;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helpers for JIDs of the form local@domain/resource, with messenger.example and pubsub.messenger.example as
 * fixed domains.
 */
public final class JidUtils {
    private JidUtils() {
    }

    @Nullable
    public static String getUid(Bubble bubble) {
        String jid = bubble.getJid();
        if(jid == null) return null;
        return getUid(jid);
    }

    @Nullable
    public static String getUid(String jid) {
        String[] split = jid.split("@");
        return split.length > 0 ? split[0] : null;
    }

    @Nullable
    public static String getBar(String jid) {
        String[] split = jid.split("/");
        return split.length > 0 ? split[0] : null;
    }

    public static String jidFrom(Contact contact) {
        return contact.getUserHash() + "@messenger.example";
    }

    public static String jidFrom(BubbleMember member) {
        return jidFrom(member.getContact());
    }

    /**
     * jid must contain "@", otherwise substring(0, -1) throws; for example, "room@host" gives
     * "room".
     */
    public static String jidMainFrom(String bubbleId) {
        return bubbleId.substring(0, bubbleId.indexOf("@"));
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }

    public static String findMain(String jid) {
        int start;

        start = jid.indexOf("_");

        if(start != -1 ) {
            return jid.substring(0, start) + "@pubsub.messenger.example";
        }
        return null;
    }

    public static String jidGroup(String jid) {
        String[] split = jid.split("/");
        return split.length > 0 ? split[0] : jid;
    }

    public static String jidMember(String jid) {
        String[] split = jid.split("/");
        return split.length > 1 ? split[1] + "@messenger.example" : jid;
    }

    public static String jidMemberWithoutDomain(String jid) {
        String[] split = jid.split("/");
        return split.length > 1 ? split[1] : jid;
    }

    public static String idFromSingleJid(String jidFrom) {
        int start, end;
        start = jidFrom.indexOf("_");
        end = jidFrom.indexOf("@");

        if(start != -1) {
            return jidFrom.substring(start + 1, end);
        }
        return null;
    }

    public static String singleJidWithoutId(String jidFrom) {
        int start = jidFrom.indexOf("_");

        if(start != -1) {
            return jidFrom.substring(0, start) + "@messenger.example";
        }
        return null;
    }

    public static String singleSubJid(String jid, String id) {
        return jidMainFrom(jid) + "_" + id + "@messenger.example";
    }

    /**
     * An underscore anywhere in the string, domain included, marks the jid as a sub-address.
     */
    public static boolean isMainGroupJid(String jid) {
        return !jid.contains("_");
    }

    public static List<String> getJids(List<Contact> contacts) {
        List<String> res = new ArrayList<>();

        for (Contact c : contacts) {
            res.add(jidFrom(c));
        }

        return res;
    }
}
