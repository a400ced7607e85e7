package com.brivirio.messenger.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.ext.FrescoLoader;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.common.server.facade.impl.APIFacade;
import com.brivirio.messenger.common.server.facade.impl.PhoneFacade;
import com.brivirio.messenger.common.server.facade.impl.SignInFacade;
import com.brivirio.messenger.common.server.facade.impl.UploadFacade;
import com.brivirio.messenger.common.server.facade.impl.poll.PollFacade;
import com.brivirio.messenger.common.server.facade.impl.search.bing.BingFacade;
import com.brivirio.messenger.common.server.facade.impl.search.coub.CoubFacade;
import com.brivirio.messenger.common.server.facade.impl.search.freesound.FreeSoundFacade;
import com.brivirio.messenger.common.server.facade.impl.search.giphy.GiphyFacade;
import com.brivirio.messenger.common.server.facade.impl.search.youtube.YoutubeFacade;
import com.brivirio.messenger.core.event.ConnectEvent;
import com.brivirio.messenger.core.jobdispatcher.EvernoteJobDispatcher;
import com.brivirio.messenger.core.jobdispatcher.JobDispatcher;
import com.brivirio.messenger.core.listener.OnConnectionListener;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.AnalyticsManager;
import com.brivirio.messenger.core.manager.ApiManager;
import com.brivirio.messenger.core.manager.AvatarManager;
import com.brivirio.messenger.core.manager.BaseManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.CallManager;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.core.manager.ColorManager;
import com.brivirio.messenger.core.manager.ConnectionManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.core.manager.LanguageManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.MessagePreviewManager;
import com.brivirio.messenger.core.manager.NetworkInfoManager;
import com.brivirio.messenger.core.manager.OnlinePlayerManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.core.manager.ProfileManager;
import com.brivirio.messenger.core.manager.ReceiptManager;
import com.brivirio.messenger.core.manager.RecentFilesManager;
import com.brivirio.messenger.core.manager.SearchManager;
import com.brivirio.messenger.core.manager.StickerManager;
import com.brivirio.messenger.core.manager.StickerSoundManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.core.manager.SystemManager;
import com.brivirio.messenger.core.manager.TagManager;
import com.brivirio.messenger.core.manager.UpdateManager;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatManager;
import com.brivirio.messenger.core.manager.security.SecurityManager;
import com.brivirio.messenger.module.audio.SoundPlayerManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import de.greenrobot.event.EventBus;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;

/**
 * The core of the app: a plain object, created once by the application, that owns the event bus,
 * the XMPP client, the REST and search facades, the job queue behind the connection thread, the
 * timer and every manager.
 * <p>
 * Start-up order: shared services first, then the facades and the XMPP client (managers read them
 * in their constructors), then all managers, then {@link BaseManager#allManagersCreated()} on
 * each. {@link #onApplicationLoad()} later calls {@link BaseManager#onApplicationLoaded()} on each.
 * <p>
 * Settings read at start-up (each from the settings first, then from the system property
 * "brivirio." + key, then the default): {@value #KEY_API_BASE_URL} (REST base URL, ending in
 * '/'), {@value #KEY_GIPHY_API_KEY}, {@value #KEY_YOUTUBE_API_KEY} and
 * {@value #KEY_FREESOUND_API_KEY}.
 */
public class CoreService {

    public static final String KEY_API_BASE_URL = "api_base_url";
    public static final String KEY_GIPHY_API_KEY = "giphy_api_key";
    public static final String KEY_YOUTUBE_API_KEY = "youtube_api_key";
    public static final String KEY_FREESOUND_API_KEY = "freesound_api_key";

    public static final String DEFAULT_API_BASE_URL = "https://api.messenger.example/";

    private static final String SYSTEM_PROPERTY_PREFIX = "brivirio.";

    /**
     * Period of the timer; managers act on every n-th tick (see BaseManager#setTimerDivider), so
     * the default divider of 5 gives one call a second.
     */
    private static final long TIMER_TICK_MS = 200;

    private static final long HTTP_TIMEOUT_SEC = 30;
    private static final long HTTP_UPLOAD_TIMEOUT_SEC = 120;

    private final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());

    private volatile BriviRioApplication mApplication;

    private final SettingsHelperPref mSettingsHelperPref;
    private final DaoSession mDaoSession;
    private final TokenKeeper mTokenKeeper;
    private final EventBus mEventBus;
    private final ImageLoader mImageLoader;
    private final JobManager mJobManager;
    private final JobDispatcher mJobDispatcher;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final APIFacade mApiFacade;
    private final PhoneFacade mPhoneFacade;
    private final UploadFacade mUploadFacade;
    private final SignInFacade mSignInFacade;
    private final PollFacade mPollFacade;
    private final BingFacade mBingFacade;
    private final GiphyFacade mGiphyFacade;
    private final YoutubeFacade mYoutubeFacade;
    private final CoubFacade mCoubFacade;
    private final FreeSoundFacade mFreeSoundFacade;

    private final XmppClient mXmppClient;

    private final List<BaseManager> mManagers = new ArrayList<>();

    private final ConnectionManager mConnectionManager;
    private final UpdateManager mUpdateManager;
    private final LanguageManager mLanguageManager;
    private final ColorManager mColorManager;
    private final SecurityManager mSecurityManager;
    private final ContactsManager mContactsManager;
    private final ProfileManager mProfileManager;
    private final BubbleManager mBubbleManager;
    private final PubSubGroupChatManager mPubSubGroupChatManager;
    private final MessageManager mMessageManager;
    private final MessagePreviewManager mMessagePreviewManager;
    private final ReceiptManager mReceiptManager;
    private final ActivityManager mActivityManager;
    private final SystemAttachmentManager mSystemAttachmentManager;
    private final NotificationManager mNotificationManager;
    private final CallManager mCallManager;
    private final FileDownloadManager mFileDownloadManager;
    private final AvatarManager mAvatarManager;
    private final StickerManager mStickerManager;
    private final StickerSoundManager mStickerSoundManager;
    private final ApiManager mApiManager;
    private final PollManager mPollManager;
    private final TagManager mTagManager;
    private final SearchManager mSearchManager;
    private final OnlinePlayerManager mOnlinePlayerManager;
    private final SoundPlayerManager mSoundPlayerManager;
    private final GalleryManager mGalleryManager;
    private final RecentFilesManager mRecentFilesManager;
    private final ClipboardManager mClipboardManager;
    private final ContextMenuManager mContextMenuManager;
    private final NetworkInfoManager mNetworkInfoManager;
    private final AnalyticsManager mAnalyticsManager;
    private final SystemManager mSystemManager;

    private final ShortcutHelper mShortcutHelper;

    private final List<TimerListener> mTimerListeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mTimerExecutor;
    private ScheduledFuture<?> mTimerFuture;

    private final OnConnectionListener mOnConnectionListener = new OnConnectionListener() {
        @Override
        public void onConnected() {
            logger.debug("onConnected");
            for (BaseManager manager : mManagers) {
                try {
                    manager.onConnected();
                } catch (Exception e) {
                    logger.error("onConnected failed in " + manager.getClass().getSimpleName(), e);
                }
            }
            // The own vCard (nickname, status, public key) is merged on every login; it posts
            // MyProfileLoadedEvent, which the sign-in screens wait for.
            mProfileManager.loadMyProfile(null);
            mEventBus.post(new ConnectEvent());
        }

        @Override
        public void onConnectionOnError(Exception e) {
            logger.debug("onConnectionOnError {}", String.valueOf(e));
            for (BaseManager manager : mManagers) {
                try {
                    manager.onConnectionError(e);
                } catch (Exception ex) {
                    logger.error("onConnectionError failed in " + manager.getClass().getSimpleName(), ex);
                }
            }
            mEventBus.post(new ConnectEvent(e));
        }

        @Override
        public void connectionClosed() {
            logger.debug("connectionClosed");
            mEventBus.post(new ConnectEvent(new IllegalStateException("Connection closed")));
        }

        @Override
        public void alreadyConnected() {
            logger.debug("alreadyConnected");
        }

        @Override
        public void onConnection() {
            logger.debug("onConnection");
            for (BaseManager manager : mManagers) {
                try {
                    manager.onConnection();
                } catch (Exception e) {
                    logger.error("onConnection failed in " + manager.getClass().getSimpleName(), e);
                }
            }
        }
    };

    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            for (BaseManager manager : mManagers) {
                try {
                    manager.onTimerTick();
                } catch (Exception e) {
                    logger.error("onTimerTick failed in " + manager.getClass().getSimpleName(), e);
                }
            }
            if (!mTimerListeners.isEmpty()) {
                mMainHandler.post(mTimerListenersTick);
            }
        }
    };

    private final Runnable mTimerListenersTick = new Runnable() {
        @Override
        public void run() {
            for (TimerListener listener : mTimerListeners) {
                listener.onTimerTickEvent();
            }
        }
    };

    public CoreService(BriviRioApplication application) {
        mApplication = application;
        Context context = application;

        mSettingsHelperPref = application.getSettingsHelperPref();
        mDaoSession = application.getDaoSession();
        mTokenKeeper = application.getTokenKeeper();
        mEventBus = new EventBus();
        mImageLoader = FrescoLoader.getInstance();

        mJobManager = new JobManager(new Configuration.Builder(context)
                .id("core_connection_jobs")
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build());
        mJobDispatcher = new EvernoteJobDispatcher(context);

        mTimerExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CoreServiceTimer");
                thread.setDaemon(true);
                return thread;
            }
        });

        // REST and search facades
        String baseUrl = readConfig(KEY_API_BASE_URL, DEFAULT_API_BASE_URL);
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        logger.debug("REST base url {}", baseUrl);
        OkHttpClient httpClient = buildHttpClient(context, HTTP_TIMEOUT_SEC);
        OkHttpClient uploadHttpClient = buildHttpClient(context, HTTP_UPLOAD_TIMEOUT_SEC);

        mApiFacade = new APIFacade(baseUrl, mTokenKeeper, context, httpClient, uploadHttpClient);
        mPhoneFacade = new PhoneFacade(baseUrl, mTokenKeeper, context, httpClient, uploadHttpClient);
        mUploadFacade = new UploadFacade(baseUrl, mTokenKeeper, context, httpClient, uploadHttpClient);
        mSignInFacade = new SignInFacade(baseUrl, mTokenKeeper, context, httpClient, uploadHttpClient);
        mPollFacade = new PollFacade(baseUrl, mTokenKeeper, context, httpClient, uploadHttpClient);
        mBingFacade = new BingFacade(baseUrl, mTokenKeeper, context, httpClient, uploadHttpClient);
        mGiphyFacade = new GiphyFacade(readConfig(KEY_GIPHY_API_KEY, ""));
        mYoutubeFacade = new YoutubeFacade(readConfig(KEY_YOUTUBE_API_KEY, ""));
        mFreeSoundFacade = new FreeSoundFacade(readConfig(KEY_FREESOUND_API_KEY, ""));
        mCoubFacade = new CoubFacade();

        mXmppClient = new XmppClient(context, this);
        mXmppClient.setOnConnectedListener(mOnConnectionListener);

        // Managers. Their constructors only read the shared services above; references to each
        // other are taken in allManagersCreated.
        mConnectionManager = add(new ConnectionManager(this));
        mUpdateManager = add(new UpdateManager(this));
        mLanguageManager = add(new LanguageManager(this));
        mColorManager = add(new ColorManager(this));
        mSecurityManager = add(new SecurityManager(this));
        mContactsManager = add(new ContactsManager(this));
        mProfileManager = add(new ProfileManager(this));
        mBubbleManager = add(new BubbleManager(this));
        mPubSubGroupChatManager = add(new PubSubGroupChatManager(this));
        mMessageManager = add(new MessageManager(this));
        mMessagePreviewManager = add(new MessagePreviewManager(this));
        mReceiptManager = add(new ReceiptManager(this));
        mActivityManager = add(new ActivityManager(this));
        mSystemAttachmentManager = add(new SystemAttachmentManager(this));
        mNotificationManager = add(new NotificationManager(this));
        mCallManager = add(new CallManager(this));
        mFileDownloadManager = add(new FileDownloadManager(this));
        mAvatarManager = add(new AvatarManager(this));
        mStickerManager = add(new StickerManager(this));
        mStickerSoundManager = add(new StickerSoundManager(this));
        mApiManager = add(new ApiManager(this, baseUrl));
        mPollManager = add(new PollManager(this));
        mTagManager = add(new TagManager(this));
        mSearchManager = add(new SearchManager(this));
        mOnlinePlayerManager = add(new OnlinePlayerManager(this));
        mSoundPlayerManager = add(new SoundPlayerManager(this));
        mGalleryManager = add(new GalleryManager(this));
        mRecentFilesManager = add(new RecentFilesManager(this));
        mClipboardManager = add(new ClipboardManager(this));
        mContextMenuManager = add(new ContextMenuManager(this));
        mNetworkInfoManager = add(new NetworkInfoManager(this));
        mAnalyticsManager = add(new AnalyticsManager(this, application));
        mSystemManager = add(new SystemManager(this));

        mShortcutHelper = new ShortcutHelper(context, this);

        for (BaseManager manager : mManagers) {
            manager.allManagersCreated();
        }
        logger.debug("CoreService created, {} managers", mManagers.size());
    }

    private <T extends BaseManager> T add(T manager) {
        mManagers.add(manager);
        return manager;
    }

    /**
     * Calls onApplicationLoaded on every manager. The application calls this after creating or
     * rebinding the service.
     */
    public void onApplicationLoad() {
        for (BaseManager manager : mManagers) {
            try {
                manager.onApplicationLoaded();
            } catch (Exception e) {
                logger.error("onApplicationLoaded failed in " + manager.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Rebinds the service to a new application instance of the same process.
     */
    public void updateApplication(BriviRioApplication application) {
        mApplication = application;
    }

    // region connection thread

    /**
     * Queues work on the connection thread (a job queue). Higher priorities run first (see
     * JobPriority); runnables of the same group (LogRunnable#getGroup) run one after another in
     * the order they were queued.
     */
    public void runOnConnectionThread(LogRunnable runnable, int priority) {
        runOnConnectionThread(runnable, priority, null);
    }

    /**
     * Same as {@link #runOnConnectionThread(LogRunnable, int)}; failedCallback runs on the main
     * thread if the job is cancelled.
     */
    public void runOnConnectionThread(LogRunnable runnable, int priority, CoreJob.FailedRunnable failedCallback) {
        String group = runnable.getGroup();
        CoreJob job;
        if (group == null) {
            job = failedCallback == null ? new CoreJob(runnable, priority) : new CoreJob(runnable, priority, failedCallback);
        } else {
            job = failedCallback == null ? new CoreJob(runnable, priority, group) : new CoreJob(runnable, priority, group, failedCallback);
        }
        mJobManager.addJobInBackground(job);
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    public JobDispatcher getJobDispatcher() {
        return mJobDispatcher;
    }

    // endregion

    // region timer

    /**
     * Starts ticking every TIMER_TICK_MS, unless already running.
     */
    public synchronized void startTimer() {
        if (mTimerFuture != null && !mTimerFuture.isDone()) {
            return;
        }
        logger.debug("startTimer");
        mTimerFuture = mTimerExecutor.scheduleAtFixedRate(mTimerTick, TIMER_TICK_MS, TIMER_TICK_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopTimer() {
        if (mTimerFuture != null) {
            logger.debug("stopTimer");
            mTimerFuture.cancel(false);
            mTimerFuture = null;
        }
    }

    /**
     * The listener is called on the main thread on every tick while the timer runs.
     */
    public void addTimerListener(TimerListener listener) {
        if (!mTimerListeners.contains(listener)) {
            mTimerListeners.add(listener);
        }
    }

    public void removeTimerListener(TimerListener listener) {
        mTimerListeners.remove(listener);
    }

    // endregion

    // region shared services

    public BriviRioApplication getBriviRioApplication() {
        return mApplication;
    }

    public Context getContext() {
        return mApplication;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public SettingsHelperPref getSettingsHelperPref() {
        return mSettingsHelperPref;
    }

    public TokenKeeper getTokenKeeper() {
        return mTokenKeeper;
    }

    public XmppClient getXmppClient() {
        return mXmppClient;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public ShortcutHelper getShortcutHelper() {
        return mShortcutHelper;
    }

    /**
     * The design chosen in the settings.
     */
    public DesignType getDesignType() {
        return mSettingsHelperPref.getSetting(Settings.KEY_DESIGN_TYPE, Settings.DEFAULT_DESIGN_TYPE);
    }

    // endregion

    // region facades

    public APIFacade getApiFacade() {
        return mApiFacade;
    }

    public PhoneFacade getPhoneFacade() {
        return mPhoneFacade;
    }

    public UploadFacade getUploadFacade() {
        return mUploadFacade;
    }

    public SignInFacade getSignInFacade() {
        return mSignInFacade;
    }

    public PollFacade getPollFacade() {
        return mPollFacade;
    }

    public BingFacade getBingFacade() {
        return mBingFacade;
    }

    public GiphyFacade getGiphyFacade() {
        return mGiphyFacade;
    }

    public YoutubeFacade getYoutubeFacade() {
        return mYoutubeFacade;
    }

    public CoubFacade getCoubFacade() {
        return mCoubFacade;
    }

    public FreeSoundFacade getFreeSoundFacade() {
        return mFreeSoundFacade;
    }

    // endregion

    // region managers

    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    public UpdateManager getUpdateManager() {
        return mUpdateManager;
    }

    public LanguageManager getLanguageManager() {
        return mLanguageManager;
    }

    public ColorManager getColorManager() {
        return mColorManager;
    }

    public SecurityManager getSecurityManager() {
        return mSecurityManager;
    }

    public ContactsManager getContactsManager() {
        return mContactsManager;
    }

    public ProfileManager getProfileManager() {
        return mProfileManager;
    }

    public BubbleManager getBubbleManager() {
        return mBubbleManager;
    }

    public PubSubGroupChatManager getPubSubGroupChatManager() {
        return mPubSubGroupChatManager;
    }

    public MessageManager getMessageManager() {
        return mMessageManager;
    }

    public MessagePreviewManager getMessagePreviewManager() {
        return mMessagePreviewManager;
    }

    public ReceiptManager getReceiptManager() {
        return mReceiptManager;
    }

    public ActivityManager getActivityManager() {
        return mActivityManager;
    }

    public SystemAttachmentManager getSystemAttachmentManager() {
        return mSystemAttachmentManager;
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    public FileDownloadManager getFileDownloadManager() {
        return mFileDownloadManager;
    }

    public AvatarManager getAvatarManager() {
        return mAvatarManager;
    }

    public StickerManager getStickerManager() {
        return mStickerManager;
    }

    public StickerSoundManager getStickerSoundManager() {
        return mStickerSoundManager;
    }

    /**
     * Client of the sticker shop API.
     */
    public ApiManager getApiManager() {
        return mApiManager;
    }

    public PollManager getPollManager() {
        return mPollManager;
    }

    public TagManager getTagManager() {
        return mTagManager;
    }

    public SearchManager getSearchManager() {
        return mSearchManager;
    }

    public OnlinePlayerManager getOnlinePlayerManager() {
        return mOnlinePlayerManager;
    }

    public SoundPlayerManager getSoundPlayerManager() {
        return mSoundPlayerManager;
    }

    public GalleryManager getGalleryManager() {
        return mGalleryManager;
    }

    public RecentFilesManager getRecentFilesManager() {
        return mRecentFilesManager;
    }

    public ClipboardManager getClipboardManager() {
        return mClipboardManager;
    }

    public ContextMenuManager getContextMenuManager() {
        return mContextMenuManager;
    }

    public NetworkInfoManager getNetworkInfoManager() {
        return mNetworkInfoManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    // endregion

    // region configuration

    /**
     * A non-empty setting wins, then a non-empty system property "brivirio." + key, then def.
     */
    private String readConfig(String key, String def) {
        String value = mSettingsHelperPref.getSetting(key, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = System.getProperty(SYSTEM_PROPERTY_PREFIX + key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return def;
    }

    /**
     * OkHttp client for the app's REST server. HTTPS is trusted only for the bundled server
     * certificate (raw/https_cert); if that cannot be loaded, the platform trust store is used.
     */
    private OkHttpClient buildHttpClient(Context context, long timeoutSec) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(HTTP_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .writeTimeout(timeoutSec, TimeUnit.SECONDS);
        try {
            X509TrustManager trustManager = buildServerTrustManager(context);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            logger.error("Server certificate not loaded, using the platform trust store", e);
        }
        return builder.build();
    }

    private X509TrustManager buildServerTrustManager(Context context) throws Exception {
        Certificate certificate;
        InputStream in = context.getResources().openRawResource(R.raw.https_cert);
        try {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509TrustManager");
    }

    // endregion
}
