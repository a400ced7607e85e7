/*
 * Fetches arbitrary absolute URLs with its own OkHttp client. A HEAD request hands back the raw
 * Response, and a GET hands back the body text. Both build the URL from absoluteUrl plus optional
 * pre-encoded query parameters, then either queue the call or run it blocking, feeding the result
 * to an internal callback. There is no base URL, no tag and no main-thread handoff: queued
 * callbacks arrive on an OkHttp worker thread, and HTTP error statuses still count as success.
 */
package com.brivirio.messenger.common.server.facade.impl;

import androidx.annotation.Nullable;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.FacadeException;
import com.brivirio.messenger.utils.DebugUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;

public class CrawlerFacade {

    protected final Logger log = LoggerProvider.getLogger(getClass().getSimpleName());
    /**
     * Created per instance in the constructor and used for every request.
     */
    private OkHttpClient mClient;

    public CrawlerFacade() {
        mClient = new OkHttpClient();
        DebugUtils.fixCreate(this);
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    /**
     * An unparsable URL is reported through onError with IllegalArgumentException before any
     * request is made. The Response is passed on with its body unread, so closing it is up to the
     * callback.
     */
    public void head(String absoluteUrl,
                     Map<String, String> params,
                     boolean async,
                     final FacadeCallback<Response> facadeCallback) {
        HttpUrl parsedUrl = HttpUrl.parse(absoluteUrl);
        if (parsedUrl == null) {
            facadeCallback.onError(new IllegalArgumentException("Wrong absoluteUrl " + absoluteUrl));
            return;
        }
        HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.head();
        Request request = requestBuilder.build();

        Callback internalCallback = new Callback() {
            @Override
            public void onFailure(@Nullable Call call, IOException e) {
                log.debug("onError [{}]", e);
                e.printStackTrace();
                facadeCallback.onError(e);
            }

            @Override
            public void onResponse(@Nullable Call call, Response response) throws IOException {
                try {
                    // A throw from the caller's onSuccess is turned into onError with
                    // FacadeException, so both callbacks can fire for one request.
                    facadeCallback.onSuccess(response);
                } catch (Exception e) {
                    log.error("Error while parse response", e);
                    facadeCallback.onError(new FacadeException(e));
                }
            }
        };

        Call call = mClient.newCall(request);
        if (async) {
            call.enqueue(internalCallback);
        } else {
            // Blocks the caller; onResponse catches its own exceptions, so this catch only sees
            // failures of execute.
            try {
                internalCallback.onResponse(call, call.execute());
            } catch (IOException e) {
                log.error("Error while execute request", e);
                internalCallback.onFailure(call, e);
            }
        }
    }

    /**
     * Always queued with no query parameters, so the callback runs on an OkHttp worker thread.
     */
    public void get(String absoluteUrl, FacadeCallback<String> facadeCallback) {
        getBody(absoluteUrl, null, true, facadeCallback);
    }

    /**
     * Follows the same flow as head but with GET, and delivers the whole body read into memory as
     * a string. Any status is delivered through onSuccess; a 404 page, for example, arrives as its
     * body text.
     */
    protected void getBody(String absoluteUrl,
                           Map<String, String> params,
                           boolean async,
                           final FacadeCallback<String> facadeCallback) {
        HttpUrl parsedUrl = HttpUrl.parse(absoluteUrl);
        if (parsedUrl == null) {
            facadeCallback.onError(new IllegalArgumentException("Wrong absoluteUrl " + absoluteUrl));
            return;
        }
        HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.get();
        Request request = requestBuilder.build();

        Callback internalCallback = new Callback() {
            @Override
            public void onFailure(@Nullable Call call, IOException e) {
                log.debug("onError [{}]", e);
                e.printStackTrace();
                facadeCallback.onError(e);
            }

            @Override
            public void onResponse(@Nullable Call call, Response response) throws IOException {
                try {
                    // A failure reading the body, or a throw from onSuccess, goes to onError
                    // wrapped in FacadeException.
                    facadeCallback.onSuccess(response.body().string());
                } catch (Exception e) {
                    log.error("Error while parse response", e);
                    facadeCallback.onError(new FacadeException(e));
                }
            }
        };

        Call call = mClient.newCall(request);
        if (async) {
            call.enqueue(internalCallback);
        } else {
            try {
                internalCallback.onResponse(call, call.execute());
            } catch (IOException e) {
                log.error("Error while execute request", e);
                internalCallback.onFailure(call, e);
            }
        }
    }

}
