/*
 * Formats objects into one diagnostic line and logs it as a warning with a stack trace;
 * logDebugInfo builds its text with prepareDebugInfo.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.LoggerProvider;

import org.slf4j.Logger;

/**
 * Builds and logs diagnostic lines for states that should not happen.
 */
public class LogUtils {

    private static final Logger logger = LoggerProvider.getLogger(LogUtils.class);

    private LogUtils() {
    }

    /**
     * The prefix followed by each object as "ClassName{toString}", separated by "; ". Null objects
     * print as "null". Example: prepareDebugInfo("save", message) gives
     * "save Message{...}".
     */
    public static String prepareDebugInfo(String prefix, Object... objects) {
        // A null prefix starts the line empty. The first object is preceded by a space only when
        // there is a prefix; later ones get "; ". Example: a null prefix with objects "x" and null
        // gives "String{x}; null".
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                Object object = objects[i];
                if (sb.length() > 0) {
                    sb.append(i == 0 ? " " : "; ");
                }
                if (object == null) {
                    sb.append("null");
                } else {
                    sb.append(object.getClass().getSimpleName()).append('{').append(object).append('}');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Logs prepareDebugInfo(prefix, objects) as a warning together with the caller's stack trace,
     * so the log shows where the unexpected state was met.
     */
    public static void logDebugInfo(String prefix, Object... objects) {
        // The Throwable is created only to carry the stack trace and is never thrown.
        logger.warn(prepareDebugInfo(prefix, objects), new Throwable("debug info call site"));
    }
}
