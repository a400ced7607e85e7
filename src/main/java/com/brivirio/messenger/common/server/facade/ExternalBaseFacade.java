/*
 * Sends HTTP requests through OkHttp relative to a base URL and reports each outcome through a
 * FacadeCallback. Each apiX method builds a Request with a query string, a JSON body or a form
 * body, tags it with the runtime class name and passes it to doRequest. doRequest runs the request
 * queued or blocking, and parseSuccessResult turns the body into the response type with the shared
 * Moshi mapper. FacadeCallbackDelegate can move delivery onto the Android main thread, and the tag
 * lets cancel() target this facade's calls. Only the url constructor sets the base URL and creates
 * the client, so requests need an instance built with it.
 */
package com.brivirio.messenger.common.server.facade;

import android.os.Handler;
import android.os.Looper;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.OkHttpUtils;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.util.StringUtils;
import org.slf4j.Logger;

public class ExternalBaseFacade {
    /**
     * Content type given to the JSON bodies that apiPost writes.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Logger log = LoggerProvider.getLogger(getClass().getSimpleName());
    /**
     * Prefix that getAbsoluteUrl joins on verbatim; it stays null when the no-argument constructor
     * is used alone.
     */
    private String mBaseUrl;
    /**
     * Client behind every call and both cancel methods; only the url constructor creates it.
     */
    private OkHttpClient mClient;
    /**
     * Mapper shared by apiPost, which writes request JSON, and parseSuccessResult, which reads
     * response JSON.
     */
    private Moshi mMoshi = MapperProvider.getMapper();

    public ExternalBaseFacade() {
        super();
        // Paired with fixDestroy in finalize, so DebugUtils is given this instance at creation and
        // again at finalization.
        DebugUtils.fixCreate(this);
    }

    public ExternalBaseFacade(String url) {
        // Chains to the no-argument constructor so the DebugUtils call runs for this path too.
        this();
        mBaseUrl = url;
        mClient = new OkHttpClient();
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    /**
     * Cancellation is submitted to the client's dispatcher executor, so this returns at once and
     * the tagged calls are cancelled later on a worker thread, not on the caller's thread.
     */
    public void cancel() {
        log.debug("cancel requests");
        mClient.dispatcher().executorService().execute(new Runnable() {
            @Override
            public void run() {
                log.debug("cancel requests at service");
                OkHttpUtils.cancelCallWithTag(mClient, getFacadeTag());
            }
        });
    }

    /**
     * Uses the runtime subclass name, so all requests from one subclass carry the same tag;
     * cancel() only reaches calls made through this instance's own client.
     */
    private String getFacadeTag() {
        return getClass().getName();
    }

    /**
     * Sends a DELETE with params as query parameters and no body; the callback is wrapped for
     * main-thread delivery only when deliverResponseToMainThread is true.
     */
    protected <RESPONSE> void apiDelete(String url,
                                        Map<String, String> params,
                                        Class<RESPONSE> responseType,
                                        FacadeCallback<RESPONSE> callback,
                                        boolean async, boolean deliverResponseToMainThread) {
        FacadeCallback<RESPONSE> wrappedCallback = callback;
        if (deliverResponseToMainThread) {
            wrappedCallback = new FacadeCallbackDelegate<RESPONSE>(callback);
        }

        HttpUrl.Builder urlBuilder = HttpUrl.parse(getAbsoluteUrl(url)).newBuilder();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are treated as already encoded, so an existing escape such as
                // %2B passes through unchanged instead of being escaped again.
                urlBuilder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.delete();
        requestBuilder.tag(getFacadeTag());

        doRequest(requestBuilder.build(), responseType, wrappedCallback, async);
    }


    /**
     * Overload that sends no extra headers.
     */
    protected <RESPONSE> void apiGet(String url,
                                     Map<String, String> params,
                                     Class<RESPONSE> responseType,
                                     FacadeCallback<RESPONSE> callback,
                                     boolean async,
                                     boolean deliverResponseToMainThread) {
        apiGet(url, params, responseType, callback, async, deliverResponseToMainThread, null);
    }

    protected <RESPONSE> void apiGet(String url,
                                     Map<String, String> params,
                                     Class<RESPONSE> responseType,
                                     FacadeCallback<RESPONSE> callback,
                                     boolean async,
                                     boolean deliverResponseToMainThread,
                                     Map<String, String> headers) {
        FacadeCallback<RESPONSE> wrappedCallback = callback;
        if (deliverResponseToMainThread) {
            wrappedCallback = new FacadeCallbackDelegate<RESPONSE>(callback);
        }

        HttpUrl.Builder urlBuilder = HttpUrl.parse(getAbsoluteUrl(url)).newBuilder();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.get();
        requestBuilder.tag(getFacadeTag());

        // A null headers map is allowed and adds nothing beyond OkHttp's own headers.
        if (headers != null) {
            for (String key : headers.keySet()) {
                requestBuilder.addHeader(key, headers.get(key));
            }
        }

        doRequest(requestBuilder.build(), responseType, wrappedCallback, async);
    }


    /**
     * The JSON adapter is chosen from requestObject's runtime class, so generic type arguments are
     * not seen, and a null requestObject fails at getClass before any request is sent. Unlike GET
     * and DELETE, the callback is always wrapped for main-thread delivery.
     */
    protected <REQUEST, RESPONSE> void apiPost(String url,
                                               REQUEST requestObject,
                                               Class<RESPONSE> responseType,
                                               FacadeCallback<RESPONSE> callback,
                                               boolean async) {
        FacadeCallback<RESPONSE> wrappedCallback = new FacadeCallbackDelegate<RESPONSE>(callback);

        String json = mMoshi.adapter((java.lang.reflect.Type) requestObject.getClass()).toJson(requestObject);
        log.debug("doPost json {}", json);
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, json);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(getAbsoluteUrl(url));
        requestBuilder.post(requestBody);
        requestBuilder.tag(getFacadeTag());
        doRequest(requestBuilder.build(), responseType, wrappedCallback, async);
    }

    /**
     * Posts params as a form-encoded body; a null map sends an empty form. Like apiPost, delivery
     * is always wrapped for the main thread.
     */
    protected <RESPONSE> void apiFormPost(String url,
                                          Map<String, String> params,
                                          Class<RESPONSE> responseType,
                                          FacadeCallback<RESPONSE> callback,
                                          boolean async) {
        FacadeCallback<RESPONSE> wrappedCallback = new FacadeCallbackDelegate<RESPONSE>(callback);

        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        RequestBody formBody = builder.build();


        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(getAbsoluteUrl(url));
        requestBuilder.tag(getFacadeTag());
        requestBuilder.post(formBody);
        doRequest(requestBuilder.build(), responseType, wrappedCallback, async);
    }

    /**
     * With async the call is queued on OkHttp's dispatcher, so callbacks come from a worker thread
     * unless they are wrapped. Otherwise the call blocks the caller and the callback fires before
     * this method returns. Both paths share internalCallback, so transport failures end in onError
     * with the raw IOException.
     */
    private <RESPONSE> void doRequest(Request request,
                                      final Class<RESPONSE> responseType,
                                      final FacadeCallback<RESPONSE> callback,
                                      boolean async) {

        String bodyStr = "null";
        if (request.body() != null) {
            bodyStr = request.body().toString();
        }
        log.debug("doRequest description {}\n body {}\n token {}\n", bodyStr, request.toString());
        Callback internalCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log.debug("onError [{}]", e);
                e.printStackTrace();
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    parseSuccessResult(response, responseType, callback);
                } catch (Exception e) {
                    log.error("Error while parse response", e);
                    callback.onError(new FacadeException(e));
                }
            }
        };

        Call call = mClient.newCall(request);
        if (async) {
            call.enqueue(internalCallback);
        } else {
            // execute blocks the current thread; onResponse catches its own exceptions, so the
            // IOException handled below can only come from execute.
            try {
                internalCallback.onResponse(call, call.execute());
            } catch (IOException e) {
                log.error("Error while execute request", e);
                internalCallback.onFailure(call, e);
            }
        }
    }

    /**
     * Unlike cancel(), this runs on the caller's thread and takes any tag; passing getFacadeTag()
     * matches the requests built in this class.
     */
    public void cancel(Object tag) {
        OkHttpUtils.cancelCallWithTag(mClient, tag);
    }

    /**
     * Reads the whole body as a string, which consumes it, then picks a path. A 2xx status with an
     * empty body gives onSuccess(null). Any status outside 2xx gives onError(FacadeException) and
     * the body is ignored. Otherwise Moshi parses the body. For example, 204 with no body yields
     * null, and 500 with a JSON error body yields FacadeException.
     */
    private <RESPONSE> void parseSuccessResult(final Response response,
                                               final Class<RESPONSE> responseType,
                                               final FacadeCallback<RESPONSE> callback) throws Exception {
        String body = response.body().string();
        log.debug("onSuccess code {} [{}]", response.code(), body);
        if (StringUtils.isNullOrEmpty(body) && response.isSuccessful()) {
            callback.onSuccess(null);
            return;
        }

        if (!response.isSuccessful()) {
            callback.onError(new FacadeException());
            return;
        }

        try {
            RESPONSE result = mMoshi.adapter(responseType).fromJson(body);
            callback.onSuccess(result);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    private String getAbsoluteUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return mBaseUrl + url;
    }

    /**
     * Inner class, so it needs an enclosing facade instance. A repeated name overwrites the
     * earlier value, and build returns the live HashMap rather than a copy, so later changes to
     * the builder or the result affect the same map.
     */
    public class ParamsBuilder {

        private Map<String, Object> values = new HashMap<String, Object>();

        public ParamsBuilder(String name, Object value) {
            values.put(name, value);
        }

        public ParamsBuilder addValue(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Map build() {
            return values;
        }

    }

    /**
     * Posts each outcome to the main looper through a Handler, so the wrapped callback runs on the
     * main thread. When no main looper exists, it calls through on the current thread.
     */
    private class FacadeCallbackDelegate<T> implements FacadeCallback<T> {

        private FacadeCallback<T> mCallback;
        private Handler mHandler;

        FacadeCallbackDelegate(FacadeCallback<T> callback) {
            mCallback = callback;
            Looper mainLooper = Looper.getMainLooper();

            if (mainLooper != null) {
                mHandler = new Handler(mainLooper);
            }
        }

        @Override
        public void onSuccess(final T response) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onSuccess(response);
                    }
                });
            } else {
                mCallback.onSuccess(response);
            }
        }

        @Override
        public void onError(final Throwable throwable) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onError(throwable);
                    }
                });
            } else {
                mCallback.onError(throwable);
            }
        }
    }
}
