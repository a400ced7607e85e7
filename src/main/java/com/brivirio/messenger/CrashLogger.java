/*
 * Puts a logging step in front of whatever default uncaught-exception handler the process already
 * has. install() reads the current default handler once, wraps it, and sets the wrapper as the new
 * default, so each crash is logged first and then passed on unchanged to the earlier handler.
 */
package com.brivirio.messenger;

import android.app.Application;

import org.slf4j.Logger;

/**
 * Writes every uncaught exception to the app log before the previous default handler (normally
 * the one that ends the process) runs.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = LoggerProvider.getLogger(CrashLogger.class);

    private static boolean sInstalled;

    private final Thread.UncaughtExceptionHandler mPrevious;

    private CrashLogger(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Installs the handler once per process; later calls do nothing.
     */
    public static synchronized void install(Application application) {
        // sInstalled is read and written only inside this synchronized method, so two racing calls
        // cannot wrap the handler twice and log every crash twice.
        if (sInstalled) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(Thread.getDefaultUncaughtExceptionHandler()));
        sInstalled = true;
        logger.debug("installed for {}", application.getPackageName());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            logger.error("Uncaught exception in thread " + thread.getName(), throwable);
        } catch (Throwable ignored) {
            // Logging must never hide the original crash.
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
