/*
 * Guesses the user's country from the SIM or the mobile network and maps it to an index in the
 * countries_numbers resource array. Entries in country_codes take the form "number,ISO" and link a
 * two-letter ISO code to a dialing number. That number is then matched against countries_numbers
 * entries with "+" removed.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brivirio.messenger.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocationUtil {

    /**
     * Prefers the SIM's ISO code, then the network's code on non-CDMA phones, lowercasing either
     * one. Any exception, including one from a missing TelephonyManager, gives null.
     */
    public static String getUserCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Map.Entry<String, String> getCurrentCountryData(Context context) {
        String code = getUserCountry(context);
        Map<String, String> countryCodeWithCountryName  = getCountryMap(context);
        if (TextUtils.isEmpty(code)) {
            return null;
        } else {
            for (Map.Entry<String, String> entry: countryCodeWithCountryName.entrySet()) {
                // Keys keep their resource case, so they are lowercased before being compared with
                // the already lowercased code.
                if (entry.getKey().toLowerCase().equals(code)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * For example, an entry "44,GB" and SIM code "gb" select the value "44", which matches "+44"
     * in countries_numbers and returns its index; the result is 0 when nothing matches.
     */
    public static int getCurrentCountryPosition(Context context) {
        final Map.Entry<String, String> currentCountryData = getCurrentCountryData(context);
        if (currentCountryData == null) {
            return 0;
        }

        final String[] stringArray = context.getResources().getStringArray(R.array.countries_numbers);
      for (int i = 0; i < stringArray.length; i++) {
          if (stringArray[i].replace("+", "").equals(currentCountryData.getValue())) {
              return i;
          }
      }
      return 0;
    }

    public static int findCountryPositionByNumber(String countryNumber, Context context) {
        final String[] stringArray = context.getResources().getStringArray(R.array.countries_numbers);
        for (int i = 0; i < stringArray.length; i++) {
            if (stringArray[i].replace("+", "").equals(countryNumber)) {
                return i;
            }
        }

        // Unlike getCurrentCountryPosition, a miss here returns -1 rather than 0.
        return -1;
    }

    public static Map<String, String> getCountryMap(Context context) {
        Map<String, String> countryCodeCountryName = new HashMap<>();
        final String[] stringArray = context.getResources().getStringArray(R.array.country_codes);
        for (int i = 0; i < stringArray.length; i++) {
            // Each entry needs at least one comma, or split[1] throws; when a code repeats, the
            // last entry's value is kept.
            final String[] split = stringArray[i].split(",");
            countryCodeCountryName.put(split[1], split[0]);
        }

        return countryCodeCountryName;
    }

    public static String getCountryNumber(int selectedItem, Context context) {
        final String[] stringArray = context.getResources().getStringArray(R.array.countries_numbers);
        // selectedItem must be a valid index; every "+" is stripped, so "+44" gives "44".
        return stringArray[selectedItem].replace("+", "");
    }
}
