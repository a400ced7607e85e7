package org.jivesoftware.smack;

import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.Async;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reconnects a connection that was closed on error, after a fixed delay, for as long as automatic
 * reconnection stays enabled. Unlike Smack's own ReconnectionManager it only knows the fixed delay
 * policy, and it can be switched off while the app connects by hand and on again afterwards
 * without losing the delay settings. Switched off, it still reconnects a drop that comes after
 * the app's own login (while the app waits for the answers of its first requests): the stream
 * is resumed, and with it the answers that the drop cut off.
 * <p>
 * It lives in Smack's package because it tells the connection's listeners about its progress
 * (reconnectingIn, reconnectionFailed), as the stock manager does; a successful reconnection is
 * reported by the connection itself (reconnectionSuccessful) when it logs in again.
 */
public class CustomReconnectionManager {

    private static final Logger LOGGER = Logger.getLogger(CustomReconnectionManager.class.getName());

    private static final Map<AbstractXMPPConnection, CustomReconnectionManager> INSTANCES = new WeakHashMap<>();

    private static boolean sEnabledPerDefault = false;

    /**
     * Seconds to wait before each attempt.
     */
    private static int sDefaultFixedDelay = 15;

    private final WeakReference<AbstractXMPPConnection> mWeakRefConnection;

    private volatile int mFixedDelay = sDefaultFixedDelay;

    private boolean mAutomaticReconnectEnabled = false;

    /**
     * Set when the connection was closed on purpose; cleared on login and on an error close.
     */
    private volatile boolean mDone = false;

    /**
     * Set when the connection logged in after the manager was switched off.
     */
    private volatile boolean mLoggedInWhileOff = false;

    private Thread mReconnectionThread;

    private final Runnable mReconnectionRunnable = new Runnable() {
        @Override
        public void run() {
            final AbstractXMPPConnection connection = mWeakRefConnection.get();
            if (connection == null) {
                return;
            }
            while (isReconnectionPossible(connection)) {
                int remainingSeconds = mFixedDelay;
                while (isReconnectionPossible(connection) && remainingSeconds > 0) {
                    try {
                        Thread.sleep(1000);
                        remainingSeconds--;
                        for (ConnectionListener listener : connection.connectionListeners) {
                            listener.reconnectingIn(remainingSeconds);
                        }
                    } catch (InterruptedException e) {
                        LOGGER.log(Level.FINE, "Reconnection thread interrupted", e);
                        return;
                    }
                }

                // The delay may have ended because reconnection was switched off meanwhile.
                if (!isReconnectionPossible(connection)) {
                    return;
                }

                for (ConnectionListener listener : connection.connectionListeners) {
                    listener.reconnectingIn(0);
                }

                try {
                    connection.connect();
                } catch (Exception e) {
                    for (ConnectionListener listener : connection.connectionListeners) {
                        listener.reconnectionFailed(e);
                    }
                }
            }
        }
    };

    private final ConnectionListener mConnectionListener = new AbstractConnectionListener() {

        @Override
        public void connectionClosed() {
            mDone = true;
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            mDone = false;
            mLoggedInWhileOff = true;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            mDone = false;
            if (!isAutomaticReconnectEnabled() && !mLoggedInWhileOff) {
                return;
            }
            // Another client took over this resource: reconnecting would only kick it out again.
            if (e instanceof StreamErrorException) {
                StreamError error = ((StreamErrorException) e).getStreamError();
                if (error != null && StreamError.Condition.conflict == error.getCondition()) {
                    return;
                }
            }
            reconnect();
        }
    };

    private CustomReconnectionManager(AbstractXMPPConnection connection) {
        mWeakRefConnection = new WeakReference<>(connection);
        connection.addConnectionListener(mConnectionListener);
        if (getEnabledPerDefault()) {
            enableAutomaticReconnection();
        }
    }

    /**
     * Returns the manager of this connection, creating it on the first call. A new manager is
     * enabled if {@link #setEnabledPerDefault(boolean)} was set to true before.
     */
    public static synchronized CustomReconnectionManager getInstanceFor(AbstractXMPPConnection connection) {
        CustomReconnectionManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new CustomReconnectionManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /**
     * Whether managers created from now on start enabled.
     */
    public static void setEnabledPerDefault(boolean enabled) {
        sEnabledPerDefault = enabled;
    }

    public static boolean getEnabledPerDefault() {
        return sEnabledPerDefault;
    }

    /**
     * Delay in seconds before each attempt, for managers created from now on.
     */
    public static void setDefaultFixedDelay(int fixedDelay) {
        sDefaultFixedDelay = fixedDelay;
    }

    /**
     * Delay in seconds before each attempt of this manager.
     */
    public void setFixedDelay(int fixedDelay) {
        mFixedDelay = fixedDelay;
    }

    /**
     * Reconnects every error close from now on. Does nothing if already enabled.
     */
    public synchronized void enableAutomaticReconnection() {
        if (mAutomaticReconnectEnabled) {
            return;
        }
        XMPPConnection connection = mWeakRefConnection.get();
        if (connection == null) {
            throw new IllegalStateException("Connection instance no longer available");
        }
        mAutomaticReconnectEnabled = true;
    }

    /**
     * Reconnects no error close until the connection has logged in again. A reconnection already
     * waiting gives up before its next attempt.
     */
    public synchronized void disableAutomaticReconnection() {
        if (!mAutomaticReconnectEnabled) {
            return;
        }
        XMPPConnection connection = mWeakRefConnection.get();
        if (connection == null) {
            throw new IllegalStateException("Connection instance no longer available");
        }
        mLoggedInWhileOff = false;
        mAutomaticReconnectEnabled = false;
    }

    public synchronized boolean isAutomaticReconnectEnabled() {
        return mAutomaticReconnectEnabled;
    }

    private boolean isReconnectionPossible(XMPPConnection connection) {
        return !mDone && !connection.isConnected() && (isAutomaticReconnectEnabled() || mLoggedInWhileOff);
    }

    /**
     * Starts the reconnection thread unless one is already running.
     */
    private synchronized void reconnect() {
        AbstractXMPPConnection connection = mWeakRefConnection.get();
        if (connection == null) {
            LOGGER.fine("Connection is null, will not reconnect");
            return;
        }
        if (mReconnectionThread != null && mReconnectionThread.isAlive()) {
            return;
        }
        mReconnectionThread = Async.go(mReconnectionRunnable,
                "Custom Reconnection Manager (" + connection.getConnectionCounter() + ')');
    }
}
