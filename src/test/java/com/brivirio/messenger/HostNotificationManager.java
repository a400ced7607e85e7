/*
 * Answers null for a null channel id; any other id is looked up by the parent shadow.
 */
package com.brivirio.messenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The device's notification service as the host answers it: asked for a channel id that is null, as
 * the app asks before it has made its channels, it finds no channel (Robolectric's own shadow throws).
 */
@Implements(NotificationManager.class)
public class HostNotificationManager extends ShadowNotificationManager {

    @Implementation
    @Override
    protected NotificationChannel getNotificationChannel(String channelId) {
        // A null id gives null instead of reaching the parent's lookup.
        return channelId == null ? null : super.getNotificationChannel(channelId);
    }
}
