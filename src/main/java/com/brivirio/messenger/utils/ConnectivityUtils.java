/*
 * Decides whether the active network is fast enough, from the network type and, for mobile data,
 * its subtype. isConnectedFast fetches the active network info and passes its type and subtype to
 * isConnectionFast.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state checks.
 */
public class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service isn't available or no network is active;
        // isConnectedFast then returns false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when connected over Wi-Fi, Ethernet, or a mobile network of 3G speed or better; false
     * when offline or on 2G (GPRS, EDGE, CDMA, 1xRTT, iDEN).
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    private static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }
        // Any other transport, such as Bluetooth or VPN, counts as slow.
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // An unknown mobile subtype is treated as slow too.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                // Every other mobile subtype counts as fast, including any not listed here.
                return true;
        }
    }
}
