package com.brivirio.messenger.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Android platform helpers: version checks, sizes, keyboard, orientation, intents and the
 * account that the contacts sync adapter works with.
 */
public class AndroidUtil {

    /**
     * Type of the app's own account. Contacts written by ContactsSyncAdapterService carry it, and
     * the account authenticator must declare the same type.
     */
    public static final String ACCOUNT_TYPE = "com.brivirio.messenger.account";

    /**
     * Request code of the Play Services error dialog shown by checkPlayServices.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final Logger logger = LoggerProvider.getLogger(AndroidUtil.class);

    private AndroidUtil() {
    }

    // ---------------------------------------------------------------- versions and build

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Android 7.0 (API 24) or newer.
     */
    public static boolean isGreaterOrN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Older than Android 9 (API 28).
     */
    public static boolean isPreP() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /**
     * True for debuggable builds of the app, which get the diagnostic extras (about screen
     * details, Smack debugger). False before the application has been created.
     */
    public static boolean isFabricCrash() {
        BriviRioApplication app = BriviRioApplication.getInstance();
        if (app == null) {
            return false;
        }
        return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The app's version as "versionName (versionCode)", for example "1.4.358 (358)"; empty when
     * the package can't be read.
     */
    public static String getVersionInfo() {
        BriviRioApplication app = BriviRioApplication.getInstance();
        if (app == null) {
            return "";
        }
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return info.versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("getVersionInfo", e);
            return "";
        }
    }

    /**
     * True while the device is in Doze (idle) mode; always false before Android 6.0.
     */
    public static boolean isDozing(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isDeviceIdleMode();
    }

    /**
     * Checks that Google Play services can be used. When they can't and the user can fix it, the
     * system dialog for that is shown. Returns true only when they are available.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(result)) {
            Dialog dialog = availability.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            logger.error("Play services not available, code {}", result);
        }
        return false;
    }

    // ---------------------------------------------------------------- sizes

    /**
     * dp to whole pixels of the context's display, rounded. Example: 48dp on a 3x screen gives 144.
     */
    public static int dp(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * dp to pixels of the device's display, unrounded.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Width of the display in pixels in the current orientation.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the display in pixels in the current orientation, without system decorations.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * A byte count in binary units with up to two decimals: 512 gives "512 B", 1536 gives
     * "1.5 KB", 5242880 gives "5 MB".
     */
    public static String convertToStringRepresentation(long bytes) {
        final String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = String.format(Locale.US, "%.2f", value);
        // "1.50" -> "1.5", "5.00" -> "5"
        number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
        return number + " " + units[unit];
    }

    // ---------------------------------------------------------------- orientation

    /**
     * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* constant, reverse
     * orientations included, ready for setRequestedOrientation. SCREEN_ORIENTATION_PORTRAIT has
     * the value of Configuration.ORIENTATION_PORTRAIT (1); the landscape values differ.
     */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);
        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_0:
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // devices whose natural orientation is landscape, such as some tablets
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_0:
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Keeps the activity in its current orientation until unlockOrientation.
     */
    public static void lockOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(getScreenOrientation(activity));
        }
    }

    /**
     * Lets the activity follow the sensor and user settings again.
     */
    public static void unlockOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // ---------------------------------------------------------------- views and keyboard

    /**
     * Runs the task right away when the view has already been laid out with a size, otherwise once,
     * just before its next draw.
     */
    public static void runOnDrawn(final View view, final Runnable runnable) {
        if (view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested()) {
            runnable.run();
            return;
        }
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                runnable.run();
                return true;
            }
        });
    }

    /**
     * Drops the view's click listener; a null view is ignored.
     */
    public static void clearClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    /**
     * Hides the keyboard from the activity's focused view (or its window when nothing has focus).
     */
    public static void hideSoftKeyBoard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        }
        hideSoftKeyBoard(activity, view);
    }

    public static void hideSoftKeyBoard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and opens the keyboard for it.
     */
    public static void showSoftKeyBoard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---------------------------------------------------------------- intents

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Opens the URL in a browser; "example.com" is opened as "http://example.com". Nothing happens
     * for a blank URL or when no app can open it.
     */
    public static void viewInBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        String fullUrl = url.contains("://") ? url : "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
        startActivitySafely(context, intent);
    }

    /**
     * Opens the SMS app addressed to the phone with the invitation text.
     */
    public static void showSMSIntent(Context context, String phone) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
        intent.putExtra("sms_body", context.getString(R.string.invite_message));
        startActivitySafely(context, intent);
    }

    /**
     * Lets the user pick a mail app, titled with title, for a new mail to email.
     */
    public static void sendEmail(Activity activity, String title, String email) {
        if (activity == null || TextUtils.isEmpty(email)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivitySafely(activity, Intent.createChooser(intent, title));
    }

    private static void startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.error("No activity for {}", intent, e);
        }
    }

    // ---------------------------------------------------------------- sync account

    /**
     * The app's account, named after the app.
     */
    private static Account getAccount(Context context) {
        return new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
    }

    /**
     * Creates the app's account when it does not exist yet and turns on automatic contacts sync
     * for it, so ContactsSyncAdapterService can link phone-book contacts to the app. Failures (no
     * authenticator for ACCOUNT_TYPE in the manifest) are only logged.
     */
    public static void addNewAccount(Context context) {
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account account = getAccount(context);
            if (accountManager.getAccountsByType(ACCOUNT_TYPE).length == 0) {
                if (!accountManager.addAccountExplicitly(account, null, null)) {
                    logger.error("Account {} was not added", account.name);
                    return;
                }
            }
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        } catch (Exception e) {
            logger.error("addNewAccount", e);
        }
    }

    /**
     * Asks for an immediate contacts sync of the app's account. Does nothing when the account does
     * not exist.
     */
    public static void requestSyncAccount(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length == 0) {
                logger.debug("requestSyncAccount: no account");
                return;
            }
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(accounts[0], ContactsContract.AUTHORITY, extras);
        } catch (Exception e) {
            logger.error("requestSyncAccount", e);
        }
    }
}
