/*
 * Implements every EasyVideoCallback method so that it only logs which player event fired and
 * changes no player state. Each callback checks the LOG_ENABLED constant, then writes the event
 * name at debug level with a "contVideo" prefix. onError instead logs at error level with the
 * exception attached. The logger comes from LoggerProvider for getClass(), so a subclass logs
 * under its own class name.
 */
package com.brivirio.messenger.module.chat.adapter;

import android.net.Uri;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.brivirio.messenger.LoggerProvider;

import org.slf4j.Logger;

public class EasyVideoCallbackAdapter implements EasyVideoCallback {
    private Logger logger;

    /**
     * Compile-time switch read by every callback; setting it to false silences all of them,
     * onError included.
     */
    private static final boolean LOG_ENABLED = true;

    public EasyVideoCallbackAdapter() {
        logger = LoggerProvider.getLogger(getClass());
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
        if (LOG_ENABLED)
            log("onStarted");
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
        if (LOG_ENABLED)
            log("onPaused");
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
        if (LOG_ENABLED)
            log("onPreparing");
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        if (LOG_ENABLED)
            log("onPrepared");
    }

    /**
     * The buffering percent is not logged, only the event name.
     */
    @Override
    public void onBuffering(int percent) {
        if (LOG_ENABLED)
            log("onBuffering");
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        if (LOG_ENABLED)
            logger.error("onError", e);
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        if (LOG_ENABLED)
            log("onCompletion");
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
        if (LOG_ENABLED)
            log("onRetry");
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {
        if (LOG_ENABLED)
            log("onSubmit");
    }

    @Override
    public void onClickVideoFrame(EasyVideoPlayer player) {
        if (LOG_ENABLED)
            log("onClickVideoFrame");
    }

    /**
     * All events except onError go through here, so they share the "contVideo " prefix and the
     * debug level.
     */
    private void log(String message) {
        logger.debug("contVideo " + message);
    }
}
