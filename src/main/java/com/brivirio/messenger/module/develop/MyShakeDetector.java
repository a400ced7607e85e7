/*
 * Listens for device shakes through the seismic ShakeDetector and, while a process-wide flag is
 * set, opens a chat debug screen for the chat that is in front. init must be called to register
 * with the sensor service. enable and disable toggle a static flag that every instance shares, so
 * shakes heard while it is off are logged and ignored.
 */
package com.brivirio.messenger.module.develop;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.ChatDebugActivityStarter;
import com.brivirio.messenger.module.lock.PinLockerImpl;
import com.squareup.seismic.ShakeDetector;

import org.slf4j.Logger;

public class MyShakeDetector {
    /**
     * Static, so one enable or disable call applies to all detector instances.
     */
    private static boolean isEnabled;

    private final Logger logger = LoggerProvider.getLogger(getClass());
    private final Context context;

    public MyShakeDetector(Context context) {
        this.context = context;
    }

    public void init() {
        logger.debug("init");
        ShakeDetector sd = new ShakeDetector(new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                logger.debug("hearShake enabled {}", isEnabled);
                if (!isEnabled)
                    return;
                openDebugActivity();
            }
        });
        sd.start((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public static void enable() {
        isEnabled = true;
    }

    public static void disable() {
        isEnabled = false;
    }

    public static boolean isEnabled() {
        return isEnabled;
    }

    private void openDebugActivity() {
        // The foreground activity comes from the pin locker singleton; only a BaseChatActivity
        // leads to a start, and any other activity or null does nothing.
        Activity currentActivity = PinLockerImpl.getInstance(context).getCurrentActivity();
        logger.debug("openDebugActivity currentActivity {}", currentActivity);
        if (currentActivity instanceof BaseChatActivity) {
            Long bubbleId = ((BaseChatActivity) currentActivity).getCurrentBubble().getId();
            ChatDebugActivityStarter.start(currentActivity, bubbleId);
        }

    }
}
