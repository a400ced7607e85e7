/*
 * Handles the broadcast that fires when a notification is dismissed, using the bubble id and
 * clear-summary flag from the intent: when the flag is set it clears every notification through
 * the core service's notification manager, otherwise it loads the bubble by id and clears only
 * that bubble's notification.
 */
package com.brivirio.messenger.core.manager.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.CoreService;

import org.slf4j.Logger;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    private final Logger logger = LoggerProvider.getLogger(getClass());

    @Override
    public void onReceive(Context context, Intent intent) {
        long bubbleId = intent.getLongExtra("ARG_KEY_BUBBKE_ID", -1L);
        boolean clearSummary = intent.getBooleanExtra("ARG_KEY_CLEAR_SUMMARY", false);

        CoreService coreService = BriviRioApplication.getInstance().getCoreService();

        logger.debug("onReceive bubbleId {}, clearSummary {}", bubbleId, clearSummary);

        if (clearSummary) {
            coreService.getNotificationManager().clearAllNotifications();
        } else {
            Bubble bubble = coreService.getBubbleManager().load(bubbleId);
            // If no bubble loads for the id, including when the intent had no id extra and the
            // default was used, nothing is cleared.
            if (bubble != null) {
                coreService.getNotificationManager().clearNotification(bubble, "NotificationDeleteReceiver");
            }
        }
    }
}
