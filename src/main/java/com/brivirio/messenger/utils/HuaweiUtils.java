/*
 * Opens a device vendor's notification-management screen, or its protected-apps screen as a
 * fallback, by running "am start" shell commands through Runtime.exec. On API 17 and above the
 * command targets the current user. getUserSerial reads that user's serial number through
 * reflection on Process.myUserHandle and UserManager.getSerialNumberForUser.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HuaweiUtils {
    public static void huaweiNotifcationCenter(Context context) {
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= 17) {
                cmd = "am start -n com.huawei.systemmanager/com.huawei.notificationmanager.ui.NotificationManagmentActivity --user " + getUserSerial(context);
            } else {
                cmd = "am start -n com.huawei.systemmanager/com.huawei.notificationmanager.ui.NotificationManagmentActivity";
            }
            // Only an IOException from starting the process triggers the fallback; the command's
            // exit status and output are never read.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
            huaweiProtectedApps(context);
        }
    }

    public static void huaweiProtectedApps(Context context) {
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= 17) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial(context);
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            // Launch failures are swallowed, so the caller gets no sign that the screen did not
            // open.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private static String getUserSerial(Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        // Every failure path returns "", which leaves the command ending in "--user " with no
        // number after it.
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }

        return "";
    }
}
