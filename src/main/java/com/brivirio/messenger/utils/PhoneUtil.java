/*
 * Normalizes phone number strings with libphonenumber. Most paths add a leading plus when it is
 * missing and parse with no default region, so the country code has to come from the digits
 * themselves. phoneFormat and phoneFormatConsiderFormat return display text for valid numbers and
 * hand back the input otherwise. proceedPhoneWithRegion produces digits-only E.164 text, and
 * getCountryCode extracts just the calling code.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.LoggerProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.slf4j.Logger;

public final class PhoneUtil {
    private static final Logger logger = LoggerProvider.getLogger(PhoneUtil.class.getSimpleName());

    private PhoneUtil() { }

    /**
     * Null yields null. Otherwise the plus-prefixed text is parsed: a valid number comes back in
     * international format, so 14155552671 becomes +1 415-555-2671, while an invalid or unparsable
     * one is returned with the added plus rather than as given.
     */
    public static String phoneFormat(String number) {
        if (number == null) {
            return null;
        }
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        if (!number.startsWith("+")) {
            number = "+" + number;
        }
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(number, null);
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                PhoneNumberUtil.PhoneNumberFormat format = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
                String formatedNumber = phoneNumberUtil.format(phoneNumber, format);
                return formatedNumber;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Unlike phoneFormat, this method has no null check, so a null number throws
     * NullPointerException at startsWith.
     */
    public static String phoneFormatConsiderFormat(String number) {
        PhoneNumberUtil.PhoneNumberFormat format = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;

        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if (!number.startsWith("+")) {
            // A leading zero is taken as national notation: the plus is not added and the output
            // format switches to NATIONAL.
            if (number.startsWith("0")) {
                format = PhoneNumberUtil.PhoneNumberFormat.NATIONAL;
            }
            else {
               number = "+" + number;
            }
        }
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(number, null);
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {

                String formatedNumber = phoneNumberUtil.format(phoneNumber, format);
                return formatedNumber;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return number;
    }

    public static String proceedPhoneWithRegion(String phoneString, String regionCode) throws NumberParseException {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        PhoneNumberUtil.PhoneNumberFormat format = PhoneNumberUtil.PhoneNumberFormat.E164;

        if (StringUtils.isBlank(phoneString)) {
            return null;
        }

        // With a plus the region is ignored. A valid number such as +1 (415) 555-2671 becomes
        // 14155552671, and an invalid one is simply stripped to its digits.
        if(phoneString.startsWith("+")){
            try{
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(phoneString, null);

                if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                    String formatednumber = phoneNumberUtil.format(phoneNumber, format);
                    return formatednumber.replace("+","");
                } else {
                    return phoneString.replaceAll("[^0-9]", "");
                }
            } catch (Exception e){
                throw e;
            }
        } else {
                // Without a plus, regionCode supplies the country, so 4155552671 with US gives
                // 14155552671. No validity check is made on this path, and a parse failure
                // propagates as NumberParseException.
                Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneString, regionCode);
                return phoneNumberUtil.format(number, format).replace("+","");
        }
    }

    /**
     * Returns the calling code as text, so 447700900123 gives 44, or an empty string if parsing
     * fails. A null argument throws NullPointerException.
     */
    public static String getCountryCode(String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String number;

        if (!phoneNumber.startsWith("+")) {
            number = "+" + phoneNumber;
        } else {
            number = phoneNumber;
        }

        try {
            Phonenumber.PhoneNumber phone =
                    phoneNumberUtil.parseAndKeepRawInput(number, null);
            String countryCode = String.valueOf(phone.getCountryCode());
            return countryCode;
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return "";
    }
}
