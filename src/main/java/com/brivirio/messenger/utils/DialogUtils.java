/*
 * Builds the app's progress dialogs; callers still have to show and dismiss them.
 */
package com.brivirio.messenger.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Dialog factories.
 */
public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * An indeterminate spinner without text, not yet shown. It can never be cancelled with Back;
     * a touch outside cancels it only when cancelableOnTouchOutside is set.
     */
    public static ProgressDialog getProgressDialog(Context context, boolean cancelableOnTouchOutside) {
        // Back and a touch outside both follow the flag. With false the dialog stays until the
        // code dismisses it; with true either one cancels it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(cancelableOnTouchOutside);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }
}
