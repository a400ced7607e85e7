/*
 * Builds one-line, space-separated debug text for a Bubble or a Contact through MessageFormat, and
 * returns a fixed message instead when the object is null. MessageFormat applies locale number
 * formatting to numeric arguments, so large numbers may print with grouping separators.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;

import java.text.MessageFormat;

public final class PrintUtils {

    public static String formatString(Bubble bubble) {
        if (bubble != null) {
            return MessageFormat.format("{0} {1} {2} {3}", bubble.getId(), bubble.getName(), bubble.getType(), bubble.getJid());
        }
        return "Bubble is null";
    }

    public static String formatString(Contact contact) {
        if (contact != null) {
            return MessageFormat.format("{0} {1} {2} {3} isMe {4}", contact.getId(), contact.getName(), contact.getPhoneNumber(), contact.getUserHash(), contact.getIsMe());
        }
        return "Contact is null";
    }

}
