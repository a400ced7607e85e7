/*
 * Cancels OkHttp calls by request tag, going through the client's queued calls first and then its
 * running calls.
 */
package com.brivirio.messenger.utils;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * OkHttp helpers.
 */
public class OkHttpUtils {

    private OkHttpUtils() {
    }

    /**
     * Cancels every queued and running call of the client whose request tag equals tag. Calls
     * started after this returns are not affected.
     */
    public static void cancelCallWithTag(OkHttpClient client, Object tag) {
        // A null client or tag does nothing.
        if (client == null || tag == null) {
            return;
        }
        for (Call call : client.dispatcher().queuedCalls()) {
            // Tags are compared with equals, so an equal tag object matches as well as the same
            // instance.
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
