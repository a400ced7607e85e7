/*
 * Turns incoming chat messages, and a few other events (new contacts, birthdays, sticker gifts,
 * missed calls, app updates), into Android notifications, and also plays short vibrations and a
 * send sound. Unread messages wait in a queue kept per bubble, and both notification styles read
 * that queue. The pre-Nougat style shows one combined notification and replaces it on each
 * message. The Nougat style posts one notification per bubble, keyed by the bubble id, inside a
 * shared group with a separate summary. The outer class picks one style in its constructor and
 * forwards newReceivedMessage and clearNotification to it. allManagersCreated must run after
 * construction: it fetches the other managers and, on Android M and later, rebuilds the queue from
 * message ids stored in notifications still on screen.
 */
package com.brivirio.messenger.core.manager.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.BubbleDao;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.MessageReplyReceiver;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentStickerInternal;
import com.brivirio.messenger.core.manager.BaseManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.lock.PinLockerImpl;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.popup.PopupChatActivity;
import com.brivirio.messenger.module.settings.disturb.DaysUtils;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BitmapUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CollectionUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.vanniktech.emoji.EmojiHandler;
import com.vanniktech.emoji.ui.EmojiSpan;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Built from the core service. The constructor takes the bubble DAO, the compat notification
 * manager and the vibrator. References to other managers, which may not exist yet at that point,
 * are filled in later by allManagersCreated.
 */
public class NotificationManager extends BaseManager {

    /**
     * Vibration timings in milliseconds, read by Android as alternating off and on spans: wait
     * 100, vibrate 150, pause 100, vibrate 150.
     */
    private static final long[] VIBRATION_PATTERN = {100, 150, 100, 150};
    /**
     * LED blink timing passed to setLights on chat notifications: 1.5 seconds on, 4 seconds off.
     */
    private static final int LIGHT_ON_MS = 1500;
    private static final int LIGHT_OFF_MS = 4000;

    /**
     * Id of the single combined notification of the pre-Nougat style, always used together with
     * UNREAD_TAG, so each new message replaces the previous notification instead of adding one.
     */
    private static final int UNREAD_ID = 1;

    /**
     * Extra keys shared with the reply receiver, the delete receiver and the queue restore in
     * allManagersCreated. The string values are what gets stored, so changing one stops pending
     * intents and posted notifications that carry the old value from being read.
     */
    public static final String ARG_KEY_PRESSED_ACTION = "ARG_KEY_PRESSED_ACTION";
    public static final String ARG_KEY_BUBBLE_ID = "ARG_KEY_BUBBKE_ID";
    public static final String ARG_KEY_BUNDLE_MSG_IDS = "ARG_KEY_BUNDLE_MSG_IDS";
    public static final String ARG_KEY_CLEAR_SUMMARY = "ARG_KEY_CLEAR_SUMMARY";

    /**
     * Action of the reply broadcast built by getMessageReplyIntentBroadcast. KEY_TEXT_REPLY is the
     * RemoteInput result key under which the typed reply text arrives.
     */
    private static final String REPLY_ACTION = "com.brivirio.messenger.ACTION_MESSAGE_REPLY";
    public static final String KEY_TEXT_REPLY = "KEY_TEXT_REPLY";
    public static final String LABEL_REPLY = "Reply";
    /**
     * Compared with int counts such as the queue size. Java widens the int to double, so size ==
     * 1.0 holds exactly when one bubble is queued.
     */
    private static final double ONLY_ONE_BUBBLE = 1;
    public static final String NOTIFICATION_GROUP_KEY = "group_key";
    /**
     * Fixed ids at the top of the int range for the group summary and the two update
     * notifications. This keeps them apart from the per-bubble and per-contact ids, which come
     * from database ids.
     */
    private static final int SUMMARY_NOTIFICATION_ID = Integer.MAX_VALUE;
    private static final String UNREAD_TAG = "unreadTag";
    private static final int UPDATE_NOTIFICATION_ID = Integer.MAX_VALUE - 1;
    private static final int UPDATE_FORCE_NOTIFICATION_ID = Integer.MAX_VALUE - 2;
    /**
     * Chat channel ids from before the hashed per-setting channels. On Android O and later the
     * Nougat style deletes them, together with SILENT_CHANNEL.
     */
    private static final String OLD_CHATS_CHANNEL = "chats_channel";
    private static final String CHATS_CHANNEL = "chats_channel2";
    /**
     * Fixed channels for the non-chat notifications. On O and later, each show method creates its
     * channel just before posting.
     */
    public static final String CALLS_CHANNEL = "calls_channel";
    public static final String UPDATE_CHANNEL = "UPDATE_CHANNEL";
    private static final String BIRTHDAY_CHANNEL = "birthday_channel";
    private static final String NEW_CONTACT_CHANNEL = "new_contact_channel";
    private static final String STICKER_GIFT_CHANNEL = "sticker_gift_channel";
    private static final String SILENT_CHANNEL = "SILENT_CHANNEL";

    /**
     * Assigned in allManagersCreated, so they stay null until then. isAllowToNotify,
     * showMissedCall and showStickerPackGiftContact use them.
     */
    private BubbleManager mBubbleManager;
    private SystemAttachmentManager mSystemAttachmentManager;

    private ContactsManager mContactsManager;

    /**
     * Chosen once in the constructor. All chat notification work is forwarded to this object.
     */
    private BaseNotificationImpl mBaseNotification;

    private final Vibrator mVibrator;
    /**
     * Unread messages per bubble id. Each set keeps arrival order and drops duplicates, as judged
     * by Message equality. The key count is the number of chats used in summaries, and the sum of
     * the set sizes is the message count. Writers lock on the array itself.
     */
    private final LongSparseArray<Set<Message>> mMessageQueue = new LongSparseArray<>();
    /**
     * Maps a bubble id to the wall-clock time in milliseconds when sound or vibration was last
     * allowed for it. isNeedAlarm reads it to keep alerts for one bubble at least a second apart.
     */
    private final LongSparseArray<Long> mNotificationAlarmArray = new LongSparseArray<>();

    private NotificationManagerCompat mNotificationManager;
    private BubbleDao mBubbleDao;
    /**
     * Created on first use by messageSentNotification and reused afterwards, so the send sound
     * never needs a second lookup.
     */
    private Ringtone mSentRingtone;
    private Ringtone mReceivedRingtone;

    public NotificationManager(CoreService coreService) {
        super(coreService);
        Context context = getContext();
        mBubbleDao = getDaoSession().getBubbleDao();
        mNotificationManager = NotificationManagerCompat.from(context);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // A Nougat-or-later check picks the implementation: grouped notifications per bubble with
        // inline reply, or one combined notification for all chats.
        mBaseNotification = AndroidUtil.isGreaterOrN() ? new NougatNotificationImpl() : new PreNougatNotificationImpl();
    }

    /**
     * Scans every queued set and keeps the message with the greatest timestamp; when times are
     * equal, the first one found wins. Returns null when the queue is empty, and
     * setSummaryNotification checks for that before setting the shown time. It takes no lock, so
     * it reads the queue as it stands at that moment.
     */
    private Message getLastMessage() {
        int size = mMessageQueue.size();
        Message message = null;
        for (int i = 0; i < size; i++) {
            long id = mMessageQueue.keyAt(i);
            Set<Message> messageSet = mMessageQueue.get(id);
            for (Message m : messageSet) {
                if (message == null)
                    message = m;
                else {
                    if (m.getTime().getTime() > message.getTime().getTime())
                        message = m;
                }
            }
        }

        return message;
    }

    /**
     * Drops the queued messages but leaves the notifications already on screen untouched.
     */
    public void clearMessageQueue() {
        synchronized (mMessageQueue) {
            mMessageQueue.clear();
        }
    }

    /**
     * Empties the queue and cancels every notification posted through the compat manager. That
     * includes the summary, update, contact and missed-call notifications, not only the chat ones.
     */
    public void clearAllNotifications() {
        logger.debug("clearAllNotifications");
        synchronized (mMessageQueue) {
            mMessageQueue.clear();
        }
        mNotificationManager.cancelAll();
    }


    /**
     * Common surface of the two notification styles. It is an inner class so that implementations
     * can use the outer manager's queue, settings and helpers directly.
     */
    public abstract class BaseNotificationImpl {
        public abstract void newReceivedMessage(Message message, boolean silent);

        public abstract void clearNotification(Bubble bubble);
    }

    /**
     * Lets the emoji library wrap emoji and stickers in spans (14 is passed as the size). Each
     * sticker span's text is then replaced with the localized sticker label in parentheses, padded
     * with spaces, because notification text cannot show the sticker image. The spans are
     * collected before editing, and the builder shifts the remaining spans as text is replaced, so
     * later offsets stay correct.
     */
    private SpannableStringBuilder replaceStickers(CharSequence charSequence) {
        SpannableStringBuilder builder = new SpannableStringBuilder(charSequence);
        EmojiHandler.addEmojis(getContext(), builder, 14);
        EmojiSpan[] spans = builder.getSpans(0, builder.length(), EmojiSpan.class);
        for (int i = 0; i < spans.length; i++) {
            EmojiSpan span = spans[i];
            if (span.isSticker()) {
                builder.replace(builder.getSpanStart(span), builder.getSpanEnd(span), MessageFormat.format(" ({0}) ", getContext().getString(R.string.notification_attach_sticker)));
                builder.removeSpan(span);
            }
        }

        return builder;
    }

    /**
     * Runs once all managers exist. getActiveNotifications requires Android M, so on earlier
     * versions the queue starts empty after a restart.
     */
    @Override
    public void allManagersCreated() {
        mBubbleManager = mCoreService.getBubbleManager();
        mSystemAttachmentManager = mCoreService.getSystemAttachmentManager();
        mContactsManager = mCoreService.getContactsManager();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        List<Integer> activeNotificationIds = new ArrayList<>();
        // A notification that carries a message id list was posted by the Nougat style under its
        // bubble id, so its notification id serves as the queue key. The summary and the other
        // notifications lack the list and are skipped.
        for (StatusBarNotification sb : activeNotifications) {
            activeNotificationIds.add(sb.getId());

            if (sb.getNotification() == null || sb.getNotification().extras == null)
                continue;

            if (sb.getNotification().extras.containsKey(NotificationManager.ARG_KEY_BUNDLE_MSG_IDS)) {
                // The ids were stored in the builder extras as a serializable ArrayList of Long. A
                // missing or empty list leaves that bubble out of the queue.
                ArrayList<Long> messageIds = (ArrayList<Long>) sb.getNotification().extras.getSerializable(NotificationManager.ARG_KEY_BUNDLE_MSG_IDS);
                logger.debug("allManagersCreated, restored ids {}", messageIds);
                if (messageIds == null || messageIds.isEmpty())
                    continue;
                Set<Message> messageSet = new LinkedHashSet<Message>();
                // Reloads the messages through the message manager. Only messages that manager
                // finds get queued, in the order it returns them.
                messageSet.addAll(mCoreService.getMessageManager().findByIds(messageIds));
                mMessageQueue.put(sb.getId(), messageSet);
                logger.debug("allManagersCreated, restored {} messages for bubble {}", messageSet.size(), sb.getId());
            }
        }

    }

    /**
     * Older style: every new message rebuilds one notification, tagged UNREAD_TAG with id
     * UNREAD_ID, that covers every queued chat.
     */
    public class PreNougatNotificationImpl extends BaseNotificationImpl {

        /**
         * Synchronized on this instance, so two incoming messages cannot build the notification at
         * the same time. During do-not-disturb, only chats with an exclude-mute exception continue
         * past this check.
         */
        public synchronized void newReceivedMessage(Message message, boolean silent) {
            Context context = getContext();
            if (isDoNotDisturbNow()) {
                if (!isAllowToNotify(message))
                    return;
            }

            long bubbleId = message.getBubbleId();
            Bubble bubble = mBubbleDao.load(bubbleId);
            Boolean isMuted = bubble.getIsMuted();

            //if not muted
            String sound = null;
            // A muted bubble keeps sound null, and that suppresses every ringtone below. Otherwise
            // the bubble's own sound wins, then the single or group setting, and the default is
            // the system notification sound URI.
            if (!isMuted) {
                sound = bubble.getSound();

                if (sound == null) {
                    if (bubble.getType() == BubbleType.SINGLE) {
                        sound = mSettingsHelperPref.getSetting("single_sound", "content://settings/system/notification_sound");
                    } else {
                        sound = mSettingsHelperPref.getSetting("group_sound", "content://settings/system/notification_sound");
                    }
                }
            }


            // Foreground state and the chat currently open decide whether the message is queued
            // and shown at all.
            boolean mainScreenForeground = BriviRioApplication.getInstance().isForeground();
            boolean briviRioMainScreenForeground = mCoreService.getBriviRioApplication().isMainScreenForeground;
            long currentActiveBubbleId = mCoreService.getBubbleManager().getCurrentActiveBubbleId();

            //if the app is in foreground with this chat open, only the sound is played
            boolean showNotification = !(mainScreenForeground && currentActiveBubbleId == bubbleId);
            // When the app is in the foreground with this same bubble open, the message is not
            // queued and no notification is built.
            if (showNotification) {

                // Queues the message under its bubble and creates the set on first use. The lock
                // matches the other writers of the queue.
                synchronized (mMessageQueue) {
                    if (mMessageQueue.get(bubbleId) == null)
                        mMessageQueue.put(bubbleId, new LinkedHashSet<Message>());
                    mMessageQueue.get(bubbleId).add(message);
                }


                if (getMessageCount() == 0) {
                    clearAllNotifications();
                    return;
                }

                // The sticker-replaced text of the incoming message is the default body. It is
                // used as is for a single chat with one unread message.
                final CharSequence notificationText = replaceStickers(MessageUtils.getMessageText(context, message));

                //if muted ALWAYS no vibrate !
                boolean useVibrator = false;
                // Vibration is considered only for unmuted bubbles while the app is in the
                // background. The setting comes from the bubble type and defaults to on, and any
                // other bubble type never vibrates.
                if (!isMuted && !mainScreenForeground) {
                    switch (bubble.getType()) {
                        case SINGLE:
                            useVibrator = mSettingsHelperPref.getSetting("single_use_vibrator", true);
                            break;
                        case GROUP:
                            useVibrator = mSettingsHelperPref.getSetting("group_use_vibrator", true);
                            break;
                    }
                }

                // A silent message still shows a notification but never gets a vibration pattern.
                final long[] vibrationPattern = useVibrator && !silent ? VIBRATION_PATTERN : null;


                // The LED color comes from the bubble type's setting. NONE, which is also used for
                // other types, means no lights are set.
                BubbleColor bubbleColor;
                switch (bubble.getType()) {
                    case SINGLE:
                        bubbleColor = mSettingsHelperPref.getSetting("single_led_color", Settings.DEFAULT_SINGLE_LED_COLOR);
                        break;
                    case GROUP:
                        bubbleColor = mSettingsHelperPref.getSetting("group_led_color", Settings.DEFAULT_GROUP_LED_COLOR);
                        break;
                    default:
                        bubbleColor = BubbleColor.NONE;
                }

                // Message text is hidden when the PIN lock is not unlocked or when the user turned
                // message previews off.
                boolean lockScreenActive = !PinLockerImpl.getInstance(context.getApplicationContext()).isUnlocked();
                boolean notificationForLock = mSettingsHelperPref.getSetting("pop_up_message", true);

                // Hidden branch: a generic title with only counts. Example: 3 messages across 2
                // bubbles fill the summary template with the plural forms for 3 messages and 2
                // chats. No sender or text is shown.
                if (lockScreenActive || !notificationForLock) {


                    String summaryTemplate = getContext().getString(R.string.notification_summary_template);
                    int bubbleCount = getMessageCount();


                    int chatCount = mMessageQueue.size();
                    String titleText = MessageFormat.format(summaryTemplate,
                            getContext().getResources().getQuantityString(R.plurals.message, bubbleCount, bubbleCount),
                            getContext().getResources().getQuantityString(R.plurals.notification_chat, chatCount, chatCount));

                    // prepareIntent opens the chat when exactly one bubble is queued and the main
                    // screen otherwise.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setContentTitle(context.getString(R.string.notification_pin_title))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setContentText(titleText)
                            .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                            .setContentIntent(prepareIntent(mMessageQueue.size(), bubble));

                    if (!BubbleColor.NONE.equals(bubbleColor)) {
                        int ledColorRes = ContextCompat.getColor(context, bubbleColor.getColorResId());
                        builder.setLights(ledColorRes, LIGHT_ON_MS, LIGHT_OFF_MS);
                    }
                    // In this branch, sound and vibration go on the notification itself and skip
                    // the isNeedAlarm throttle used in the visible branch.
                    if (StringUtils.isNotBlank(sound) && !mainScreenForeground) {
                        builder.setSound(Uri.parse(sound));
                    }
                    if (vibrationPattern != null)
                        builder.setVibrate(vibrationPattern);
                    mNotificationManager.notify(UNREAD_TAG, UNREAD_ID, builder.build());
                } else {
                    String contentTitle;
                    CharSequence contentText = notificationText;
                    Bitmap bitmap = null;

                    // One queued bubble: title and text describe that chat. Example: a single chat
                    // with 4 unread messages shows the contact name and the count template filled
                    // with 4; with 1 unread it shows the message text.
                    if (mMessageQueue.size() == ONLY_ONE_BUBBLE) {
                        // mMessageQueue = ((Long)bubbleId):(Set<Message>message)
                        Contact contact = message.getContact();
                        int unreadCount = mMessageQueue.get(bubble.getId()).size();

                        switch (bubble.getType()) {
                            case SINGLE:
                                contentTitle = ContactsUtil.getContactName(contact);
                                // A single bubble that has a parent shows "contact - bubble name"
                                // as its title.
                                if (bubble.getParent() != null) {
                                    contentTitle = MessageFormat.format("{0} - {1}", ContactsUtil.getContactName(contact), bubble.getName());
                                }

                                contentText = notificationText;
                                if (unreadCount != 1)
                                    contentText = MessageFormat.format(context.getString(R.string.new_messages_count_template), unreadCount);

                                String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
                                if (avatarUrl != null) {
                                    // The avatar loads synchronously at 256x256 on the calling
                                    // thread. A null result leaves the notification without a
                                    // large icon.
                                    bitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl, new ImageSize(256, 256));
                                }
                                break;
                            case GROUP:
                                contentTitle = bubble.getName();
                                // A group with a parent shows "parent name - group name" as its
                                // title.
                                if (bubble.getParentId() != null) {
                                    contentTitle = MessageFormat.format("{0} - {1}", bubble.getParent().getName(), bubble.getName());
                                }

                                if (unreadCount == 1)
                                    contentText = MessageFormat.format(context.getString(R.string.notification_row_single_template),
                                            ContactsUtil.getContactName(contact),
                                            replaceStickers(MessageUtils.getMessageText(context, message)));
                                else
                                    contentText = MessageFormat.format(context.getString(R.string.new_messages_count_template), unreadCount);

                                if (bubble.getAvatarUrl() != null) {
                                    bitmap = mCoreService.getImageLoader().loadImageSync(bubble.getAvatarUrl(), new ImageSize(256, 256));
                                }
                                break;
                            default:
                                contentTitle = ContactsUtil.getContactName(contact);
                        }
                    } else {
                        String summaryTemplate = getContext().getString(R.string.notification_summary_template);
                        int bubbleCount = getMessageCount();
                        int chatCount = mMessageQueue.size();
                        contentText = MessageFormat.format(summaryTemplate,
                                getContext().getResources().getQuantityString(R.plurals.message, bubbleCount, bubbleCount),
                                getContext().getResources().getQuantityString(R.plurals.notification_chat, chatCount, chatCount));

                        contentTitle = context.getString(R.string.app_name);
                    }
                    // The inbox style from getNotificationStyle lists every queued message across
                    // bubbles, so the expanded view shows them all.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setContentTitle(contentTitle)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setStyle(getNotificationStyle())
                            .setContentText(contentText)
                            .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                            .setContentIntent(prepareIntent(mMessageQueue.size(), bubble));

                    // Reply and play actions are added only when one bubble is queued, because
                    // they target a single chat.
                    if (mMessageQueue.size() == ONLY_ONE_BUBBLE) {
                        // With a single key, key 0 is the id of the current bubble.
                        long bubbleIdFromQueue = mMessageQueue.keyAt(0);
                        Set<Message> messages = mMessageQueue.get(bubble.getId());
                        // Play is offered only when the queue for this bubble holds exactly one
                        // message and that message is an audio attachment.
                        boolean playable = AttachmentType.AUDIO.equals(message.getAttachmentType());
                        if (messages.size() > 1)
                            playable = false;


                        // A unique action makes each intent distinct under Intent.filterEquals.
                        // Request code 0 with FLAG_UPDATE_CURRENT therefore still yields a fresh
                        // PendingIntent instead of reusing an older one.
                        Intent intent = PopupChatActivity.createIntent(context, bubbleIdFromQueue);
                        intent.setAction("action_" + System.currentTimeMillis());
                        // When the Nougat check holds, the reply button is an inline RemoteInput
                        // broadcast to the reply receiver. Otherwise it opens the popup chat
                        // screen.
                        PendingIntent pendingIntent = AndroidUtil.isGreaterOrN() ? PendingIntent.getBroadcast(context, 0, getMessageReplyIntentBroadcast(LABEL_REPLY, bubbleIdFromQueue), PendingIntent.FLAG_UPDATE_CURRENT)
                                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Create the reply action and add the remote input

                        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action
                                .Builder(R.drawable.ic_reply_white_24dp, context.getString(R.string.reply), pendingIntent);

                        if (AndroidUtil.isGreaterOrN()) {
                            actionBuilder.addRemoteInput(new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(context.getString(R.string.reply)).build());
                        }
                        builder.addAction(actionBuilder.build());

                        if (playable) {
                            Intent playIntent = PopupChatActivity.createPlayIntent(context, bubbleIdFromQueue, message.getId());
                            playIntent.setAction("action_" + System.currentTimeMillis());
                            PendingIntent playPendingIntent = PendingIntent.getActivity(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.addAction(new NotificationCompat.Action
                                    .Builder(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.play), playPendingIntent).build());
                        }

                    }

                    if (!BubbleColor.NONE.equals(bubbleColor)) {
                        int ledColorRes = ContextCompat.getColor(context, bubbleColor.getColorResId());
                        builder.setLights(ledColorRes, LIGHT_ON_MS, LIGHT_OFF_MS);
                    }

                    // Sound and vibration are allowed only if this bubble has not alerted within
                    // the last second, so a burst of messages alerts once.
                    boolean needPlayAlarm = isNeedAlarm(bubble);

                    // The ringtone plays directly on the notification stream. Failures are logged,
                    // and the notification is still posted.
                    if (StringUtils.isNotBlank(sound) && !mainScreenForeground && needPlayAlarm) {
                        try {
                            Ringtone ringtone = RingtoneManager.getRingtone(context,
                                    Uri.parse(sound));
                            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                            ringtone.play();
                        } catch (Exception e) {
                            logger.error("error when play sound");
                        }
                    }

                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }

                    // A pattern holding a single 0 ms delay produces no vibration. When vibration
                    // is wanted but throttled, no pattern is set at all, which leaves the
                    // builder's default.
                    if (vibrationPattern != null) {
                        if (needPlayAlarm) {
                            builder.setVibrate(vibrationPattern);
                        }
                    } else {
                        // no vibration
                        builder.setVibrate(new long[]{0});
                    }

                    // The same tag and id are used every time, so this replaces the previous
                    // combined notification.
                    mNotificationManager.notify(UNREAD_TAG, UNREAD_ID, builder.build());
                    // The time is stored only when an alert was allowed, so the one-second window
                    // is measured from the last audible alert.
                    if (needPlayAlarm) {
                        mNotificationAlarmArray.put(bubble.getId(), new Date().getTime());
                    }
                }
            } else {

                try {
                    if (StringUtils.isNotBlank(sound) && !silent && !mainScreenForeground) {
                        Ringtone ringtone = RingtoneManager.getRingtone(context,
                                Uri.parse(sound));
                        ringtone.play();
                    }
                } catch (Exception e) {
                    logger.error("Error while play ringtone", e);
                }
            }
        }

        /**
         * The bubble argument is ignored. The combined notification covers all chats, so reading
         * one chat clears the whole queue and that one notification.
         */
        public synchronized void clearNotification(Bubble bubble) {
            clearAllNotifications();
        }

        /**
         * Unlike the outer clearAllNotifications, this cancels only the tagged combined
         * notification and leaves contact, call and update notifications alone.
         */
        private void clearAllNotifications() {
            synchronized (mMessageQueue) {
                mMessageQueue.clear();
            }
            mNotificationManager.cancel(UNREAD_TAG, UNREAD_ID);
        }
    }


    /**
     * Short haptic taps for UI feedback: 150 ms here and 50 ms in vibrateShort.
     */
    public void vibrateMiddle() {
        vibrate(150);
    }

    public void vibrateShort() {
        vibrate(50);
    }

    /**
     * Does nothing when the vibrator service lookup returned null or the device has no vibrator.
     */
    private void vibrate(long duration) {
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.vibrate(duration);
        }
    }

    /**
     * Exception rule applied during do-not-disturb. A single chat passes if any of its contacts is
     * marked exclude-mute; a group passes if the group itself is marked. Example: a single bubble
     * whose only contact has the flag still notifies inside a quiet range.
     */
    private boolean isAllowToNotify(Message message) {
        Bubble bubble = mBubbleManager.load(message.getBubbleId());
        if (BubbleType.SINGLE.equals(bubble.getType())) {
            for (Contact contact : BubbleUtils.getContacts(bubble)) {
                if (contact.getIsExcludeMute())
                    return true;
            }
        } else {
            if (bubble.getIsExcludeMute())
                return true;
        }

        return false;
    }

    /**
     * Entry point for each received message. Which style runs was fixed at construction.
     */
    public void newReceivedMessage(Message message, boolean silent) {
        mBaseNotification.newReceivedMessage(message, silent);
    }

    /**
     * Explicit broadcast to MessageReplyReceiver that carries the pressed action label and the
     * bubble id. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is
     * in the stopped state.
     */
    private Intent getMessageReplyIntentBroadcast(String labelReply, long id) {
        logger.debug("getMessageReplyIntentBroadcast for id {}", id);
        return new Intent()
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction(REPLY_ACTION)
                .setClass(getContext(), MessageReplyReceiver.class)
                .putExtra(ARG_KEY_PRESSED_ACTION, labelReply)
                .putExtra(ARG_KEY_BUBBLE_ID, id);
    }

    /**
     * True when the manual switch is on. Otherwise it is true only when the custom range is on,
     * today is among the chosen days, and the current time falls between from and to as judged by
     * DaysUtils. The days default to 0 and the bounds to the Settings defaults.
     */
    public boolean isDoNotDisturbNow() {
        if (mSettingsHelperPref.getSetting("key_not_disturb_activate_now", false)) {
            return true;
        } else {
            boolean customRangeActive = mSettingsHelperPref.getSetting("key_not_disturb_custom_range", false);
            if (customRangeActive) {
                // check time
                int daysInt = mSettingsHelperPref.getSetting("key_not_disturb_days", 0);
                int from = mSettingsHelperPref.getSetting("key_not_disturb_custom_range_from", Settings.DEFAULT_NOT_DISTURB_CUSTOM_RANGE_FROM);
                int to = mSettingsHelperPref.getSetting("key_not_disturb_custom_range_to", Settings.DEFAULT_NOT_DISTURB_CUSTOM_RANGE_TO);
                int currentDay = DateTimeUtils.getTodayWeekDay();
                int currentTime = DateTimeUtils.getTimeNow();

                if (DaysUtils.isSetDay(daysInt, currentDay)) {
                    //day is OK
                    if (DaysUtils.isTimeBetween(currentTime, from, to)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Plays the bundled send sound unless the setting turns it off. A sound that is still playing
     * is not restarted, so quick successive sends do not overlap. Errors are only logged.
     */
    public void messageSentNotification() {
        boolean sendSoundOn = mSettingsHelperPref.getSetting("key_send_message_sound_enabled", true);
        if (!sendSoundOn)
            return;
        try {
            if (mSentRingtone != null && mSentRingtone.isPlaying())
                return;
            // An android.resource URI that points at the raw resource through its numeric id
            // inside this package.
            Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.send_sound);

            if (mSentRingtone == null) {
                mSentRingtone = RingtoneManager.getRingtone(getContext(), uri);
            }

            mSentRingtone.play();
        } catch (Exception e) {
            logger.error("Error while play ringtone", e);
        }
    }

    /**
     * The from label is used only in the log line.
     */
    public void clearNotification(Bubble bubble, String from) {
        logger.debug("clearNotification from {}, id {}", from, bubble.getId());
        mBaseNotification.clearNotification(bubble);
    }

    /**
     * Newer style: each queued bubble gets its own notification, with id equal to the bubble id, a
     * messaging style, inline reply and a delete intent, all grouped under one summary. On Android
     * O and later, channel ids are hashes of their settings, so a changed LED color leads to a new
     * channel, because a channel's lights cannot be changed after creation.
     */
    @TargetApi(24)
    public class NougatNotificationImpl extends BaseNotificationImpl {

        /**
         * Private preference file that maps each channel slot key to the channel id currently in
         * use.
         */
        private SharedPreferences mNotificationsPreferences;
        private android.app.NotificationManager mLocalNotificationManager;

        /**
         * Four channel slots: an alerting channel and a silent channel for single chats, and the
         * same pair for group chats.
         */
        private static final String KEY_CHATS_SINGLE_CHANNEL = "KEY_CHATS_SINGLE_CHANNEL";
        private static final String KEY_CHATS_GROUP_CHANNEL = "KEY_CHATS_GROUP_CHANNEL";
        private static final String KEY_CHATS_SILENT_SINGLE_CHANNEL = "KEY_CHATS_SILENT_SINGLE_CHANNEL";
        private static final String KEY_CHATS_SILENT_GROUP_CHANNEL = "KEY_CHATS_SILENT_GROUP_CHANNEL";

        @Nullable
        private String getChatsSingleChannel() {
            return mNotificationsPreferences.getString(KEY_CHATS_SINGLE_CHANNEL, null);
        }

        @Nullable
        private String getChatsGroupChannel() {
            return mNotificationsPreferences.getString(KEY_CHATS_GROUP_CHANNEL, null);
        }

        @Nullable
        private String getSilentSingleChannel() {
            return mNotificationsPreferences.getString(KEY_CHATS_SILENT_SINGLE_CHANNEL, null);
        }

        @Nullable
        private String getSilentGroupChannel() {
            return mNotificationsPreferences.getString(KEY_CHATS_SILENT_GROUP_CHANNEL, null);
        }

        public SecureRandom random = new SecureRandom();

        public NougatNotificationImpl() {
            //seed better random generator
            try {
                // Reads 1024 bytes from /dev/urandom and adds them to the generator's seed. Any
                // error is logged, and the generator keeps its own seeding.
                File file = new File("/dev/urandom");
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf = new byte[1024];
                inputStream.read(buf);
                inputStream.close();
                random.setSeed(buf);
            } catch (Exception e) {
                logger.error("set random seed error ", e);
            }

            mNotificationsPreferences = getContext().getSharedPreferences("Notifications", Context.MODE_PRIVATE);

            mLocalNotificationManager = (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the three fixed chat channels from older builds in favor of the hashed
            // per-slot channels created on demand.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mLocalNotificationManager.deleteNotificationChannel(OLD_CHATS_CHANNEL);
                mLocalNotificationManager.deleteNotificationChannel(CHATS_CHANNEL);
                mLocalNotificationManager.deleteNotificationChannel(SILENT_CHANNEL);
            }
        }


        /**
         * Joins the slot key, color and flag with underscores and returns the MD5 of that string
         * via StringUtils. The result is both the channel id and the value saved for the slot.
         * Example: slot KEY_CHATS_GROUP_CHANNEL with color int 42 gives the input
         * "KEY_CHATS_GROUP_CHANNEL_42_true". Callers in this class always pass true for vibrate.
         */
        @TargetApi(26)
        private String getChannelHash(String key, int colorResId, boolean vibrate) {
            String hash = key + "_" + String.valueOf(colorResId) + "_" + String.valueOf(vibrate);
            logger.debug("getChannelHash {}", hash);
            return StringUtils.MD5(hash);
        }

        /**
         * User-visible channel names by bubble type. Any type other than group falls back to the
         * single-chat name.
         */
        private String getChannelNameByBubbleType(BubbleType bubbleType) {
            switch (bubbleType) {
                case SINGLE:
                    return getContext().getString(R.string.chats);
                case GROUP:
                    return getContext().getString(R.string.group_chats);
                default:
                    return getContext().getString(R.string.chats);
            }
        }


        /**
         * Names for the low-importance channels, using the same fallback to the single-chat name.
         */
        private String getSilentChannelNameByBubbleType(BubbleType bubbleType) {
            switch (bubbleType) {
                case SINGLE:
                    return getContext().getString(R.string.silent_notification_for_chats);
                case GROUP:
                    return getContext().getString(R.string.silent_notification_for_groups);
                default:
                    return getContext().getString(R.string.silent_notification_for_chats);
            }
        }

        /**
         * High importance so chat notifications pop up. The channel has no sound because the code
         * plays ringtones itself. Lights follow the LED color and are turned off for NONE.
         */
        @TargetApi(26)
        private void createChatsChannel(String s, BubbleColor bubbleColor, BubbleType bubbleType) {
            NotificationChannel notificationChannel = new NotificationChannel(s, getChannelNameByBubbleType(bubbleType), android.app.NotificationManager.IMPORTANCE_HIGH);
            Uri currentSoundUri = null;
            notificationChannel.setSound(currentSoundUri, null);

            if (!BubbleColor.NONE.equals(bubbleColor)) {
                notificationChannel.setLightColor(ContextCompat.getColor(getContext(), bubbleColor.getColorResId()));
                notificationChannel.enableLights(true);
            } else {
                notificationChannel.enableLights(false);
            }

            mLocalNotificationManager.createNotificationChannel(notificationChannel);
            logger.debug("createChatsChannel {}", s);

        }

        /**
         * Low-importance variant for updates that should not alert, such as refreshing the summary
         * after a chat is cleared.
         */
        @TargetApi(26)
        private void createSilentChannel(String s, BubbleColor bubbleColor, BubbleType bubbleType) {
            NotificationChannel notificationChannel = new NotificationChannel(s, getSilentChannelNameByBubbleType(bubbleType), android.app.NotificationManager.IMPORTANCE_LOW);
            Uri currentSoundUri = null;
            notificationChannel.setSound(currentSoundUri, null);

            if (!BubbleColor.NONE.equals(bubbleColor)) {
                notificationChannel.setLightColor(ContextCompat.getColor(getContext(), bubbleColor.getColorResId()));
                notificationChannel.enableLights(true);
            } else {
                notificationChannel.enableLights(false);
            }

            mLocalNotificationManager.createNotificationChannel(notificationChannel);
            logger.debug("createSilentChannel {}", s);

        }

        /**
         * Returns the channel id for the bubble type and vibrate flag and creates the channel when
         * it is missing. The value saved for the slot is recomputed from the current LED color; if
         * it differs, the old channel is deleted and a new one is made. Example: the user changes
         * the group LED color, the hash no longer matches, and the next notification goes to a
         * freshly created channel with the new light.
         */
        @TargetApi(26)
        private String getAndValidateChannel(Bubble bubble, boolean vibrate) {
            BubbleColor bubbleColor;
            String channelId;
            String channelIdKey = null;
            switch (bubble.getType()) {
                case SINGLE:
                    channelId = vibrate ? getChatsSingleChannel() : getSilentSingleChannel();
                    channelIdKey = vibrate ? KEY_CHATS_SINGLE_CHANNEL : KEY_CHATS_SILENT_SINGLE_CHANNEL;
                    bubbleColor = mSettingsHelperPref.getSetting("single_led_color", Settings.DEFAULT_SINGLE_LED_COLOR);
                    break;
                case GROUP:
                    channelId = vibrate ? getChatsGroupChannel() : getSilentGroupChannel();
                    channelIdKey = vibrate ? KEY_CHATS_GROUP_CHANNEL : KEY_CHATS_SILENT_GROUP_CHANNEL;
                    bubbleColor = mSettingsHelperPref.getSetting("group_led_color", Settings.DEFAULT_GROUP_LED_COLOR);
                    break;
                default:
                    channelId = null;
                    bubbleColor = BubbleColor.NONE;
            }

            // Reads the same preference as the getter above, so this value equals channelId.
            String existsChannelHash = mNotificationsPreferences.getString(channelIdKey, null);
            NotificationChannel notificationChannel = mLocalNotificationManager.getNotificationChannel(channelId);

            logger.debug("getAndValidateChannel {}, {}", existsChannelHash, notificationChannel);

            //if hash/notification not exists
            if (notificationChannel == null || existsChannelHash == null)
                return createChannel(vibrate, bubbleColor, channelIdKey, bubble);

            //validate by hash
            String channelHash;
            if (!BubbleColor.NONE.equals(bubbleColor)) {
                // The color is resolved to its int value before hashing, so a theme or resource
                // change that alters the actual color also produces a new channel.
                channelHash = getChannelHash(channelIdKey, ContextCompat.getColor(getContext(), bubbleColor.getColorResId()), true);
            } else {
                channelHash = getChannelHash(channelIdKey, 0, true);
            }

            logger.debug("channelHash {}, existsChannelHash {}", channelHash, existsChannelHash);

            //if hash incorrect then create new channel
            if (!existsChannelHash.equals(channelHash)) {
                mLocalNotificationManager.deleteNotificationChannel(channelId);
                return createChannel(vibrate, bubbleColor, channelIdKey, bubble);
            } else
                return existsChannelHash;

        }

        /**
         * Computes the id from the slot key and the current color, creates a high- or
         * low-importance channel under that id, and saves it to the slot. commit writes
         * synchronously, so the next lookup sees the new id.
         */
        private String createChannel(boolean vibrate, BubbleColor bubbleColor, String channelIdKey, Bubble bubble) {
            String channelHash;
            if (!BubbleColor.NONE.equals(bubbleColor)) {
                channelHash = getChannelHash(channelIdKey, ContextCompat.getColor(getContext(), bubbleColor.getColorResId()), true);
            } else {
                channelHash = getChannelHash(channelIdKey, 0, true);
            }

            if (vibrate) {
                createChatsChannel(channelHash, bubbleColor, bubble.getType());
            } else {
                createSilentChannel(channelHash, bubbleColor, bubble.getType());
            }
            mNotificationsPreferences.edit().putString(channelIdKey, channelHash).commit();
            logger.debug("save key {}, value {}", channelIdKey, channelHash);
            return channelHash;
        }

        @Override
        @DebugLog
        public synchronized void newReceivedMessage(Message message, boolean silent) {
            Context context = getContext();
            if (isDoNotDisturbNow()) {
                if (!isAllowToNotify(message)) {
                    logger.debug("newReceivedMessage, stanza id {}, notify disabled", message.getStanzaId());
                    return;
                }
            }

            logger.debug("newReceivedMessage, stanza id {}", message.getStanzaId());

            long bubbleId = message.getBubbleId();
            Bubble bubble = mBubbleDao.load(bubbleId);
            Boolean isMuted = bubble.getIsMuted();

            //if not muted
            String sound = null;
            if (!isMuted) {
                sound = bubble.getSound();

                if (sound == null) {
                    if (bubble.getType() == BubbleType.SINGLE) {
                        sound = mSettingsHelperPref.getSetting("single_sound", "content://settings/system/notification_sound");
                    } else {
                        sound = mSettingsHelperPref.getSetting("group_sound", "content://settings/system/notification_sound");
                    }
                }

            }


            // Foreground state and the chat currently open decide whether anything is queued.
            boolean mainScreenForeground = BriviRioApplication.getInstance().isForeground();
            boolean briviRioMainScreenForeground = mCoreService.getBriviRioApplication().isMainScreenForeground;
            long currentActiveBubbleId = mCoreService.getBubbleManager().getCurrentActiveBubbleId();

            //if the app is in foreground with this chat open, only the sound is played
            boolean showNotification = !(mainScreenForeground && currentActiveBubbleId == bubbleId);
            // When the app is in the foreground with this bubble open, the message is not queued
            // and no notification or summary is touched.
            if (showNotification) {

                synchronized (mMessageQueue) {
                    if (mMessageQueue.get(bubbleId) == null)
                        mMessageQueue.put(bubbleId, new LinkedHashSet<Message>());
                    mMessageQueue.get(bubbleId).add(message);
                }

                //if muted ALWAYS no vibrate !
                boolean useVibrator = false;
                if (!isMuted && !mainScreenForeground) {
                    switch (bubble.getType()) {
                        case SINGLE:
                            useVibrator = mSettingsHelperPref.getSetting("single_use_vibrator", true);
                            break;
                        case GROUP:
                            useVibrator = mSettingsHelperPref.getSetting("group_use_vibrator", true);
                            break;
                    }
                }

                final long[] vibrationPattern = useVibrator && !silent ? VIBRATION_PATTERN : null;


                BubbleColor bubbleColor;
                switch (bubble.getType()) {
                    case SINGLE:
                        bubbleColor = mSettingsHelperPref.getSetting("single_led_color", Settings.DEFAULT_SINGLE_LED_COLOR);
                        break;
                    case GROUP:
                        bubbleColor = mSettingsHelperPref.getSetting("group_led_color", Settings.DEFAULT_GROUP_LED_COLOR);
                        break;
                    default:
                        bubbleColor = BubbleColor.NONE;
                }

                boolean lockScreenActive = !PinLockerImpl.getInstance(context.getApplicationContext()).isUnlocked();
                boolean notificationForLock = mSettingsHelperPref.getSetting("pop_up_message", true);
                // hideMessageText replaces message text in the style and removes the reply and
                // play actions.
                boolean hideMessageText = lockScreenActive || !notificationForLock;


                // Ids of notifications still on screen. A queued bubble whose notification the
                // user dismissed or the system removed is missing from this list.
                StatusBarNotification[] activeNotifications = mLocalNotificationManager.getActiveNotifications();
                List<Integer> activeNotificationIds = new ArrayList<>();
                for (StatusBarNotification sb : activeNotifications) {
                    activeNotificationIds.add(sb.getId());
                }
                logger.debug("newReceivedMessage activeNotificationIds {}", activeNotificationIds);


                // LongSparseArray keeps its keys sorted, so bubbles are visited in ascending id
                // order.
                int chatCount = mMessageQueue.size();
                for (int i = 0; i < chatCount; i++) {
                    long bubbleIdFromQueue = mMessageQueue.keyAt(i);
                    Set<Message> messageSet = mMessageQueue.get(bubbleIdFromQueue);
                    Bubble bubbleFromQueue = mBubbleDao.load(bubbleIdFromQueue);

                    boolean inActiveNotification = activeNotificationIds.contains(bubbleFromQueue.getId().intValue());

                    // Rebuilds the bubble that just received a message, plus any queued bubble
                    // without a visible notification. Others stay as posted, so they do not alert
                    // again. Example: the queue holds bubbles 5 and 9, a message arrives for 9,
                    // and 5 is still shown, so only 9 is rebuilt.
                    boolean recreateNotification = bubbleFromQueue.getId().equals(bubble.getId()) || !inActiveNotification;
                    logger.debug("inActiveNotification id {}, name {}, {}, recreateNotification {}", bubbleFromQueue.getId(), BubbleUtils.getBubbleName(bubbleFromQueue), inActiveNotification, recreateNotification);
                    if (recreateNotification) {

                        // The title uses the bubble name, prefixed with the parent's name for a
                        // sub-bubble.
                        String bubbleName = BubbleUtils.getBubbleName(bubbleFromQueue);
                        if (bubbleFromQueue.getParent() != null) {
                            bubbleName = MessageFormat.format("{0} - {1}", BubbleUtils.getBubbleName(bubbleFromQueue.getParent()), bubbleName);
                        }

                        logger.debug("create notification for bubble {}, messages {}", bubbleName, messageSet);

                        NotificationCompat.Style notificationStyle = getNotificationStyle(bubbleFromQueue, hideMessageText);


                        // The delete intent tells NotificationDeleteReceiver which bubble was
                        // dismissed. The unique action gives a separate PendingIntent on each
                        // build even though request code 1 is shared.
                        Intent deleteIntent = new Intent(getContext(), NotificationDeleteReceiver.class);
                        deleteIntent.setAction("action_" + System.currentTimeMillis());
                        deleteIntent.putExtra(NotificationManager.ARG_KEY_BUBBLE_ID, bubbleFromQueue.getId());
                        //message ids let the queue be restored from active notifications
                        Bundle extras = new Bundle();
                        // Stored as an ArrayList of Long, the type that allManagersCreated casts
                        // back to when restoring.
                        ArrayList<Long> messageIds = new ArrayList<>();
                        for (Message m : messageSet) {
                            messageIds.add(m.getId());
                        }
                        extras.putSerializable(NotificationManager.ARG_KEY_BUNDLE_MSG_IDS, messageIds);

                        // setNumber carries this bubble's unread count. The content text is empty
                        // because the messaging style shows the messages.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setPriority(android.app.Notification.PRIORITY_MAX)
                                .setAutoCancel(true)
                                .setNumber(messageSet.size())
                                .setStyle(notificationStyle)

                                .setContentText("")
                                .setContentTitle(bubbleName)
                                .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))

                                .setContentIntent(prepareIntentForBubble(bubbleFromQueue))//must be for every bubble not for bubble we get message!
                                .setDeleteIntent(PendingIntent.getBroadcast(getContext(), 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                                .setCategory(android.app.Notification.CATEGORY_MESSAGE)
                                .setGroup(NOTIFICATION_GROUP_KEY)
                                .setGroupSummary(false)
                                .addExtras(extras);

                        // Every bubble notification uses the alerting channel of its own type. On
                        // older versions, the priority, lights and vibration set on the builder
                        // apply instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String channelId = getAndValidateChannel(bubbleFromQueue, true);
                            builder.setChannelId(channelId);
                        }

                        // When is set to the last queued message, which is the newest by arrival
                        // because the set keeps insertion order.
                        if (!messageSet.isEmpty()) {
                            Message last = CollectionUtils.getLastElement(messageSet);
                            if (last != null) {
                                builder.setShowWhen(true);
                                builder.setWhen(last.getTime().getTime());
                            }
                        }

                        // Play depends on the incoming message's attachment. It is dropped when
                        // the bubble has more than one queued message or when text is hidden.
                        boolean playable = AttachmentType.AUDIO.equals(message.getAttachmentType());
                        if (messageSet.size() > 1)
                            playable = false;

                        if (hideMessageText)
                            playable = false;


                        Intent intent = PopupChatActivity.createIntent(context, bubbleFromQueue.getId());
                        intent.setAction("action_" + System.currentTimeMillis());
                        if (!hideMessageText) {
                            // The request code is the bubble id, so each bubble keeps its own
                            // reply PendingIntent and its bubble id extra is not overwritten by
                            // another bubble's. This requires the id to fit in an int.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(bubbleFromQueue.getId().toString()), getMessageReplyIntentBroadcast(LABEL_REPLY, bubbleFromQueue.getId()), PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action
                                    .Builder(R.drawable.ic_reply_white_24dp, context.getString(R.string.reply), pendingIntent);
                            actionBuilder.addRemoteInput(new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(context.getString(R.string.reply)).build());
                            builder.addAction(actionBuilder.build());
                        }

                        if (playable) {
                            Intent playIntent = PopupChatActivity.createPlayIntent(context, bubbleFromQueue.getId(), message.getId());
                            playIntent.setAction("action_" + System.currentTimeMillis());
                            PendingIntent playPendingIntent = PendingIntent.getActivity(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.addAction(new NotificationCompat.Action
                                    .Builder(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.play), playPendingIntent).build());
                        }

                        if (!BubbleColor.NONE.equals(bubbleColor)) {
                            int ledColorRes = ContextCompat.getColor(context, bubbleColor.getColorResId());
                            builder.setLights(ledColorRes, LIGHT_ON_MS, LIGHT_OFF_MS);
                        }


                        // Uses the incoming bubble's last alert time. That time is stored after
                        // each rebuilt notification, so a later rebuild in the same loop finds it
                        // less than a second old and stays quiet. One message therefore alerts at
                        // most once, unless a full second passes during the loop.
                        boolean needPlayAlarm = isNeedAlarm(bubble);

                        if (StringUtils.isNotBlank(sound) && !mainScreenForeground && needPlayAlarm) {
                            try {
                                Ringtone ringtone = RingtoneManager.getRingtone(context,
                                        Uri.parse(sound));
                                ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                                ringtone.play();
                            } catch (Exception e) {
                                logger.error("error when play sound", e);
                            }
                        }

                        // Single chats use the avatar of the incoming message's contact. Groups
                        // use the bubble's own avatar. Other types get no large icon.
                        Bitmap bitmap = null;
                        switch (bubbleFromQueue.getType()) {
                            case SINGLE:
                                {
                                    Contact contact = message.getContact();
                                    String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
                                    if (avatarUrl != null) {
                                        bitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl, new ImageSize(256, 256));
                                    }
                                }
                                break;
                            case GROUP:
                                if (bubbleFromQueue.getAvatarUrl() != null) {
                                    bitmap = mCoreService.getImageLoader().loadImageSync(bubbleFromQueue.getAvatarUrl(), new ImageSize(256, 256));
                                }
                                break;
                        }

                        if (bitmap != null) {
                            builder.setLargeIcon(bitmap);
                        }

                        if (vibrationPattern != null) {
                            if (needPlayAlarm) {
                                builder.setVibrate(vibrationPattern);
                            }
                        } else {
                            // no vibration
                            builder.setVibrate(new long[]{0});
                        }

                        // The notification id is the bubble id cut to int. allManagersCreated
                        // reads the same id back as the queue key, and clearNotification cancels
                        // it.
                        mNotificationManager.notify(bubbleFromQueue.getId().intValue(), builder.build());
                        if (needPlayAlarm) {
                            mNotificationAlarmArray.put(bubble.getId(), new Date().getTime());
                        }
                    }
                }


                // Refreshes the group summary on the alerting channel of the bubble that received
                // the message.
                setSummaryNotification(getContext(), true, bubble);

            } else {

                try {
                    if (StringUtils.isNotBlank(sound) && !silent && !mainScreenForeground) {
                        Ringtone ringtone = RingtoneManager.getRingtone(context,
                                Uri.parse(sound));
                        ringtone.play();
                    }
                } catch (Exception e) {
                    logger.error("Error while play ringtone", e);
                }
            }
        }

        /**
         * Removes one bubble from the queue and cancels its notification. It then rebuilds the
         * summary on the silent channel so the update does not alert, or cancels the summary when
         * the queue is now empty.
         */
        @Override
        public synchronized void clearNotification(Bubble bubble) {
            StatusBarNotification[] activeNotifications = mLocalNotificationManager.getActiveNotifications();
            List<Integer> activeNotificationIds = new ArrayList<>();
            for (StatusBarNotification sb : activeNotifications) {
                activeNotificationIds.add(sb.getId());
            }

            logger.debug("clearNotification for {}, id {}, {}", BubbleUtils.getBubbleName(bubble), bubble.getId(), activeNotificationIds);

            //clear it from queue
            synchronized (mMessageQueue) {
                mMessageQueue.remove(bubble.getId());
            }

            //clear it from notification bar
            mNotificationManager.cancel(Integer.parseInt(bubble.getId().toString()));
            setSummaryNotification(getContext(), false, bubble);
        }


        /**
         * Builds a messaging style for one queued bubble. The title is the bubble name followed by
         * the plural message count in parentheses, with one entry per queued message in arrival
         * order. The bubble must be queued, because its set is read without a null check.
         */
        private NotificationCompat.Style getNotificationStyle(Bubble bubble, boolean noText) {

            Set<Message> messageSet = mMessageQueue.get(bubble.getId());
            int bubbleCount = messageSet.size();
            String bubbleCountString = getContext().getResources().getQuantityString(R.plurals.message, bubbleCount, bubbleCount);
            String bubbleName = BubbleUtils.getBubbleName(bubble);
            if (bubble.getParent() != null) {
                bubbleName = MessageFormat.format("{0} - {1}", BubbleUtils.getBubbleName(bubble.getParent()), bubbleName);
            }

            LongSparseArray<Person> personMap = new LongSparseArray<>();

            // The empty string is the user display name this constructor requires. Every message
            // is added with another person as sender.
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle("");

            messagingStyle.setConversationTitle(bubbleName + " (" + bubbleCountString + ")");
            ArrayList<Message> messagesList = new ArrayList<Message>(messageSet);
            for (Message message : messagesList) {

                CharSequence msgTextForNotification = replaceStickers(MessageUtils.getMessageText(getContext(), message));
                // With text hidden, single chats show a generic new-message string, and groups
                // show the same with the sender's name filled in.
                if (noText) {
                    switch (bubble.getType()) {
                        case SINGLE:
                            msgTextForNotification = getContext().getString(R.string.notification_replace_new_message);
                            break;
                        case GROUP:
                            msgTextForNotification = MessageFormat.format(getContext().getString(R.string.notification_replace_new_message_from_template),
                                    ContactsUtil.getContactName(message.getContact()));
                            break;
                    }
                }

                // Persons are cached per contact id for this call only, so each sender's avatar is
                // loaded and rounded once even when there are many messages.
                Person person = personMap.get(message.getContactId());
                if (person == null) {
                    // Single chats pass an empty sender name, because the conversation title
                    // already names the contact.
                    String currentContactName = BubbleType.SINGLE.equals(bubble.getType()) ? "" : ContactsUtil.getContactName(message.getContact());
                    Person.Builder builder = new Person.Builder().setName(currentContactName);

                    Bitmap bitmap = null;
                    String avatarUrl = AvatarUtils.getCurrentAvatarUrl(message.getContact());
                    if (avatarUrl != null) {
                        Bitmap loadedBitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl, new ImageSize(256, 256));
                        // makeRoundAvatar returns null when the load gave no bitmap, and that
                        // falls through to the placeholder below.
                        bitmap = makeRoundAvatar(loadedBitmap);
                    }
                    //replace no avatar with no-image avatar
                    if (bitmap == null) {
                        bitmap = BitmapUtil.toBitmap(getContext().getResources().getDrawable(R.drawable.ic_no_photo_purple_vector), getContext().getResources().getDisplayMetrics());
                    }
                    builder.setIcon(IconCompat.createWithBitmap(bitmap));

                    person = builder.build();
                    personMap.put(message.getContactId(), person);
                }


                // Each message is added with its own timestamp, so the shade orders and dates
                // entries by message time.
                messagingStyle.addMessage(msgTextForNotification, message.getTime().getTime(), person);
            }

            return messagingStyle;
        }


        /**
         * Draws the bitmap through a shader into a transparent ARGB canvas of the same size,
         * clipped to a rounded rectangle whose corner radii equal the full width and height. Radii
         * that large are scaled down to fit, so the shape becomes an ellipse, and a circle for
         * square 256x256 images. Any error, including a null input, is caught and returns null.
         */
        private Bitmap makeRoundAvatar(Bitmap bitmap) {
            try {


                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                output.eraseColor(0);

                Canvas canvas = new Canvas(output);

                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                final RectF rectF = new RectF();


                paint.setShader(shader);

                rectF.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawRoundRect(rectF, bitmap.getWidth(), bitmap.getHeight(), paint);

                return output;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return null;
        }


        /**
         * Posts or cancels the group summary. Example: 3 messages in bubble 5 and 2 in bubble 9
         * give messageSize 5 and activeCount 2, so the text is the template filled with the
         * plurals for 5 messages and 2 chats. needVibrate picks the alerting or silent channel of
         * lastProcessedBubble.
         */
        private void setSummaryNotification(Context context, boolean needVibrate, Bubble lastProcessedBubble) {
            int messageSize = getMessageCount();
            logger.debug("setSummaryNotification, msg size {}", messageSize);

            StatusBarNotification[] activeNotifications = mLocalNotificationManager.getActiveNotifications();
            List<Integer> activeNotificationIds = new ArrayList<>();
            for (StatusBarNotification sb : activeNotifications) {
                activeNotificationIds.add(sb.getId());
            }
            logger.debug("setSummaryNotification before active = {}", activeNotificationIds);

            // Nothing is queued, so the summary is removed. The list fetched afterwards is only
            // logged.
            if (messageSize == 0) {


                mNotificationManager.cancel(SUMMARY_NOTIFICATION_ID);

                activeNotifications = mLocalNotificationManager.getActiveNotifications();
                activeNotificationIds = new ArrayList<>();
                for (StatusBarNotification sb : activeNotifications) {
                    activeNotificationIds.add(sb.getId());
                }
                logger.debug("setSummaryNotification after active = {}", activeNotificationIds);
                return;
            }
            int activeCount = mMessageQueue.size();
            String summaryText = MessageFormat.format(getContext().getString(R.string.notification_summary_template),
                    getContext().getResources().getQuantityString(R.plurals.message, messageSize, messageSize),
                    getContext().getResources().getQuantityString(R.plurals.notification_chat, activeCount, activeCount));


            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("action_" + System.currentTimeMillis());
            intent.putExtra("ARG_KEY_FROM_SUMMARY_NOTIFICATION", true);
            // FLAG_ONE_SHOT makes the tap work once. Each rebuild creates a new intent thanks to
            // the unique action. The extra marks the launch as coming from the summary.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);

            Intent clearIntent = new Intent(getContext(), NotificationDeleteReceiver.class);
            clearIntent.setAction("action_" + System.currentTimeMillis());
            // Dismissing the summary sends ARG_KEY_CLEAR_SUMMARY to NotificationDeleteReceiver.
            clearIntent.putExtra(ARG_KEY_CLEAR_SUMMARY, true);


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setContentText(summaryText)
                            .setDeleteIntent(PendingIntent.getBroadcast(getContext(), 1, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true)
                            .setNumber(messageSize)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.InboxStyle().setSummaryText(summaryText))
                            .setGroup(NotificationManager.NOTIFICATION_GROUP_KEY)
                            .setGroupSummary(true)
                            .setCategory(android.app.Notification.CATEGORY_MESSAGE);

            // On O and later, the summary shares a channel with the bubble notifications of
            // lastProcessedBubble's type, alerting or silent according to needVibrate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getAndValidateChannel(lastProcessedBubble, needVibrate);
                mBuilder.setChannelId(channelId);
            }

            // getLastMessage returns null only for an empty queue, and that case already returned
            // above.
            Message lastMessage = getLastMessage();
            if (lastMessage != null) {
                mBuilder.setWhen(lastMessage.getTime().getTime());
                mBuilder.setShowWhen(true);
            }


            // Only the update caused by a new message gets high priority. The empty array sets no
            // vibration pattern on the summary itself.
            if (needVibrate) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setVibrate(new long[0]);
            }


            mNotificationManager.notify(SUMMARY_NOTIFICATION_ID, mBuilder.build());

            activeNotifications = mLocalNotificationManager.getActiveNotifications();
            activeNotificationIds = new ArrayList<>();
            for (StatusBarNotification sb : activeNotifications) {
                activeNotificationIds.add(sb.getId());
            }
            logger.debug("setSummaryNotification after active = {}", activeNotificationIds);
        }


    }

    /**
     * Opens the chat screen for this bubble. Request code 2 with a unique action gives each
     * notification a fresh one-shot intent.
     */
    private PendingIntent prepareIntentForBubble(Bubble bubble) {
        PendingIntent pendingIntent;
        Intent intent = BaseChatActivity.prepareFor(getContext(), bubble);
        intent.setAction("action_" + System.currentTimeMillis());
        pendingIntent = PendingIntent.getActivity(getContext(), 2, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    /**
     * Opens the main screen's missed-call intent, using the same request code and unique-action
     * scheme.
     */
    private PendingIntent prepareIntentForMissedMainActivity() {
        PendingIntent pendingIntent;
        Intent intent = MainActivity.getIntenttForMissedCall(getContext());
        intent.setAction("action_" + System.currentTimeMillis());
        pendingIntent = PendingIntent.getActivity(getContext(), 2, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    /**
     * Example: with 2 queued chats the tap opens MainActivity with a cleared task; with 1 chat it
     * opens that bubble's chat screen.
     */
    private PendingIntent prepareIntent(int chatCount, Bubble bubble) {
        PendingIntent pendingIntent;
        if (chatCount > ONLY_ONE_BUBBLE) {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("action_" + System.currentTimeMillis());
            pendingIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        } else {

            //let's do easy for single and group
            Intent intent = BaseChatActivity.prepareFor(getContext(), bubble);
            intent.setAction("action_" + System.currentTimeMillis());
            pendingIntent = PendingIntent.getActivity(getContext(), 2, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        return pendingIntent;
    }

    /**
     * Inbox style for the combined notification: one line per queued message across all bubbles,
     * in ascending bubble id order, plus the count summary line.
     */
    private NotificationCompat.Style getNotificationStyle() {
        String summaryTemplate = getContext().getString(R.string.notification_summary_template);
        int messageCount = getMessageCount();
        int chatCount = mMessageQueue.size();
        Resources resources = getContext().getResources();
        String summaryText = MessageFormat.format(summaryTemplate,
                resources.getQuantityString(R.plurals.message, messageCount, messageCount),
                resources.getQuantityString(R.plurals.notification_chat, chatCount, chatCount));

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < chatCount; i++) {
            long bubbleID = mMessageQueue.keyAt(i);
            Set<Message> messageSet = mMessageQueue.get(bubbleID);
            Bubble bubble = mBubbleDao.load(bubbleID);
            for (Message m : messageSet) {
                inboxStyle.addLine(createNotificationLine(m, bubble));
            }
        }
        inboxStyle.setSummaryText(summaryText);
        return inboxStyle;
    }

    /**
     * Formats one inbox line from the sender name and the sticker-replaced text. Any type other
     * than group uses the single-row template.
     */
    private String createNotificationLine(Message message, Bubble bubble) {
        switch (bubble.getType()) {
            case GROUP:
                //group name is shown only when several chats are in the queue
                if (mMessageQueue.size() > 1) {
                    return MessageFormat.format(getContext().getString(R.string.notification_row_group_template),
                            ContactsUtil.getContactName(message.getContact()),
                            bubble.getName(),
                            replaceStickers(MessageUtils.getMessageText(getContext(), message)));
                }
                return MessageFormat.format(getContext().getString(R.string.notification_row_single_template),
                        ContactsUtil.getContactName(message.getContact()),
                        replaceStickers(MessageUtils.getMessageText(getContext(), message)));
            default:
                return MessageFormat.format(getContext().getString(R.string.notification_row_single_template),
                        ContactsUtil.getContactName(message.getContact()),
                        replaceStickers(MessageUtils.getMessageText(getContext(), message)));
        }
    }

    /**
     * Debug dump of the queue that logs each message's id, text and type. It reads without taking
     * the lock.
     */
    public void printMessageQueue() {
        int queueSize = mMessageQueue.size();
        for (int i = 0; i < queueSize; i++) {
            long bubbleID = mMessageQueue.keyAt(i);
            Set<Message> messageSet = mMessageQueue.get(bubbleID);
            Bubble bubble = mBubbleDao.load(bubbleID);
            logger.debug("printMessageQueue: bubble name {}", BubbleUtils.getBubbleName(bubble));
            for (Message m : messageSet) {
                logger.debug("printMessageQueue: message id {}, text {}, type {}", m.getId(), m.getText(), m.getAttachmentType());
            }
        }
    }

    /**
     * return true if last play alarm sound more then second ago
     */
    private boolean isNeedAlarm(Bubble bubble) {
        // Example: a last alert at 10000 ms and now at 10800 gives 800, which is not over 1000, so
        // the result is false; at 11200 it is true. A bubble that never alerted returns true.
        Long lastAlarmTime = getLastAlarmTime(bubble);
        return lastAlarmTime == null || (new Date().getTime() - lastAlarmTime > 1000);
    }

    private Long getLastAlarmTime(Bubble bubble) {
        return mNotificationAlarmArray.get(bubble.getId());
    }

    /**
     * Sums the sizes of all queued sets under the queue lock. Example: sets of 3 and 2 give 5.
     */
    private int getMessageCount() {
        int unreadMsgCount = 0;
        synchronized (mMessageQueue) {
            int activeCount = mMessageQueue.size();
            for (int i = 0; i < activeCount; i++) {
                long keyAt = mMessageQueue.keyAt(i);
                Set<Message> messageSet = mMessageQueue.get(keyAt);
                unreadMsgCount += messageSet.size();
            }
        }
        return unreadMsgCount;
    }

    /**
     * The notification id is the contact id as int. A later notification posted with the same
     * number (birthday, missed call, gift, or a bubble notification with that id) replaces this
     * one. The action carries the id, so each contact gets a separate one-shot intent.
     */
    public void showNewBriviRioContact(Contact contact) {
        Long contactId = contact.getId();
        if (contactId == null)
            return;
        int id = contactId.intValue();
        Context context = getContext();
        Intent intent = BaseChatActivity.prepareFor(context, contact);
        intent.setAction("newContact" + id);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        // Creating a channel that already exists only updates its name, so this runs before every
        // post.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NEW_CONTACT_CHANNEL, context.getString(R.string.new_contact), android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NEW_CONTACT_CHANNEL)
                .setContentTitle(getContext().getString(R.string.notification_new_contact_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                .setContentIntent(pendingIntent)
                .setContentText(contact.getName());


        Bitmap avatarBitmap = null;
        String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
        if (StringUtils.isNotBlank(avatarUrl)) {
            // Loaded with no target size, unlike the 256x256 chat avatars.
            avatarBitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl);
        }


        if (avatarBitmap != null)
            builder.setLargeIcon(avatarBitmap);

        logger.debug("showNewBriviRioContact id {}", id);
        mNotificationManager.notify(id, builder.build());

    }

    /**
     * Tapping opens the contact's info screen. Id, channel and one-shot intent follow the same
     * rules as the new-contact notification.
     */
    public void showBirthDayContact(Contact contact) {
        Long contactId = contact.getId();
        if (contactId == null)
            return;
        Context context = getContext();
        int id = contactId.intValue();
        Intent intent = BaseContactInfoActivity.prepareFor(context, id);
        intent.setAction("birthday" + id);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(BIRTHDAY_CHANNEL, context.getString(R.string.calls), android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BIRTHDAY_CHANNEL)
                .setContentTitle(getContext().getString(R.string.notification_birthday_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                .setContentIntent(pendingIntent)
                .setContentText(contact.getName());


        Bitmap avatarBitmap = null;
        String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
        if (StringUtils.isNotBlank(avatarUrl)) {
            avatarBitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl);
        }


        if (avatarBitmap != null)
            builder.setLargeIcon(avatarBitmap);

        logger.debug("showBirthDayContact id {}", id);
        mNotificationManager.notify(id, builder.build());

    }

    /**
     * Resolves the sticker pack and the sending contact, and creates the contact if it is unknown.
     * Any exception, such as one from a missing contact id, is logged and no notification is
     * shown.
     */
    public void showStickerPackGiftContact(AttachmentSystem attachmentSystem) {
        try {
            SystemAttachmentStickerInternal systemAttachmentStickerInternal = mSystemAttachmentManager.extractAttachmentStickerInternal(attachmentSystem);
            Contact contact = mContactsManager.findOrCreateContact(attachmentSystem.getJidInitiator(), null);
            Context context = getContext();
            int id = contact.getId().intValue();
            Intent intent = BaseChatActivity.prepareFor(context, contact);
            intent.setAction("gift" + id);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(STICKER_GIFT_CHANNEL, context.getString(R.string.sticker_gift), android.app.NotificationManager.IMPORTANCE_HIGH);
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STICKER_GIFT_CHANNEL)
                    .setContentTitle(systemAttachmentStickerInternal == null ? "" : systemAttachmentStickerInternal.getName())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                    .setContentIntent(pendingIntent)
                    .setContentText(mSystemAttachmentManager.formatMessageText(attachmentSystem));


            Bitmap avatarBitmap = null;
            String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
            if (StringUtils.isNotBlank(avatarUrl)) {
                avatarBitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl);
            }


            if (avatarBitmap != null)
                builder.setLargeIcon(avatarBitmap);

            logger.debug("showStickerPackGiftContact id {}", id);
            mNotificationManager.notify(id, builder.build());
        } catch (Exception e) {
            logger.error("Error when showStickerPackGiftContact", e);
        }
    }

    /**
     * Makes sure the contact has a main single bubble before posting. Tapping opens the main
     * screen's missed-call view, and the shown time is the call time.
     */
    public void showMissedCall(Contact contact, Date callDate) {
        Long contactId = contact.getId();
        if (contactId == null)
            return;

        mBubbleManager.getOrCreateMainSingle(contact);

        PendingIntent pendingIntent = prepareIntentForMissedMainActivity();
        Context context = getContext();
        int id = contactId.intValue();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CALLS_CHANNEL, context.getString(R.string.calls), android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALLS_CHANNEL)
                .setContentTitle(context.getString(R.string.missed_call))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                .setContentIntent(pendingIntent)
                .setWhen(callDate.getTime())
                .setContentText(contact.getName());


        Bitmap avatarBitmap = null;
        String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
        if (StringUtils.isNotBlank(avatarUrl)) {
            avatarBitmap = mCoreService.getImageLoader().loadImageSync(avatarUrl);
        }


        if (avatarBitmap != null)
            builder.setLargeIcon(avatarBitmap);

        logger.debug("showMissedCall id {} ", id);
        mNotificationManager.notify(id, builder.build());
    }

    /**
     * Posted under a fixed id, so a repeat replaces the previous one. Tapping restarts the main
     * screen with a cleared task.
     */
    public void showUpdateNotification() {
        Date now = new Date();
        Context context = getContext();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(UPDATE_CHANNEL, context.getString(R.string.calls), android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("action_" + System.currentTimeMillis());


        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL)
                .setContentTitle(context.getString(R.string.you_have_messages))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                .setContentIntent(pendingIntent)
                .setWhen(now.getTime());

        logger.debug("showUpdateNotification");
        mNotificationManager.notify(UPDATE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Works like showUpdateNotification but with the new-version title and its own fixed id, so
     * both notifications can be on screen at once.
     */
    public void showForceUpdateNotification() {
        Date now = new Date();
        Context context = getContext();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(UPDATE_CHANNEL, context.getString(R.string.calls), android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("action_" + System.currentTimeMillis());


        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL)
                .setContentTitle(context.getString(R.string.notification_new_app_version))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.briviRioPurple))
                .setContentIntent(pendingIntent)
                .setWhen(now.getTime());

        logger.debug("showForceUpdateNotification");
        mNotificationManager.notify(UPDATE_FORCE_NOTIFICATION_ID, builder.build());
    }
}
