/*
 * Handles notification action broadcasts and acts only on the "Reply" action. The bubble is looked
 * up by the id in the intent. On Android N and later the typed text comes from the RemoteInput
 * results. A highest-priority job on the connection thread then forces a connection, sends the
 * text, clears the bubble's notification, reports its unread messages as displayed and updates the
 * unread count. A MessageRepliedEvent is posted right after the job is scheduled, before it runs.
 */
package com.brivirio.messenger.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.bubble.MessageRepliedEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.JobPriority;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.slf4j.Logger;

/**
 * When user reply a messge of a bubble using quick reply feature,
 * implementation is here.
 *
 * For N, use RemoteInput. Otherwise, just do nothing.
 */

public class MessageReplyReceiver extends BroadcastReceiver {

  private final Logger logger = LoggerProvider.getLogger(getClass());

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing or empty action extra is logged and the broadcast dropped; any other non-Reply
    // action is ignored silently.
    String action = intent.getStringExtra("ARG_KEY_PRESSED_ACTION");
    if (TextUtils.isEmpty(action)) {
      logger.error("action is null {}", intent);
      return;
    }
    if ("Reply".equals(action)) {
      replyAction(intent);
    }
  }

  private void replyAction(Intent intent) {
    // The id defaults to 0 when the extra is absent; the bubble lookup below then decides whether
    // to go on.
    long bubbleId = intent.getLongExtra("ARG_KEY_BUBBKE_ID", 0);
    final CoreService coreService = BriviRioApplication.getInstance().getCoreService();
    final MessageManager messageManager = coreService.getMessageManager();
    final NotificationManager notificationManager = coreService.getNotificationManager();
    final ActivityManager activityManager = coreService.getActivityManager();
    final BubbleManager bubbleManager = coreService.getBubbleManager();
    final EventBus eventBus = coreService.getEventBus();
    final Bubble bubble = coreService.getBubbleManager().getBubble(bubbleId);
    if (bubble == null) {
      logger.debug("replyAction bubble is null {}", intent);
      return;
    }
    // Below N the broadcast ends here, and no reply is sent.
    if (AndroidUtil.isGreaterOrN()) {
      final CharSequence text = getMessageText(intent);
      logger.debug("Received reply {} for {}", text, BubbleUtils.getBubbleName(bubble));
      coreService.runOnConnectionThread(new LogRunnable() {
        @Override
        public void run() {
          // The connection is forced before sending so the text message has a connection to go out
          // on.
          coreService.getConnectionManager().forceConnect("processSendGroupMessage", true);
          messageManager.sendTextMessage(bubble, String.valueOf(text), null);
          notificationManager.clearNotification(bubble, "replyAction");

          // Unread messages are fetched after the reply is sent, and the unread count is updated
          // only after they have been reported as displayed.
          List<Message> unreadMsgs = messageManager.findUnreadMessagesByBubbleId(bubbleId);
          activityManager.sendStatusMessageDisplayed(unreadMsgs);
          bubbleManager.updateBubbleUnreadCount(bubble);

        }
        @Override
        public String getLogString() {
          return "MessageReplyReceiver: replyAction";
        }
      }, JobPriority.HIGHEST);
      // Posted on the receiver's thread straight away, not when the scheduled job finishes.
      MessageRepliedEvent event = new MessageRepliedEvent(bubble);
      eventBus.post(event);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private CharSequence getMessageText(Intent intent) {
    // Returns null when the intent carries no remote input results; the reply is then read under
    // KEY_TEXT_REPLY.
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null) {
      return remoteInput.getCharSequence("KEY_TEXT_REPLY");
    }
    return null;
  }
}
