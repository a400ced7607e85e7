// Stand-in for the library com.afollestad.materialcamera (not served by any registry here),
// written from the callers in this tree: only the members they use.
package com.afollestad.materialcamera.util;

import android.os.Build;

public class ManufacturerUtil {

    private ManufacturerUtil() {
    }

    /**
     * True on devices whose manufacturer is Huawei, compared without case.
     */
    public static boolean isHuawei() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("huawei");
    }
}
