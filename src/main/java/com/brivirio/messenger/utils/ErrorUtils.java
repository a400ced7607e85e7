/*
 * Turns a Throwable into a user-facing message. Network I/O failures become the no-connection
 * string, and server FacadeExceptions become their message followed by translated error codes.
 * Null or any other kind of Throwable gives an empty string.
 */
package com.brivirio.messenger.utils;

import android.content.Context;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.ErrorDescription;
import com.brivirio.messenger.common.server.facade.FacadeException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

public class ErrorUtils {

    private static final String WRONG_ACCESS_REGISTRATION = "WRONG_ACCESS_REGISTRATION";
    private static final String WRONG_ACCESS_MAX_ATTEMPTS = "WRONG_ACCESS_MAX_ATTEMPTS";
    private static final String WRONG_REG_CODE = "WRONG_REG_CODE";

    public static String parseErrors(Context context, Throwable t) {
        if (t == null) return "";

        StringBuilder sb = new StringBuilder();

        // UnknownHostException is itself an IOException, so both branches produce the same text.
        if (t instanceof UnknownHostException) {
            sb.append(context.getString(R.string.no_internet_check_your_connection));
        } else if(t instanceof IOException){
            sb.append(context.getString(R.string.no_internet_check_your_connection));
        } else if (t instanceof FacadeException) {
            FacadeException fe = (FacadeException)t;
            sb.append(fe.getMessage());

            List<ErrorDescription> list = fe.getErrors();

            // With no error descriptions the result is just the exception message, with no
            // trailing colon.
            if (list == null || list.isEmpty()) return sb.toString();

            sb.append(": ");

            // Known codes are appended back to back with no separator and unknown codes are
            // skipped. For example, codes [WRONG_REG_CODE, OTHER] give the message + ": " + the
            // invalid-SMS-code string, while a list of only unknown codes leaves the text ending
            // in ": ".
            for (ErrorDescription ed : list) {
                if (WRONG_ACCESS_REGISTRATION.equals(ed.getMessage())) {
                    sb.append(context.getString(R.string.error_wrong_access_registration));
                } else if (WRONG_ACCESS_MAX_ATTEMPTS.equals(ed.getMessage())) {
                    sb.append(context.getString(R.string.error_wrong_access_max_attempts));
                } else if (WRONG_REG_CODE.equals((ed.getMessage()))) {
                    sb.append(context.getString(R.string.singin_sms_invalid));
                }
            }
        }

        return sb.toString();
    }
}
