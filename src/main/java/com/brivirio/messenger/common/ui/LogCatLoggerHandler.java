/*
 * Forwards java.util.logging records to Android's Log. Each record is converted to an slf4android
 * record so its message can be formatted and its level mapped, and it is tagged with the logger's
 * name.
 */
package com.brivirio.messenger.common.ui;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import pl.brightinventions.slf4android.MessageValueSupplier;

public class LogCatLoggerHandler extends Handler {

    private MessageValueSupplier messageValueSupplier = new MessageValueSupplier();

    @Override
    public void publish(LogRecord logRecord) {
        pl.brightinventions.slf4android.LogRecord record = pl.brightinventions.slf4android.LogRecord.fromRecord(logRecord);

        StringBuilder str = new StringBuilder();

        messageValueSupplier.append(record, str);

        String tagName = logRecord.getLoggerName();
        Log.println(record.getLogLevel().getAndroidLevel(), tagName, str.toString());
    }

    /**
     * This handler buffers nothing, so flush and close have no work to do.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
