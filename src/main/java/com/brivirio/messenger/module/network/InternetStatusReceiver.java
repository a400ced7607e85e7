/*
 * Reacts to connectivity-change broadcasts by steering the app's core connection manager. When an
 * active, connected network is reported, it asks the manager to reconnect if needed, but only once
 * more than five seconds have passed since the application started. When there is no active
 * connected network, it forces a disconnect. Any exception in this path is caught and logged, so
 * the receiver never throws back to the system.
 */
package com.brivirio.messenger.module.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class InternetStatusReceiver extends BroadcastReceiver {

    protected final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());
    /**
     * Only included in log lines. It defaults to false when the no-argument constructor is used.
     */
    private boolean mFromApp;

    public InternetStatusReceiver() {}
    public InternetStatusReceiver(boolean fromApp) {
        mFromApp = fromApp;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            BriviRioApplication application = BriviRioApplication.getInstance();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Uses the application's start time. For example, 3000 ms after start the value is
                // 3000, which is not above 5000, so only the delta is logged and no reconnect is
                // requested.
                long time = System.currentTimeMillis() - application.getAppStartTime();
                if (time > TimeUnit.SECONDS.toMillis(5)) {
                    logger.debug("activeNetwork = true, fromApp {}", mFromApp);
                    application.getCoreService().getConnectionManager().tryReconnectIfNeed("InternetStatusReceiver");
                } else {
                    logger.debug("app started delta {}", time);
                }
            } else {
                logger.debug("activeNetwork = false, fromApp {}", mFromApp);
                // Reached both when no network is active and when the active one is not connected.
                application.getCoreService().getConnectionManager().forceDisconnect(true);
            }
        } catch (Exception e) {
            logger.error("Error while try connect", e);
        }
    }
}
