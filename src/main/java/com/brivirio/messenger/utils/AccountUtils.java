package com.brivirio.messenger.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brivirio.messenger.LoggerProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Reads the device owner's phone number for the sign-in form.
 */
public class AccountUtils {

    private static final Logger logger = LoggerProvider.getLogger(AccountUtils.class);

    private AccountUtils() {
    }

    /**
     * The own number, from the SIM (line 1 number) or else from the first device account whose
     * name is a valid phone number. Numbers without a '+' are read in the SIM's country. Returns
     * null when no valid number is found or the READ_PHONE_STATE / GET_ACCOUNTS permissions are
     * missing.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static Phone getPhoneNumber(Context context) {
        String region = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (telephonyManager != null) {
                String simCountry = telephonyManager.getSimCountryIso();
                if (!TextUtils.isEmpty(simCountry)) {
                    region = simCountry.toUpperCase(Locale.US);
                }
                Phone phone = parse(telephonyManager.getLine1Number(), region);
                if (phone != null) {
                    return phone;
                }
            }
        } catch (SecurityException e) {
            logger.debug("no permission to read the line number", e);
        }

        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                Phone phone = parse(account.name, region);
                if (phone != null) {
                    return phone;
                }
            }
        } catch (SecurityException e) {
            logger.debug("no permission to read accounts", e);
        }
        return null;
    }

    private static Phone parse(String number, String region) {
        if (TextUtils.isEmpty(number) || (region == null && !number.startsWith("+"))) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, region);
            if (!util.isValidNumber(parsed)) {
                return null;
            }
            return new Phone(String.valueOf(parsed.getCountryCode()), util.getNationalSignificantNumber(parsed));
        } catch (NumberParseException e) {
            return null;
        }
    }
}
