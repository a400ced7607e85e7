package com.brivirio.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.brivirio.messenger.common.db.ProductionDbOpenHelper;
import com.brivirio.messenger.common.db.dao.DaoMaster;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.ext.IcoFormat;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.common.ui.DebugOverlaySupplierSingleton;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.TimeChangedReceiver;
import com.brivirio.messenger.core.TokenBasicKeeper;
import com.brivirio.messenger.core.manager.LanguageManager;
import com.brivirio.messenger.module.develop.MyShakeDetector;
import com.brivirio.messenger.module.lock.PinLockerImpl;
import com.brivirio.messenger.module.network.InternetStatusReceiver;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.StorageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.DraweeConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.ImageDecoderConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import hugo.weaving.DebugLog;

import in.co.ophio.secure.core.KeyStoreKeyGenerator;
import in.co.ophio.secure.core.ObscuredPreferencesBuilder;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.slf4j.Logger;

public class BriviRioApplication extends Application {

    /**
     * This name is used both to open the database and by removeDataBase to delete it, so both
     * refer to the same file.
     */
    public static final String DATABASE_NAME = "BRIVIRIO-DB";
    private static final String PREFS_NAME = "obf_shared_prefs";
    /**
     * getInstance returns null until onCreate reaches the assignment below.
     */
    private static BriviRioApplication sInstance;
    private final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());
    private SharedPreferences mObfuscatedSharedPreferences;
    private SQLiteDatabase mDb;
    private DaoSession mDaoSession;
    /**
     * Volatile because setForeground and isForeground may run on different threads.
     */
    private volatile boolean mIsForeground;
    private Tracker mTracker;
    public volatile boolean isMainScreenForeground;
    /**
     * Bound to the main looper in onCreate, so work posted through it runs on the UI thread.
     */
    private volatile Handler mApplicationHandler;
    /**
     * Static, so it outlives a single Application object; configureCoreService reuses it if it is
     * already set instead of creating a new one.
     */
    private static CoreService sCoreService;
    private TokenKeeper mTokenKeeper;
    private SettingsHelperPref mSettingsHelperPref;
    private LanguageManager mLanguageManager;

    /**
     * Set only after the core service, contacts and bubble merges are done, not at the start of
     * onCreate.
     */
    private long mAppStartTime;

    /**
     * Get the shared instance of the application's singleton.
     *
     * @return The singleton instance of the Application object
     */
    public static BriviRioApplication getInstance() {
        return sInstance;
    }

    public SettingsHelperPref getSettingsHelperPref() {
        return mSettingsHelperPref;
    }

    @Override
    @DebugLog
    public void onCreate() {
        super.onCreate();
        mApplicationHandler = new Handler(getApplicationContext().getMainLooper());
        // Start time for the total-duration debug log at the end of onCreate.
        final long startTimeInMillis = System.currentTimeMillis();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (AndroidUtil.isPreLollipop()) {
            try {
                // On pre-Lollipop devices this asks Play services to install or update the
                // security provider. Both failure types are only printed, so startup continues
                // without it.
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }



        // Runs early so crash logging is active before the later setup steps.
        configureLogger();

        //clear tmp folder
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a background thread and is not awaited, so clearing the temp folder may
                // overlap the rest of onCreate.
                FileUtils.clearTmpFolder24();
                return null;
            }
        }.execute();

        sInstance = this;

        // The image pipeline is initialised before any step that could load images.
        initFresco();
        // Must come before configureTokenKeeper, oneSignalSendTag and isDebugEnabled, which all
        // read these settings.
        mSettingsHelperPref = SettingsHelperPref.newInstance(this);
        StyleUtils.configure(this);
        configureVectorDrawable();
        configureDataBase();
        // Must precede configureTokenKeeper, which hands these preferences to the token keeper; if
        // the key cannot be made, this throws and aborts onCreate.
        initObfuscatedSharedPreferences();
        configureTokenKeeper();
        EmojiManager.install(new IosEmojiProvider());
        // Must run before the language and merge steps below, which call into sCoreService.
        configureCoreService();

        oneSignalSendTag();
        PinLockerImpl.getInstance(getApplicationContext()).enable();

        //set static phone language
        mLanguageManager = sCoreService.getLanguageManager();
        mLanguageManager.applyLanguage(mLanguageManager.getCurrentLanguage());

        ContactsUtil.configure(this);

        sCoreService.getContactsManager().mergeContacts();
        sCoreService.getBubbleManager().mergeMainSingleBubbles();

        mAppStartTime = System.currentTimeMillis();

        IntentFilter internetFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        internetFilter.setPriority(999);
        // Priority 999 orders this receiver early among ordered-broadcast receivers. Neither
        // receiver is unregistered here, so both stay registered for the process's life.
        registerReceiver(new InternetStatusReceiver(true), internetFilter);

        initContactsObserver();

        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeFilter.setPriority(999);
        registerReceiver(new TimeChangedReceiver(), timeFilter);

        MyShakeDetector shakeDetector = new MyShakeDetector(this);
        shakeDetector.init();

        // The debug flag defaults to false, so the shake detector is disabled unless the setting
        // was turned on.
        if (isDebugEnabled()) {
            MyShakeDetector.enable();
        } else {
            MyShakeDetector.disable();
        }

        // Any exception from obtaining or subscribing to the topic is logged rather than rethrown.
        // The subscription result is logged later on completion.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("force_update")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            logger.debug("subscribe to {} result successful {}", "force_update", task.isSuccessful());
                        }
                    });
        } catch (Exception e) {
            logger.error("subscribe error", e);
        }

        logger.debug("onCreate time {}", System.currentTimeMillis() - startTimeInMillis);

    }

    public boolean isDebugEnabled() {
        return mSettingsHelperPref.getSetting("key_debug_mode", false);
    }

    private void initObfuscatedSharedPreferences() {
        String key = getKey();
        mObfuscatedSharedPreferences = new ObscuredPreferencesBuilder()
                .setApplication(BriviRioApplication.this)
                .obfuscateValue(true)
                .obfuscateKey(true)
                .setSharePrefFileName(PREFS_NAME)
                .setSecret(key)
                .createSharedPrefs();
    }

    /**
     * Loads or creates a key in the Android keystore under the package name. On either failure it
     * shows a toast and then throws, so startup cannot continue without a key.
     */
    private String getKey() {
        KeyStoreKeyGenerator keyGenerator = KeyStoreKeyGenerator.get(BriviRioApplication.this, getPackageName());
        try {
            return keyGenerator.loadOrGenerateKeys();
        } catch (GeneralSecurityException e) {
            Toast.makeText(BriviRioApplication.this, "can't create key", Toast.LENGTH_SHORT).show();
            throw new RuntimeException("can't create  key");
        } catch (IOException e) {
            Toast.makeText(BriviRioApplication.this, "can't create key", Toast.LENGTH_SHORT).show();
            throw new RuntimeException("can't create key");
        }
    }

    synchronized public Tracker getDefaultTracker() {

        // Created lazily on first call. The synchronized method ensures concurrent callers share
        // one tracker, with automatic activity tracking on and exception reporting off.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker.enableAutoActivityTracking(true);
            mTracker.enableExceptionReporting(false);
        }
        return mTracker;
    }

    private void initFresco() {

        File cacheDir = StorageUtils.getCacheDirectory(this);
        logger.debug("initFresco dir {}", cacheDir.getAbsolutePath());
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(this)
                .setBaseDirectoryPath(cacheDir)
                .setMaxCacheSize(200 * ByteConstants.MB)
                .build();

        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setResizeAndRotateEnabledForNetwork(false)
                .setExecutorSupplier(new DefaultExecutorSupplier(Runtime.getRuntime().availableProcessors()))
                .setDownsampleEnabled(true)
                .setMainDiskCacheConfig(diskCacheConfig);

        ImageDecoderConfig imageDecoderConfig = ImageDecoderConfig.newBuilder()
                .addDecodingCapability(IcoFormat.ICO, new IcoFormat.FormatChecker(), new IcoFormat.Decoder())
                .build();
        config.setImageDecoderConfig(imageDecoderConfig);

        DraweeConfig.Builder draweeConfigBuilder = DraweeConfig.newBuilder();
        draweeConfigBuilder.setDebugOverlayEnabledSupplier(DebugOverlaySupplierSingleton.getInstance(getApplicationContext()));

        Fresco.initialize(this, config.build(), draweeConfigBuilder.build());
    }

    public static ImageLoader getImageLoader() {
        // Usable only after configureCoreService has set sCoreService; before that the field is
        // null.
        return sCoreService.getImageLoader();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so mLanguageManager does not exist yet. The stored language is
        // read statically from the base context instead.
        final Context ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Locale newLocale = new Locale(LanguageManager.getCurrentLanguageStatic(base).getShortLocaleName());
            ctx = LanguageManager.wrapContext(base, newLocale);
        } else {
            ctx = base;
        }

        super.attachBaseContext(ctx);
        // Installed after the base context is attached, as MultiDex needs a working context.
        MultiDex.install(this);
    }

    public void oneSignalSendTag() {

        String userHash = mSettingsHelperPref.getSetting("my_hash", "");
        // The setting defaults to an empty string, which isNotBlank rejects, so nothing is logged
        // until a hash has been stored.
        if (StringUtils.isNotBlank(userHash)) {
            logger.debug("oneSignalSendTag OneSignal userId {}", userHash);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the stored language after every configuration change. This relies on onCreate
        // having set mLanguageManager.
        mLanguageManager.applyLanguage(mLanguageManager.getCurrentLanguage());
    }

    private void configureTokenKeeper() {
        mTokenKeeper = new TokenBasicKeeper(mSettingsHelperPref, mObfuscatedSharedPreferences);

        // A non-empty password found in the plain settings is given to the token keeper and then
        // overwritten with an empty string. The transfer therefore happens only once.
        String oldPassowrd = mSettingsHelperPref.getSetting("my_password", "");
        if (!TextUtils.isEmpty(oldPassowrd)) {
            mTokenKeeper.setPassword(oldPassowrd);
            mSettingsHelperPref.setSetting("my_password", "");
        }
    }

    /**
     * Synchronized so two calls cannot both see null and create two services. Either path ends
     * with onApplicationLoad bound to this application.
     */
    private synchronized void configureCoreService() {
        if (sCoreService == null) {
            sCoreService = new CoreService(this);
        } else {
            sCoreService.updateApplication(this);
        }
        sCoreService.onApplicationLoad();
    }

    private void configureLogger() {
        CrashLogger.install(this);
        logger.debug("configureLogger {}", "custom");
    }

    private void configureDataBase() {
        ProductionDbOpenHelper productionDbOpenHelper = new ProductionDbOpenHelper(this, DATABASE_NAME, null);
        // Opens or creates the database through the helper and builds one DAO session over that
        // handle, which getDaoSession returns.
        mDb = productionDbOpenHelper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mDb);
        mDaoSession = daoMaster.newSession();
    }

    public void removeDataBase() {
        // Closes the open handle before deleting the database file.
        mDb.close();
        getApplicationContext().deleteDatabase(DATABASE_NAME);
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public void setForeground(boolean isForeground) {
        mIsForeground = isForeground;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public CoreService getCoreService() {
        return sCoreService;
    }

    private void configureVectorDrawable() {
    }

    private void initContactsObserver() {
    }


    public TokenKeeper getTokenKeeper() {
        return mTokenKeeper;
    }

    public Handler getApplicationHandler() {
        return mApplicationHandler;
    }

    public long getAppStartTime() {
        return mAppStartTime;
    }
}
