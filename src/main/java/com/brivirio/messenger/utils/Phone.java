/*
 * An immutable pair of country calling code and national number that can be serialized.
 */
package com.brivirio.messenger.utils;

import java.io.Serializable;

/**
 * A phone number split into the country calling code and the national number, both as digits
 * without '+', for example "44" and "7911123456".
 */
public class Phone implements Serializable {

    private final String mCountryCode;
    private final String mNumber;

    public Phone(String countryCode, String number) {
        mCountryCode = countryCode;
        mNumber = number;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public String toString() {
        // For example, "44" and "7911123456" give "+44 7911123456".
        return "+" + mCountryCode + " " + mNumber;
    }
}
