/*
 * Moshi adapter that writes a Date as a string of its epoch milliseconds and reads such a string
 * back. For example, a Date at 1500 ms becomes "1500".
 */
package com.brivirio.messenger.common.local;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.ToJson;

import java.util.Date;

public class DateAdapter {
    @ToJson
    String toJson(Date input) {
        return String.valueOf(input.getTime());
    }

    @FromJson
    Date fromJson(String input) {
        try {
            final Long value = Long.valueOf(input);
            return new Date(value);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "12.5" or "abc", and also a null string, is turned into a
            // JsonDataException, so Moshi reports it as bad data.
            throw new JsonDataException("unknown date: " + input);
        }
    }
}
