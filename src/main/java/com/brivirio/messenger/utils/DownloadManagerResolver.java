/*
 * Checks through PackageManager whether the system downloads provider is enabled. When it is not,
 * shows a dialog whose positive button opens that package's settings page. resolve is meant to be
 * called with an Activity before a download is queued. It returns at once and does not wait for
 * the user's choice, so the caller should drop the download when it gets false.
 */
package com.brivirio.messenger.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.brivirio.messenger.R;

/**
 * Checks that the system download manager can be used. Users can disable the Download Manager
 * app, and DownloadManager.enqueue then fails.
 */
public class DownloadManagerResolver {

    /**
     * Package whose enabled state is read and whose details page is opened; both steps use this
     * one name.
     */
    private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";

    private DownloadManagerResolver() {
    }

    /**
     * True when the download manager is enabled (or its state can't be read). Otherwise shows a
     * dialog that leads to the app's system settings page, where it can be enabled, and returns
     * false. context must be an Activity for the dialog.
     */
    public static boolean resolve(final Context context) {
        if (isDownloadManagerAvailable(context)) {
            return true;
        }
        // The dialog is shown and false is returned right away; a later tap on the settings button
        // does not retry the download.
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_media_download)
                .setMessage(R.string.not_available)
                .setPositiveButton(R.string.title_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableDownloadManager(dialog, context);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
        return false;
    }

    private static boolean isDownloadManagerAvailable(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE_NAME);
            // Only the three disabled states count as unavailable; ENABLED and DEFAULT both give
            // true.
            return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
        } catch (IllegalArgumentException e) {
            // The package does not exist under this name on the device.
            return true;
        }
    }

    /**
     * Opens the download manager's details page, or the list of all apps when that page is
     * missing.
     */
    private static void enableDownloadManager(DialogInterface dialog, Context context) {
        // The dialog is closed before leaving for settings, so it is gone when the user comes
        // back.
        dialog.dismiss();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE_NAME));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }
}
