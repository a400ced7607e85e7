/*
 * Builds and owns one XMPP-over-TCP connection for the messenger core. The constructor registers
 * stanza and IQ parsers process-wide, sets up TLS, stream management, the roster cache and the
 * Smack managers, and then registers this object to receive incoming stanzas. connect() runs one
 * connect-and-login at a time and can drain the server's offline queue in batches, handing each
 * message to the service's message manager before deleting it on the server. A private background
 * HandlerThread runs time-offset queries, delayed offline fetches and forced reconnects.
 * Connection events go to an optional OnConnectionListener, and the static timeOffsetMs is
 * readable by the rest of the program.
 */
package com.brivirio.messenger.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.core.extension.DecryptStatusExtension;
import com.brivirio.messenger.core.extension.EncryptExtension;
import com.brivirio.messenger.core.extension.TimestampExtension;
import com.brivirio.messenger.core.extension.UploadingStateExtension;
import com.brivirio.messenger.core.extension.VCXepExtension;
import com.brivirio.messenger.core.listener.OnConnectionListener;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatManager;
import com.brivirio.messenger.core.smack.BrivirioOfflineMessageRequest;
import com.brivirio.messenger.core.smack.BrivirioOfflineMessageRequestIQProvider;
import com.brivirio.messenger.core.smack.CustomOfflineMessageManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ConnectivityUtils;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.SecurityUtils;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.CustomReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.rosterstore.DirectoryRosterStore;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.Objects;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.blocking.provider.BlockContactsIQProvider;
import org.jivesoftware.smackx.blocking.provider.BlockListIQProvider;
import org.jivesoftware.smackx.blocking.provider.BlockedErrorExtensionProvider;
import org.jivesoftware.smackx.blocking.provider.UnblockContactsIQProvider;
import org.jivesoftware.smackx.bubblediscovery.BubbleDiscoverItemsIQProvider;
import org.jivesoftware.smackx.bubblediscovery.BubbleDiscoverManager;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.caps.cache.SimpleDirectoryPersistentCache;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.time.EntityTimeManager;
import org.jivesoftware.smackx.time.packet.Time;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.slf4j.Logger;

/**
 * Registered in the constructor as the async listener for incoming stanzas, so processPacket only
 * relays to mCustomStanzaListener, and stanzas are dropped while none is set.
 */
public class XmppClient implements StanzaListener {

    /**
     * Server clock minus device clock in milliseconds, written by updateTimeOffset. For example, a
     * server at 10:00:05 and a device at 10:00:00 give 5000. It is reset to 0 when an update runs
     * while not connected, and it is static, so every instance shares it.
     */
    public static long timeOffsetMs = 0;

    /**
     * Passed to PingManager.setPingInterval, so the server is pinged roughly every 10 seconds
     * while connected.
     */
    private static final int PING_INTERVAL_SEC = 10;

    /**
     * Used for both the socket connect timeout and the packet reply timeout, converted to 20000
     * ms.
     */
    private static final int CONNECTION_TIME_OUT_SEC = 20;

    private static final int CONNECTION_REPLAY_SEC = 20;

    /**
     * Batch size for offline fetches on a fast network; getOfflineMessagesPerStep falls back to
     * the value below otherwise.
     */
    private static final int OFFLINE_MESSAGES_PER_STEP = 30;

    private static final int OFFLINE_MESSAGES_PER_STEP_LOW_NETWORK = 5;

    /**
     * 60*60*24*30 = 2,592,000 seconds, i.e. 30 days, sent as the preferred stream-management
     * resumption time.
     */
    private static final int SESSION_RESUME_TIMEOUT = 60 * 60 * 24 * 30; //sec

    /**
     * Delay of 60000 ms between scheduleForceReconnect and mReconnectRunnable running.
     */
    private static final long FORCE_RECONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(60);

    /**
     * 15000 ms; isNeedForceDisconnect reports true once no packet has been recorded for longer
     * than this.
     */
    private static final long FORCE_DISCONNECT_TIME = TimeUnit.SECONDS.toMillis(15);

    private final Logger sLogger = LoggerProvider.getLogger(getClass().getSimpleName());

    /**
     * Static lock, so connect() calls are serialized across every XmppClient in the process, not
     * only within one instance.
     */
    private static final Objects sConSync = new Objects();

    @NonNull
    private final XMPPTCPConnection mConnection;

    @NonNull
    private final ChatManager mChatManager;

    @NonNull
    private final VCardManager mVCardManager;

    @NonNull
    private final DeliveryReceiptManager mDeliveryReceiptManager;

    @NonNull
    private final CustomOfflineMessageManager mOfflineMessageManager;

    @NonNull
    private final LastActivityManager mLastActivityManager;

    @NonNull
    private final Roster mRoster;

    @NonNull
    private final PingManager mPingManager;

    @NonNull
    private final PubSubManager mPubSubManager;

    @NonNull
    private final BubbleDiscoverManager mBubbleDiscoverManager;

    @NonNull
    private final BlockingCommandManager mBlockingCommandManager;

    @NonNull
    private final EntityTimeManager mEntityTimeManager;

    @NonNull
    private final CustomReconnectionManager mReconnectionManager;

    /**
     * Read without the lock in connect() and isNeedForceDisconnect, hence volatile; set to true
     * inside the lock and cleared on both the success and the failure path of connect().
     */
    private volatile boolean mIsConnectionInProgress;

    @Nullable
    private OnConnectionListener mOnConnectionListener;

    @Nullable
    private StanzaListener mCustomStanzaListener;

    @NonNull
    private Context mContext;

    @NonNull
    private CoreService mCoreService;

    /**
     * Runs posted tasks one after another on its own thread, so time updates, delayed fetches and
     * forced reconnects never block the caller.
     */
    @NonNull
    private Handler mBackgroundHandler;

    /**
     * Epoch milliseconds supplied through updateLastReceivedPacketTime; 0 means nothing was
     * recorded yet and disables the force-disconnect check.
     */
    private long mLastReceivedPacketTime;

    /**
     * The order matters: providers, static Smack defaults and the builder are set before the
     * connection is created, and the managers are obtained from that connection afterwards, so the
     * connection picks up every default.
     */
    public XmppClient(@NonNull Context context, @NonNull CoreService service) {
        DebugUtils.fixCreate(this);
        sLogger.debug("XmppClient created");

        this.mContext = context;
        this.mCoreService = service;
        // The thread must be started before getLooper, which only yields a looper for a started
        // thread.
        HandlerThread handlerThread = new HandlerThread("XmppClientHandlerThread");
        handlerThread.start();
        this.mBackgroundHandler = new Handler(handlerThread.getLooper());

        //extensions
        ProviderManager.addExtensionProvider("uploading", "com:brivirio:message:uploading", new UploadingStateExtension.Provider());
        ProviderManager.addExtensionProvider("timestamp", "com:brivirio:message:info", new TimestampExtension.Provider());
        ProviderManager.addExtensionProvider("x", "jabber:x:encrypted", new EncryptExtension.Provider());
        ProviderManager.addIQProvider(
                "blocklist", "urn:xmpp:blocking", new BlockListIQProvider());
        ProviderManager.addIQProvider(
                "block", "urn:xmpp:blocking", new BlockContactsIQProvider());
        ProviderManager.addIQProvider(
                "unblock", "urn:xmpp:blocking", new UnblockContactsIQProvider());
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#bubbleitems",
                new BubbleDiscoverItemsIQProvider());
        ProviderManager.addIQProvider(
                "offline2", "http://jabber.org/protocol/offline2", new BrivirioOfflineMessageRequestIQProvider());
        ProviderManager.addExtensionProvider("blocked", "urn:xmpp:blocking:errors", new BlockedErrorExtensionProvider());
        ProviderManager.addExtensionProvider("vcxep", "com:brivirio:message:vcxep", new VCXepExtension.Provider());
        ProviderManager.addExtensionProvider("status", "com:brivirio:message:decrypt", new DecryptStatusExtension.Provider());

        // getCacheDir can return null; in that case both the persistent entity-caps cache and the
        // roster store are skipped.
        File cacheDir = mContext.getCacheDir();
        sLogger.debug("use cacheDir for EntityCapsManager {}", cacheDir);
        if (cacheDir != null) {
            EntityCapsManager.setPersistentCache(new SimpleDirectoryPersistentCache(cacheDir));
        }

        // The factory is consulted only when the debugger is enabled on the builder further down.
        SmackConfiguration.setDebuggerFactory(new SmackDebuggerFactory() {
            public SmackDebugger create(XMPPConnection connection, Writer writer, Reader reader) throws IllegalArgumentException {
                return new BrivirioSmackDebugger(connection, writer, reader);
            }
        });

        // These static defaults must be set before the connection is built: automatic reconnection
        // is on by default with a fixed 5-second delay, and stream management with resumption is
        // on by default.
        SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
        CustomReconnectionManager.setEnabledPerDefault(true);
        CustomReconnectionManager.setDefaultFixedDelay(5);
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        // Port 5222 is the standard XMPP client port. Security mode required means the connection
        // fails rather than proceed without TLS, and only TLSv1.2 is offered.
        builder.setPort(5222);
        builder.setHost("chat.messenger.example");
        // Presence is not sent automatically on login, so the account is not announced as
        // available by connecting.
        builder.setSendPresence(false);
        builder.setCompressionEnabled(false);
        builder.setEnabledSSLProtocols(new String[]{"TLSv1.2"});
        builder.setResource("ANDROID_1.4.358");
        builder.setServiceName("messenger.example");
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setDebuggerEnabled(AndroidUtil.isFabricCrash());
        // 20 seconds converted to 20000 ms and cast to int, as the builder expects.
        builder.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(CONNECTION_TIME_OUT_SEC));

        // Accepts only an exact match with the service name, and only if the session certificate
        // names that host. Any other hostname, including one
        // that differs only in case, is rejected.
        builder.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                sLogger.debug("verify for {}, original {}", hostname, "messenger.example");
                return "messenger.example".equals(hostname)
                        && OkHostnameVerifier.INSTANCE.verify(hostname, session);
            }
        });

        // The SSL context is built from the two raw certificate resources. If building it throws,
        // the error is only logged and no custom context is set on the builder.
        try {
            builder.setCustomSSLContext(SecurityUtils.getSslContext(mContext,
                    R.raw.jabber_cert, R.raw.old_jabber_cert));
            sLogger.debug("XmppClient SSL_TAG OK");
        } catch (Exception e) {
            sLogger.debug("XmppClient SSL_TAG ERROR", e);
        }

        XMPPTCPConnectionConfiguration conf = builder.build();
        mConnection = new XMPPTCPConnection(conf);
        // The same 20000 ms as the connect timeout, applied to waiting for IQ replies such as
        // offline fetches and time queries.
        mConnection.setPacketReplyTimeout(TimeUnit.SECONDS.toMillis(CONNECTION_TIME_OUT_SEC));
        mConnection.setUseStreamManagement(true);
        mConnection.setUseStreamManagementResumption(true);
        // Stream management is enabled on the instance as well as by default, so a dropped session
        // can be resumed within the 30-day window instead of logging in again.
        mConnection.setPreferredResumptionTime(SESSION_RESUME_TIMEOUT);
        mConnection.addConnectionListener(new ConnectionListener() {

            @Override
            public void connected(XMPPConnection xmppConnection) {
                sLogger.debug("XmppClient connected " + xmppConnection);
            }

            // Fires after the first login and again after re-authentication. The resumed flag is
            // ignored, so the listener is notified and the time offset refreshed each time.
            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean b) {
                sLogger.debug("XmppClient authenticated " + xmppConnection);
                if (mOnConnectionListener != null) {
                    mOnConnectionListener.onConnected();
                }

                updateTimeOffset();
            }

            @Override
            public void connectionClosed() {
                sLogger.debug("XmppClient connectionClosed");

                if (mOnConnectionListener != null) {
                    mOnConnectionListener.connectionClosed();
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                sLogger.debug("XmppClient connection connectionClosedOnError " + e);

                if (mOnConnectionListener != null) {
                    mOnConnectionListener.onConnectionOnError(e);
                }
            }

            // The offline fetch is posted to the background thread because it does blocking IQ
            // round trips and is synchronized, which would otherwise tie up the reconnection
            // thread.
            @Override
            public void reconnectionSuccessful() {
                sLogger.debug("XmppClient reconnectionSuccessful");

                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchOfflineMessages("XmppClient.reconnectionSuccessful");
                    }
                });
            }

            @Override
            public void reconnectingIn(int i) {
                sLogger.debug("XmppClient reconnectingIn " + i);
            }

            @Override
            public void reconnectionFailed(Exception e) {
                sLogger.debug("XmppClient reconnectionFailed " + e);
            }
        });

        // getInstanceFor returns the per-connection manager, so these are the same objects any
        // other code gets for mConnection.
        mChatManager = ChatManager.getInstanceFor(mConnection);
        mVCardManager = VCardManager.getInstanceFor(mConnection);
        mDeliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(mConnection);

        mLastActivityManager = LastActivityManager.getInstanceFor(mConnection);
        // Created directly instead of through getInstanceFor, so this instance is the only one
        // holding it.
        mOfflineMessageManager = new CustomOfflineMessageManager(mConnection);
        mRoster = Roster.getInstanceFor(mConnection);
        if (cacheDir != null) {
            try {
                // The roster is cached under cacheDir/roster. mkdir's result is ignored because
                // the directory may already exist; open returns null when no store is there yet,
                // and init then creates one.
                File cacheRosterDir = new File(cacheDir.getAbsolutePath() + File.separator + "roster");
                cacheRosterDir.mkdir();
                DirectoryRosterStore rosterStore = DirectoryRosterStore.open(cacheRosterDir);
                if (rosterStore == null) {
                    sLogger.debug("try to create roster store");
                    rosterStore = DirectoryRosterStore.init(cacheRosterDir);
                }
                if (rosterStore != null) {
                    sLogger.debug("roster store version {}", rosterStore.getRosterVersion());
                } else {
                    sLogger.error("roster store is null");
                }
                mRoster.setRosterStore(rosterStore);
            } catch (Exception e) {
                sLogger.error("error init roster");
            }
        }
        // Every incoming subscription request is accepted automatically.
        mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

        mPingManager = PingManager.getInstanceFor(mConnection);
        mPingManager.setPingInterval(PING_INTERVAL_SEC);

        // PubSub and bubble discovery are bound to the pubsub service domain rather than the main
        // service name.
        mPubSubManager = new PubSubManager(mConnection, "pubsub.messenger.example");
        mBubbleDiscoverManager = new BubbleDiscoverManager(mConnection, "pubsub.messenger.example");
        mBlockingCommandManager = BlockingCommandManager.getInstanceFor(mConnection);

        mEntityTimeManager = EntityTimeManager.getInstanceFor(mConnection);

        mReconnectionManager = CustomReconnectionManager.getInstanceFor(mConnection);

        // Registered last, once every manager exists; the filter limits this listener to incoming
        // stanzas.
        mConnection.addAsyncStanzaListener(this, new StanzaFilterOnlyIncome());
    }

    @NonNull
    public String getCurrentUserJid() {
        return JidUtils.getBar(mConnection.getUser());
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    /**
     * The listener fires when the server acknowledges a sent stanza through stream management.
     */
    public void addStanzaAcknowledgedListener(StanzaListener stanzaListener) {
        mConnection.addStanzaAcknowledgedListener(stanzaListener);
    }

    @NonNull
    public ChatManager getChatManager() {
        return mChatManager;
    }

    @NonNull
    public PubSubManager getPubSubManager() {
        return mPubSubManager;
    }

    @NonNull
    public BubbleDiscoverManager getBubbleDiscoverManager() {
        return mBubbleDiscoverManager;
    }

    @NonNull
    public VCardManager getVCardManager() {
        return mVCardManager;
    }

    @NonNull
    public DeliveryReceiptManager getDeliveryReceiptManager() {
        return mDeliveryReceiptManager;
    }

    @NonNull
    public LastActivityManager getLastActivityManager() {
        return mLastActivityManager;
    }

    @NonNull
    public BlockingCommandManager getBlockingCommandManager() {
        return mBlockingCommandManager;
    }

    @NonNull
    public PingManager getPingManager() {
        return mPingManager;
    }

    @NonNull
    public Roster getRoster() {
        return mRoster;
    }

    public void setOnConnectedListener(@Nullable OnConnectionListener onConnectionListener) {
        mOnConnectionListener = onConnectionListener;
    }

    /**
     * A plain assignment; processPacket copies the field to a local before the null check, so
     * clearing it concurrently cannot cause a null dereference.
     */
    public void setCustomStanzaListener(@Nullable StanzaListener customStanzaListener) {
        mCustomStanzaListener = customStanzaListener;
    }

    /**
     * Returns early when a forced update is pending, when another connect is in progress, or when
     * already authenticated (then the listener hears alreadyConnected). Automatic reconnection is
     * disabled for the attempt and enabled again afterwards on success or failure, so the
     * reconnection manager does not race this manual attempt. Offline messages, when requested,
     * are fetched on the caller's thread while the lock is still held.
     */
    public void connect(@NonNull String jid, @NonNull String password, boolean fetchOfflineMessages) {

        if (mCoreService.getUpdateManager().isForceUpdate()) {
            sLogger.debug("connect: force update, return");
            return;
        }

        if (mIsConnectionInProgress) {
            sLogger.debug("connect: ConnectionInProgress");
            return;
        } else {
            sLogger.debug("connect: start connect");
        }

        // Start time, used only to log the elapsed milliseconds after each step.
        long now = System.currentTimeMillis();


        synchronized (sConSync) {
            if (isConnected()) {
                sLogger.debug("Already connected");
                if (mOnConnectionListener != null) {
                    mOnConnectionListener.alreadyConnected();
                }
                return;
            } else {
                mIsConnectionInProgress = true;
            }

            sLogger.debug("disableAutomaticReconnection");
            mReconnectionManager.disableAutomaticReconnection();

            try {

                if (mOnConnectionListener != null) {
                    mOnConnectionListener.onConnection();
                }

                // isConnected() above was false, so at most the socket is open without
                // authentication; it is torn down so connect() starts a fresh stream.
                if (mConnection.isConnected()) {
                    mConnection.disconnect();
                }

                sLogger.debug("before connect {}", System.currentTimeMillis() - now);

                mConnection.connect();

                sLogger.debug("after connect {}", System.currentTimeMillis() - now);

                // Login is skipped when connect() already left the connection authenticated.
                if (!mConnection.isAuthenticated()) {
                    mConnection.login(jid, password);
                }

                sLogger.debug("after login {}", System.currentTimeMillis() - now);



                sLogger.debug("after send invisible presence {}", System.currentTimeMillis() - now);

                if (fetchOfflineMessages) {
                    fetchOfflineMessages("XmppClient.connect");
                }

                sLogger.debug("afterfetch offline messages {}, fetchOfflineMessages {}", System.currentTimeMillis() - now, fetchOfflineMessages);

                boolean isSecureStartTls = mConnection.isSecureConnection();
                sLogger.debug("XmppClient isSecure {}", isSecureStartTls);
                mIsConnectionInProgress = false;

                // On success a wake-up job is scheduled; the catch block schedules a reconnect job
                // instead.
                mCoreService.getJobDispatcher().scheduleWakeUpJob();

            } catch (final Exception exc) {

                sLogger.error("While connection to xmpp server", exc);
                if (mOnConnectionListener != null) {
                    mOnConnectionListener.onConnectionOnError(exc);
                }
                mIsConnectionInProgress = false;

                mCoreService.getJobDispatcher().scheduleReconnectJob();
            }

            sLogger.debug("enableAutomaticReconnection");
            mReconnectionManager.enableAutomaticReconnection();

        }

    }

    /**
     * Runs on the background thread. The offset is the server's reported time minus the local time
     * taken after the reply arrives, so round-trip delay is part of the result. For example,
     * remote 1,000,500 ms and local 1,000,000 ms give +500. A null remote time or an exception
     * leaves the previous offset in place.
     */
    public void updateTimeOffset() {

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    sLogger.debug("updateTimeOffset reset time offset");
                    timeOffsetMs = 0;
                    return;
                }
                try {
                    Time serverTime = mEntityTimeManager.getTime("messenger.example");

                    Date now = new Date();
                    Date remote = serverTime.getTime();

                    if (remote != null) {
                        timeOffsetMs = remote.getTime() - now.getTime();
                    }

                    sLogger.debug("updateTimeOffset server time {}, timeOffsetMs {}", serverTime.getTime(), timeOffsetMs);

                } catch (Exception e) {
                    sLogger.error("updateTimeOffset {}", e);
                }

            }
        });

    }

    /**
     * Each call queues its own fetch after delayMs; because fetchOfflineMessages is synchronized,
     * queued fetches never overlap with one another or with other fetches.
     */
    public void scheduleFetchOfflineMessages(long delayMs) {
        mBackgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchOfflineMessages("XmppClient.scheduleFetchOfflineMessages");
            }
        }, delayMs);
    }

    /**
     * 30 messages per request on a fast connection, 5 otherwise, so a slow link gets smaller round
     * trips.
     */
    private int getOfflineMessagesPerStep() {
        return ConnectivityUtils.isConnectedFast(mContext) ? OFFLINE_MESSAGES_PER_STEP : OFFLINE_MESSAGES_PER_STEP_LOW_NETWORK;
    }

    /**
     * Synchronized on the instance, so fetches from connect, reconnection and scheduling run one
     * at a time. Each round requests up to perStep messages, and the server's remaining count
     * decides whether to loop again. A batch is deleted on the server only after its messages were
     * passed to the message manager, so a failure before deletion leaves them to be fetched again.
     * Any exception schedules a reconnect job and returns false; true means at least one message
     * was processed.
     */
    public synchronized boolean fetchOfflineMessages(String reason) {
        sLogger.debug("fetchOfflineMessages: try, reason {}", reason);

        try {
            long now = System.currentTimeMillis();
            // Starts at 1 so the loop body runs at least once before the server's count is known.
            // For example, with 70 queued messages, perStep 30 and accurate counts, the rounds
            // take 30, 30 and 10.
            int remaining = 1;
            int totalMessages = 0;
            int perStep = getOfflineMessagesPerStep();
            while (remaining > 0) {

                BrivirioOfflineMessageRequest offlineMessageRequest = mOfflineMessageManager.getMessages(perStep);
                remaining = offlineMessageRequest.getRemaining();
                List<String> ids = new ArrayList<>();
                for (Message message : offlineMessageRequest.getMessages()) {
                    List<Message> messages = new ArrayList<>(1);
                    // A PubSub message is expanded into the messages it carries, and the wrapper's
                    // offline info is copied onto each one, so they share one node id for
                    // deletion.
                    if (PubSubGroupChatManager.isPubSub(message)) {
                        List<Message> pubSubMessages = mCoreService.getPubSubGroupChatManager().getMessagesFromPubSub(message);
                        OfflineMessageInfo info = (OfflineMessageInfo) message.getExtension("offline", "http://jabber.org/protocol/offline");
                        for (Message m : pubSubMessages) {
                            m.addExtension(info);
                        }
                        messages.addAll(pubSubMessages);
                    } else {
                        messages.add(message);
                    }


                    for (Message m : messages) {
                        OfflineMessageInfo info = (OfflineMessageInfo) m.getExtension("offline", "http://jabber.org/protocol/offline");
                        // Only messages that carry offline info are delivered, counted and queued
                        // for deletion; the others are skipped.
                        if (info != null) {

                            mCoreService.getMessageManager().receivedNewMessageSync(m, false, false);

                            ids.add(info.getNode());

                            ++totalMessages;

                        }
                    }
                }

                sLogger.debug("fetchOfflineMessages:remaining {}, totalProcessed {},  try to delete {} offline messages", remaining, totalMessages, ids.size());
                if (!ids.isEmpty()) {
                    mOfflineMessageManager.deleteMessages(ids);
                }
            }

            sLogger.debug("fetchOfflineMessages finished, time {} seconds, messages {}", (System.currentTimeMillis() - now) / 1000, totalMessages);

            return totalMessages > 0;

        } catch (Exception e) {
            mCoreService.getJobDispatcher().scheduleReconnectJob();
            sLogger.error("Error while checking offline messages", e);
        }

        return false;
    }

    /**
     * True only when the socket is up and the session is authenticated; a connected but not
     * logged-in socket counts as not connected.
     */
    public boolean isConnected() {
        return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
    }

    public void throwIfNotAuthenticated() throws SmackException.NotLoggedInException {
        if (!mConnection.isAuthenticated()) {
            throw new SmackException.NotLoggedInException();
        }
    }

    /**
     * Uses the stricter isConnected, so sending is refused before login even when the socket is
     * open.
     */
    public void sendStanza(Stanza stanza) throws SmackException.NotConnectedException {
        if (isConnected()) {
            mConnection.sendStanza(stanza);
        } else {
            throw new SmackException.NotConnectedException("Not connected when try send stanza");
        }
    }

    /**
     * instantShutdown closes the connection without the orderly stream close. All contacts are
     * then marked offline, and if showError is set the listener receives a NotConnectedException
     * with the message Force disconnect.
     */
    public void disconnect(boolean showError) {
        sLogger.debug("disconnect showError {}", showError);

        try {
            mConnection.instantShutdown();
        } catch (Exception exc) {
            sLogger.error("Error while disconnecting (close connection)", exc);
        }

        sLogger.debug("disconnect after instantShutdown");

        try {
            mCoreService.getContactsManager().toggleAllOnlineToOffline();

        } catch (Exception e) {
            sLogger.error("error when toggleAllOnlineToOffline", e);
        }

        if (showError && mOnConnectionListener != null) {
            mOnConnectionListener.onConnectionOnError(new SmackException.NotConnectedException("Force disconnect"));
        }
    }

    /**
     * Acts only if the connection is still authenticated when the delay expires: it drops the
     * connection with an error and asks the connection manager to connect again. Otherwise it does
     * nothing.
     */
    private Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isConnected = isConnected();
            sLogger.debug("mReconnectRunnable connected {}", isConnected);
            if (isConnected) {
                disconnect(true);
                mCoreService.getConnectionManager().tryConnect("XmppClient mReconnectRunnable");
            }

        }
    };

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        StanzaListener customStanzaListener = mCustomStanzaListener;
        if (customStanzaListener != null) {
            customStanzaListener.processPacket(packet);
        }
    }

    /**
     * Removing the pending runnable first means repeated calls push the deadline out, and only the
     * last call's 60-second countdown remains.
     */
    public void scheduleForceReconnect() {
        mBackgroundHandler.removeCallbacks(mReconnectRunnable);
        mBackgroundHandler.postDelayed(mReconnectRunnable, FORCE_RECONNECT_TIMEOUT);
    }

    /**
     * Returns false when not authenticated, or when the ping cannot be sent because the connection
     * is down; otherwise it returns the ping result.
     */
    public boolean pingServer() {
        try {
            throwIfNotAuthenticated();
            final boolean result = mPingManager.pingMyServer();
            return result;
        } catch (SmackException.NotConnectedException e) {
            sLogger.error("Ping server failed", e);
        } catch (SmackException.NotLoggedInException e) {
            sLogger.error("Ping server failed", e);
        }

        return false;
    }

    public void updateLastReceivedPacketTime(long timeMs) {
        mLastReceivedPacketTime = timeMs;
    }

    /**
     * True only when authenticated, no connect is in progress, a receive time has been recorded,
     * and more than 15 s have passed since it. For example, last 100,000 and now 116,000 give a
     * delta of 16,000, so the result is true; a delta of exactly 15,000 gives false.
     */
    public boolean isNeedForceDisconnect() {

        if (!isConnected()) {
            return false;
        }

        if (mIsConnectionInProgress) {
            return false;
        }

        if (mLastReceivedPacketTime == 0) {
            return false;
        }

        long delta = System.currentTimeMillis() - mLastReceivedPacketTime;

        return delta > FORCE_DISCONNECT_TIME;
    }

}
