package com.brivirio.messenger.utils;

import androidx.annotation.NonNull;

import com.brivirio.messenger.core.XmppClient;
import com.brivirio.messenger.core.extension.TimestampExtension;

import java.util.Date;

import org.jivesoftware.smack.packet.Stanza;

public final class XmppUtils {

    private XmppUtils() {}

    /**
     * Extracts the date from the TimestampExtension of the given stanza.
     * If the stanza does not contain a TimestampExtension, returns the local device time.
     * @param stanza The stanza.
     * @return Server or local time.
     */
    @NonNull
    public static Date getDate(Stanza stanza) {

        final TimestampExtension extension = TimestampExtension.from(stanza);

        if (extension != null) {
            // The value is divided by 1000 to get milliseconds, so it is in microseconds:
            // 1,700,000,000,000,000 becomes 1,700,000,000,000 ms.
            return new Date(extension.getLongValue()/1000);
        } else {
            return new Date();
        }

    }

    public static Date generateDateWithServerOffset(){
        Date defaultDate = new Date();

        // Zero skips the addition; the result would be the same.
        if(XmppClient.timeOffsetMs == 0){
            return defaultDate;
        }

        // The offset is added to device time: 1000 ms with an offset of 250 gives 1250.
        return new Date(defaultDate.getTime() + XmppClient.timeOffsetMs);
    }

}
