// Stand-in for the library pl.brightinventions.slf4android (not served by any registry here),
// written from the callers in this tree: only the members they use.
package pl.brightinventions.slf4android;

import android.util.Log;

import java.util.logging.Level;

/**
 * The SLF4J levels with their java.util.logging and Logcat counterparts.
 */
public enum LogLevel {
    TRACE(Level.FINEST, Log.VERBOSE),
    DEBUG(Level.FINE, Log.DEBUG),
    INFO(Level.INFO, Log.INFO),
    WARNING(Level.WARNING, Log.WARN),
    ERROR(Level.SEVERE, Log.ERROR);

    private final Level mLevel;
    private final int mAndroidLevel;

    LogLevel(Level level, int androidLevel) {
        mLevel = level;
        mAndroidLevel = androidLevel;
    }

    public int getAndroidLevel() {
        return mAndroidLevel;
    }

    /**
     * The highest level whose java.util.logging value does not exceed the given one: FINER and
     * FINEST give TRACE, FINE and CONFIG give DEBUG.
     */
    static LogLevel valueOf(Level level) {
        int value = level.intValue();
        LogLevel result = TRACE;
        for (LogLevel logLevel : values()) {
            if (logLevel.mLevel.intValue() <= value) {
                result = logLevel;
            }
        }
        return result;
    }
}
