/*
 * Turns slf4j calls into java.util.logging records and sends them all through one shared handler.
 * getLogger caches one JulLogger per name. Each JulLogger's constructor attaches the shared
 * SafeLogcatHandler to the JUL logger of the same name and detaches that logger from its parent
 * handlers. A call such as debug("x {}", v) formats the text only when the level is loggable,
 * builds a LogRecord and hands it to JUL, which passes it to the handler. The handler tries Logcat
 * first; after its first failure it prints only warnings and errors to standard error for the rest
 * of the process.
 */
package com.brivirio.messenger;

import com.brivirio.messenger.common.ui.LogCatLoggerHandler;

import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Hands out the app's slf4j loggers. Each one writes through a java.util.logging logger of the
 * same name to Logcat (via {@link LogCatLoggerHandler}, so the in-app log viewer sees it), with
 * every level enabled. Where Logcat is not available, as on a plain JVM, records of level warn
 * and above go to standard error instead.
 */
public final class LoggerProvider {

    /**
     * Keyed by logger name; the JulLogger stored here is the one every later getLogger call for
     * that name returns.
     */
    private static final ConcurrentMap<String, Logger> sLoggers = new ConcurrentHashMap<>();

    /**
     * One handler for every logger, so the choice between Logcat and standard error is made once
     * per process, not per logger; it is built during class initialisation, before any getLogger
     * call can run.
     */
    private static final Handler sHandler = new SafeLogcatHandler();

    private LoggerProvider() {
    }

    public static Logger getLogger(String name) {
        // Lock-free fast path. If two threads make the first call for a name at once, both may
        // build a JulLogger, but putIfAbsent keeps only the first; the other is dropped and both
        // callers get the stored one.
        Logger logger = sLoggers.get(name);
        if (logger == null) {
            Logger created = new JulLogger(name);
            logger = sLoggers.putIfAbsent(name, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }

    /**
     * Named after the class's simple name, which is also the Logcat tag.
     */
    public static Logger getLogger(Class<?> clazz) {
        // Classes with the same simple name in different packages get the same name and therefore
        // share one logger.
        return getLogger(clazz.getSimpleName());
    }

    /**
     * Sends records to Logcat. The first failure (no Android runtime) switches it to printing
     * warnings and errors on standard error.
     */
    private static final class SafeLogcatHandler extends Handler {

        private final SimpleFormatter mFallbackFormatter = new SimpleFormatter();
        private Handler mLogcat;
        /**
         * Starts true only if LogCatLoggerHandler could be constructed, and only ever changes from
         * true to false; volatile so a switch made on one thread is seen by records logged on
         * other threads.
         */
        private volatile boolean mLogcatAvailable;

        SafeLogcatHandler() {
            try {
                mLogcat = new LogCatLoggerHandler();
                mLogcatAvailable = true;
            } catch (Throwable t) {
                mLogcatAvailable = false;
            }
        }

        @Override
        public void publish(LogRecord record) {
            if (mLogcatAvailable) {
                try {
                    mLogcat.publish(record);
                    return;
                } catch (Throwable t) {
                    // Any failure, not only a missing runtime, turns Logcat off for every logger
                    // until the process ends; the record that failed then falls through to the
                    // check below.
                    mLogcatAvailable = false;
                }
            }
            // In fallback, a warn or error record is printed and info, debug and trace records are
            // dropped, because their JUL levels rank below WARNING.
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                System.err.print(mFallbackFormatter.format(record));
            }
        }

        @Override
        public void flush() {
            System.err.flush();
        }

        @Override
        public void close() {
        }
    }

    /**
     * slf4j front of a java.util.logging logger: trace is FINEST, debug FINE, info INFO, warn
     * WARNING and error SEVERE. Messages are formatted with slf4j's {} placeholders; a trailing
     * Throwable argument becomes the record's exception.
     */
    private static final class JulLogger extends MarkerIgnoringBase {

        private static final long serialVersionUID = 1L;

        private final transient java.util.logging.Logger mLogger;

        JulLogger(String name) {
            // name is the field inherited from the slf4j base class; it is what getName() returns.
            this.name = name;
            mLogger = java.util.logging.Logger.getLogger(name);
            // With ALL, every level is loggable, so the isXxxEnabled methods and the guards below
            // pass for every level unless something else changes this logger's level.
            mLogger.setLevel(Level.ALL);
            // Keeps records from also reaching the parent loggers' handlers, so each record is
            // published once, by sHandler.
            mLogger.setUseParentHandlers(false);
            // JUL returns the same logger for the same name, so a second JulLogger for a name
            // (such as the dropped one in a getLogger race) finds sHandler already attached and
            // does not add it again, which would print each record twice.
            boolean hasHandler = false;
            for (Handler handler : mLogger.getHandlers()) {
                if (handler == sHandler) {
                    hasHandler = true;
                }
            }
            if (!hasHandler) {
                mLogger.addHandler(sHandler);
            }
        }

        private void log(Level level, String message, Throwable t) {
            if (!mLogger.isLoggable(level)) {
                return;
            }
            LogRecord record = new LogRecord(level, message);
            record.setLoggerName(name);
            // Setting the source class and method by hand stops JUL from walking the stack to find
            // the caller; the logger name is reported as the source class.
            record.setSourceClassName(name);
            record.setSourceMethodName(null);
            record.setThrown(t);
            mLogger.log(record);
        }

        private void logFormatted(Level level, FormattingTuple tuple) {
            log(level, tuple.getMessage(), tuple.getThrowable());
        }

        /**
         * The level is checked before MessageFormatter runs, so a disabled level never pays for
         * building the message string.
         */
        private void format1(Level level, String format, Object arg) {
            if (mLogger.isLoggable(level)) {
                logFormatted(level, MessageFormatter.format(format, arg));
            }
        }

        /**
         * Example: warn("send failed for {}", id, e) with id 42 comes here and logs "send failed
         * for 42", with e as the record's exception.
         */
        private void format2(Level level, String format, Object arg1, Object arg2) {
            if (mLogger.isLoggable(level)) {
                logFormatted(level, MessageFormatter.format(format, arg1, arg2));
            }
        }

        private void formatN(Level level, String format, Object... args) {
            if (mLogger.isLoggable(level)) {
                logFormatted(level, MessageFormatter.arrayFormat(format, args));
            }
        }

        // trace

        @Override
        public boolean isTraceEnabled() {
            return mLogger.isLoggable(Level.FINEST);
        }

        @Override
        public void trace(String msg) {
            // Messages without arguments are logged exactly as given, with no placeholder
            // processing: trace("a {} b") records the text "a {} b".
            log(Level.FINEST, msg, null);
        }

        @Override
        public void trace(String format, Object arg) {
            format1(Level.FINEST, format, arg);
        }

        @Override
        public void trace(String format, Object arg1, Object arg2) {
            format2(Level.FINEST, format, arg1, arg2);
        }

        @Override
        public void trace(String format, Object... arguments) {
            formatN(Level.FINEST, format, arguments);
        }

        @Override
        public void trace(String msg, Throwable t) {
            log(Level.FINEST, msg, t);
        }

        // debug

        @Override
        public boolean isDebugEnabled() {
            return mLogger.isLoggable(Level.FINE);
        }

        @Override
        public void debug(String msg) {
            log(Level.FINE, msg, null);
        }

        @Override
        public void debug(String format, Object arg) {
            format1(Level.FINE, format, arg);
        }

        @Override
        public void debug(String format, Object arg1, Object arg2) {
            format2(Level.FINE, format, arg1, arg2);
        }

        @Override
        public void debug(String format, Object... arguments) {
            formatN(Level.FINE, format, arguments);
        }

        @Override
        public void debug(String msg, Throwable t) {
            log(Level.FINE, msg, t);
        }

        // info

        @Override
        public boolean isInfoEnabled() {
            return mLogger.isLoggable(Level.INFO);
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object arg) {
            format1(Level.INFO, format, arg);
        }

        @Override
        public void info(String format, Object arg1, Object arg2) {
            format2(Level.INFO, format, arg1, arg2);
        }

        @Override
        public void info(String format, Object... arguments) {
            formatN(Level.INFO, format, arguments);
        }

        @Override
        public void info(String msg, Throwable t) {
            log(Level.INFO, msg, t);
        }

        // warn

        @Override
        public boolean isWarnEnabled() {
            return mLogger.isLoggable(Level.WARNING);
        }

        @Override
        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String format, Object arg) {
            format1(Level.WARNING, format, arg);
        }

        @Override
        public void warn(String format, Object arg1, Object arg2) {
            format2(Level.WARNING, format, arg1, arg2);
        }

        @Override
        public void warn(String format, Object... arguments) {
            formatN(Level.WARNING, format, arguments);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        // error

        @Override
        public boolean isErrorEnabled() {
            return mLogger.isLoggable(Level.SEVERE);
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String format, Object arg) {
            format1(Level.SEVERE, format, arg);
        }

        @Override
        public void error(String format, Object arg1, Object arg2) {
            format2(Level.SEVERE, format, arg1, arg2);
        }

        @Override
        public void error(String format, Object... arguments) {
            formatN(Level.SEVERE, format, arguments);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }
    }
}
