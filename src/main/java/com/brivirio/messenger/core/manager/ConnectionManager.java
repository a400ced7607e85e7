/*
 * Keeps the XMPP connection open or closed based on stored credentials, whether the app is in the
 * foreground, and periodic timer ticks. Connect requests come from app start, pushes, ping
 * failures and connection errors. They all end in forceConnect, queued on the core service's
 * connection thread, which reads the stored login and password before calling the client. Timer
 * ticks are counted, and every 60 ticks tryDisconnect decides whether to close the connection.
 * Disconnects run on a private single-thread executor. allManagersCreated must run first, since it
 * looks up the sibling managers and registers the ping listener.
 */
package com.brivirio.messenger.core.manager;

import android.os.Handler;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.utils.CommonUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionManager extends BaseManager implements PingFailedListener {

    /**
     * Milliseconds to wait after the application loads before the first connect attempt.
     */
    private static final int CONNECT_AFTER_APP_LOADED = 3000;

    /**
     * Number of onTimerWithDivider calls counted between two disconnect checks.
     */
    private static final int SEC_DELAY_TO_TRY_DISCONNECT = 60;

    private static final int UI_RECONNECT_DELAY_MS = 5000;
    /**
     * A single thread runs disconnect work in submission order, off the caller's thread.
     */
    private final ExecutorService mDisconnectExecutorService = Executors.newSingleThreadExecutor();

    private ActivityManager mActivityManager;
    private MessageManager mMessageManager;
    private UpdateManager mUpdateManager;

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so this object
     * must be created on a thread that has one.
     */
    private Handler mUiHandler = new Handler();

    /**
     * Written by timer ticks and by resetDisconnectTimer; volatile makes a reset visible to the
     * timer's thread.
     */
    private volatile int mTimerTickCount;
    /**
     * Consumed by the delayed runnable in onApplicationLoaded, which clears it, so a push cancels
     * only one pending startup connect.
     */
    private boolean mWakenByPush;

    public ConnectionManager(CoreService coreService) {
        super(coreService);
    }

    /**
     * Posted by onConnectionError while the app is in the foreground.
     */
    private Runnable mTryReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("run mTryReconnectRunnable");
            tryReconnectIfNeed("mTryReconnectRunnable");
        }
    };

    /**
     * Fills the manager fields used by the connect and disconnect paths, so it must run before any
     * of them.
     */
    @Override
    public void allManagersCreated() {
        mMessageManager = mCoreService.getMessageManager();
        mActivityManager = mCoreService.getActivityManager();
        mUpdateManager = mCoreService.getUpdateManager();

        //ping listener for keep alive
        mCoreService.getXmppClient().getPingManager().registerPingFailedListener(this);
    }

    @Override
    public void onApplicationLoaded() {
        if (isHasLoginPassword()) {
            logger.debug("onApplicationLoad() has login and password");
            // Runs 3000 ms later; if setWakenByPush(true) was called in between, this connect is
            // skipped and the flag is reset.
            mCoreService.getBriviRioApplication().getApplicationHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWakenByPush) {
                        mWakenByPush = false;
                        logger.debug("skipping tryConnect from onApplicationLoaded because push");
                    } else
                        tryConnect("onApplicationLoaded");
                }
            }, CONNECT_AFTER_APP_LOADED);
        } else {
            logger.debug("onApplicationLoad() not login and password");
        }
    }

    @Override
    public void onConnection() {
        logger.debug("Connection");
    }

    @Override
    public void onConnected() {
        logger.debug("Connected " + mXmppClient.isConnected());
        // Starts the core service timer; disconnect stops it again before closing the connection.
        mCoreService.startTimer();
    }

    @Override
    public void onConnectionError(Exception e) {
        logger.error("ConnectionError ", e);
        if (BriviRioApplication.getInstance().isForeground()) {
            // Removing before posting leaves at most one pending retry, 5 s after the latest
            // foreground error.
            mUiHandler.removeCallbacks(mTryReconnectRunnable);
            mUiHandler.postDelayed(mTryReconnectRunnable, UI_RECONNECT_DELAY_MS);
        } else {
            // In the background only two errors schedule a reconnect job: a SmackException whose
            // message contains END_DOCUMENT, and an XmlPullParserException. Any other error gets
            // no retry here.
            if (e instanceof SmackException) {
                boolean messageBool = e.getMessage() != null && e.getMessage().contains("END_DOCUMENT");
                logger.error("onConnectionError message {}, {}", messageBool, e.getMessage());
                if (messageBool) {
                    mCoreService.getJobDispatcher().scheduleReconnectJob();
                }
            } else if (e instanceof XmlPullParserException) {
                mCoreService.getJobDispatcher().scheduleReconnectJob();
            }

        }
    }

    /**
     * The login comes from the "my_hash" setting, defaulting to an empty string; both values must
     * be non-empty, the same test forceConnect applies.
     */
    public boolean isHasLoginPassword() {
        String login = mSettingsHelperPref.getSetting("my_hash", "");
        String password = mCoreService.getTokenKeeper().getPassword();
        return !login.isEmpty() && !password.isEmpty();
    }

    @Override
    public void pingFailed() {
        logger.debug("Ping Failed");
        tryReconnectIfNeed("pingFailed");
    }

    @Override
    public void onTimerWithDivider() {
        mTimerTickCount++;
        // Example: on the 60th call the count returns to 0 and a disconnect check is queued at MAX
        // priority, so checks repeat every 60 ticks.
        if (mTimerTickCount >= SEC_DELAY_TO_TRY_DISCONNECT) {
            mTimerTickCount = 0;
            mCoreService.runOnConnectionThread(new LogRunnable() {

                @Override
                public void run() {
                    tryDisconnect();
                }

                @Override
                public String getLogString() {
                    return "ConnectionManager:onTimerWithDivider tryDisconnect";
                }
            }, JobPriority.MAX);
        }
    }

    public void setWakenByPush(boolean v) {
        mWakenByPush = v;
    }

    public boolean isConnected() {
        return mXmppClient.isConnected();
    }

    /**
     * Besides returning the state, shows the need-internet message when disconnected.
     */
    public boolean isConnectedOrShowNeedInternet() {
        boolean isConnected = isConnected();
        if (!isConnected) {
            CommonUtil.showNeedInternet(getContext());
        }
        return isConnected;
    }

    /**
     * Schedules a connection attempt on the connection thread.
     *
     * @param reason connect reason which will be logged
     */
    public void tryReconnectIfNeed(String reason) {
        tryConnect("tryReconnectIfNeed+" + reason);
    }

    /**
     * fixSomeActivity runs on the calling thread; the connect itself is queued at HIGHEST
     * priority. A ping failure yields the reason "tryConnect+tryReconnectIfNeed+pingFailed".
     */
    public void tryConnect(String reason) {
        mActivityManager.fixSomeActivity("tryConnect");
        mCoreService.runOnConnectionThread(new LogRunnable() {

            @Override
            public void run() {
                forceConnect("tryConnect+" + reason, true);
            }

            @Override
            public String getLogString() {
                return "tryConnect()";
            }
        }, JobPriority.HIGHEST);
    }

    /**
     * When already connected, offline messages are fetched only if the app is in the background or
     * the online status is false; otherwise nothing happens. When disconnected, a connect is
     * queued as in tryConnect.
     */
    public void tryConnectFromPush() {
        boolean myStatus = mActivityManager.getOnlineStatus();
        boolean isConnected = mXmppClient.isConnected();
        boolean isForeground = mCoreService.getBriviRioApplication().isForeground();
        mActivityManager.fixSomeActivity("tryConnectFromPush");
        logger.debug("Try connect from push, foreground {}, connected {}, myStatus {}", isForeground, isConnected, myStatus);
        if (isConnected) {
            if (!isForeground || !myStatus) {
                logger.debug("Try connect from push - connected, fetch offline message");
                logger.debug("fetchOfflineMessagesCall: tryConnectFromPush in connection manager");
                mXmppClient.fetchOfflineMessages("ConnectionManager.tryConnectFromPush");
            }
        } else {
            mCoreService.runOnConnectionThread(new LogRunnable() {

                @Override
                public void run() {
                    forceConnect("tryConnectFromPush", true);
                }

                @Override
                public String getLogString() {
                    return "tryConnect()";
                }
            }, JobPriority.HIGHEST);
        }
    }

    /**
     * Both callers here pass unstable as true, and it is handed to the client unchanged. The user
     * hash update runs before the credential check, even when no connect follows.
     */
    public void forceConnect(String reason, boolean unstable) {
        //updateUserHashUpdate before connect
        mUpdateManager.updateUserHashUpdate();
        logger.debug("Try connect, reason {}", reason);

        mActivityManager.fixSomeActivity("forceConnect");
        String login = mSettingsHelperPref.getSetting("my_hash", "");
        String password = mCoreService.getTokenKeeper().getPassword();
        if (!login.isEmpty() && !password.isEmpty()) {
            mXmppClient.connect(login, password, unstable);
        } else {
            logger.debug("connect() not login and password");
        }
    }

    private void tryDisconnect() {
        boolean isConnected = isConnected();
        boolean hasOfflineMessages = mMessageManager.hasOfflineMessage();
        boolean isForeground = BriviRioApplication.getInstance().isForeground();

        // Example: connected, in the background, and with no offline messages gives YES. Any
        // offline message or foreground state keeps the connection open.
        boolean needDisconnect = !hasOfflineMessages && !isForeground && isConnected;
        logger.debug("Try disconnect {} with hasOffline {} and is application in foreground {} is connected {}", needDisconnect ? "YES" : "NO", hasOfflineMessages ? "YES" : "NO", isForeground ? "YES" : "NO", isConnected ? "YES" : "NO");

        if (needDisconnect) {
            disconnect(false, true);
        } else {
            // While the connection is kept for pending offline messages, those messages are
            // processed now.
            if (hasOfflineMessages && isConnected) {
                mMessageManager.processOfflineMessage(false);
            }
        }

    }

    private void disconnect(final boolean error, final boolean needCheckOfflineMessages) {
        mDisconnectExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                logger.debug("fetchOfflineMessagesCall: disconnect in connection manager");
                // A true result from fetchOfflineMessages abandons this disconnect, so the timer
                // keeps running and a later check tries again. forceDisconnect passes false and
                // skips this step.
                if (needCheckOfflineMessages && mXmppClient.fetchOfflineMessages("ConnectionManager.disconnect")) {
                    return;
                }

                // The timer stops before the client disconnects, so no disconnect check is queued
                // against a closing connection.
                mCoreService.stopTimer();

                logger.debug("before disconnect");
                mXmppClient.disconnect(error);
                logger.debug("after disconnect");
            }
        });
    }

    /**
     * Restarts the count, so the next disconnect check is a full 60 ticks away.
     */
    public void resetDisconnectTimer() {
        mTimerTickCount = 0;
    }

    public boolean pingServer() {
        return mXmppClient.pingServer();
    }

    public void forceDisconnect(boolean error) {
        logger.debug("Force disconnect");
        // Skips the offline-message check and always reaches the client's disconnect, passing the
        // error flag through.
        disconnect(error, false);
    }
}
