/*
 * Wraps Android runtime permission work for the app: the isCan methods ask ContextCompat whether
 * one permission is currently granted, the request methods start the system request from an
 * Activity (through ActivityCompat) or a Fragment, and isPermissionGranted reads the grantResults
 * array that comes back. A caller checks first, requests when the check fails, and then passes the
 * results it receives for the same requestCode to isPermissionGranted. The class holds no state
 * and cannot be instantiated.
 */
package com.brivirio.messenger.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class PermissionUtil {

    private PermissionUtil() { }

    /**
     * Returns true only when the array is non-empty and every entry equals PERMISSION_GRANTED. An
     * empty array counts as refused, and {GRANTED, DENIED} gives false at the second entry.
     * Because the whole array is checked, a request for several permissions passes only if each of
     * them was granted.
     */
    public static boolean isPermissionGranted(final @NonNull int[] grantResults) {
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the current state only and never shows a prompt, so a false result needs one of the
     * request methods to follow.
     */
    public static boolean isCanReadStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The Fragment overloads call Fragment.requestPermissions, so the outcome is delivered to that
     * fragment's onRequestPermissionsResult with the same requestCode. The Activity overloads
     * deliver it to the activity instead.
     */
    public static void requestPermissionForReadFromStorage(Fragment fragment, final int requestCode ) {
        fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                requestCode);
    }

    public static void requestPermissionForReadFromStorage(Activity activity, final int requestCode ) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * Asks for read and write storage in one request, so grantResults then holds two entries in
     * this order.
     */
    public static void requestPermissionForReadAndWriteFromStorage(Activity activity, final int requestCode ) {
        ActivityCompat.requestPermissions(activity, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        },  requestCode);
    }

    public static void requestPermissionForReadPhoneState(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    public static void requestPermissionForReadPhoneState(Fragment fragment, final int requestCode) {
        fragment.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, requestCode);
    }
    public static void requestPermissionForGetAccounts(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.GET_ACCOUNTS}, requestCode);
    }

    public static void requestPermissionForGetAccounts(Fragment fragment, final int requestCode) {
        fragment.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, requestCode);
    }

    public static boolean isCanWriteStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean isCanMakeAudioRecord(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCanMakePhotoStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCanReadContacts(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCanReadPhoneState(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCanGetAccounts(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionForReadContacts(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_CONTACTS}, requestCode);
    }

    public static void requestPermissionForReadContacts(Fragment fragment, final int requestCode) {
        fragment.requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, requestCode);
    }

    public static void requestPermissionForWriteToStorage(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Asks for write storage along with audio recording, so isPermissionGranted on the results is
     * true only when both are granted.
     */
    public  static void  requestPermissionToAudioRecord(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Camera requests likewise include write storage as a second permission.
     */
    public  static  void requestPermissionForMakePhotoStorage(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public  static  void requestPermissionForMakePhotoStorage(Fragment fragment, final int requestCode) {
        fragment.requestPermissions(new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Passes the caller's array through unchanged, and the result arrays follow its order.
     */
    public static void requestPermission(Fragment fragment, String[] perms, int requestCode) {
        fragment.requestPermissions(perms, requestCode);
    }
}
