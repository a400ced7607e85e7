/*
 * Stores, sends and receives chat messages for a messaging client over XMPP, keeping each message
 * in a local database and announcing changes on an event bus. Outgoing messages move through a
 * status pipeline of COMPRESSING, COPY_TO_FOLDER, UPLOADING, NEW and then SEND. processSendMessage
 * queues each stage on the connection thread, and each stage ends by re-entering
 * processSendMessage, which dispatches on the status the stage left. Incoming stanzas pass through
 * receivedNewMessageSync, which decrypts them and routes receipts, call signalling, system notices
 * and chat or uploading states to their handlers, then stores ordinary chat and group messages.
 * Delivery and read notices fill per-recipient MessageInfo rows under a shared lock, and a
 * message's status rises once every recipient row has answered. The constructor only reads DAOs;
 * allManagersCreated fills the peer-manager fields that almost every other method uses.
 */
package com.brivirio.messenger.core.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageInfo;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.db.TagMessage;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.db.dao.MessageInfoDao;
import com.brivirio.messenger.common.db.dao.TagDao;
import com.brivirio.messenger.common.db.dao.TagMessageDao;
import com.brivirio.messenger.common.local.DownloadType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.FacadeProgressCallback;
import com.brivirio.messenger.common.server.facade.impl.DecryptErrorApiModel;
import com.brivirio.messenger.common.server.facade.impl.StringValueResponse;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.YoutubeSearchItem;
import com.brivirio.messenger.core.CoreJob;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.builder.MessageBuilder;
import com.brivirio.messenger.core.builder.MessageInfoBuilder;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedEvent;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoading;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoadingCancel;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentOpenedByOtherUser;
import com.brivirio.messenger.core.event.bubble.MessageCreatedEvent;
import com.brivirio.messenger.core.event.bubble.MessageDeletedEvent;
import com.brivirio.messenger.core.event.bubble.MessageDeliveredEvent;
import com.brivirio.messenger.core.event.bubble.MessageDisplayedEvent;
import com.brivirio.messenger.core.event.bubble.MessageRemovedEvent;
import com.brivirio.messenger.core.event.bubble.MessageSendEvent;
import com.brivirio.messenger.core.event.bubble.MessageUpdateEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.event.message.MessageTimeUpdatedEvent;
import com.brivirio.messenger.core.extension.DecryptStatusExtension;
import com.brivirio.messenger.core.extension.EncryptExtension;
import com.brivirio.messenger.core.extension.MessageAttachmentExtension;
import com.brivirio.messenger.core.extension.ReplyExtension;
import com.brivirio.messenger.core.extension.SingleChatThemeExtension;
import com.brivirio.messenger.core.extension.SystemExtension;
import com.brivirio.messenger.core.extension.VCXepExtension;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentBaseUrl;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.core.extension.attachment.AttachmentPoll;
import com.brivirio.messenger.core.extension.attachment.AttachmentPreviewed;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentStickerInternal;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentType;
import com.brivirio.messenger.core.manager.message.MessageCompressInterceptorFactory;
import com.brivirio.messenger.core.manager.message.MessageCopyInterceptorFactory;
import com.brivirio.messenger.core.manager.message.MessageInterceptor;
import com.brivirio.messenger.core.manager.message.MessageInterceptorFactory;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatException;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatMessageListener;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatNotFoundException;
import com.brivirio.messenger.core.manager.security.DecryptMessageWrapper;
import com.brivirio.messenger.core.manager.security.EncryptionException;
import com.brivirio.messenger.core.smack.SmackAckNotReceivedException;
import com.brivirio.messenger.module.call.CallEnum;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.chat.mention.MentionSpan;
import com.brivirio.messenger.module.contvideo.ContinuousVideoViewerActivity;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.brivirio.messenger.module.video.MediaController;
import com.brivirio.messenger.module.videoplayer.VideoPlayerActivity;
import com.brivirio.messenger.module.widget.BrivirioWidgetProvider;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CollectionUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.LogUtils;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.Triplet;
import com.brivirio.messenger.utils.UserHashUtils;
import com.brivirio.messenger.utils.XmppUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observables.GroupedObservable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;

import static com.brivirio.messenger.core.extension.UploadingStateExtension.Type.SENDING_FIlE;

/**
 * Acts both as a Smack ChatMessageListener (processMessage) and as a pub-sub group listener
 * (onMessageReceived). Both callbacks funnel into receivedNewMessage, so incoming traffic from
 * either source meets the same filtering, queuing and classification in receivedNewMessageSync.
 */
public class MessageManager extends BaseManager implements ChatMessageListener, PubSubGroupChatMessageListener {
    private static final Logger sLogger = LoggerProvider.getLogger(MessageManager.class);
    private static final boolean DEBUG_TIME = true;
    /**
     * Lock held for the whole of receivedNewMessageSync, so incoming stanzas are classified and
     * stored one at a time. The duplicate stanza-id check in that method relies on this: two
     * copies of one stanza cannot both pass the lookup before either is inserted.
     */
    private final Object mSyncMessageReceiveObject = new Object();
    private final Object mSyncFixTimeObject = new Object();
    /**
     * Upload progress per message as (loaded bytes, total bytes, whole percent). put writes it,
     * remove clears it on success, error or cancel, and getUploadState returns the first two
     * values. Writers synchronize on the map itself.
     */
    private final Map<Message, Triplet<Integer, Integer, Integer>> mUploadingInfos = new HashMap<>();
    /**
     * Interceptors keyed by attachment type, filled in the constructor: the copy map holds AUDIO,
     * VIDEO, FILE and IMAGE, the compress map only IMAGE and VIDEO. processSendBroadcastMessage
     * also reads the key sets to pick the starting status of each member copy.
     */
    private HashMap<AttachmentType, MessageInterceptor> mMessageCopyInterceptors = new HashMap<>();
    private HashMap<AttachmentType, MessageInterceptor> mMessageCompressInterceptors = new HashMap<>();
    private ReceiptManager mReceiptManager;
    private NetworkInfoManager mNetworkInfoManager;
    private ProfileManager mProfileManager;
    private BubbleManager mBubbleManager;
    private ContactsManager mContactsManager;
    private NotificationManager mNotificationManager;
    private ActivityManager mActivityManager;
    /**
     * Set by the received and displayed time jobs and cleared by onTimerWithDivider, so a burst of
     * receipts produces a single MessageTimeUpdatedEvent per timer tick rather than one event per
     * receipt. Volatile because the jobs and the timer run on different threads.
     */
    private volatile boolean mNeedUpdateMessageFixTime;
    private ConnectionManager mConnectionManager;
    private FileDownloadManager mFileDownloadManager;
    private PubSubGroupChatManager mPubSubGroupChatManager;
    private com.brivirio.messenger.core.manager.security.SecurityManager mSecurityManager;
    private MessagePreviewManager mMessagePreviewManager;
    private SystemAttachmentManager mSystemAttachmentManager;
    private AnalyticsManager mAnalyticsManager;
    private PollManager mPollManager;
    private StickerManager mStickerManager;
    /**
     * Re-entry flag for processOfflineMessage: while one pass is running, a second call returns at
     * once instead of queuing the same pending messages again. Volatile so a caller on another
     * thread sees the current value.
     */
    private volatile boolean processOfflineMessageInProgress;
    private MessageDao mMessageDao;
    private TagMessageDao mTagMessageDao;
    private TagDao mTagDao;
    private MessageInfoDao mMessageInfoDao;
    private CallManager mCallManager;
    /**
     * Millisecond timestamp of the last time a single-chat message was handed to the server, keyed
     * by message id. fixSendTime writes it, removeSendTime clears it once the message is marked
     * sent, and isNeedToSend reads it to decide whether a retry goes out. All access synchronizes
     * on the map itself.
     */
    private final Map<Long, Long> mWaitServerAnswer = new WeakHashMap<>();
    /**
     * The pipeline statuses already queued for each message, used by processSendMessage to drop a
     * second request for the same message at the same status. Each stage removes the entry when it
     * finishes or fails, and onConnected clears the whole map. Keys are Message objects, so
     * matching depends on Message equality.
     */
    private final Map<Message, List<MessageStatus>> mSendingMessages = Collections.synchronizedMap(new HashMap<Message, List<MessageStatus>>());
    /**
     * Prepared once so processOfflineMessage and hasOfflineMessage reuse the same query; the
     * filter itself is built in the constructor.
     */
    private final QueryBuilder<Message> mQueryBuilderOfflineMessage;
    private final QueryBuilder<Message> mQueryBuilderOfflineMaxAttempsMessage;
    private final PublishSubject<MessageAttachmentLoading> mMessageAttachmentLoadingPublishSubject = PublishSubject.create();
    /**
     * Latches for stanzas sent with sync set, keyed by stanza id. sendMessage and sendStanza
     * register a latch and wait up to 5 seconds; the acknowledgement listener in
     * allManagersCreated counts it down and removes it.
     */
    private final Map<String, CountDownLatch> mWaitedStanzasForAck = Collections.synchronizedMap(new HashMap<String, CountDownLatch>());

    public static final boolean VCXEP_SENSITIVE_DATA_ENCRYPTION = true;

    /**
     * Only DAOs, interceptors and the two prepared queries are set here. The peer managers stay
     * null until allManagersCreated runs, so no method that touches them may be called from the
     * constructor.
     */
    public MessageManager(CoreService coreService) {
        super(coreService);
        DaoSession daoSession = getDaoSession();
        mMessageDao = daoSession.getMessageDao();
        mTagMessageDao = daoSession.getTagMessageDao();
        mTagDao = daoSession.getTagDao();
        mMessageInfoDao = daoSession.getMessageInfoDao();
        MessageCopyInterceptorFactory messageCopyInterceptorFactory = new MessageCopyInterceptorFactory(getContext());
        MessageCompressInterceptorFactory messageCompressInterceptorFactory = new MessageCompressInterceptorFactory(getContext());
        // Copy interceptors cover all four media types, so any media message can pass through
        // COPY_TO_FOLDER before its upload.
        putMessageInterceptor(AttachmentType.AUDIO, messageCopyInterceptorFactory, mMessageCopyInterceptors);
        putMessageInterceptor(AttachmentType.VIDEO, messageCopyInterceptorFactory, mMessageCopyInterceptors);
        putMessageInterceptor(AttachmentType.FILE, messageCopyInterceptorFactory, mMessageCopyInterceptors);
        putMessageInterceptor(AttachmentType.IMAGE, messageCopyInterceptorFactory, mMessageCopyInterceptors);
        // Only images and video have a compress stage. A COMPRESSING message of another type finds
        // no interceptor in processCompressingForMessage and stays at that status.
        putMessageInterceptor(AttachmentType.IMAGE, messageCompressInterceptorFactory, mMessageCompressInterceptors);
        putMessageInterceptor(AttachmentType.VIDEO, messageCompressInterceptorFactory, mMessageCompressInterceptors);
        // Messages still waiting to be sent: my own, not cancelled, in one of the four pre-send
        // statuses and below MAX_SEND_ATTEMPTS. SEND and later statuses are excluded, so a message
        // leaves this set once it is marked sent.
        this.mQueryBuilderOfflineMessage = mMessageDao.queryBuilder().where(MessageDao.Properties.Status.in(MessageStatus.NEW.getValue(),
                                                                                                        MessageStatus.UPLOADING.getValue(),
                                                                                                        MessageStatus.COPY_TO_FOLDER.getValue(),
                                                                                                        MessageStatus.COMPRESSING.getValue()),
                                                                                                        MessageDao.Properties.Attempts.lt(MessageUtils.MAX_SEND_ATTEMPTS),
                                                                                                        MessageDao.Properties.IsMy.eq(true),
                                                                                                        MessageDao.Properties.IsCanceled.eq(false));
        // Same statuses, but at or above the attempt cap and whether cancelled or not.
        // processOfflineMessage resets their attempts to 0 when asked to; cancelled ones are still
        // excluded by the other query afterwards.
        this.mQueryBuilderOfflineMaxAttempsMessage = mMessageDao.queryBuilder().where(MessageDao.Properties.Status.in(MessageStatus.NEW.getValue(),
                                                                                                        MessageStatus.UPLOADING.getValue(),
                                                                                                        MessageStatus.COPY_TO_FOLDER.getValue(),
                                                                                                        MessageStatus.COMPRESSING.getValue()),
                                                                                                        MessageDao.Properties.Attempts.ge(MessageUtils.MAX_SEND_ATTEMPTS),
                                                                                                        MessageDao.Properties.IsMy.eq(true));
    }

    /**
     * Builds an interceptor for the type from the factory and stores it in the given map; a second
     * call for the same type and map replaces the earlier entry.
     */
    private void putMessageInterceptor(AttachmentType attachmentType,
                                       MessageInterceptorFactory messageInterceptorFactory,
                                       HashMap<AttachmentType, MessageInterceptor> mMessageInterceptors) {
        mMessageInterceptors.put(attachmentType, messageInterceptorFactory.build(attachmentType));
    }

    /**
     * Runs after every manager exists, so peer references are fetched here rather than in the
     * constructor. It also registers the stanza acknowledgement listener and the progress sampler;
     * each call adds another listener and subscription.
     */
    @Override
    public void allManagersCreated() {
        mProfileManager = mCoreService.getProfileManager();
        mBubbleManager = mCoreService.getBubbleManager();
        mContactsManager = mCoreService.getContactsManager();
        mNotificationManager = mCoreService.getNotificationManager();
        mActivityManager = mCoreService.getActivityManager();
        mNetworkInfoManager = mCoreService.getNetworkInfoManager();
        mReceiptManager = mCoreService.getReceiptManager();
        mConnectionManager = mCoreService.getConnectionManager();
        mFileDownloadManager = mCoreService.getFileDownloadManager();
        mPubSubGroupChatManager = mCoreService.getPubSubGroupChatManager();
        mSecurityManager = mCoreService.getSecurityManager();
        mMessagePreviewManager = mCoreService.getMessagePreviewManager();
        mSystemAttachmentManager = mCoreService.getSystemAttachmentManager();
        mAnalyticsManager = mCoreService.getAnalyticsManager();
        mPollManager = mCoreService.getPollManager();
        mCallManager = mCoreService.getCallManager();
        mStickerManager = mCoreService.getStickerManager();
        // Called for each stanza the server acknowledges. For message stanzas it first releases
        // any thread waiting in sendMessage or sendStanza, then marks the stored message with that
        // stanza id as sent; other stanza types are ignored.
        mXmppClient.addStanzaAcknowledgedListener(new StanzaListener() {
            @Override
            public void processPacket(final Stanza stanza) throws SmackException.NotConnectedException {
                if (stanza instanceof org.jivesoftware.smack.packet.Message) {
                    final String stanzaId = stanza.getStanzaId();
                    logger.debug("processPacket stanza {}", stanzaId);
                    // The latch is counted down before it is removed, so the waiting thread reads
                    // a count of 0 after await and treats the send as acknowledged instead of
                    // throwing.
                    if (mWaitedStanzasForAck.containsKey(stanzaId)) {
                        mWaitedStanzasForAck.get(stanzaId).countDown();
                        mWaitedStanzasForAck.remove(stanzaId);
                    }
                    // The database lookup and status change run as a LOW priority job on the
                    // connection thread rather than inside the Smack listener callback. A stanza
                    // id with no stored message, such as a transient or call stanza, changes
                    // nothing.
                    mCoreService.runOnConnectionThread(new LogRunnable() {
                        @Override
                        public void run() {
                            Message message = findMessageByStanzaId(stanzaId);
                            if (message != null) {
                                markMessageAsSent(message);
                            }
                        }

                        @Override
                        public String getGroup() {
                            return "processPacketAcknowledged";
                        }

                        @Override
                        public String getLogString() {
                            return "processPacketAcknowledged";
                        }
                    }, JobPriority.LOW);
                }
            }
        });
        // progress events are sampled per message, at most one every 500 ms
        Observable
                .merge(mMessageAttachmentLoadingPublishSubject.groupBy(new Function<MessageAttachmentLoading, Long>() {
                    @Override
                    public Long apply(MessageAttachmentLoading messageAttachmentLoading) throws Exception {
                        // Grouping key is the message id, so each upload is sampled on its own and
                        // a busy upload cannot hide another upload's progress within the same
                        // window.
                        return messageAttachmentLoading.getData().getId();
                    }
                }).map(new Function<GroupedObservable<Long, MessageAttachmentLoading>, Observable<MessageAttachmentLoading>>() {
                    @Override
                    public Observable<MessageAttachmentLoading> apply(GroupedObservable<Long, MessageAttachmentLoading> message) throws Exception {
                        // sample emits the most recent event of each 500 ms window and nothing for
                        // a window with no new event, so a stalled upload produces no repeated
                        // posts.
                        return message.sample(500L, TimeUnit.MILLISECONDS);
                    }
                }))
                .subscribe(new Consumer<MessageAttachmentLoading>() {
                    @Override
                    public void accept(MessageAttachmentLoading messageAttachmentLoading) throws Exception {
                        mEventBus.post(new MessageAttachmentLoading(messageAttachmentLoading.getData(), messageAttachmentLoading.getProgress(), messageAttachmentLoading.getTotal()));
                    }
                });
    }

    /**
     * Clearing mSendingMessages first lets processSendMessage accept every pending message again;
     * statuses recorded before the connection dropped would otherwise make it skip them. Passing
     * true also resets messages that had reached the attempt cap.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        mSendingMessages.clear();
        processOfflineMessage(true);
    }

    /**
     * Resubmits each pending outgoing message to processSendMessage. The flag makes an overlapping
     * call return at once; it is reset after the try block, so an exception during the pass is
     * logged and still clears it.
     */
    public void processOfflineMessage(boolean clearTodayMessage) {
        if (this.processOfflineMessageInProgress) {
            return;
        }
        this.processOfflineMessageInProgress = true;
        try {
            // With clearTodayMessage, messages at MAX_SEND_ATTEMPTS get attempts set to 0 in one
            // transaction, so the query below picks them up again unless they are cancelled.
            if (clearTodayMessage) {

                List<Message> messageList = mQueryBuilderOfflineMaxAttempsMessage.list();
                for (Message message : messageList) {
                    message.setAttempts(0);
                }
                mMessageDao.updateInTx(messageList);
            }
            List<Message> list = this.mQueryBuilderOfflineMessage.list();
            logger.debug("processOfflineMessage " + list);
            for (Message message : list) {
                logger.debug(
                        "processOfflineMessage id:{} type:{} attempts:{} status:{} cancelled:{} text:{}",
                        message.getId(),
                        message.getAttachmentType(),
                        message.getAttempts(),
                        message.getStatus(),
                        message.getIsCanceled(),
                        message.getText()
                );
                // A message whose bubble no longer loads cannot be addressed, so it is deleted
                // rather than retried on every connection.
                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                if (bubble != null) {
                    logger.debug(
                            "RACEDEBUG: processOfflineMessage id {}, status {}, attempts {}",
                            message.getId(),
                            message.getStatus(),
                            message.getAttempts()
                    );
                    processSendMessage(bubble, message);
                } else {
                    logger.debug("processOfflineMessage delete message without bubble {}", LogUtils.prepareDebugInfo("", message));
                    mMessageDao.delete(message);
                }
            }
        } catch (Exception e) {
            logger.error("While proceed offline messages", e);
        }
        this.processOfflineMessageInProgress = false;
    }

    /**
     * Same filter as mQueryBuilderOfflineMessage narrowed to one bubble. Unlike
     * processOfflineMessage it neither resets attempts nor guards against overlapping calls; the
     * duplicate check in processSendMessage still skips messages already queued at their status.
     */
    public void processOfflineBubbleMessage(Bubble bubble) {
        List<Message> list = mMessageDao.queryBuilder().where(MessageDao.Properties.Status.in(MessageStatus.NEW.getValue(),
                MessageStatus.UPLOADING.getValue(),
                MessageStatus.COPY_TO_FOLDER.getValue(),
                MessageStatus.COMPRESSING.getValue()),
                MessageDao.Properties.Attempts.lt(MessageUtils.MAX_SEND_ATTEMPTS),
                MessageDao.Properties.IsMy.eq(true),
                MessageDao.Properties.BubbleId.eq(bubble.getId()),
                MessageDao.Properties.IsCanceled.eq(false)).list();
        for (Message message : list) {
            logger.debug(
                    "processOfflineBubbleMessage id:{} type:{} attempts:{} status:{} cancelled:{} text:{}",
                    message.getId(),
                    message.getAttachmentType(),
                    message.getAttempts(),
                    message.getStatus(),
                    message.getIsCanceled(),
                    message.getText()
            );
            processSendMessage(bubble, message);
        }
    }

    /**
     * Counts only retryable messages; ones at the attempt cap or cancelled do not count as
     * pending.
     */
    public boolean hasOfflineMessage() {
        return this.mQueryBuilderOfflineMessage.count() > 0;
    }

    /**
     * Pages a bubble's messages by id. With an anchor id, upDirection takes the limit ids just
     * below it and the other direction the ids just above it. Without an anchor, upDirection takes
     * the oldest limit rows and the other direction the newest. Either way the page is re-sorted
     * by time ascending. Example: ids 1 to 10, anchor 6, upDirection, limit 3 selects 5, 4 and 3
     * and returns them oldest first.
     */
    public List<Message> loadMessage(long bubbleId, Long lastMessageId, boolean upDirection, int limit) {
        if (lastMessageId != null) {
            WhereCondition condition = upDirection ? MessageDao.Properties.Id.lt(lastMessageId) : MessageDao.Properties.Id.gt(lastMessageId);
            QueryBuilder<Message> queryBuilder = mMessageDao
                    .queryBuilder()
                    .where(MessageDao.Properties.BubbleId.eq(bubbleId), condition);
            queryBuilder = upDirection ? queryBuilder.orderDesc(MessageDao.Properties.Id) : queryBuilder.orderAsc(MessageDao.Properties.Id);
            return reverse(queryBuilder
                    .limit(limit)
                    .build()
                    .list());
        } else {
            QueryBuilder<Message> queryBuilder = mMessageDao
                    .queryBuilder()
                    .where(MessageDao.Properties.BubbleId.eq(bubbleId));
            queryBuilder = upDirection ? queryBuilder.orderAsc(MessageDao.Properties.Id) : queryBuilder.orderDesc(MessageDao.Properties.Id);
            return reverse(queryBuilder
                    .limit(limit)
                    .build()
                    .list());
        }
    }

    /**
     * Sorts the given list in place by message time, oldest first, and returns the same list; it
     * does not invert the incoming order. Each message needs a non-null time for compareTo.
     */
    public List<Message> reverse(List<Message> messages) {
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                return m1.getTime().compareTo(m2.getTime());
            }
        });
        return messages;
    }

    /**
     * Deletes messages together with their tag links, local media files and any child messages,
     * then recomputes unread counts once per affected bubble. With deleteForBoth, my own messages
     * are not deleted: a delete notice is sent and the row becomes the "message removed"
     * placeholder. Messages from others are always deleted locally.
     */
    public void deleteMessages(List<Message> messageList, boolean removeFile, boolean deleteForBoth) {
        // A set so each bubble's unread count is recalculated once even when many of its messages
        // are removed.
        Set<Bubble> bubblesList = new HashSet<>();
        for (Message message : messageList) {
            bubblesList.add(mBubbleManager.load(message.getBubbleId()));
            List<Tag> tagsList = new ArrayList<>();
            List<TagMessage> tagMessageList = message.getTagMessageList();
            for (TagMessage tagMessage : tagMessageList) {
                Tag tag = tagMessage.getTag();
                // Each linked tag's count drops by one per deleted message. The tag's cached link
                // list is reset so its next read reloads without the links deleted below.
                tag.setCount(tag.getCount() - 1);
                tagsList.add(tag);
                tag.resetTagMessageList();
            }
            if (removeFile && MessageUtils.isMediaAttachment(message.getAttachmentType())) {
                String localFileName = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                if (localFileName != null) {
                    File file = new File(localFileName);
                    if (file.exists()) {
                        file.delete();
                        FileUtils.notifyAndroidFileEvent(getContext(), file);
                    }
                }
            }
            // Children of this message (rows whose ParentMessageId equals its id, such as
            // per-member broadcast copies) are deleted recursively with the same flags before the
            // parent itself is handled.
            List<Message> threadList = mMessageDao.queryBuilder().where(MessageDao.Properties.ParentMessageId.eq(message.getId())).list();
            if (!threadList.isEmpty()) {
                deleteMessages(threadList, removeFile, deleteForBoth);
            }

            // Tag counts are saved and the link rows removed in two transactions per message,
            // before the message row goes.
            mTagDao.updateInTx(tagsList);
            mTagMessageDao.deleteInTx(tagMessageList);
            if (deleteForBoth && message.getIsMy()) {
                mSystemAttachmentManager.sendSystemMessageDeleteMessage(message);
                replaceWithMessageRemoved(message);
            } else {
                mMessageDao.delete(message);
            }
        }

        for (Bubble bubble : bubblesList) {
            mBubbleManager.updateBubbleUnreadCount(bubble);
        }
    }

    /**
     * Persists the message and posts MessageUpdateEvent. Pipeline code also calls
     * mMessageDao.update directly in places; those writes post no update event.
     */
    public void update(Message oldMessage) {
        mMessageDao.update(oldMessage);
        mEventBus.post(new MessageUpdateEvent(oldMessage));
    }

    /**
     * Smack one-to-one delivery path; the Chat argument is not used, as the stanza carries
     * everything needed.
     */
    @Override
    public void processMessage(final Chat chat, final org.jivesoftware.smack.packet.Message message) {
        receivedNewMessage(message);
    }

    /**
     * Pub-sub listener path. receivedNewMessage drops any stanza that
     * PubSubGroupChatManager.isPubSub flags, so only others reach the received-message queue.
     */
    @Override
    public void onMessageReceived(org.jivesoftware.smack.packet.Message message) {
        receivedNewMessage(message);
    }

    /**
     * Classifies one incoming stanza while holding mSyncMessageReceiveObject. Order: skip
     * offline-marked stanzas (when processOffline) and pub-sub ones, resolve the bubble, decrypt
     * unless it is my own group echo, then hand receipts, call signalling, system notices, chat
     * states and uploading states to their handlers. What remains is stored as a chat or group
     * message and answered with a receipt. Returns false when an encrypted stanza could not be
     * decrypted or a system notice failed, true otherwise.
     */
    @DebugLog
    public boolean receivedNewMessageSync(org.jivesoftware.smack.packet.Message messageXmpp, final boolean processOffline, final boolean waitForReceext) {
        synchronized (mSyncMessageReceiveObject) {
            final long threadId = Thread.currentThread().getId();
            // XEP-0013 offline marker. With processOffline set, marked stanzas are reported as
            // handled and nothing is done with them here.
            OfflineMessageInfo offlineMessageInfo = (OfflineMessageInfo) messageXmpp.getExtension("offline", "http://jabber.org/protocol/offline");
            boolean isOfflineMessage = offlineMessageInfo != null;
            logger.debug("receivedNewMessageSync isOffline {}, skipOffline {}, stanzaId {}, sendReceiptByApi {}, thread {}", isOfflineMessage, processOffline, messageXmpp.getStanzaId(), waitForReceext, threadId);
            if (processOffline && isOfflineMessage) {
                return true;
            }

            if (PubSubGroupChatManager.isPubSub(messageXmpp)) {
                logger.error("receivedNewMessageSync pubSub skip");
                return true;
            }

            boolean wasEncrypted = EncryptExtension.hasExtension(messageXmpp);
            // Resolving the bubble may create the contact and bubble before decryption or routing.
            // It yields null for a blocked sender, a MUC user stanza, my own group echo or a type
            // other than chat and groupchat.
            Bubble bubble = getBubbleFromMessage(messageXmpp);
            boolean wasDecrypted = false;
            // Group stanzas carrying my own hash are echoes of my sends; they are not decrypted,
            // and the duplicate check further down uses them to mark the stored copy sent.
            boolean myMessageFromGroup = isMyMessageFromGroup(messageXmpp);
            String decryptError = null;
            String decryptErrorDetails = null;
            logger.debug("receivedNewMessageSync id {}, myMessageFromGroup {}", messageXmpp.getStanzaId(), myMessageFromGroup);
            if (!myMessageFromGroup) {
                // Decryption replaces messageXmpp, so every later extension lookup reads the
                // decrypted stanza. The decrypt outcome and error strings travel on in each
                // receipt sent for this stanza.
                DecryptMessageWrapper decryptedMessageWraped = mSecurityManager.decrypt(messageXmpp, bubble, 0);
                wasDecrypted = decryptedMessageWraped.isDecrypted();
                messageXmpp = decryptedMessageWraped.getMessage();
                decryptError = decryptedMessageWraped.getDecryptError();
                decryptErrorDetails = decryptedMessageWraped.getDecryptErrorDetails();
                decryptedMessageWraped.getProtocolMarker();
            }

            // Delivery receipt: the receipt manager applies it to the original message. A receipt
            // for this receipt is sent only when waitForReceext is set.
            if (messageXmpp.getExtension("received", "urn:xmpp:receipts") != null) {
                DeliveryReceipt receipt = DeliveryReceipt.from(messageXmpp);
                mReceiptManager.onReceiptReceived(receipt, messageXmpp, XmppUtils.getDate(messageXmpp));
                if (waitForReceext) {
                    mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                }
                return true;
            }

            // Call signalling goes to CallManager and is not stored as a chat message.
            if (messageXmpp.getExtension("vcxep", "com:brivirio:message:vcxep") != null) {
                mCallManager.processVCXepMessage(messageXmpp, bubble);

                if (waitForReceext) {
                    mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                }
                return true;
            }

            DefaultExtensionElement systemExtensionElement = (DefaultExtensionElement) messageXmpp.getExtension(
                    "system",
                    "com:brivirio:message:system");
            if (systemExtensionElement != null) {
                try {
                    AttachmentSystem attachmentSystem = SystemExtension
                            .getSystemAttach(systemExtensionElement);
                    if (attachmentSystem != null) {
                        // DISPLAYED_MESSAGE, ATTACHMENT_OPENED, DELETE_MESSAGE, POLL_UPDATED and
                        // VCARD_UPDATED are consumed here and not stored; each handler queues its
                        // work on the connection thread and the stanza is reported as handled at
                        // once.
                        if (SystemAttachmentType.DISPLAYED_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())) {
                            messageReadByOtherUser(attachmentSystem.getPayload(), messageXmpp.getFrom(), XmppUtils.getDate(messageXmpp));
                            if (waitForReceext) {
                                mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                            }
                            return true;
                        } else if (SystemAttachmentType.ATTACHMENT_OPENED.equals(attachmentSystem.getSystemAttachmentType())) {
                            attachmentOpenedByOtherUser(attachmentSystem.getPayload(), messageXmpp.getFrom(), XmppUtils.getDate(messageXmpp));
                            if (waitForReceext) {
                                mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                            }
                            return true;
                        } else if (SystemAttachmentType.DELETE_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())) {
                            removeMessageFromRemote(attachmentSystem.getPayload(), messageXmpp);
                            if (waitForReceext) {
                                mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                            }
                            return true;
                        } else if (SystemAttachmentType.POLL_UPDATED.equals(attachmentSystem.getSystemAttachmentType())) {
                            updatePoll(attachmentSystem.getPayload(), messageXmpp);
                            if (waitForReceext) {
                                mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                            }
                            return true;
                        } else if (SystemAttachmentType.POLL_FINISHED.equals(attachmentSystem.getSystemAttachmentType())) {
                            // POLL_FINISHED is accepted only in group chat; in a single chat the
                            // stanza is rejected with false.
                            if (!org.jivesoftware.smack.packet.Message.Type.groupchat.equals(messageXmpp.getType())) {
                                logger.error("receivedNewMessageSync POLL_FINISHED with single chat");
                                return false;
                            }
                            try {
                                updatePoll(attachmentSystem.getPayload(), messageXmpp);
                                long pollId = Long.parseLong(attachmentSystem.getPayload());
                                Contact contactFrom = ContactsUtil.getContactFrom(messageXmpp);
                                // The system payload is swapped for a poll attachment. If the
                                // stanza continues past this block it is stored below as an
                                // ordinary poll message rather than a system message.
                                messageXmpp.removeExtension("system", "com:brivirio:message:system");
                                AttachmentPoll attachmentPoll = new AttachmentPoll("", pollId);
                                String payload = MapperProvider.getMapper().adapter(AttachmentPoll.class).toJson(attachmentPoll);
                                MessageAttachmentExtension.addAttachmentTo(attachmentPoll.getType().name(), payload, messageXmpp);
                                // When the sender is me, receivedGroupMessage would store nothing
                                // (my own group messages are filtered out there), so the poll
                                // message is built, stored with status SEND and announced here
                                // directly. A missing group bubble ends the handling quietly.
                                if (contactFrom.getIsMe()) {
                                    String jidGroup = JidUtils.jidGroup(messageXmpp.getFrom());
                                    Bubble groupBubble = mBubbleManager.findByJid(jidGroup);
                                    if (groupBubble == null) {
                                        return true;
                                    }
                                    Message pollMessage = preparePollCreatedMessage(mPollManager.getPollByServerId(pollId));
                                    pollMessage.setTime(XmppUtils.getDate(messageXmpp));
                                    pollMessage.setStatus(MessageStatus.SEND);
                                    pollMessage.setAttachmentId(System.currentTimeMillis());
                                    pollMessage.setBubbleId(groupBubble.getId());
                                    pollMessage.setStanzaId(messageXmpp.getStanzaId());
                                    // insert returns the new row id, which is set back on the
                                    // object so MessageCreatedEvent carries a persisted message.
                                    pollMessage.setId(mMessageDao.insert(pollMessage));
                                    prepareMessageInfo(groupBubble, pollMessage.getStanzaId());
                                    mEventBus.post(new MessageCreatedEvent(pollMessage));
                                    if (waitForReceext) {
                                        mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                                    }
                                    return true;
                                }
                            } catch (Exception ex) {
                                logger.error("receivedNewMessageSync POLL_FINISHED error", ex);
                                return false;
                            }
                        } else if (SystemAttachmentType.STICKER_PACK_GIFT.equals(attachmentSystem.getSystemAttachmentType())) {
                            mNotificationManager.showStickerPackGiftContact(attachmentSystem);
                            mStickerManager.updateStickers();
                            SystemAttachmentStickerInternal stickerInternal = mSystemAttachmentManager.extractAttachmentStickerInternal(attachmentSystem);
                            if (stickerInternal != null) {
                                StickerPack pack = mStickerManager.getStickerPackByServerId(stickerInternal.getPackId());
                                if (pack != null) {
                                    mStickerManager.changeVisible(pack, true);
                                }
                            }
                        } else if (SystemAttachmentType.VCARD_UPDATED.equals(attachmentSystem.getSystemAttachmentType())) {
                            updateVCard(attachmentSystem.getPayload(), messageXmpp);
                            if (waitForReceext) {
                                mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, false, true);
                            }
                            return true;
                        } else if (SystemAttachmentType.DECRYPTING_ERROR.equals(
                                attachmentSystem.getSystemAttachmentType())) {
                            attachmentSystem.setJidInitiator(messageXmpp.getFrom());
                            SystemExtension.setPayload(systemExtensionElement,
                                                       MapperProvider.getInstance().adapter(AttachmentSystem.class)
                                                               .toJson(attachmentSystem));

                            DecryptErrorApiModel decryptErrorApiModel = mSystemAttachmentManager
                                    .extractAttachmentDecryptingErrorInternal(attachmentSystem);
                            if (decryptErrorApiModel != null) {
                                String jidFrom = messageXmpp.getFrom();
                                String userJidFrom = JidUtils.jidMainFrom(jidFrom);
                                fixMessageReceivedTime(decryptErrorApiModel.getId(),
                                                       userJidFrom,
                                                       bubble.getType(),
                                                       XmppUtils.getDate(messageXmpp));
                            } else {
                                logger.error("SystemAttachmentType.DECRYPTING_ERROR process, model is null");
                            }
                            Contact contactFrom = ContactsUtil.getContactFrom(messageXmpp);
                            BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contactFrom, bubble);

                            mBubbleManager.markBubbleMemberForSendKey(bubbleMember, true, "DECRYPTING_ERROR contact name " + ContactsUtil.getContactName(contactFrom)
                                                                                          + ", bubble " + BubbleUtils.getBubbleName(bubble)
                                                                                          + " for stanza stanzaId " + attachmentSystem.getPayload());
                        }
                    }
                } catch (Exception err) {
                    // Any failure while handling a system notice rejects the whole stanza with
                    // false.
                    logger.error("error when processing system message", err);
                    return false;
                }
            }

            ExtensionElement chatStateExtension = messageXmpp
                    .getExtension("http://jabber.org/protocol/chatstates");
            // Chat-state notifications go to ActivityManager and are not stored.
            if (chatStateExtension != null) {
                mActivityManager.processMessage(messageXmpp);
                return true;
            }

            ExtensionElement uploadingStateExtensionElement = messageXmpp
                    .getExtension("com:brivirio:message:uploading");
            if (uploadingStateExtensionElement != null) {
                mActivityManager.processUploadingState(messageXmpp);
                return true;
            }

            // Duplicate handling. A stanza id already stored is normally ignored. If it is my own
            // message still NEW, the echo shows the server has it and it is marked sent. Only a
            // stored DECRYPT_ERROR_MY placeholder is replaced: it is deleted and the redelivered
            // stanza is processed again.
            final String stanzaId = messageXmpp.getStanzaId();
            if (stanzaId != null) {
                Message check = findMessageByStanzaId(messageXmpp.getStanzaId());
                if (check != null) {
                    if (messageXmpp.getFrom().contains(this.mProfileManager.getMyHash()) &&
                        check
                                .getStatus() == MessageStatus.NEW) {
                        markMessageAsSent(check);
                        return true;
                    }
                    logger.error("Duplicated stanza id {}", stanzaId);
                    if (!AttachmentType.SYSTEM.equals(check.getAttachmentType())) {
                        return true;
                    }
                    SystemAttachmentType systemAttachmentType =
                            ((AttachmentSystem) MessageUtils.extractAttachment(check))
                                    .getSystemAttachmentType();
                    if (!SystemAttachmentType.DECRYPT_ERROR_MY.equals(systemAttachmentType)) {
                        return true;
                    }
                    logger.error("deleting old message with failed decrypt, id {}", stanzaId);
                    mMessageDao.delete(check);
                }
            }

            // A failed decryption is stored as a system message describing the error instead of
            // the unreadable body. The system extension added here makes addedAttachment mark the
            // stored message as SYSTEM.
            if (!wasDecrypted && !TextUtils.isEmpty(decryptError)) {
                Contact contactFrom = ContactsUtil.getContactFrom(messageXmpp);
                AttachmentSystem attachmentSystem = this.mSystemAttachmentManager.getSystemAttachmentForMyDecryptError(decryptError, contactFrom, stanzaId);

                SystemExtension.addSystemAttachmentTo(MapperProvider.getMapper().adapter(AttachmentSystem.class).toJson(attachmentSystem), messageXmpp);
            }
            // Only chat and groupchat stanzas are stored and answered; any other type falls
            // through with no receipt.
            switch (messageXmpp.getType()) {
                case chat:
                    receivedSingleMessage(messageXmpp);
                    mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, true, waitForReceext);
                    break;
                case groupchat:
                    receivedGroupMessage(messageXmpp);
                    mReceiptManager.sentReceiptFor(messageXmpp, wasEncrypted, wasDecrypted, decryptError, decryptErrorDetails, true, waitForReceext);
            }

            // The home-screen widget is refreshed for each stanza that reaches this point.
            BrivirioWidgetProvider.updateWidget(getContext());
            // False only when the stanza was encrypted and decryption failed; a plain stanza
            // counts as success.
            if ((wasEncrypted && wasDecrypted) || !wasEncrypted) {
                return true;
            }
            return false;
        }
    }

    /**
     * The payload is a Base64-encoded vCard XML. It is decoded, parsed with the vcard-temp IQ
     * provider registered in Smack on the connection thread and applied to the sender's contact;
     * parse failures are logged and dropped.
     */
    private void updateVCard(final String payload, final org.jivesoftware.smack.packet.Message messageXmpp) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                Contact contactFrom = ContactsUtil.getContactFrom(messageXmpp);
                if (payload != null) {
                    String xml = new String(Base64.decode(payload, Base64.DEFAULT));

                    try {

                        XmlPullParser parser = PacketParserUtils.getParserFor(xml);
                        IQ iq = (IQ) ProviderManager.getIQProvider("vCard", "vcard-temp").parse(parser);
                        logger.debug("parsed iq {}", iq);
                        if (iq instanceof VCard) {
                            mContactsManager.updateContactVcard(contactFrom, (VCard) iq);
                        }
                    } catch (Exception exc) {
                        logger.error("updateVCard ", exc);
                    }
                }
            }

            @Override
            public String getLogString() {
                return "updateVCard";
            }
        }, JobPriority.LOW);
    }

    /**
     * Returns the bubble for chat and groupchat stanzas, creating it when missing. Null covers
     * other types, blocked senders, MUC user stanzas and my own group echoes.
     */
    @Nullable
    private Bubble getBubbleFromMessage(org.jivesoftware.smack.packet.Message messageXmpp) {
        switch (messageXmpp.getType()) {
            case chat:
                Pair<Bubble, Contact> bubbleContactPair = getOrCreateBubbleForSingleMessage(
                        messageXmpp);
                if (bubbleContactPair != null) {
                    return bubbleContactPair.first;
                }
                break;
            case groupchat:
                bubbleContactPair = getOrCreateBubbleForGroupMessage(messageXmpp);
                if (bubbleContactPair != null) {
                    return bubbleContactPair.first;
                }
                break;
        }
        return null;
    }

    /**
     * Entry for both listeners. Pub-sub stanzas are dropped; all others run as HIGHEST priority
     * jobs in the received-message group, so the Smack listener thread is not held by decryption
     * and database work. Flags: offline-marked stanzas are skipped and no receipts are sent for
     * control stanzas.
     */
    private void receivedNewMessage(final org.jivesoftware.smack.packet.Message newMessageXmpp) {
        final boolean pubSub = PubSubGroupChatManager.isPubSub(newMessageXmpp);
        logger.debug("receivedNewMessage with stanza id {}, pubSub {}", newMessageXmpp.getStanzaId(), pubSub);
        if (pubSub) {
            return;
        }
        final long start = System.currentTimeMillis();
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                logger.debug("receivedNewMessage start task for {}, time before start {} ms",newMessageXmpp.getStanzaId(), System.currentTimeMillis() - start);
                receivedNewMessageSync(newMessageXmpp, true, false);
            }

            @Override
            public String getGroup() {
                return "received-message";
            }

            @Override
            public String getLogString() {
                return "received-message";
            }
        }, JobPriority.HIGHEST);
    }

    /**
     * Refreshes a poll from the server using the id in the payload, on the connection thread. If
     * the carrying stanza id is already stored, no refresh happens: a NEW message of mine is
     * marked sent and anything else is treated as a duplicate. A non-numeric payload is caught and
     * logged.
     */
    private void updatePoll(final String payload, final org.jivesoftware.smack.packet.Message messageXmpp) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    Message check = findMessageByStanzaId(messageXmpp.getStanzaId());
                    if (check != null) {
                        if (messageXmpp.getFrom().contains(mProfileManager.getMyHash()) &&
                            check
                                    .getStatus() == MessageStatus.NEW) {
                            markMessageAsSent(check);
                            return;
                        }
                        logger.error("updatePoll: Duplicated stanza id {}", messageXmpp.getStanzaId());
                        return;
                    }

                    logger.debug("Poll: update poll by Id {}", payload);
                    long pollId = Long.parseLong(payload);
                    mPollManager.updateById(pollId);
                } catch (Exception err) {
                    logger.error("Poll: error while update poll", err);
                }
            }

            @Override
            public String getLogString() {
                return "updatePoll";
            }
        }, JobPriority.LOW);
    }

    /**
     * Handles a delete notice from a peer. The referenced message is found by stanza id and
     * checked against the notice's sender; then its download is stopped, its local media file
     * deleted and the row turned into the removed placeholder, followed by a notification update
     * and MessageRemovedEvent.
     */
    private void removeMessageFromRemote(final String stanzaId, final org.jivesoftware.smack.packet.Message messageXmpp) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    logger.debug("removeMessageFromRemote: try to remove stanzaId {}", stanzaId);
                    // The notice's own stanza id is checked first so a redelivered notice is acted
                    // on once.
                    String newStanzaId = messageXmpp.getStanzaId();
                    if (newStanzaId != null) {
                        Message check = findMessageByStanzaId(messageXmpp.getStanzaId());
                        if (check != null) {
                            if (messageXmpp.getFrom().contains(mProfileManager.getMyHash()) &&
                                check
                                        .getStatus() == MessageStatus.NEW) {
                                markMessageAsSent(check);
                                return;
                            }
                            logger.error("removeMessageFromRemote: Duplicated stanza id {}", newStanzaId);
                            return;
                        }
                    }

                    Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                    final String messageXmppJid;
                    // Notices that come through the pub-sub service identify the author by the
                    // member part of the sender; one-to-one notices by the main jid. Either value
                    // is compared with the author's user hash below.
                    if (messageXmpp.getFrom().contains("pubsub.messenger.example")) {
                        messageXmppJid = JidUtils.jidMemberWithoutDomain(messageXmpp.getFrom());
                    } else {
                        messageXmppJid = JidUtils.jidMainFrom(messageXmpp.getFrom());
                    }
                    if (message == null) {
                        logger.error("removeMessageFromRemote: It will newer happen: message with {} stanza == null", stanzaId);
                        return;
                    }
                    // Only the message's author may remove it; a mismatch is logged and nothing
                    // changes.
                    if (!message.getContact().getUserHash().equals(messageXmppJid)) {
                        logger.error("removeMessageFromRemote: Message contact jid != xmpp message jid", stanzaId);
                        return;
                    }

                    mFileDownloadManager.stopDownload(message);
                    if (MessageUtils.isMediaAttachment(message.getAttachmentType())) {
                        String localFileName = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                        if (localFileName != null) {
                            File file = new File(localFileName);
                            if (file.exists()) {
                                file.delete();
                                FileUtils.notifyAndroidFileEvent(getContext(), file);
                            }
                        }
                    }
                    replaceWithMessageRemoved(message);
                    mNotificationManager.newReceivedMessage(message, true);

                    mEventBus.post(new MessageRemovedEvent(message));
                } catch (Exception exc) {
                    logger.error("Something wrong when removeMessageFromRemote", exc);
                }
            }

            @Override
            public String getLogString() {
                return "removeMessageFromRemote";
            }
        }, JobPriority.MIDDLE);
    }

    /**
     * Stores when a recipient opened an attachment in that recipient's MessageInfo row, matched by
     * stanza id and main jid, and posts an event. A missing message or row is logged and the
     * notice dropped; no row is created here.
     */
    private void attachmentOpenedByOtherUser(final String stanzaId, final String userJidOpenedBy, final Date openedTime) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                    String contactJid = JidUtils.jidMainFrom(userJidOpenedBy);
                    MessageInfo messageInfo = mMessageInfoDao.queryBuilder()
                                                             .where(MessageInfoDao.Properties.StanzaId.eq(stanzaId), MessageInfoDao.Properties.Jid.eq(contactJid))
                                                             .unique();
                    if (message == null) {
                        logger.error("It will newer happen: message with {} stanza == null", stanzaId);
                        return;
                    }

                    if (messageInfo == null) {
                        logger.error("It will newer happen: messageInfo with {} stanza == null", stanzaId);
                        return;
                    }

                    messageInfo.setAttachmentOpened(openedTime);
                    mMessageInfoDao.update(messageInfo);
                    mEventBus.post(new MessageAttachmentOpenedByOtherUser(message));
                } catch (Exception exc) {
                    logger.error("Something wrong when attachmentOpenedByOtherUser", exc);
                }
            }

            @Override
            public String getLogString() {
                return "attachmentOpenedByOtherUser";
            }
        }, JobPriority.MIDDLE);
    }

    /**
     * Maps a one-to-one stanza to its bubble and sender contact. A single-info extension with both
     * topic and topicId selects a topic sub-chat, created and announced if missing; otherwise the
     * contact's main single chat is used. The contact is created if unknown, and a blocked contact
     * yields null, so its stanzas are not stored.
     */
    @Nullable
    private Pair<Bubble, Contact> getOrCreateBubbleForSingleMessage(org.jivesoftware.smack.packet.Message message) {
        String jidContactFrom = JidUtils.jidMainFrom(message.getFrom());
        // The sender's main jid plus this domain is the contact key used both by
        // findOrCreateContact and by findSingleChatBubble.
        String singleDomain = jidContactFrom + "@messenger.example";
        String topic = null;
        String topicId = null;

        DefaultExtensionElement singleInfoExtensionElement = (DefaultExtensionElement) message.getExtension("single-info", "com:brivirio:single:info");
        if (singleInfoExtensionElement != null) {
            topic = singleInfoExtensionElement.getValue("topic");
            topicId = singleInfoExtensionElement.getValue("topicId");
        }

        Bubble bubble;
        Contact contactFrom = mContactsManager.findOrCreateContact(singleDomain, null);
        Pair<Bubble, Contact> bubbleContactPair;
        if (contactFrom.getIsBlocked()) {
            return null;
        }
        // Both values are required; a stanza with only one of them is treated as main-chat
        // traffic.
        if (topic != null && topicId != null) {
            bubble = mBubbleManager.findSingleChatBubble(singleDomain, topicId);
            if (bubble == null) {
                String name = JidUtils.singleSubJid(singleDomain, topicId);
                bubble = mBubbleManager.createNewSingleChatBubble(name, topic, contactFrom);
                mEventBus.post(new BubbleCreatedEvent(bubble));
            }
            bubbleContactPair = Pair.create(bubble, contactFrom);
        } else {
            bubble = mBubbleManager.getOrCreateMainSingle(contactFrom);
            bubbleContactPair = Pair.create(bubble, contactFrom);
        }
        return bubbleContactPair;
    }

    /**
     * Looks the bubble up again, unhides it and its parent, and keeps a top-level bubble's name
     * equal to the contact name before the message is stored. The bubble changes are persisted by
     * the update in receivedMessageFinalProceed.
     */
    @DebugLog
    private void receivedSingleMessage(org.jivesoftware.smack.packet.Message message) {
        logger.debug("receivedSingleMessage() {}", message);
        Pair<Bubble, Contact> bubbleContactPair = getOrCreateBubbleForSingleMessage(message);
        if (bubbleContactPair == null) {
            logger.error("receivedSingleMessage bubbleContactPair is null");
            return;
        }
        Bubble bubble = bubbleContactPair.first;
        Contact contact = bubbleContactPair.second;
        Bubble parent = bubble.getParent();
        if (parent != null && parent.getIsHidden()) {
            parent.setIsHidden(false);
        }
        if (bubble.getIsHidden()) {
            bubble.setIsHidden(false);
        }
        // Bubbles with a parent keep their own name; only top-level chats follow the contact name
        // and get a fresh short name when it changes.
        if (bubble.getParent() == null) {
            if (bubble.getName() == null || !bubble.getName().equals(contact.getName())) {
                bubble.setName(contact.getName());
                bubble.setShortName(mBubbleManager.findShortName(bubble));
            }
        }
        receivedMessageFinalProceed(bubble, contact, message);
    }

    /**
     * True for a groupchat stanza whose member part contains my hash; a missing member part or any
     * other stanza type gives false.
     */
    private boolean isMyMessageFromGroup(org.jivesoftware.smack.packet.Message messageXmpp) {
        if (org.jivesoftware.smack.packet.Message.Type.groupchat.equals(messageXmpp.getType())) {
            String jidContactFrom = JidUtils.jidMember(messageXmpp.getFrom());
            if (jidContactFrom == null) {
                logger.debug("Contact for group message not found");
                return false;
            }

            if (jidContactFrom.contains(mProfileManager.getMyHash())) {
                logger.debug("getOrCreateBubbleForGroupMessage my message from group");
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a group stanza to its group bubble and sender contact. A MUC user extension, a missing
     * member part or a sender containing my hash returns null, and receivedGroupMessage then
     * stores nothing. A missing group bubble is created from the stanza and announced.
     */
    @Nullable
    private Pair<Bubble, Contact> getOrCreateBubbleForGroupMessage(org.jivesoftware.smack.packet.Message message) {
        ExtensionElement mucUserExtension = message.getExtension("x", "http://jabber.org/protocol/muc#user");
        if (mucUserExtension != null) {
            return null;
        }
        String jidFrom = JidUtils.jidGroup(message.getFrom());
        String jidContactFrom = JidUtils.jidMember(message.getFrom());
        logger.debug(MessageFormat.format("jidContactFrom {0} jidFrom {1}", jidContactFrom, jidFrom));
        if (jidContactFrom == null) {
            logger.debug("Contact for group message not found");
            return null;
        }

        if (jidContactFrom.contains(mProfileManager.getMyHash())) {
            logger.debug("getOrCreateBubbleForGroupMessage my message from group");
            return null;
        }

        Contact contact = mContactsManager.findOrCreateContact(jidContactFrom, null);
        Bubble groupBubble = mBubbleManager.findByJid(jidFrom);
        if (groupBubble == null) {
            groupBubble = mBubbleManager.createBubbleFor(message, "getOrCreateBubbleForGroupMessage");
            mEventBus.post(new BubbleCreatedEvent(groupBubble));
        }
        return Pair.create(groupBubble, contact);
    }

    /**
     * After storing, a bubble that knows at most one member asks the server for its member list at
     * HIGHEST priority, so later MessageInfo rows and sends have recipients.
     */
    private void receivedGroupMessage(org.jivesoftware.smack.packet.Message message) {
        logger.debug("receivedGroupMessage() {}", message);
        Pair<Bubble, Contact> bubbleContactPair = getOrCreateBubbleForGroupMessage(message);
        if (bubbleContactPair == null) {
            logger.error("receivedGroupMessage bubbleContactPair is null");
            return;
        }
        Bubble bubble = bubbleContactPair.first;
        Contact contact = bubbleContactPair.second;
        receivedMessageFinalProceed(bubble, contact, message);
        if (bubble.getBubbleMemberList().size() <= 1) {
            mBubbleManager
                    .updateBubbleMembersFromServer(bubble, JobPriority.HIGHEST);
        }
    }

    /**
     * Builds and stores one incoming message, then updates bubble counters, badge, notification,
     * auto-download, link preview and network statistics, and posts NewMessageReceivedEvent.
     * System messages leave the unread count and notification alone, are stored as READ except
     * DECRYPT_ERROR_MY (which stays RECEIVED), and are finally handed to the bubble manager for
     * their side effects.
     */
    @DebugLog
    private void receivedMessageFinalProceed(Bubble bubble, Contact contactFrom, final org.jivesoftware.smack.packet.Message messageXmpp) {
        mActivityManager.fixSomeActivity("Received message");
        Date messageDate = XmppUtils.getDate(messageXmpp);
        DefaultExtensionElement replyExtensionElement = (DefaultExtensionElement) messageXmpp.getExtension("message-reply", "com:brivirio:message:reply");
        // The reply extension links this message to the quoted one by stanza id; findReplyMessage
        // resolves it later.
        String replyStanzaId = replyExtensionElement != null ? ReplyExtension.getStanzaId(replyExtensionElement) : null;

        String text = messageXmpp.getBody();
        Message message = new MessageBuilder()
                .initDefaults()
                .withIsBroadcast(false)
                .withIsMy(false)
                .withStanzaId(messageXmpp.getStanzaId())
                .withText(text)
                .withBubbleId(bubble.getId())
                .withStatus(MessageStatus.RECEIVED)
                .withContact(contactFrom)
                .withTime(messageDate)
                .withReplyStanzaId(replyStanzaId).build();
        // Attachment fields must be set before the system check just below, which reads the
        // attachment type.
        addedAttachment(message, messageXmpp);
        boolean isSystem = AttachmentType.SYSTEM.equals(message.getAttachmentType());
        if (isSystem) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            if (!SystemAttachmentType.DECRYPT_ERROR_MY.equals(attachmentSystem.getSystemAttachmentType())) {
                message.setStatus(MessageStatus.READ);
            }
        } else {
            bubble.setUnreadCount(bubble.getUnreadCount() + 1);
            bubble.setLastReceiveTime(System.currentTimeMillis());
            bubble.setIsHidden(false);
            // attachmentId is a millisecond timestamp; deleteMessagesWithOutTags matches archived
            // copies by this value.
            message.setAttachmentId(System.currentTimeMillis());
        }
        mMessageDao.insert(message);
        mBubbleManager.update(bubble);
        Bubble parentBubble = bubble.getParent();
        if (parentBubble != null) {
            parentBubble.setLastReceiveTime(System.currentTimeMillis());
            parentBubble.setIsHidden(false);
            mBubbleManager.update(parentBubble);
        }
        mBubbleManager.updateBadgerCount();

        if (!isSystem) {
            mNotificationManager.newReceivedMessage(message, false);
        }

        // Whether the attachment downloads now depends on the download_type setting; see
        // downloadMessageAttachIfNeed.
        downloadMessageAttachIfNeed(message);
        mMessagePreviewManager.loadUrlPreviewIfNeed(message);
        mNetworkInfoManager.onReceivedMessage(message);

        mEventBus.post(new NewMessageReceivedEvent(message, bubble));
        if (isSystem) {
            switch (bubble.getType()) {
                case GROUP:
                    mBubbleManager.proceedGroupSystemMessage(bubble, message);
                    break;

                case SINGLE:
                    mBubbleManager.proceedSingleSystemMessage(bubble, message);
                    break;
            }
        }

    }

    /**
     * Copies attachment type and payload from the stanza. When both an attachment and a system
     * extension are present, the system one wins because it is applied second; with neither, the
     * builder defaults stay.
     */
    private void addedAttachment(Message message, org.jivesoftware.smack.packet.Message messageXmpp) {
        DefaultExtensionElement messageAttachmentExtensionElement = (DefaultExtensionElement) messageXmpp.getExtension("message-attachment", "com:brivirio:message:attachment");
        if (messageAttachmentExtensionElement != null) {
            String attachmentPayload = MessageAttachmentExtension.getPayload(messageAttachmentExtensionElement);
            AttachmentType type = MessageAttachmentExtension.getType(messageAttachmentExtensionElement);
            message.setAttachmentType(type);
            message.setAttachmentPayload(attachmentPayload);
        }

        DefaultExtensionElement systemExtensionElement = (DefaultExtensionElement) messageXmpp.getExtension("system", "com:brivirio:message:system");
        if (systemExtensionElement != null) {
            String attachmentPayload = SystemExtension.getPayload(systemExtensionElement);
            AttachmentType type = AttachmentType.SYSTEM;
            message.setAttachmentType(type);
            message.setAttachmentPayload(attachmentPayload);
        }
    }

    /**
     * COMPRESSING stage: runs the type's compress interceptor, saves the returned message and
     * re-enters processSendMessage, which dispatches on whatever status the interceptor left. A
     * message at any other status is logged and ignored; a type without an interceptor stays
     * COMPRESSING.
     */
    private void processCompressingForMessage(Message message) {
        if (!MessageStatus.COMPRESSING.equals(message.getStatus())) {
            logger.error("Message status is not COMPRESSING message status is" + message.getStatus());
            return;
        }
        logger.debug("MessageProcessing: Compressing message " + message.getId());
        MessageInterceptor messageInterceptor = mMessageCompressInterceptors.get(message.getAttachmentType());
        if (messageInterceptor != null) {
            Message updatedMessage = messageInterceptor.proceed(message);
            mMessageDao.update(updatedMessage);
            processSendMessage(mBubbleManager.load(updatedMessage.getBubbleId()), updatedMessage);
        } else {
            logger.debug("No message interceptor for {} " + message.getAttachmentType());
        }
    }

    /**
     * COPY_TO_FOLDER stage, same shape as the compress stage: copy interceptor, save, re-enter
     * processSendMessage. A wrong status is logged and ignored; a type without an interceptor
     * stays at this status.
     */
    private void processFileCopyForMessage(Message message) {
        if (!MessageStatus.COPY_TO_FOLDER.equals(message.getStatus())) {
            logger.error("Message status is not COPY_TO_FOLDER message status is" + message.getStatus());
            return;
        }
        logger.debug("MessageProcessing: Copy to folder message " + message.getId());
        MessageInterceptor messageInterceptor = mMessageCopyInterceptors.get(message.getAttachmentType());
        if (messageInterceptor != null) {
            Message updatedMessage = messageInterceptor.proceed(message);
            mMessageDao.update(updatedMessage);
            processSendMessage(mBubbleManager.load(updatedMessage.getBubbleId()), updatedMessage);
        } else {
            logger.debug("No message interceptor for {} " + message.getAttachmentType());
        }
    }

    /**
     * Logs whole seconds elapsed since start together with a readable size of length; the message
     * argument is not read.
     */
    private void fixTime(long start, Message message, String mTag, long length) {
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start);
        logger.debug("Fix time {} size {} time : {} second(s) ", mTag, AndroidUtil.convertToStringRepresentation(length), diffInSec);
    }

    /**
     * UPLOADING stage. Images, files and video take two passes: first a thumbnail, with the status
     * left UPLOADING and a direct recursive call, then the encrypted original, after which the
     * message becomes NEW and re-enters processSendMessage. Audio takes one pass. A missing source
     * file cancels the message; an upload error re-enters processSendMessage at the same status,
     * which retries while attempts remain.
     */
    private void processUploadingForMessage(final Message message) {
        if (!MessageStatus.UPLOADING.equals(message.getStatus())) {
            logger.error("Message status is not UPLOADING message status is" + message.getStatus());
            return;
        }
        logger.debug("MessageProcessing: Uploading message " + message.getId());
        // The bubble selects the file encryption below; callbacks re-read it because they run
        // later, after the upload returns.
        Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
        try {
            switch (message.getAttachmentType()) {
                case IMAGE: {
                    final long startConverting = System.currentTimeMillis();
                    final AttachmentImage attachmentImage = (AttachmentImage) MessageUtils.extractAttachment(message);
                    String imageFileName = FileUtils.getRealPathFromURI(
                            Uri.parse(attachmentImage.getUrl()), getContext());
                    final File fileImage = new File(imageFileName);
                    if (!fileImage.exists()) {
                        logger.error("MessageProcessing: Upload image, file not exists, cancel message, msg id {}", message.getId());
                        message.setIsCanceled(true);
                        update(message);
                        return;
                    }
                    // An empty thumbnail URL means the thumbnail pass has not run; the original is
                    // uploaded only after that pass stores a server thumbnail URL.
                    if (StringUtils.isBlank(attachmentImage.getThumbnailUrl())) {
                        DebugUtils.fixMemoryUsageAt("Before start create and load thumbnail");
                        final Bitmap bitmap = MediaUtil.getImageThumbnail(imageFileName);
                        if (bitmap == null) {
                            logger.debug("MessageProcessing: Upload image, bitmap is null, cancel message");
                            message.setIsCanceled(true);
                            update(message);
                            return;
                        }

                        DebugUtils.fixMemoryUsageAt("After created thumbnail");
                        logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId());
                        DebugUtils.fixMemoryUsageAt("Before upload thumbnail");
                        getUploadFacade().uploadImage(bitmap, new FacadeCallback<StringValueResponse>() {
                            @Override
                            public void onSuccess(StringValueResponse result) {
                                // The bitmap is recycled in both callbacks once the upload has
                                // reported back.
                                bitmap.recycle();
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                                // Keeps the local image URL and stores the server thumbnail URL,
                                // so the recursive call below takes the original-upload branch.
                                new MessageBuilder().workWith(message)
                                                    .withImageAttachment(attachmentImage.getName(),
                                                                         attachmentImage.getUrl(),
                                                                         result.getValue(),
                                                                         fileImage.length(),
                                                                         attachmentImage.getImageType(),
                                                                         attachmentImage.getOriginalWidth(),
                                                                         attachmentImage.getOriginalHeight())
                                                    .withStatus(MessageStatus.UPLOADING).build();
                                update(message);
                                logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId() + " completed");
                                // Recursive call runs the second pass directly on this thread,
                                // without going through processSendMessage or adding an attempt.
                                processUploadingForMessage(message);
                                DebugUtils.fixMemoryUsageAt("After upload thumbnail");
                            }

                            @Override
                            public void onError(Throwable error) {
                                // Removing the in-progress entry lets the processSendMessage call
                                // below queue the UPLOADING status again; otherwise it would be
                                // dropped as a duplicate.
                                mSendingMessages.remove(message);
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                update(message);
                                logger.error("Error while upload image thumbnail", error);
                                logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId() + " failed");
                                DebugUtils.fixMemoryUsageAt("After error on upload thumbnail");
                                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                processSendMessage(bubble, message);
                            }
                        }, false, false);
                    } else {
                        logger.debug("MessageProcessing: Uploading original image for message " + message.getId());
                        DebugUtils.fixMemoryUsageAt("Before upload original image");
                        // The original is encrypted for the bubble before upload;
                        // removeIfIsTemporary deletes the encrypted copy afterwards in both
                        // outcomes when FileUtils treats it as temporary.
                        final File encryptedFileImage = mSecurityManager.getEncryptedFile(bubble, fileImage, message);
                        getUploadFacade().uploadImage(encryptedFileImage, new FacadeProgressCallback<StringValueResponse>() {
                            @Override
                            public void onProgress(long loaded, long total) {
                                // Progress is recorded through put, which emits an event only on
                                // whole-percent changes, and the bubble gets a sending-file state.
                                put(message, loaded, total);
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                            }

                            @Override
                            public void onSuccess(StringValueResponse result) {
                                FileUtils.removeIfIsTemporary(encryptedFileImage);
                                remove(message);
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, false);
                                // The server URL now replaces the local one and the status becomes
                                // NEW, so processSendMessage sends the stanza next.
                                new MessageBuilder().workWith(message)
                                                    .withImageAttachment(attachmentImage.getName(),
                                                                         result.getValue(),
                                                                         attachmentImage.getThumbnailUrl(),
                                                                         fileImage.length(),
                                                                         attachmentImage.getImageType(),
                                                                         attachmentImage.getOriginalWidth(),
                                                                         attachmentImage.getOriginalHeight()
                                                    ).withStatus(MessageStatus.NEW).build();
                                update(message);
                                processSendMessage(bubble, message);
                                logger.debug("MessageProcessing: Uploading original image for message " + message.getId() + " completed");
                                fixTime(startConverting, message, "Upload image", fileImage.length());
                                DebugUtils.fixMemoryUsageAt("After upload original image");
                            }

                            @Override
                            public void onError(Throwable error) {
                                mSendingMessages.remove(message);
                                FileUtils.removeIfIsTemporary(encryptedFileImage);
                                remove(message);
                                update(message);
                                logger.error("Error while upload image file", error);
                                logger.debug("MessageProcessing: Uploading original image for message " + message.getId() + " failed");
                                DebugUtils.fixMemoryUsageAt("After error upload original image");
                                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                processSendMessage(bubble, message);
                            }
                        }, false);
                    }
                    break;
                }
                case FILE: {
                    final long startConverting = System.currentTimeMillis();
                    final AttachmentFile attachmentFile = (AttachmentFile) MessageUtils.extractAttachment(message);
                    final String fileName = attachmentFile.getName();
                    String fileUrl = FileUtils.getRealPathFromURI(
                            Uri.parse(attachmentFile.getUrl()), getContext());
                    final File file = new File(fileUrl);
                    if (!file.exists()) {
                        logger.error("MessageProcessing: Upload file, file not exists, cancel message, msg id {}", message.getId());
                        message.setIsCanceled(true);
                        update(message);
                        return;
                    }

                    // isScanned marks that the preview step is done; it is set to true whether or
                    // not a preview was produced, so this branch runs once per file.
                    if (!attachmentFile.isScanned()) {
                        DebugUtils.fixMemoryUsageAt("Before start create and load thumbnail");
                        final Bitmap bitmap = mMessagePreviewManager.extractPreview(fileUrl);
                        // Files with no preview skip the thumbnail upload: they are marked scanned
                        // with a null thumbnail and the method re-enters to upload the document.
                        if (bitmap == null) {
                            new MessageBuilder().workWith(message)
                                                .withDocumentAttachment(attachmentFile.getName(),
                                                                        attachmentFile.getUrl(),
                                                                        file.length(),
                                                                        null, true)
                                                .withStatus(MessageStatus.UPLOADING).build();
                            update(message);
                            logger.debug("MessageProcessing: No thumbnail for message " + message.getId() + ", skip");
                            processUploadingForMessage(message);
                            return;
                        }
                        DebugUtils.fixMemoryUsageAt("After created thumbnail");
                        logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId());
                        DebugUtils.fixMemoryUsageAt("Before upload thumbnail");
                        getUploadFacade().uploadImage(bitmap, new FacadeCallback<StringValueResponse>() {
                            @Override
                            public void onSuccess(StringValueResponse result) {
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                                bitmap.recycle();
                                new MessageBuilder().workWith(message)
                                                    .withDocumentAttachment(attachmentFile.getName(),
                                                                            attachmentFile.getUrl(),
                                                                            file.length(),
                                                                            result.getValue(), true).withStatus(MessageStatus.UPLOADING).build();
                                update(message);
                                logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId() + " completed");
                                processUploadingForMessage(message);
                                DebugUtils.fixMemoryUsageAt("After upload thumbnail");
                            }

                            @Override
                            public void onError(Throwable error) {
                                mSendingMessages.remove(message);
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                update(message);
                                logger.error("Error while upload image thumbnail", error);
                                logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId() + " failed");
                                DebugUtils.fixMemoryUsageAt("After error on upload thumbnail");
                                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                processSendMessage(bubble, message);
                            }
                        }, false, false);
                    } else {
                        final File encryptedFile = mSecurityManager.getEncryptedFile(bubble, file, message);
                        getUploadFacade().uploadDocument(encryptedFile, new FacadeProgressCallback<StringValueResponse>() {
                            @Override
                            public void onProgress(long loaded, long total) {
                                put(message, loaded, total);
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                            }

                            @Override
                            public void onSuccess(StringValueResponse result) {
                                FileUtils.removeIfIsTemporary(encryptedFile);
                                remove(message);
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, false);
                                new MessageBuilder().workWith(message)
                                                    .withDocumentAttachment(fileName, result.getValue(),
                                                                            file.length(),
                                                                            attachmentFile.getThumbnailUrl(), true)
                                                    .withStatus(MessageStatus.NEW).build();
                                mMessageDao.update(message);
                                processSendMessage(bubble, message);
                                fixTime(startConverting, message, "Upload file", file.length());
                            }

                            @Override
                            public void onError(Throwable error) {
                                mSendingMessages.remove(message);
                                FileUtils.removeIfIsTemporary(encryptedFile);
                                remove(message);
                                mMessageDao.update(message);
                                logger.error("Error while upload document file", error);
                                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                processSendMessage(bubble, message);
                            }
                        });
                    }
                    break;
                }
                case VIDEO: {
                    final long startConverting = System.currentTimeMillis();
                    final AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
                    String videoLocationString = FileUtils.getRealPathFromURI(Uri.parse(attachmentVideo.getUrl()), getContext());
                    final File videoFile = new File(videoLocationString);
                    if (!videoFile.exists()) {
                        logger.error("MessageProcessing: Upload video, file not exists, cancel message, msg id {}", message.getId());
                        message.setIsCanceled(true);
                        update(message);
                        return;
                    }
                    if (StringUtils.isBlank(attachmentVideo.getThumbnailUrl())) {
                        logger.debug("MessageProcessing: Uploading thumbnail for message " + message.getId());
                        final Bitmap bitmap = MediaUtil.getVideoThumbnail(videoLocationString);
                        float size = 0.0f;
                        if (bitmap != null) {
                            size = bitmap.getByteCount() / 1024.0f / 1024.0f;
                        }
                        if (bitmap == null) {
                            logger.error("MessageProcessing: Upload video, bitmap is null, cancel message, msg id {}", message.getId());
                            message.setIsCanceled(true);
                            update(message);
                            return;
                        }

                        logger.debug("MessageProcessing: Preview bitmap size {} MB", size);
                        getUploadFacade().uploadImage(bitmap, new FacadeCallback<StringValueResponse>() {
                            @Override
                            public void onSuccess(StringValueResponse result) {
                                bitmap.recycle();
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                                new MessageBuilder().workWith(message)
                                                    .withVideoAttachment(attachmentVideo.getUrl(),
                                                                         result.getValue(),
                                                                         attachmentVideo.getLength(),
                                                                         attachmentVideo.getName(),
                                                                         videoFile.length(),
                                                                         attachmentVideo.getOriginalWidth(),
                                                                         attachmentVideo.getOriginalHeight(),
                                                                         attachmentVideo.isContinuous())
                                                    .withStatus(MessageStatus.UPLOADING).build();
                                mMessageDao.update(message);
                                logger.debug("MessageProcessing: Uploading original image for message " + message.getId() + " completed");
                                processUploadingForMessage(message);
                            }

                            @Override
                            public void onError(Throwable error) {
                                mSendingMessages.remove(message);
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                mMessageDao.update(message);
                                logger.error("Error while upload video thumbnail", error);
                                logger.debug("MessageProcessing: Uploading original image for message " + message.getId() + " failed");
                                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                processSendMessage(bubble, message);
                            }
                        }, false, false);
                    } else {
                        final File encryptedFile = mSecurityManager.getEncryptedFile(bubble, videoFile, message);
                        // Progress is seeded at 0 of 0 so getUploadState reports the video as
                        // uploading before the first progress callback.
                        put(message, 0, 0);
                        getUploadFacade().uploadVideo(encryptedFile, new FacadeProgressCallback<StringValueResponse>() {
                            @Override
                            public void onProgress(long loaded, long total) {
                                put(message, loaded, total);
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                                if (loaded < 5000) {
                                    return;
                                }
                                if (loaded == 5000) {
                                }
                            }

                            @Override
                            public void onSuccess(StringValueResponse result) {
                                FileUtils.removeIfIsTemporary(encryptedFile);
                                remove(message);
                                final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, false);
                                new MessageBuilder().workWith(message)
                                                    .withVideoAttachment(result.getValue(),
                                                                         attachmentVideo.getThumbnailUrl(),
                                                                         attachmentVideo.getLength(),
                                                                         attachmentVideo.getName(),
                                                                         videoFile.length(),
                                                                         attachmentVideo.getOriginalWidth(),
                                                                         attachmentVideo.getOriginalHeight(),
                                                                         attachmentVideo.isContinuous())
                                                    .withStatus(MessageStatus.NEW).build();
                                mMessageDao.update(message);
                                processSendMessage(bubble, message);
                                fixTime(startConverting, message, "Upload video", videoFile.length());
                            }

                            @Override
                            public void onError(Throwable error) {
                                mSendingMessages.remove(message);
                                FileUtils.removeIfIsTemporary(encryptedFile);
                                remove(message);
                                mMessageDao.update(message);
                                logger.error("Error while upload document file", error);
                                Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                processSendMessage(bubble, message);
                            }
                        });
                    }
                    break;
                }
                case AUDIO: {
                    final long startConverting = System.currentTimeMillis();
                    final AttachmentAudio attachmentAudio = (AttachmentAudio) MessageUtils.extractAttachment(message);
                    String audioLocationString = FileUtils.getRealPathFromURI(Uri.parse(attachmentAudio.getUrl()), getContext());
                    final File audioFile = new File(audioLocationString);
                    if (!audioFile.exists()) {
                        logger.error("MessageProcessing: Upload audio, file not exists, cancel message, msg id {}", message.getId());
                        message.setIsCanceled(true);
                        update(message);
                        return;
                    }

                    // Audio has no thumbnail pass and goes straight to the encrypted upload.
                    final File encryptedFile = mSecurityManager.getEncryptedFile(bubble, audioFile, message);
                    getUploadFacade().uploadAudio(encryptedFile,
                                                  new FacadeProgressCallback<StringValueResponse>() {
                                                      @Override
                                                      public void onProgress(long loaded, long total) {
                                                          put(message, loaded, total);
                                                          final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                                          mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, true);
                                                      }

                                                      @Override
                                                      public void onSuccess(StringValueResponse result) {
                                                          FileUtils.removeIfIsTemporary(encryptedFile);
                                                          remove(message);
                                                          final Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
                                                          mActivityManager.sendUploadingStateIfNeed(bubble, SENDING_FIlE, false);
                                                          new MessageBuilder().workWith(message)
                                                                              .withAudioAttachment(result.getValue(),
                                                                                                   attachmentAudio.getAudioType(),
                                                                                                   attachmentAudio.getLength(),
                                                                                                   attachmentAudio.getName(),
                                                                                                   audioFile.length())
                                                                              .withStatus(MessageStatus.NEW).build();
                                                          mMessageDao.update(message);
                                                          processSendMessage(bubble, message);
                                                          fixTime(startConverting, message, "Upload audio", audioFile.length());
                                                      }

                                                      @Override
                                                      public void onError(Throwable error) {
                                                          mSendingMessages.remove(message);
                                                          FileUtils.removeIfIsTemporary(encryptedFile);
                                                          remove(message);
                                                          mMessageDao.update(message);
                                                          logger.error("Error while upload document file", error);
                                                          Bubble bubble = mBubbleManager.load(message.getBubbleId());
                                                          processSendMessage(bubble, message);
                                                      }
                                                  });
                    break;
                }
            }
        } catch (Throwable exc) {
            // Any throwable in the stage, including out-of-memory from bitmap work, is retried
            // through processSendMessage. Out-of-memory first cancels the message, so that retry
            // returns at once.
            mSendingMessages.remove(message);
            if (exc instanceof OutOfMemoryError) {
                message.setIsCanceled(true);
                update(message);
            }
            processSendMessage(bubble, message);
            logger.error("processUploadingForMessage attachmentType=" + message.getAttachmentType(), exc);
        }
    }

    /**
     * Stickers need no media stages and start as NEW, so the next job sends them directly.
     */
    public void sendStickerMessage(Bubble bubble, Sticker sticker, String replyStanzaId) {
        Message message = new MessageBuilder().initDefaults()
                                              .withStatus(MessageStatus.NEW)
                                              .withStickerAttachmentV2(sticker)
                                              .withIsBroadcast(false)
                                              .withIsMy(true)
                                              .build();
        processSendMessage(bubble, message, replyStanzaId);
    }

    public void sendImageMessage(Bubble bubble, String text, String imageUri, String replyStanzaId) {
        processSendMessage(bubble, prepareImageMessage(this.getContext(), text, imageUri), replyStanzaId);
    }

    /**
     * Items with a null path are skipped. Videos use the trim-aware overload with -1 start and
     * end, which makes prepareVideoMessage read the full duration; image descriptions have mention
     * names replaced by user hashes first.
     */
    public void sendFullMediaItems(Bubble bubble, List<FullMediaItem> items, String replyStanzaId) {
        if (items == null) {
            logger.debug("sendFullMediaItems: items is null");
            return;
        }
        for (FullMediaItem item : items) {
            if (item.getFullPath() == null) {
                logger.debug("sendFullMediaItems: skip, fullPath is null");
                continue;
            }
            if (item.isVideo()) {
                sendVideoMessage(bubble, null, Uri.parse(item.getFullPath()).toString(), replyStanzaId, -1, -1, -1, -1, -1);
            } else {
                sendImageMessage(bubble, MentionHelper.replaceNameWithHash(bubble, item.getDescription()), Uri.parse(item.getFullPath()).toString(), replyStanzaId);
            }
        }
    }

    /**
     * Turns search picks into outgoing messages: video results become a text link, image results
     * an image message pointing at the remote URL, sound results an audio track. They start as
     * NEW, so nothing is uploaded, and a local copy of the attachment is downloaded right after
     * queuing. Sources not listed yield no message.
     */
    public void sendSearchResult(Bubble bubble, List<SearchItem> searchItems) {
        for (SearchItem item : searchItems) {
            Message message = null;
            switch (item.getSource()) {
                case "youtube":
                    YoutubeSearchItem youtubeSearchItem = (YoutubeSearchItem) item;
                    message = new MessageBuilder().initDefaults()
                                                  .withStatus(MessageStatus.NEW)
                                                  .withText(MediaUtil.getYouTubeUri(youtubeSearchItem.getId()).toString())
                                                  .withIsBroadcast(false)
                                                  .withIsMy(true)
                                                  .build();
                    break;
                case "giphy":
                case "bing":
                    String extension = item.getExtension();
                    String fileName = item.getTitle() + "." + extension;
                    AttachmentImage.ImageType imageType = AttachmentImage.ImageType.STATIC;
                    // An extension containing "gif" marks the image animated; a blank extension
                    // keeps it static.
                    if (StringUtils.isNotBlank(extension) && extension.contains("gif")) {
                        imageType = AttachmentImage.ImageType.ANIMATED;
                    }
                    message = new MessageBuilder().initDefaults()
                                                  .withStatus(MessageStatus.NEW)
                                                  .withImageAttachment(fileName, item.getUrl(), item.getPreview(), -1, imageType, item.getWidth(), item.getHeight())
                                                  .withIsBroadcast(false)
                                                  .withIsMy(true).withAttachmentId(System.currentTimeMillis())
                                                  .build();
                    break;
                case "freesound":
                    extension = item.getExtension();
                    fileName = item.getTitle() + "." + extension;
                    int duration = ((SoundSearchItem) item).getDuration();
                    int fileSize = ((SoundSearchItem) item).getFileSize();
                    message = new MessageBuilder().initDefaults()
                                                  .withStatus(MessageStatus.NEW)
                                                  .withAudioAttachment(item.getUrl(), AttachmentAudio.AudioType.TRACK, duration, fileName, fileSize)
                                                  .withIsBroadcast(false)
                                                  .withIsMy(true).withAttachmentId(System.currentTimeMillis())
                                                  .build();
                    break;
            }
            if (message != null) {
                processSendMessage(bubble, message);
                mFileDownloadManager.downloadAttach(message, getContext(), false, true);
            }
        }
    }

    /**
     * Builds an unsaved COMPRESSING image message for a local URI. inJustDecodeBounds reads only
     * the image header to get its size without loading pixels; on failure width and height stay
     * -1. Static so callers can prepare messages without a manager instance.
     */
    public static Message prepareImageMessage(Context context, String text, String imageUri) {
        String imageName = FileUtils.getNameFromUriString(imageUri, context);
        AttachmentImage.ImageType imageType = AttachmentImage.ImageType.STATIC;
        if (ImageUtil.isGIF(imageUri)) {
            imageType = AttachmentImage.ImageType.ANIMATED;
        }
        int width = -1;
        int height = -1;
        try {
            String filePath = FileUtils.getRealPathFromURI(Uri.parse(imageUri), context);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            width = options.outWidth;
            height = options.outHeight;
        } catch (Exception exc) {
            sLogger.error("error when detect image width/height", exc);
        }
        return new MessageBuilder().initDefaults()
                                   .withStatus(MessageStatus.COMPRESSING)
                                   .withImageAttachment(imageName, imageUri, null, -1, imageType, width, height)
                                   .withIsBroadcast(false)
                                   .withIsMy(true)
                                   .withText(text)
                                   .build();
    }

    /**
     * Inserts the message first so it has an id, because the trim range, size and bitrate are
     * stored in settings under keys derived from the message; removeVideoDetails deletes them
     * after the stanza is sent. Example: startMs 2000 and endMs 9000 give a stored duration of
     * 7000 ms.
     */
    public void sendVideoMessage(Bubble bubble, String text, final String uri, String replyStanzaId, long startMs, final long endMs, int width, int height, int bitrate) {
        final Message message = prepareVideoMessage(this.getContext(), text, uri, false, startMs, endMs);
        message.setReplyStanzaId(replyStanzaId);
        insertMessageIfNeed(message, bubble);
        mSettingsHelperPref.setSetting(SettingsHelperPref.getVideoStartMs(message), startMs);
        mSettingsHelperPref.setSetting(SettingsHelperPref.getVideoEndMs(message), endMs);

        mSettingsHelperPref.setSetting(SettingsHelperPref.getVideoWidth(message), width);
        mSettingsHelperPref.setSetting(SettingsHelperPref.getVideoHeight(message), height);
        mSettingsHelperPref.setSetting(SettingsHelperPref.getVideoBitrate(message), bitrate);

        processSendMessage(bubble, message);
    }

    public void sendVideoMessage(Bubble bubble, String text, String videoUri, String replyStanzaId, boolean continuous) {
        processSendMessage(bubble, prepareVideoMessage(this.getContext(), text, videoUri, continuous, -1, -1), replyStanzaId);
    }

    public void sendPollCreatedMessage(Bubble bubble, Poll poll) {
        processSendMessage(bubble, preparePollCreatedMessage(poll), null);
    }

    public static Message preparePollCreatedMessage(Poll poll) {
        return new MessageBuilder().initDefaults()
                .withStatus(MessageStatus.NEW)
                .WithPollAttachment(poll)
                .withIsBroadcast(false)
                .withIsMy(true)
                .withText("")
                .build();
    }

    /**
     * Duration is e minus s when both bounds are set, otherwise read from the media. Width and
     * height come from one decoded frame; any failure leaves them at -1. Example: s 1500 and e
     * 4000 give 2500 ms.
     */
    public static Message prepareVideoMessage(Context context, String text, String videoUri, boolean continuous, long s, long e) {
        int duration;
        if (s != -1 && e != -1) {
            duration = (int) (e - s);
        } else {
            duration = MediaUtil.getDuration(context, Uri.parse(videoUri));
        }
        String imageName = FileUtils.getNameFromUriString(videoUri, context);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int width = -1;
        int height = -1;
        try {
            retriever.setDataSource(FileUtils.getRealPathFromURI(Uri.parse(videoUri), context));
            android.graphics.Bitmap bitmap = retriever.getFrameAtTime();
            height = bitmap.getHeight();
            width = bitmap.getWidth();
            bitmap.recycle();
        } catch (Exception exc) {
            sLogger.error("error when detect video width/height", exc);
        }
        sLogger.debug("prepareVideoMessage s {},e {}, {}, {}", s, e, duration, imageName);
        return new MessageBuilder().initDefaults()
                                   .withStatus(MessageStatus.COMPRESSING)
                                   .withVideoAttachment(videoUri, null, duration, imageName, -1, width, height, continuous)
                                   .withIsBroadcast(false)
                                   .withIsMy(true)
                                   .withText(text)
                                   .build();
    }

    /**
     * Returns the message so the caller can track the one just queued.
     */
    public Message sendAudioMessage(Bubble bubble, String text, Uri audioUri, AttachmentAudio.AudioType audioType, String replyStanzaId) {
        Message message = prepareAudioMessage(this.getContext(), text, audioUri, audioType);
        processSendMessage(bubble, message, replyStanzaId);
        return message;
    }

    /**
     * Audio starts at COPY_TO_FOLDER, skipping compression, and is marked opened for its sender.
     */
    public static Message prepareAudioMessage(Context context, String text, Uri audioUri, AttachmentAudio.AudioType audioType) {
        int duration = MediaUtil.getDuration(context, audioUri);
        String imageName = FileUtils.getNameFromUriString(audioUri.toString(), context);
        return new MessageBuilder().initDefaults()
                                   .withStatus(MessageStatus.COPY_TO_FOLDER)
                                   .withAudioAttachment(audioUri.toString(), audioType, duration, imageName, -1)
                                   .withIsBroadcast(false)
                                   .withAttachOpened(true)
                                   .withAttachOpened(true)

                                   .withIsMy(true).withText(text).build();
    }

    public void sendDocument(Bubble bubble, String text, String uri, String replyStanzaId) {
        processSendMessage(bubble, prepareDocumentMessage(this.getContext(), text, uri), replyStanzaId);
    }

    /**
     * Documents start at COPY_TO_FOLDER with no thumbnail and the scanned flag false, so the
     * upload stage runs its preview pass first.
     */
    public static Message prepareDocumentMessage(Context context, String text, String uri) {
        String imageName = FileUtils.getNameFromUriString(uri.toString(), context);
        return new MessageBuilder().initDefaults()
                                   .withStatus(MessageStatus.COPY_TO_FOLDER)
                                   .withDocumentAttachment(imageName, uri, -1, null, false)
                                   .withIsBroadcast(false)
                                   .withIsMy(true).withText(text).build();
    }

    /**
     * Contacts carry no file, so the message starts as NEW and is sent on the next job.
     */
    public void sendContactMessage(Bubble bubble, String text, String name, String number, List<ContactItem> items, boolean map, String replyStanzaId) {
        Message message = new MessageBuilder().initDefaults()
                                              .withStatus(MessageStatus.NEW)
                                              .withContactAttachment(name, number, items, map)
                                              .withIsBroadcast(false)
                                              .withIsMy(true).withText(text).build();
        processSendMessage(bubble, message, replyStanzaId);
    }

    /**
     * Locations carry no file, so the message starts as NEW.
     */
    public void sendLocationMessage(Bubble bubble, String text, double latitude, double longitude, String placeName, String address,
                                    String replyStanzaId) {
        Message message = new MessageBuilder().initDefaults()
                                              .withStatus(MessageStatus.NEW)
                                              .withLocationAttachment(latitude, longitude, placeName, address)
                                              .withIsBroadcast(false)
                                              .withIsMy(true)
                                              .withText(text)
                                              .build();
        processSendMessage(bubble, message, replyStanzaId);
    }

    public void sendTextMessage(Bubble bubble, String text, String replyStanzaId) {
        processSendMessage(bubble, prepareTextMessage(text), replyStanzaId);
    }

    public static Message prepareTextMessage(String text) {
        return new MessageBuilder().initDefaults().withStatus(MessageStatus.NEW).withIsBroadcast(false).withIsMy(true).withText(text).build();
    }

    /**
     * Sends copies of existing messages as new ones; the stanza id is cleared so a fresh one is
     * assigned on send. A media message already sent restarts at COPY_TO_FOLDER from its
     * downloaded file, with thumbnail cleared, audio retyped as TRACK and files unscanned, so each
     * stage runs again; if that file is not on disk the message is skipped. An unsent media
     * message keeps its status; other messages go as NEW.
     */
    public void resendMessages(Bubble bubble, List<Message> messages) {
        for (Message oldMessage : messages) {
            MessageStatus status = MessageStatus.NEW;
            AttachmentBase attachment = null;
            if (MessageUtils.isMediaAttachment(oldMessage.getAttachmentType())) {
                if (!MessageUtils.isNotSent(oldMessage.getStatus())) {
                    status = MessageStatus.COPY_TO_FOLDER;
                    attachment = MessageUtils.extractAttachment(oldMessage);
                    if (attachment instanceof AttachmentBaseUrl) {
                        AttachmentBaseUrl attachmentBaseUrl = (AttachmentBaseUrl) attachment;
                        String localFileName = FileUtils.createLocalFileNameFor(oldMessage, false, oldMessage.getIsMy(), FileUtils.IO.READ, false);
                        File file = new File(localFileName);
                        if (file.exists()) {
                            attachmentBaseUrl.setUrl(Uri.fromFile(file).toString());
                            if (attachment instanceof AttachmentPreviewed) {
                                ((AttachmentPreviewed) attachment).setThumbnailUrl(null);
                            }
                            if (attachment instanceof AttachmentAudio) {
                                ((AttachmentAudio) attachment).setAudioType(AttachmentAudio.AudioType.TRACK);
                            }
                            if (attachment instanceof AttachmentFile) {
                                ((AttachmentFile) attachment).setScanned(false);
                            }
                        } else {
                            continue;
                        }
                    }
                } else {
                    status = oldMessage.getStatus();
                }
            }

            Message message = new MessageBuilder().initDefaults()
                                                  .withCopy(oldMessage).withStanzaId(null)
                                                  .withStatus(status).withAttachOpened(true).withAttachment(
                            attachment).build();
            processSendMessage(bubble, message);
        }
    }

    /**
     * Sets the reply link on the message, then queues it asynchronously.
     */
    private void processSendMessage(Bubble bubble, Message message, String replyStanzaId) {
        message.setReplyStanzaId(replyStanzaId);
        processSendMessage(bubble, message, false);
    }

    private void processSendMessage(Bubble bubble, Message message) {
        processSendMessage(bubble, message, false);
    }

    /**
     * Inserts a message that has no id yet, assigns its bubble, posts MessageCreatedEvent and
     * unhides the bubble and its parent; non-system messages also set lastSendTime. A message that
     * already has an id is left alone, so re-entries from later stages never add rows.
     */
    private void insertMessageIfNeed(Message message, Bubble bubble) {
        if (message.getId() == null) {
            message.setBubbleId(bubble.getId());
            message.setId(mMessageDao.insert(message));
            mEventBus.post(new MessageCreatedEvent(message));
            boolean isSystem = AttachmentType.SYSTEM.equals(message.getAttachmentType());
            Bubble parentBubble = bubble.getParent();
            if (parentBubble != null) {
                if (!isSystem) {
                    parentBubble.setLastSendTime(System.currentTimeMillis());
                }
                parentBubble.setIsHidden(false);
                mBubbleManager.update(parentBubble);
            }
            if (!isSystem) {
                bubble.setLastSendTime(System.currentTimeMillis());
            }
            bubble.setIsHidden(false);
            mBubbleManager.update(bubble);
        }
    }

    /**
     * Entry point of the outgoing pipeline. Cancelled or exhausted messages and duplicates (same
     * message already queued at this status) are dropped; otherwise the status is recorded in
     * mSendingMessages, the message inserted if new, and a job run that bumps attempts and
     * dispatches on status. With sync the job runs on the caller's thread; otherwise it is queued
     * at MAX priority in a group named by generateQueueName.
     */
    public void processSendMessage(final Bubble bubble, final Message message, final boolean sync) {
        final long start = System.currentTimeMillis();
        if (message.getIsCanceled() || message.getAttempts() >= MessageUtils.MAX_SEND_ATTEMPTS) {
            return;
        }
        List<MessageStatus> inProgressForMsg = mSendingMessages.get(message);
        // Example: an image queued at COMPRESSING and requested again at COMPRESSING is skipped
        // the second time, but a later NEW request is accepted because the list holds only
        // COMPRESSING.
        if (inProgressForMsg != null && inProgressForMsg.contains(message.getStatus())) {
            logger.debug("RACEDEBUG: processSendMessage message already in sending list, id {}, status {}", message.getId(), message.getStatus());
            return;
        }
        if (inProgressForMsg == null) {
            inProgressForMsg = Collections.synchronizedList(new ArrayList<MessageStatus>());
        }
        inProgressForMsg.add(message.getStatus());
        mSendingMessages.put(message, inProgressForMsg);
        insertMessageIfNeed(message, bubble);
        mMessagePreviewManager.loadUrlPreviewIfNeed(message);
        final String groupQueueName = generateQueueName(bubble, message);
        LogRunnable logRunnable = new LogRunnable() {
            @Override
            public String getGroup() {
                return groupQueueName;
            }

            @Override
            public String getLogString() {
                return "processSendMessage-" + groupQueueName;
            }

            @Override
            public void run() {
                long innerStart = System.currentTimeMillis();
                int attempts = message.getAttempts().intValue();
                // Each pass through this job counts as an attempt, including media stages, so a
                // media message uses several attempts of MAX_SEND_ATTEMPTS before its stanza is
                // sent.
                message.setAttempts(attempts + 1);
                update(message);

                // Checked again after the increment: a job that raises attempts to the cap returns
                // without doing its work.
                if (message.getIsCanceled() || message.getAttempts() >= MessageUtils.MAX_SEND_ATTEMPTS) {
                    return;
                }

                // An attachmentId of 0 means none was assigned yet; it gets a millisecond
                // timestamp.
                if (message.getAttachmentId() == 0) {
                    message.setAttachmentId(System.currentTimeMillis());
                    mMessageDao.update(message);
                }

                // A message removed remotely while queued is not sent; it is marked SEND and
                // turned into the removed placeholder.
                if (message.getRemoteRemoved()) {
                    logger.debug("Remove removed, skip send");
                    message.setStatus(MessageStatus.SEND);
                    replaceWithMessageRemoved(message);
                    mSendingMessages.remove(message);
                    return;
                }

                MessageStatus msgStatus = message.getStatus();
                String status = "processSendMessage";
                // Broadcast parents skip compression and go straight to NEW; each per-member copy
                // created by processSendBroadcastMessage then runs its own COMPRESSING stage.
                if (MessageStatus.COMPRESSING.equals(msgStatus)) {
                    if (!BubbleType.BROADCAST.equals(bubble.getType())) {
                        processCompressingForMessage(message);
                    } else {
                        message.setStatus(MessageStatus.NEW);
                        update(message);
                        processSendMessage(bubble, message);
                    }
                    status = "COMPRESSING";
                } else if (MessageStatus.COPY_TO_FOLDER.equals(msgStatus)) {
                    // For a broadcast bubble the parent message is switched to NEW here, as in
                    // COMPRESSING. The UPLOADING stage does nothing for the parent message itself.
                    if (!BubbleType.BROADCAST.equals(bubble.getType())) {
                        processFileCopyForMessage(message);
                    } else {
                        message.setStatus(MessageStatus.NEW);
                        update(message);
                        processSendMessage(bubble, message);
                    }
                    status = "COPY_TO_FOLDER";
                } else if (MessageStatus.UPLOADING.equals(msgStatus)) {
                    if (!BubbleType.BROADCAST.equals(bubble.getType())) {
                        processUploadingForMessage(message);
                    }
                    status = "UPLOADING";
                } else if (MessageStatus.NEW.equals(msgStatus)) {
                    // NEW means ready for the network; the bubble type picks the transport.
                    mActivityManager.fixSomeActivity("processSendMessage");
                    switch (bubble.getType()) {
                        case GROUP:
                            processSendGroupMessage(bubble, message);
                            break;
                        case SINGLE:
                            processSendSingleMessage(bubble, message);
                            break;
                        case BROADCAST:
                            processSendBroadcastMessage(bubble, message, sync);
                            break;
                    }
                } else {
                    status = "";
                }
                logger.debug("processSendMessage message id {}, state {}, innerTime {},totalTime {}", message.getId(), status, System.currentTimeMillis() - innerStart, System.currentTimeMillis() - start);
            }
        };

        if (sync) {
            logRunnable.run();
        } else {
            // The failure callback only logs the cancel reason; message status and attempts stay
            // as they were.
            mCoreService.runOnConnectionThread(logRunnable, JobPriority.MAX, new CoreJob.FailedRunnable() {
                @Override
                public void run() {
                    logger.error("processSendMessage runnable execution error for message {}, cancel reason {}", message.getId(), getCancelReason());
                }
            });
        }
    }

    /**
     * Job group name made of the bubble type's string form and a kind: images and video share one
     * name, files and audio another, with separate names for system and text. Example: an IMAGE in
     * a group bubble gets the group type's string followed by "-mediaQueue1".
     */
    @NonNull
    private String generateQueueName(Bubble bubble, Message message) {
        String type;
        switch (message.getAttachmentType()) {
            case IMAGE:
            case VIDEO:
                type = "mediaQueue1";
                break;
            case FILE:
            case AUDIO:
                type = "mediaQueue2";
                break;
            case SYSTEM:
                type = "system";
                break;
            case NONE:
                type = "text";
                break;
            default:
                type = "none";
                break;
        }
        return bubble.getType() + "-" + type;

    }

    /**
     * Sends call signalling to a contact's main single chat without whole-stanza encryption and
     * waits for the server ack; a missing ack within 5 seconds throws
     * SmackAckNotReceivedException. Nothing is stored.
     */
    public void processSendVCXepMessage(
            final Contact contact,
            final CallEnum type,
            final String data) throws
            SmackException.NotConnectedException,
            EncryptionException,
            SmackException.NotLoggedInException,
            EncryptionException,
            SmackAckNotReceivedException {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setBody("");
        VCXepExtension.addTypeWithData(
                type,
                data,
                message,
                "");
        Chat chat = mBubbleManager.getChat(UserHashUtils.getUserHashJidFrom(contact));
        sendMessage(mBubbleManager.getOrCreateMainSingle(contact, false), chat, message, false, true);
    }

    /**
     * The call data is encrypted for the bubble before it is put into the extension, so the stanza
     * itself is sent with needToEncrypt false and waits for the ack.
     */
    public void processSendVCXepMessageEncryptedWithData(
            final Bubble bubble,
            final Contact contact,
            final CallEnum type,
            final String callId,
            final String encryptedData) throws
            SmackException.NotConnectedException,
            EncryptionException,
            SmackException.NotLoggedInException,
            EncryptionException,
            SmackAckNotReceivedException {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setBody("");
        logger.debug("CallManager : processSendVCXepMessageEncryptedWithData callId {}", callId);
        VCXepExtension.addValue(type, callId, message, mSecurityManager.encrypt(encryptedData, bubble));
        Chat chat = mBubbleManager.getChat(UserHashUtils.getUserHashJidFrom(contact));
        sendMessage(bubble, chat, message, false, true);
    }

    /**
     * Sends a message to its contact without storing it, assigning a saved stanza id or requesting
     * a receipt, and waits for the ack. Read and opened notices go unencrypted, everything else
     * encrypted; network stats are updated for non-system content.
     */
    public void processSendTransientSingleMessage(Bubble bubble, final Message message) throws
            SmackException.NotConnectedException,
            EncryptionException,
            SmackException.NotLoggedInException,
            EncryptionException,
            SmackAckNotReceivedException {
        org.jivesoftware.smack.packet.Message messageXmpp = new org.jivesoftware.smack.packet.Message();
        messageXmpp.setBody(message.getText());
        fillAttachment(messageXmpp, message);
        Chat chat = mBubbleManager.getChat(UserHashUtils.getUserHashJidFrom(message.getContact()));

        boolean needToEncrypt = true;
        if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            if (SystemAttachmentType.DISPLAYED_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())
                || SystemAttachmentType.ATTACHMENT_OPENED.equals(attachmentSystem.getSystemAttachmentType())) {
                needToEncrypt = false;
            }
        }

        sendMessage(bubble, chat, messageXmpp, needToEncrypt, true);
        if (!AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            mNetworkInfoManager.onSentMessage(message);
        }
    }

    /**
     * Builds and sends the stanza for a NEW single-chat message. The first send saves the stanza
     * id and creates MessageInfo rows; a retry reuses the saved id so the peer and the ack
     * listener see one message. After sending, the time is recorded for isNeedToSend, and
     * DELETE_MESSAGE or POLL_UPDATED system messages are deleted from the database.
     */
    private void processSendSingleMessage(final Bubble bubble, final Message message) {
        if (!isNeedToSend(message)) {
            logger.debug("Wait answer from server for send message {}", message.getId());
            return;
        }
        org.jivesoftware.smack.packet.Message messageXmpp = new org.jivesoftware.smack.packet.Message();
        // The receipt request makes the peer answer with a delivery receipt, which
        // receivedNewMessageSync routes to the receipt manager.
        DeliveryReceiptRequest.addTo(messageXmpp);
        SingleChatThemeExtension.addFromGroupTo(bubble, messageXmpp);
        if (StringUtils.isNotBlank(message.getReplyStanzaId())) {
            ReplyExtension.addReplyTo(message.getReplyStanzaId(), messageXmpp);
        }

        messageXmpp.setBody(message.getText());
        fillAttachment(messageXmpp, message);
        try {
            Chat chat = mBubbleManager.getChat(UserHashUtils.getUserHashJidFrom(bubble));
            String messageSavedStanzaId = message.getStanzaId();
            if (messageSavedStanzaId == null) {
                message.setStanzaId(messageXmpp.getStanzaId());
                mMessageDao.update(message);
                prepareMessageInfo(bubble, message.getStanzaId());
            } else {
                messageXmpp.setStanzaId(messageSavedStanzaId);
            }
            // Read and attachment-opened notices are sent unencrypted; all other content is
            // encrypted for the bubble.
            boolean needToEncrypt = true;
            if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
                if (SystemAttachmentType.DISPLAYED_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())
                    || SystemAttachmentType.ATTACHMENT_OPENED.equals(attachmentSystem.getSystemAttachmentType())) {
                    needToEncrypt = false;
                }
            }
            // Sent without waiting for the ack; markMessageAsSent runs later from the ack listener
            // or the server echo.
            sendMessage(bubble, chat, messageXmpp, needToEncrypt, false);
            fixSendTime(message);
            if (!AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                mNetworkInfoManager.onSentMessage(message);
                mEventBus.post(new MessageSendEvent(message));
            }
            if (AttachmentType.VIDEO.equals(message.getAttachmentType())) {
                removeVideoDetails(message);
            }
            if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
                if (SystemAttachmentType.DELETE_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())) {
                    deleteMessage(message);
                } else if (SystemAttachmentType.POLL_UPDATED.equals(attachmentSystem.getSystemAttachmentType())) {
                    deleteMessage(message);
                }
            }
        } catch (Exception exc) {
            // An encryption failure cancels the message. Other errors retry while attempts are
            // under 10: a lost connection asks ConnectionManager to reconnect, after which
            // onConnected resends pending messages; anything else clears the entry and re-queues
            // directly.
            logger.error("Error while send single message", exc);
            if (exc instanceof EncryptionException) {
                message.setIsCanceled(true);
            }
            mMessageDao.update(message);
            mEventBus.post(new MessageSendEvent(exc));
            if (message.getAttempts() < 10) {
                if (exc instanceof SmackException.NotConnectedException) {
                    mConnectionManager.tryConnect("processSendSingleMessage");
                } else {
                    mSendingMessages.remove(message);
                    processSendMessage(bubble, message);
                }
            }
        }
        try {
            if (bubble.getParent() == null) {
                final Contact contactFrom = BubbleUtils.extractSingleContact(bubble);
                if (bubble.getName() == null || !bubble.getName().equals(contactFrom.getName())) {
                    bubble.setName(contactFrom.getName());
                    bubble.setShortName(mBubbleManager.findShortName(bubble));
                }
            }
        } catch (Exception exception) {
            logger.debug("Error while update single bubble name", exception);
        }
        // The bubble is saved and the in-progress entry cleared on every path, so a later request
        // for this message is accepted.
        mBubbleManager.update(bubble);
        mSendingMessages.remove(message);
    }

    private void deleteMessage(Message message) {
        mMessageDao.delete(message);
        mEventBus.post(new MessageDeletedEvent(message));
    }

    /**
     * Drops the trim and encoding settings stored by the trim-aware sendVideoMessage, keyed by
     * this message.
     */
    private void removeVideoDetails(Message message) {
        mSettingsHelperPref.remove(SettingsHelperPref.getVideoStartMs(message));
        mSettingsHelperPref.remove(SettingsHelperPref.getVideoEndMs(message));
        mSettingsHelperPref.remove(SettingsHelperPref.getVideoWidth(message));
        mSettingsHelperPref.remove(SettingsHelperPref.getVideoHeight(message));
        mSettingsHelperPref.remove(SettingsHelperPref.getVideoBitrate(message));
    }

    /**
     * Decides whether a single-chat send goes out, from the last send time in mWaitServerAnswer.
     * No entry or a send under 15 seconds ago returns true; a send 15 seconds or more ago returns
     * false and removes the entry. Example: sent at 0 s, retried at 20 s: skipped and cleared;
     * retried again later: sent.
     */
    private boolean isNeedToSend(Message message) {
        synchronized (mWaitServerAnswer) {
            Long waitTill = mWaitServerAnswer.get(message.getId());
            boolean show = true;
            if (waitTill != null && System.currentTimeMillis() - waitTill >= 15000) {
                show = false;
            }
            if (!show) {
                mWaitServerAnswer.remove(message.getId());
            }
            return show;
        }
    }

    /**
     * Records the send time checked by isNeedToSend.
     */
    private void fixSendTime(Message message) {
        synchronized (mWaitServerAnswer) {
            mWaitServerAnswer.put(message.getId(), System.currentTimeMillis());
        }
    }

    /**
     * Clears the send time once markMessageAsSent confirms delivery to the server.
     */
    private void removeSendTime(Message message) {
        synchronized (mWaitServerAnswer) {
            mWaitServerAnswer.remove(message.getId());
        }
    }

    /**
     * Sends a NEW group message through the pub-sub group service. It refreshes the member list
     * when at most one member is known, joins the group, assigns or reuses the stanza id,
     * addresses the stanza to the group jid, encrypts it and publishes it to the node named by the
     * jid's local part. Post-send handling mirrors the single-chat path.
     */
    private void processSendGroupMessage(final Bubble bubble, final Message message) {
        org.jivesoftware.smack.packet.Message messageXmpp = new org.jivesoftware.smack.packet.Message();
        messageXmpp.setBody(message.getText());
        DeliveryReceiptRequest.addTo(messageXmpp);
        if (StringUtils.isNotBlank(message.getReplyStanzaId())) {
            ReplyExtension.addReplyTo(message.getReplyStanzaId(), messageXmpp);
        }
        fillAttachment(messageXmpp, message);

        try {
            // Members are fetched synchronously so prepareMessageInfo below creates one row per
            // actual recipient.
            if (bubble.getBubbleMemberList().size() <= 1) {
                mBubbleManager.updateBubbleMembersFromServerSync(bubble);
            }
            mPubSubGroupChatManager.joinGroup(JidUtils.getUid(bubble));
            String messageSavedStanzaId = message.getStanzaId();
            if (messageSavedStanzaId == null) {
                message.setStanzaId(messageXmpp.getStanzaId());
                mMessageDao.update(message);
                prepareMessageInfo(bubble, message.getStanzaId());
            } else {
                messageXmpp.setStanzaId(messageSavedStanzaId);
            }

            String title = bubble.getJid();
            String jidGroup = title.split("@")[0];
            messageXmpp.setFrom(mXmppClient.getCurrentUserJid());
            messageXmpp.setTo(title);
            messageXmpp.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
            messageXmpp = mSecurityManager.encrypt(bubble, messageXmpp);
            mPubSubGroupChatManager.sendMessage(jidGroup, messageXmpp);
            if (!AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                mNetworkInfoManager.onSentMessage(message);
                mEventBus.post(new MessageSendEvent(message));
            }
            if (AttachmentType.VIDEO.equals(message.getAttachmentType())) {
                removeVideoDetails(message);
            }
            if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
                if (SystemAttachmentType.DELETE_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())) {
                    deleteMessage(message);
                } else if (SystemAttachmentType.POLL_UPDATED.equals(attachmentSystem.getSystemAttachmentType())) {
                    deleteMessage(message);
                }
            }

        } catch (Exception exc) {
            // A missing group or an encryption failure cancels the message. Under 10 attempts,
            // pub-sub errors ask ConnectionManager to reconnect; other errors clear the entry and
            // re-queue directly.
            logger.error("Error while send group message " + BubbleUtils.getBubbleName(bubble), exc);
            if (exc instanceof PubSubGroupChatNotFoundException) {
                message.setIsCanceled(true);
            }
            if (exc instanceof EncryptionException) {
                message.setIsCanceled(true);
            }
            mMessageDao.update(message);
            mEventBus.post(new MessageSendEvent(exc));
            if (message.getAttempts() < 10) {
                if (exc instanceof PubSubGroupChatException) {
                    mConnectionManager.tryConnect("processSendGroupMessage");
                } else {
                    mSendingMessages.remove(message);
                    processSendMessage(bubble, message);
                }
            }
        }
        mBubbleManager.update(bubble);
        mSendingMessages.remove(message);
    }

    /**
     * One-to-one send: requires an authenticated, connected client, addresses the stanza to the
     * chat participant as type chat, encrypts it when asked and sends it. With sync, a latch
     * registered under the stanza id is awaited up to 5 seconds, and an ack that has not arrived
     * by then throws SmackAckNotReceivedException.
     */
    private void sendMessage(Bubble bubble, Chat chat, org.jivesoftware.smack.packet.Message message, boolean needToEncrypt, boolean sync) throws SmackException.NotConnectedException,
                                                                                                                                                   EncryptionException,
                                                                                                                                                   SmackException.NotLoggedInException,
                                                                                                                                                   EncryptionException,
                                                                                                                                                   SmackAckNotReceivedException {
        mXmppClient.throwIfNotAuthenticated();
        if (!mXmppClient.isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        DefaultExtensionElement systemExtension = (DefaultExtensionElement) message.getExtension("system", "com:brivirio:message:system");
        message.setTo(chat.getParticipant());
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        if (needToEncrypt) {
            message = mSecurityManager.encrypt(bubble, message);
        }
        logger.debug("sendMessage with stanza {}",message.getStanzaId());
        CountDownLatch lock = null;
        // Labeled block used as an early exit: asynchronous sends skip latch creation.
        if_block:
        {
            if (!sync) {
                break if_block;
            }
            lock = new CountDownLatch(1);
            // Registered before sending so an ack that arrives immediately still finds its latch.
            mWaitedStanzasForAck.put(message.getStanzaId(), lock);
        }
        chat.sendMessage(message);
        if (lock != null) {
            try {
                lock.await(5 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.error("sendMessage wait InterruptedException ", e);
                throw new SmackAckNotReceivedException();
            }
            logger.debug("sendMessage after await, stanza {}, latch count {}",message.getStanzaId(), lock.getCount());

            // A count of 1 means the wait timed out without an ack; an interrupt is reported the
            // same way above.
            if (lock.getCount() == 1) {
                throw new SmackAckNotReceivedException();
            }
        }
    }


    /**
     * Same ack wait as sendMessage for a stanza sent exactly as given: no authentication check,
     * addressing or encryption.
     */
    public void sendStanza(org.jivesoftware.smack.packet.Message message, boolean sync) throws SmackException.NotConnectedException,
                                                                                               SmackAckNotReceivedException {
        CountDownLatch lock = null;
        if_block:
        {
            if (!sync) {
                break if_block;
            }
            lock = new CountDownLatch(1);
            mWaitedStanzasForAck.put(message.getStanzaId(), lock);
        }
        mXmppClient.sendStanza(message);
        if (lock != null) {
            try {
                lock.await(5 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.error("sendStanza wait InterruptedException ", e);
                throw new SmackAckNotReceivedException();
            }
            logger.debug("sendStanza after await, stanza {}, latch count {}",message.getStanzaId(), lock.getCount());

            if (lock.getCount() == 1) {
                throw new SmackAckNotReceivedException();
            }
        }
    }

    /**
     * Writes the stored attachment into the stanza: SYSTEM payloads in the system extension, other
     * types in the attachment extension tagged with the type's string; NONE adds nothing.
     * addedAttachment reads these extensions back on receive.
     */
    private void fillAttachment(org.jivesoftware.smack.packet.Message messageXmpp, Message message) {
        if (message.getAttachmentType() != AttachmentType.NONE) {
            if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                SystemExtension.addSystemAttachmentTo(message.getAttachmentPayload(), messageXmpp);
            } else {
                MessageAttachmentExtension.addAttachmentTo(message.getAttachmentType().toString(), message.getAttachmentPayload(), messageXmpp);
            }
        }
    }

    /**
     * Fans a broadcast out into one child per member, each in that member's main single chat with
     * ParentMessageId set to the broadcast. Children are inserted in one transaction and each
     * enters processSendMessage. The parent is marked SEND without a stanza of its own; children
     * may still be in their media stages at that point.
     */
    private void processSendBroadcastMessage(Bubble bubble, Message message, boolean sync) {
        List<Message> messages = new ArrayList<>();
        for (BubbleMember member : bubble.getBubbleMemberList()) {
            Bubble singleBubble = mBubbleManager.getOrCreateMainSingle(member.getContact(), false);
            MessageBuilder builder = new MessageBuilder().initDefaults()
                                                         .withBubbleId(singleBubble.getId())
                                                         .withIsBroadcast(true)
                                                         .withIsMy(true)
                                                         .withAttachFrom(message)
                                                         .withText(message.getText())
                                                         .withParentMessageId(message.getId())
                                                         .withReplyStanzaId(message.getReplyStanzaId());
            // Compression wins when both interceptors exist, so image and video children start
            // compressed while audio and file children start at copying.
            if (mMessageCompressInterceptors.containsKey(message.getAttachmentType())) {
                builder.withStatus(MessageStatus.COMPRESSING);
            } else if (mMessageCopyInterceptors.containsKey(message.getAttachmentType())) {
                builder.withStatus(MessageStatus.COPY_TO_FOLDER);
            }
            messages.add(builder.build());
        }
        mMessageDao.insertInTx(messages);
        mBubbleManager.update(bubble);
        for (Message msg : messages) {
            // sync is passed on, so a synchronous broadcast starts each child's first stage on the
            // caller's thread.
            processSendMessage(mBubbleManager.load(msg.getBubbleId()), msg, sync);
        }
        mNetworkInfoManager.onSentMessage(message);
        // A parent already at RECEIVED keeps that status; any other becomes SEND.
        if (!MessageStatus.RECEIVED.equals(message.getStatus())) {
            message.setStatus(MessageStatus.SEND);
        }
        if (AttachmentType.VIDEO.equals(message.getAttachmentType())) {
            removeVideoDetails(message);
        }
        if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            if (SystemAttachmentType.DELETE_MESSAGE.equals(attachmentSystem.getSystemAttachmentType())) {
                deleteMessage(message);
            } else if (SystemAttachmentType.POLL_UPDATED.equals(attachmentSystem.getSystemAttachmentType())) {
                deleteMessage(message);
            }
        }
        mMessageDao.update(message);
        mEventBus.post(new MessageSendEvent(message));
        mNotificationManager.messageSentNotification();
        mSendingMessages.remove(message);
    }

    public void messageDelivered(final String stanzaId,
                                 final String userJid,
                                 final Date deliverDate,
                                 final DecryptStatusExtension decryptStatusExtension,
                                 final Contact contact) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                if (message != null) {
                    Long bubbleId = message.getBubbleId();
                    Bubble bubble = mBubbleManager.load(bubbleId);
                    if (decryptStatusExtension != null) {
                        boolean decrypted = decryptStatusExtension.isDecrypted();
                        logger.debug("decryptStatusExtension for {}, decrypted {}, decryptError {}, decryptErrorDetails {}", stanzaId, decrypted, decryptStatusExtension.getDecryptError(), decryptStatusExtension.getDecryptErrorDetails());
                        if (decrypted) {
                            if (contact == null) {
                                logger.error("messageDelivered contact is null");
                            } else {
                                BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contact, bubble);
                                mBubbleManager.markBubbleMemberForSendKey(bubbleMember,
                                                                          false,
                                                                          "messageDelivered contact name " + ContactsUtil.getContactName(contact)
                                                                          + ", bubble " + BubbleUtils.getBubbleName(bubble)
                                                                          + " for stanza stanzaId " + stanzaId);
                            }
                        }
                        if (!decrypted) {
                            if (contact == null) {
                                logger.error("messageDelivered contact is null");
                            } else {
                                BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contact, bubble);
                                mBubbleManager.markBubbleMemberForSendKey(bubbleMember,
                                                                          true,
                                                                          "messageDelivered contact name " + ContactsUtil.getContactName(contact)
                                                                          + ", bubble " + BubbleUtils.getBubbleName(bubble)
                                                                          + " for stanza stanzaId " + stanzaId);
                                mSystemAttachmentManager.saveDecryptErrorOpponent(bubble, decryptStatusExtension.getDecryptError(), bubbleMember, stanzaId);
                            }
                        }
                    } else if (contact == null) {
                        logger.error("messageDelivered contact is null without extension");
                    } else if (AttachmentType.SYSTEM.equals(message.getAttachmentType())){
                        logger.debug(
                                "messageDelivered without extension, SKIPPING(SYSTEM UNENCRYPTED) contact name " + ContactsUtil.getContactName(contact) + ", bubble " + BubbleUtils.getBubbleName(bubble)
                                + " for stanza stanzaId " + stanzaId
                        );
                    } else {
                        BubbleMember bubbleMember = BubbleUtils.findBubbleMember(contact, bubble);
                        mBubbleManager.markBubbleMemberForSendKey(bubbleMember,
                                                                  false,
                                                                  "messageDelivered without extension contact name " + ContactsUtil.getContactName(contact)
                                                                  + ", bubble " + BubbleUtils.getBubbleName(bubble)
                                                                  + " for stanza stanzaId " + stanzaId);
                    }
                    fixMessageReceivedTime(stanzaId,
                                           userJid,
                                           bubble.getType(),
                                           deliverDate);
                }
            }

            @Override
            public String getLogString() {
                return "messageDelivered";
            }
        }, JobPriority.LOW);
    }

    /**
     * The payload is a JSON array of stanza ids; if it does not parse, the whole payload is used
     * as one id, and non-string items are skipped. Each id that matches a stored message gets its
     * displayed time recorded for the reader's main jid. Example: a payload listing two ids
     * updates two messages.
     */
    private void messageReadByOtherUser(final String stanzaId, final String userJid, final Date readDate) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                List<String> stanzas = new ArrayList<>();
                try {
                    Collection parsed = MapperProvider.getMapper().adapter(Collection.class).fromJson(stanzaId);
                    for (Object item: parsed) {
                        if( item instanceof String) {
                            stanzas.add((String) item);
                        }
                    }
                    logger.debug("messageReadByOtherUser parsed {}", parsed);
                } catch (Exception exc) {
                    logger.error("messageReadByOtherUser parse error {}", exc);
                    stanzas.add(stanzaId);
                }
                for (String stanza: stanzas) {
                    Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanza)).unique();
                    if (message != null) {
                        Long bubbleId = message.getBubbleId();
                        Bubble bubble = mBubbleManager.load(bubbleId);
                        fixMessageDisplayedTime(stanza,
                            JidUtils.jidMainFrom(userJid),
                            bubble.getType(),
                            readDate);
                    }
                }

            }

            @Override
            public String getLogString() {
                return "messageReadByOtherUser";
            }
        }, JobPriority.LOW);
    }

    public Message load(long messageId) {
        return mMessageDao.load(messageId);
    }

    /**
     * Unread means someone else's message still at RECEIVED; reading changes it to READ.
     */
    public long countTotalUnread(long bubbleId) {
        WhereCondition condition = mMessageDao.queryBuilder().and(MessageDao.Properties.BubbleId.eq(bubbleId),
                                                                  MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()),
                                                                  MessageDao.Properties.IsMy.eq(false));
        return mMessageDao.queryBuilder().where(condition).count();
    }

    public long countTotalUnread() {
        WhereCondition condition = mMessageDao.queryBuilder().and(MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()),
                                                                  MessageDao.Properties.IsMy.eq(false));
        return mMessageDao.queryBuilder().where(condition).count();
    }

    /**
     * Mentions are stored in text as "@" plus the user hash (see prepareSpannableTextMessage), so
     * a LIKE match on my hash finds unread mentions.
     */
    public long countTotalMentionUnread() {
        String myHash = mProfileManager.getMyHash();
        WhereCondition condition = mMessageDao.queryBuilder().and(MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()),
                                                                  MessageDao.Properties.IsMy.eq(false),
                                                                  MessageDao.Properties.Text.like("%@" + myHash + "%"));
        return mMessageDao.queryBuilder().where(condition).count();
    }

    /**
     * Local change only: no displayed notice is sent; sendAllUnreadMessagesAsDisplayed does that.
     */
    public void markAllBubbleMessageAsRead(long bubbleId) {
        WhereCondition condition = mMessageDao.queryBuilder().and(MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()),
                                                                  MessageDao.Properties.IsMy.eq(false),
                                                                  MessageDao.Properties.BubbleId.eq(bubbleId));
        List<Message> messageList = mMessageDao.queryBuilder().where(condition).list();
        for (Message message : messageList) {
            message.setStatus(MessageStatus.READ);
        }
        mMessageDao.updateInTx(messageList);
    }

    /**
     * Sends displayed notices for all unread messages of the bubble through ActivityManager, then
     * recomputes the bubble's unread count. A null bubble is ignored.
     */
    public void sendAllUnreadMessagesAsDisplayed(final Bubble bubble) {
        if (bubble == null) {
            return;
        }
        final long start = System.currentTimeMillis();
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                long innerStart = System.currentTimeMillis();
                List<Message> unreadMessages = findUnreadMessagesByBubbleId(bubble.getId());
                mActivityManager.sendStatusMessageDisplayed(unreadMessages);
                mBubbleManager.updateBubbleUnreadCount(bubble);
                String bubbleName = BubbleUtils.getBubbleName(bubble);
                logger.debug("sendAllUnreadMessagesAsDisplayed size {}, bubble {}, total {} ms, inner {} ms", unreadMessages.size(), bubbleName, System.currentTimeMillis() - start, System.currentTimeMillis() - innerStart);
            }

            @Override
            public String getLogString() {
                return "sendAllUnreadMessagesAsDisplayed";
            }
        }, JobPriority.HIGHEST);
    }

    public void sendMessageDisplayed(final Bubble bubble, final Message message) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                mActivityManager.sendStatusMessageDisplayed(Collections.singletonList(message));
                mBubbleManager.updateBubbleUnreadCount(bubble);
            }

            @Override
            public String getLogString() {
                return "sendMessageDisplayed";
            }
        }, JobPriority.HIGHEST);
    }

    /**
     * Deletes every untagged message of the bubble along with its local file. With
     * deleteAttachment false, files are kept for messages whose attachmentId also appears in the
     * bubble's first archived copy, so the archived message keeps its file.
     */
    public void deleteMessagesWithOutTags(Bubble bubble, boolean deleteAttachment) {
        Map<Long, Message> messageMap = new HashMap<>();
        List<Bubble> bList = mBubbleManager.getArchivedBubbleByJid(bubble.getJid());
        if (bList != null && !bList.isEmpty()) {
            Bubble arcBubble = bList.get(0);
            for (Message message : arcBubble.getMessageList()) {
                messageMap.put(message.getAttachmentId(), message);
            }
        }
        List<Message> messagesForRemoving = new ArrayList<>();
        for (Message message : bubble.getMessageList()) {
            if (message.getTagMessageList().isEmpty()) {
                messagesForRemoving.add(message);
                Message arcMessage = messageMap.get(message.getAttachmentId());
                if (!deleteAttachment && arcMessage != null) {
                    continue;
                }
                String localFileName = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                if (localFileName != null) {
                    File file = new File(localFileName);
                    if (file.exists()) {
                        file.delete();
                        FileUtils.notifyAndroidFileEvent(getContext(), file);
                    }
                }
            }
        }
        mMessageDao.deleteInTx(messagesForRemoving);
        // Reset so the bubble's cached message list reloads without the deleted rows.
        bubble.resetMessageList();
    }

    public List<Message> findMessages(Bubble arcBubble) {
        return mMessageDao.queryBuilder().where(MessageDao.Properties.BubbleId.eq(arcBubble.getId())).list();
    }

    /**
     * Highest id that is not a system message; null for an empty bubble.
     */
    public Message findLastMessage(Bubble bubble) {
        return mMessageDao.queryBuilder()
                        .where(MessageDao.Properties.BubbleId.eq(bubble.getId()),
                               MessageDao.Properties.AttachmentType.notEq(AttachmentType.SYSTEM.getValue()))
                        .limit(1).orderDesc(MessageDao.Properties.Id).unique();
    }

    public List<Message> findLastMentionMessages(Bubble bubble) {
        String myHash = mProfileManager.getMyHash();
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.BubbleId.eq(bubble.getId()),
                       MessageDao.Properties.AttachmentType.notEq(AttachmentType.SYSTEM.getValue()),
                       MessageDao.Properties.Text.like("%@" + myHash + "%"),
                       MessageDao.Properties.IsMy.eq(false),
                       MessageDao.Properties.Status.notEq(MessageStatus.READ.getValue()))
                .orderDesc(MessageDao.Properties.Id)
                .list();
    }

    /**
     * Searches the contact's main single chat, creating that chat if it does not exist.
     */
    public <T extends AttachmentBase> List<AttachmentMessageWrapper<T>> findAllAttachmentsForContact(long contactId, List<AttachmentType> attachmentTypes, boolean sortByTime) {
        Contact contact = mContactsManager.load(contactId);
        Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);
        return findAllAttachments(bubble.getId(), attachmentTypes, sortByTime);
    }

    public <T extends AttachmentBase> List<AttachmentMessageWrapper<T>> findAllAttachmentsForContact(long contactId, AttachmentType type,
                                                                                                     boolean sortByTime) {
        return findAllAttachmentsForContact(contactId, Collections.singletonList(type), sortByTime);
    }

    /**
     * Covers the bubble and the child bubbles returned by findBubbleChildrenIds. Results are in
     * database order unless sortByTime asks for newest first. The cast to T is unchecked, so
     * callers must pass types whose attachments are instances of T.
     */
    public <T extends AttachmentBase> List<AttachmentMessageWrapper<T>> findAllAttachments(long bubbleId, List<AttachmentType> attachmentTypes, boolean sortByTime) {
        List<Long> bubbleIdList = new ArrayList<>();
        bubbleIdList.add(bubbleId);
        bubbleIdList.addAll(mBubbleManager.findBubbleChildrenIds(bubbleId));
        List<Integer> types = new ArrayList<>();
        for (AttachmentType type : attachmentTypes) {
            types.add(type.getValue());
        }
        QueryBuilder<Message> queryBuilder = mMessageDao.queryBuilder();
        queryBuilder.where(MessageDao.Properties.AttachmentType.in(types), MessageDao.Properties.BubbleId.in(bubbleIdList));
        if (sortByTime) {
            queryBuilder.orderDesc(MessageDao.Properties.Time);
        }
        List<Message> messages = queryBuilder.list();
        List<AttachmentMessageWrapper<T>> resultList = new ArrayList<>();
        for (Message message : messages) {
            T attachment = (T) MessageUtils.extractAttachment(message);
            AttachmentMessageWrapper<T> attachmentMessageWrapper = new AttachmentMessageWrapper<>(message, attachment);
            resultList.add(attachmentMessageWrapper);
        }
        return resultList;
    }

    /**
     * Auto-download for received attachments. ONLY_WIFI falls through to NEVER's return when Wi-Fi
     * is not connected; any other setting downloads.
     */
    private void downloadMessageAttachIfNeed(Message message) {
        if (AttachmentType.NONE.equals(message.getAttachmentType())) {
            return;
        }
        DownloadType downloadType = mSettingsHelperPref.getSetting("download_type", Settings.DEFAULT_DOWNLOAD_TYPE);
        switch (downloadType) {
            case ONLY_WIFI:
                ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // With Wi-Fi connected the switch is left and the download runs; otherwise control
                // falls into the NEVER case.
                if (mWifi != null && mWifi.isConnected()) {
                    break;
                }
            case NEVER:
                return;
        }
        mFileDownloadManager.downloadAttach(message, getContext(), false, false);

    }

    /**
     * Returns the local path when the attachment file exists, otherwise null.
     */
    public String isAttachDownloaded(Message message) {
        String filePath = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
        if (FileUtils.isFileExists(filePath)) {
            return filePath;
        }
        return null;
    }

    /**
     * Opens a local file when present: continuous video in its viewer, other video in the player,
     * anything else through MediaUtil. Otherwise an http or https URL starts a download with the
     * user's consent flag, any other URL is opened directly, and a null URL shows a toast.
     */
    public void clickOnAttach(Message message, Context context, boolean userAgree) {
        String filePath = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
        if (FileUtils.isFileExists(filePath)) {
            AttachmentBase attachment = MessageUtils.extractAttachment(message);
            if (attachment instanceof AttachmentVideo && ((AttachmentVideo) attachment).isContinuous()) {
                ContinuousVideoViewerActivity.start(Uri.fromFile(new File(filePath)), context);
            } else if (attachment instanceof AttachmentVideo) {
                VideoPlayerActivity.start(context, (AttachmentVideo) attachment, message.getId());
            } else {
                MediaUtil.openFileToView(context, Uri.fromFile(new File(filePath)).toString());
            }
        } else {
            AttachmentBaseUrl attachment = (AttachmentBaseUrl) MessageUtils.extractAttachment(message);
            String attachUrl = attachment.getUrl();
            if (attachUrl != null) {
                if (attachUrl.startsWith("http") || attachUrl.startsWith("https")) {
                    mFileDownloadManager.downloadAttach(message, context, userAgree, true);
                } else {
                    MediaUtil.openFileToView(context, Uri.parse(attachUrl).toString());
                }
            } else {
                Toast.makeText(getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public Message findById(Long id) {
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.Id.eq(id))
                .unique();
    }

    /**
     * Queried in chunks of 200 ids to keep each IN clause under SQLite's limit on bound
     * parameters.
     */
    public List<Message> findByIds(List<Long> messageIds) {
        List<Message> messages = new ArrayList<>();
        for (List<Long> partition: CollectionUtils.partition(messageIds, 200)) {
            messages.addAll(mMessageDao
                                    .queryBuilder()
                                    .where(MessageDao.Properties.Id.in(partition))
                                    .list());
        }

        return messages;
    }

    /**
     * Creates one empty MessageInfo row per recipient (every member except me) for a newly
     * assigned stanza id; the receipt handlers fill and count these rows. The member list is reset
     * first so recent member changes are seen, and insert failures are logged per row so one bad
     * row does not stop the rest.
     */
    private synchronized void prepareMessageInfo(Bubble bubble, String stanzaId) {
        synchronized (mSyncFixTimeObject) {
            List<MessageInfo> messageInfoList = new ArrayList<>();
            bubble.resetBubbleMemberList();
            for (BubbleMember bubbleMember : bubble.getBubbleMemberList()) {
                Contact contact = bubbleMember.getContact();
                if (contact.getIsMe()) {
                    continue;
                }
                String jid = JidUtils.jidMainFrom(JidUtils.jidFrom(contact));
                MessageInfo messageInfo = new MessageInfoBuilder().initDefaults()
                                                                  .withStanzaId(stanzaId)
                                                                  .withUserJid(jid)
                                                                  .build();
                messageInfoList.add(messageInfo);
            }
            for (MessageInfo messageInfo : messageInfoList) {
                try {
                    mMessageInfoDao.insert(messageInfo);
                } catch (Throwable exc) {
                    logger.error("Error while prepare message info", exc);
                }
            }
        }
    }

    /**
     * Records one recipient's delivery time, creating the row if absent, and raises the message to
     * RECEIVED once every row has a received time (group) or at once (single); READ is never
     * lowered. For a broadcast child, the parent is raised when the received rows equal the number
     * of children. Runs at LOWEST priority in the fix-received-time group.
     */
    private void fixMessageReceivedTime(final String stanzaId,
                                        final String userJid,
                                        final BubbleType bubbleType,
                                        final Date receivedTime) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public String getLogString() {
                return "fixMessageReceivedTime";
            }

            @Override
            public void run() {
                synchronized (mSyncFixTimeObject) {
                    logger.debug("fixMessageReceivedTime stanzaId {} userJid {} bubbleType {}", stanzaId, userJid, bubbleType);
                    MessageInfo messageInfo = mMessageInfoDao.queryBuilder()
                                                             .where(MessageInfoDao.Properties.StanzaId.eq(stanzaId), MessageInfoDao.Properties.Jid.eq(userJid))
                                                             .unique();
                    // A receipt from a jid without a prepared row gets a row here, which also adds
                    // to the group total counted below.
                    if (messageInfo == null) {
                        messageInfo = new MessageInfoBuilder().initDefaults()
                                                              .withStanzaId(stanzaId).withUserJid(userJid)
                                                              .withReceivedTime(receivedTime).build();
                        mMessageInfoDao.insert(messageInfo);
                    } else {
                        messageInfo.setReceived(receivedTime);
                        mMessageInfoDao.update(messageInfo);
                    }
                    mNeedUpdateMessageFixTime = true;
                    switch (bubbleType) {
                        case GROUP:
                            long receivedTimeCount = mMessageInfoDao.queryBuilder().where(MessageInfoDao.Properties.StanzaId.eq(stanzaId),
                                                                                          MessageInfoDao.Properties.Received.isNotNull()).count();
                            long totalMemberCount = mMessageInfoDao.queryBuilder().where(MessageInfoDao.Properties.StanzaId.eq(stanzaId)).count();
                            // Example: 4 recipient rows, 3 received: nothing changes; the fourth
                            // receipt makes 4 equal 4 and the message becomes RECEIVED.
                            if (totalMemberCount == receivedTimeCount) {
                                Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                                if (!MessageStatus.READ.equals(message.getStatus())) {
                                    message.setStatus(MessageStatus.RECEIVED);
                                }
                                mMessageDao.update(message);
                                mEventBus.post(new MessageDeliveredEvent(message));
                            }
                            break;
                        case SINGLE:
                            Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                            if (!MessageStatus.READ.equals(message.getStatus())) {
                                message.setStatus(MessageStatus.RECEIVED);
                            }
                            mMessageDao.update(message);
                            mEventBus.post(new MessageDeliveredEvent(message));
                            Long threadId = message.getParentMessageId();
                            // A non-zero ParentMessageId links a broadcast child to its parent.
                            // Example: 3 children with 2 received rows leave the parent alone; the
                            // third receipt makes 3 equal 3.
                            if (threadId != 0) {
                                Message threadMessage = mMessageDao.load(threadId);
                                if (threadMessage != null) {
                                    List<Message> forTotalCount = mMessageDao
                                            .queryBuilder()
                                            .where(MessageDao.Properties.ParentMessageId
                                                           .eq(threadId))
                                            .list();
                                    long totalCount = forTotalCount.size();
                                    Collection<String> stanzas = new ArrayList<>();
                                    for (Message msg: forTotalCount) {
                                        String stanza = msg.getStanzaId();
                                        if (stanza != null) {
                                            stanzas.add(stanza);
                                        }
                                    }
                                    long receivedCount = mMessageInfoDao
                                            .queryBuilder()
                                            .where(MessageInfoDao.Properties.StanzaId.in(stanzas),
                                                   MessageInfoDao.Properties.Received.isNotNull())
                                            .count();
                                    if (totalCount == receivedCount) {
                                        if (!MessageStatus.READ.equals(threadMessage.getStatus())) {
                                            threadMessage.setStatus(MessageStatus.RECEIVED);
                                        }
                                        mMessageDao.update(threadMessage);
                                        mEventBus.post(new MessageDeliveredEvent(threadMessage));
                                    }
                                }
                            }
                            break;
                    }
                }
            }

            @Override
            public String getGroup() {
                return "fix-received-time";
            }
        }, JobPriority.LOWEST);
    }

    private void fixMessageDisplayedTime(final String stanzaId,
                                         final String userJid,
                                         final BubbleType bubbleType,
                                         final Date displayTime) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public String getLogString() {
                return "fixMessageDisplayedTime";
            }

            @Override
            public void run() {
                synchronized (mSyncFixTimeObject) {
                    logger.debug("fixMessageDisplayedTime stanzaId {} userJid {} bubbleType {}", stanzaId, userJid, bubbleType);
                    MessageInfo messageInfo = mMessageInfoDao
                            .queryBuilder()
                            .where(MessageInfoDao.Properties.StanzaId.eq(stanzaId),
                                   MessageInfoDao.Properties.Jid.eq(userJid))
                            .unique();
                    if (messageInfo == null) {
                        messageInfo = new MessageInfoBuilder()
                                .initDefaults()
                                .withStanzaId(stanzaId)
                                .withUserJid(userJid).withReceivedTime(displayTime).withDisplayedTime(displayTime)
                                .build();
                        mMessageInfoDao.insert(messageInfo);
                    } else {
                        // Reading implies delivery, so a missing received time is filled with the
                        // display time.
                        if (messageInfo.getReceived() == null) {
                            messageInfo.setReceived(displayTime);
                        }
                        messageInfo.setDisplayed(displayTime);
                        mMessageInfoDao.update(messageInfo);
                    }
                    switch (bubbleType) {
                        case GROUP:
                            long displayTimeCount = mMessageInfoDao.queryBuilder().where(MessageInfoDao.Properties.StanzaId.eq(stanzaId),
                                                                                         MessageInfoDao.Properties.Displayed.isNotNull()).count();
                            long totalMemberCount = mMessageInfoDao.queryBuilder().where(MessageInfoDao.Properties.StanzaId.eq(stanzaId)).count();
                            if (totalMemberCount == displayTimeCount) {
                                Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                                message.setStatus(MessageStatus.READ);
                                mMessageDao.update(message);
                                mEventBus.post(new MessageDisplayedEvent(message));
                            }
                            break;
                        case SINGLE:
                            Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.StanzaId.eq(stanzaId)).unique();
                            message.setStatus(MessageStatus.READ);
                            mMessageDao.update(message);
                            mEventBus.post(new MessageDisplayedEvent(message));

                            Long threadId = message.getParentMessageId();
                            if (threadId != 0) {
                                Message threadMessage = mMessageDao.load(threadId);
                                if (threadMessage != null) {
                                    List<Message> forTotalCount = mMessageDao
                                            .queryBuilder()
                                            .where(MessageDao.Properties.ParentMessageId
                                                           .eq(threadId))
                                            .list();
                                    long totalCount = forTotalCount.size();
                                    Collection<String> stanzas = new ArrayList<>();
                                    for (Message msg: forTotalCount) {
                                        String stanza = msg.getStanzaId();
                                        if (stanza != null) {
                                            stanzas.add(stanza);
                                        }
                                    }
                                    long receivedCount = mMessageInfoDao
                                            .queryBuilder()
                                            .where(MessageInfoDao.Properties.StanzaId.in(stanzas),
                                                   MessageInfoDao.Properties.Displayed.isNotNull())
                                            .count();
                                    if (totalCount == receivedCount) {
                                        threadMessage.setStatus(MessageStatus.READ);
                                        mMessageDao.update(threadMessage);
                                        mEventBus.post(new MessageDisplayedEvent(threadMessage));
                                    }
                                }
                            }
                            break;
                    }
                    mNeedUpdateMessageFixTime = true;

                }
            }

            @Override
            public String getGroup() {
                return "fix-displayed-time";
            }
        }, JobPriority.LOWEST);
    }

    /**
     * Group: rows for the stanza whose contact is still an active member. Single: the one row
     * keyed by the chat's contact, whose value can be null. Broadcast: rows of every child message
     * keyed by contact. An empty map when the bubble no longer loads.
     */
    public Map<Contact, MessageInfo> findMessageInfo(Message message) {
        synchronized (mSyncFixTimeObject) {
            Bubble bubble = mBubbleManager.load(message.getBubbleId());
            if (bubble != null) {
                switch (bubble.getType()) {
                    case GROUP:
                        Map<Contact, MessageInfo> messageInfoMap = new HashMap<>();
                        List<MessageInfo> forGroupInfoList = mMessageInfoDao
                                .queryBuilder()
                                .where(MessageInfoDao.Properties.StanzaId
                                               .eq(message.getStanzaId()))
                                .list();
                        for (MessageInfo messageInfo : forGroupInfoList) {
                            Contact contactForInfo = mContactsManager.findOrCreateContact(messageInfo.getJid(), null);
                            if (BubbleUtils.contactIsActiveMember(contactForInfo, bubble)) {
                                messageInfoMap.put(contactForInfo, messageInfo);
                            }
                        }
                        return messageInfoMap;
                    case SINGLE:
                        MessageInfo messageInfo = mMessageInfoDao
                                .queryBuilder()
                                .where(MessageInfoDao.Properties.StanzaId
                                               .eq(message.getStanzaId()))
                                .unique();
                        return Collections.singletonMap(BubbleUtils.extractSingleContact(bubble), messageInfo);
                    case BROADCAST:
                        List<Message> messageList = mMessageDao.queryBuilder().where(MessageDao.Properties.ParentMessageId.eq(message.getId())).list();
                        Collection<String> stanzaIdList = new ArrayList<>();
                        for (Message msg : messageList) {
                            stanzaIdList.add(msg.getStanzaId());
                        }
                        Map<Contact, MessageInfo> tempMessageInfoMap = new HashMap<>();
                        List<MessageInfo> forBrodcastInfoList = mMessageInfoDao
                                .queryBuilder()
                                .where(MessageInfoDao.Properties.StanzaId.in(stanzaIdList))
                                .list();
                        for (MessageInfo mInfo : forBrodcastInfoList) {
                            Contact contactForInfo = mContactsManager.findOrCreateContact(mInfo.getJid(), null);
                            tempMessageInfoMap.put(contactForInfo, mInfo);
                        }
                        return tempMessageInfoMap;
                }
            }
            return Collections.emptyMap();
        }
    }

    /**
     * Manual retry: attempts reset to 0 and the in-progress entry cleared so processSendMessage
     * accepts the message at its current status; a cancelled message is still skipped there.
     */
    public void resendMessage(Message message) {
        message.setAttempts(0);
        update(message);
        Bubble bubble = mBubbleManager.load(message.getBubbleId());
        mSendingMessages.remove(message);
        processSendMessage(bubble, message);
    }

    /**
     * Posts at most one time-update event per tick, and only when a receipt changed a time since
     * the previous tick.
     */
    @Override
    public void onTimerWithDivider() {
        if (mNeedUpdateMessageFixTime) {
            mNeedUpdateMessageFixTime = false;
            mEventBus.post(new MessageTimeUpdatedEvent());
        }
    }

    /**
     * For my own media message: clears upload progress, asks the upload facade to cancel both the
     * source path and the temporary file path, marks the message cancelled and notifies; video is
     * also cancelled in MediaController. For a received message it stops an active download.
     */
    public void cancelLoadingFor(Message message) {
        if (message.getIsMy()) {
            Uri uri = null;
            AttachmentBase attachment = MessageUtils.extractAttachment(message);
            switch (attachment.getType()) {
                case IMAGE:
                    uri = Uri.parse(((AttachmentImage) attachment).getUrl());
                    break;
                case FILE:
                    uri = Uri.parse(((AttachmentFile) attachment).getUrl());
                    break;
                case VIDEO:
                    uri = Uri.parse(((AttachmentVideo) attachment).getUrl());
                    break;
                case AUDIO:
                    uri = Uri.parse(((AttachmentAudio) attachment).getUrl());
                    break;
            }
            if (uri != null) {
                this.remove(message);
                String filePath = FileUtils.getRealPathFromURI(uri, this.getContext());
                this.getUploadFacade().cancel(filePath);
                String url = FileUtils.getTmpFileFor(message, FileUtils.IO.WRITE);
                this.getUploadFacade().cancel(url);
                message.setIsCanceled(true);
                this.mMessageDao.update(message);
                this.mEventBus.post(new MessageAttachmentLoadingCancel(message));
            }

            if (AttachmentType.VIDEO.equals(attachment.getType())) {
                MediaController.getInstance().cancelMessage(message);
            }

            mSendingMessages.remove(message);
        } else {
            if (this.mFileDownloadManager.isInProgress(message)) {
                this.mFileDownloadManager.stopDownload(message);
                this.logger.debug("Cancel attachment loading for {}", message);
            } else {
                this.logger.debug("Already downloading");
            }
        }
    }

    /**
     * greenDAO's unique() expects at most one row per stanza id and returns null when none
     * matches.
     */
    private Message findMessageByStanzaId(String stanzaId) {
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.StanzaId.eq(stanzaId))
                .unique();
    }

    /**
     * Moves a message not yet sent to SEND, clears its resend timestamp and notifies for
     * non-system messages. The ack job and the echo path can both call it; the isNotSent check
     * plus synchronization mean only the first call changes anything.
     */
    private synchronized void markMessageAsSent(Message message) {
        if (MessageUtils.isNotSent(message.getStatus())) {
            message.setStatus(MessageStatus.SEND);
            update(message);
            removeSendTime(message);
            if (!AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
                mNotificationManager.messageSentNotification();
            }
        }
    }

    /**
     * Drops upload progress for the message, on success, error or cancel.
     */
    public void remove(Message message) {
        synchronized (this.mUploadingInfos) {
            this.mUploadingInfos.remove(message);
        }
    }

    /**
     * Percent is 100 times loaded over total with integer division, and an event is emitted only
     * when the whole percent changes. Example: 2500 of 10000 bytes gives 25; a callback at 2550
     * still gives 25 and emits nothing. A loaded or total of 0 gives 0. Byte counts are narrowed
     * to int.
     */
    public void put(Message message, long loaded, long total) {
        synchronized (this.mUploadingInfos) {
            Triplet<Integer, Integer, Integer> oldTriplet = this.mUploadingInfos.get(message);
            int oldPercent = oldTriplet != null ? oldTriplet.third : 0;
            int percent = loaded != 0 && total != 0 ? (int) (100 * loaded / total) : 0;
            this.mUploadingInfos.put(message, new Triplet<>(((int) loaded), ((int) total), percent));
            if (oldPercent != percent) {
                MessageAttachmentLoading messageAttachmentLoading = new MessageAttachmentLoading(message, ((int) loaded), ((int) total));
                this.mMessageAttachmentLoadingPublishSubject.onNext(messageAttachmentLoading);
            }
        }
    }

    /**
     * Returns loaded and total of an ongoing upload. Without one, an existing local file gives its
     * size twice, which reads as complete; otherwise 0 and 0.
     */
    public Pair<Integer, Integer> getUploadState(Message message) {
        Pair<Integer, Integer> pair = this.mUploadingInfos.get(message);
        if (pair != null) {
            return pair;
        }
        String localFileName = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
        if (FileUtils.isFileExists(localFileName)) {
            int size = (int) FileUtils.getFileSize(localFileName);
            return new Pair<>(size, size);
        }
        return new Pair<>(0, 0);
    }

    public long unreadMessageCount(Long bubbleId) {
        return mMessageDao.queryBuilder()
                .where(MessageDao.Properties.BubbleId.eq(bubbleId),
                       MessageDao.Properties.IsMy.eq(false),
                       MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue())).count();
    }

    /**
     * Oldest unread message by id, or null when none.
     */
    public Message findFirstUnreadMessage(Long bubbleId) {
        List<Message> list = mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.BubbleId.eq(bubbleId),
                       MessageDao.Properties.IsMy.eq(false),
                       MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()))
                .orderAsc(MessageDao.Properties.Id)
                .limit(1)
                .list();
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Message> findUnreadMessagesByBubbleId(long bubbleId) {
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.IsMy.eq(false),
                       MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()),
                       MessageDao.Properties.BubbleId.eq(bubbleId))
                .orderDesc(MessageDao.Properties.Id)
                .list();
    }

    public List<Message> findUnreadMessages(int limit) {
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.IsMy.eq(false),
                       MessageDao.Properties.Status.eq(MessageStatus.RECEIVED.getValue()))
                .orderDesc(MessageDao.Properties.Id)
                .limit(limit)
                .list();
    }

    /**
     * Substring match through SQL LIKE, so "%" or "_" in the search text act as wildcards; a null
     * search text matches every message with non-null text.
     */
    public List<Message> findByText(String message) {
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.Text.like(MessageFormat.format("%{0}%", message != null ? message : "")))
                .list();
    }

    public List<Message> findByText(String message, long bubbleId) {
        return mMessageDao
                .queryBuilder()
                .where(MessageDao.Properties.BubbleId.eq(bubbleId),
                       MessageDao.Properties.Text.like(MessageFormat.format("%{0}%", message != null ? message : "")))
                .list();
    }

    /**
     * Moves attachments stored in the hidden gallery folder to their normal location and tells the
     * media scanner about each new file; other messages are skipped.
     */
    public void moveFromHideToOriginalFolder(List<Message> list) {
        for (Message msg : list) {
            if (!FileUtils.isHiddenGalleryAttachment(msg)) continue;
            String currentPath = FileUtils.createLocalFileNameFor(msg, FileUtils.IO.READ);
            String newPath = FileUtils.createLocalFileNameFor(msg, false, null, FileUtils.IO.WRITE, true);
            File file = new File(newPath);
            FileUtils.move(new File(currentPath), file);
            FileUtils.notifyAndroidFileEvent(getContext(), file);
        }
    }

    /**
     * Replaces each mention span in the Editable, in place, with "@" plus the user's hash, the
     * stored form that the mention queries search for. Example: a span over a display name becomes
     * "@" followed by that user's hash.
     */
    public String prepareSpannableTextMessage(Editable text) {
        int length = text.length();
        MentionSpan[] spannables = text.getSpans(0, length, MentionSpan.class);
        for (MentionSpan span : spannables) {
            text.replace(text.getSpanStart(span), text.getSpanEnd(span), "@" + span.getUserHash());
            text.removeSpan(span);
        }
        return text.toString();
    }

    /**
     * Turns a message into the localized "message removed" placeholder between "*_" and "_*"
     * markers, drops attachment and link preview, and sets RemoteRemoved, which processSendMessage
     * checks to skip sending.
     */
    public void replaceWithMessageRemoved(Message message) {
        message.setText("*_" + getContext().getString(com.brivirio.messenger.R.string.message_removed) + "_* ");
        message.setAttachmentPayload(null);
        message.setAttachmentType(AttachmentType.NONE);
        message.setRemoteRemoved(true);
        message.setPreviewImage(null);
        message.setPreviewTitle(null);
        message.setPreviewUrl(null);
        update(message);
    }

    /**
     * Null when the message is not a reply or the quoted message is not stored locally.
     */
    public Message findReplyMessage(Message message) {
        if (message.getReplyStanzaId() == null) {
            return null;
        }

        return findMessageByStanzaId(message.getReplyStanzaId());
    }
}
