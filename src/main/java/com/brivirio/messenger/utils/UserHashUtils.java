/*
 * Reads a contact's user hash and builds its JID by appending a fixed domain. The Bubble overloads
 * first check through PredicateUtils that the bubble is a single chat, then delegate with its one
 * contact.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;

public final class UserHashUtils {

    private UserHashUtils(){}

    public static String getUserHashFrom(Bubble singleBubble) {
        PredicateUtils.checkPredicate("Bubble should be single chat", BubbleUtils.isSingleBubble(singleBubble));
        return getUserHashFrom(BubbleUtils.extractSingleContact(singleBubble));
    }

    public static String getUserHashJidFrom(Bubble singleBubble) {
        PredicateUtils.checkPredicate("Bubble should be single chat", BubbleUtils.isSingleBubble(singleBubble));
        return getUserHashJidFrom(BubbleUtils.extractSingleContact(singleBubble));
    }

    public static String getUserHashFrom(Contact singleContact) {
        return singleContact.getUserHash();
    }

    public static String getUserHashJidFrom(Contact singleContact) {
        // Plain concatenation, so a null hash would appear as the text "null" before the domain.
        return (getUserHashFrom(singleContact) + "@messenger.example");
    }

}
