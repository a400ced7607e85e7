/*
 * Base for message interceptors. It supplies a logger named after the concrete subclass and
 * fixTime, which logs the whole seconds elapsed since a start time (2500 ms logs as 2).
 */
package com.brivirio.messenger.core.manager.message;

import com.brivirio.messenger.LoggerProvider;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class BaseMessageInterceptor implements MessageInterceptor {

    protected final Logger logger;

    public BaseMessageInterceptor() {
        this.logger = LoggerProvider.getLogger(getClass().getSimpleName());
    }

    protected void fixTime(long startTime, String msg) {
        long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime);
        logger.debug("{} {} second(s) ", msg, time);
    }


}
