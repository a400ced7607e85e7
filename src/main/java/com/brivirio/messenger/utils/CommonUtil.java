/*
 * Shows toasts built from string resources. The two named messages forward to showMessage. It
 * picks the application context and either shows the toast at once on the main thread or posts it
 * there.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brivirio.messenger.R;

/**
 * Short user messages shown as toasts. They may be called from any thread: off the main thread
 * the toast is posted to the main looper.
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * Tells the user that the action needs an internet connection.
     */
    public static void showNeedInternet(Context context) {
        showMessage(context, R.string.no_internet_check_your_connection);
    }

    /**
     * Tells the user that the feature is not available.
     */
    public static void showNotAvailable(Context context) {
        showMessage(context, R.string.not_available);
    }

    /**
     * Shows the string resource as a short toast. A null context shows nothing.
     */
    public static void showMessage(Context context, final int messageResId) {
        if (context == null) {
            return;
        }
        // The application context keeps the toast from holding on to an Activity. The given
        // context is the fallback when none is returned.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // On a thread without a looper, myLooper is null, so that case also takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, messageResId, Toast.LENGTH_SHORT).show();
        } else {
            // A new Handler on the main looper is made per call. The toast then appears
            // asynchronously, after this method has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, messageResId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
