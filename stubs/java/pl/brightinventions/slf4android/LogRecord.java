// Stand-in for the library pl.brightinventions.slf4android (not served by any registry here),
// written from the callers in this tree: only the members they use.
package pl.brightinventions.slf4android;

import java.util.logging.Level;

/**
 * A java.util.logging record that also knows its {@link LogLevel}.
 */
public class LogRecord extends java.util.logging.LogRecord {

    private final LogLevel mLogLevel;

    public LogRecord(Level level, String message) {
        super(level, message);
        mLogLevel = LogLevel.valueOf(level);
    }

    /**
     * Copies message, parameters, logger, source, thread, time and throwable of the record.
     */
    public static LogRecord fromRecord(java.util.logging.LogRecord record) {
        if (record instanceof LogRecord) {
            return (LogRecord) record;
        }
        LogRecord copy = new LogRecord(record.getLevel(), record.getMessage());
        copy.setLoggerName(record.getLoggerName());
        copy.setParameters(record.getParameters());
        copy.setThrown(record.getThrown());
        copy.setMillis(record.getMillis());
        copy.setSequenceNumber(record.getSequenceNumber());
        copy.setSourceClassName(record.getSourceClassName());
        copy.setSourceMethodName(record.getSourceMethodName());
        copy.setThreadID(record.getThreadID());
        copy.setResourceBundle(record.getResourceBundle());
        copy.setResourceBundleName(record.getResourceBundleName());
        return copy;
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }
}
