/*
 * Turns each facade call into an OkHttp Request, adds the Authorization header when asked, and
 * runs it through doRequest, either queued or on the calling thread. doRequest hands the Response
 * to handleResponse. handleResponse reads the body once, then either calls parseError for a
 * non-2xx status or decodes the JSON with the shared Moshi mapper into the requested class. wrap
 * can first put the callback inside MainThreadCallback, and uploads go through the upload client
 * and may wrap their body to report progress. The base URL, TokenKeeper, both clients and the
 * mapper are set in the constructor and shared by every request.
 */
package com.brivirio.messenger.common.server.facade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.server.facade.impl.StringValueResponse;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.OkHttpUtils;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.slf4j.Logger;

/**
 * Base of the facades of the app's own REST API. Relative paths resolve against the base URL
 * (which must end with '/'). Requests that need authorization carry HTTP Basic from the
 * TokenKeeper: the stored "my_hash" login and the stored password. The clients are handed in
 * already set up (CoreService's trust only the bundled server certificate).
 * <p>
 * The flags of the request methods are, in this order: async (run on OkHttp's threads, otherwise
 * block the calling thread), deliverResponseToMainThread (post onSuccess/onError to the main
 * looper, otherwise they run on the thread that finished the call) and isAuthNeed (defaults to
 * true where a method has no such flag).
 * <p>
 * A 2xx answer with an empty body gives onSuccess(null). Any other status gives a
 * FacadeException with the status code and the error entries of the body. Transport failures
 * reach onError as the raw IOException.
 */
public class BaseFacade {

    public static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * Carries the request signature of SignInFacade.getHeaderForPlatform on register.
     */
    public static final String HEADER_PLATFORM = "platform";

    /**
     * Content type of the JSON bodies sent by apiPost and apiPut.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger log = LoggerProvider.getLogger(getClass().getSimpleName());

    private String mBaseUrl;
    private TokenKeeper mTokenKeeper;
    private OkHttpClient mClient;
    private OkHttpClient mUploadClient;
    /**
     * The mapper the rest of the app gets from MapperProvider; toJsonBody, handleResponse and
     * parseError look up adapters on it for each request.
     */
    private final Moshi mMoshi = MapperProvider.getMapper();

    /**
     * Leaves every field unset; requests need the full constructor.
     */
    public BaseFacade() {
        DebugUtils.fixCreate(this);
    }

    /**
     * @param client       client of the API calls
     * @param uploadClient client of the file uploads; null means the API client is used for them
     */
    public BaseFacade(String baseUrl, TokenKeeper tokenKeeper, Context context, OkHttpClient client, OkHttpClient uploadClient) {
        this();
        mBaseUrl = baseUrl;
        mTokenKeeper = tokenKeeper;
        // A null client gets a plain OkHttpClient with OkHttp's defaults and none of the set-up a
        // caller would pass in.
        mClient = client == null ? new OkHttpClient() : client;
        // A null upload client shares mClient, which is why cancel skips its second pass when both
        // are the same object.
        mUploadClient = uploadClient == null ? mClient : uploadClient;
    }

    /**
     * Pairs with DebugUtils.fixCreate in the constructor, and runs only if the garbage collector
     * finalizes this facade.
     */
    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    // ---------------------------------------------------------------- GET

    protected <RESPONSE> void apiGet(String url,
                                     Map<String, ?> params,
                                     Class<RESPONSE> responseType,
                                     FacadeCallback<RESPONSE> callback,
                                     boolean async,
                                     boolean deliverResponseToMainThread) {
        // Authorized and sent with the facade's own client.
        apiGet(url, params, responseType, callback, async, deliverResponseToMainThread, true, null);
    }

    protected <RESPONSE> void apiGet(String url,
                                     Map<String, ?> params,
                                     Class<RESPONSE> responseType,
                                     FacadeCallback<RESPONSE> callback,
                                     boolean async,
                                     boolean deliverResponseToMainThread,
                                     boolean isAuthNeed) {
        apiGet(url, params, responseType, callback, async, deliverResponseToMainThread, isAuthNeed, null);
    }

    /**
     * Parameters go into the query, each value as String.valueOf. client replaces the facade's
     * own client for this request when not null.
     */
    protected <RESPONSE> void apiGet(String url,
                                     Map<String, ?> params,
                                     Class<RESPONSE> responseType,
                                     FacadeCallback<RESPONSE> callback,
                                     boolean async,
                                     boolean deliverResponseToMainThread,
                                     boolean isAuthNeed,
                                     OkHttpClient client) {
        // buildUrl throws IllegalArgumentException for an unparsable URL here, on the caller's
        // thread, before any callback is involved; e.g. url "profile" with params {id=5, q=null}
        // gives the base URL + "profile?id=5".
        Request.Builder builder = new Request.Builder().url(buildUrl(url, params)).get();
        addAuthorization(builder, isAuthNeed);
        doRequest(client != null ? client : mClient, builder.build(), responseType,
                wrap(callback, deliverResponseToMainThread), async);
    }

    // ---------------------------------------------------------------- DELETE

    protected <RESPONSE> void apiDelete(String url,
                                        Map<String, ?> params,
                                        Class<RESPONSE> responseType,
                                        FacadeCallback<RESPONSE> callback,
                                        boolean async,
                                        boolean deliverResponseToMainThread) {
        // Always authorized; the request has no body, so params go into the query as in apiGet.
        Request.Builder builder = new Request.Builder().url(buildUrl(url, params)).delete();
        addAuthorization(builder, true);
        doRequest(mClient, builder.build(), responseType, wrap(callback, deliverResponseToMainThread), async);
    }

    // ---------------------------------------------------------------- JSON bodies

    /**
     * Posts requestObject as JSON written with the adapter of requestType. Results are delivered
     * on the main thread.
     */
    protected <REQUEST, RESPONSE> void apiPost(String url,
                                               REQUEST requestObject,
                                               Class<RESPONSE> responseType,
                                               Type requestType,
                                               FacadeCallback<RESPONSE> callback,
                                               boolean async) {
        // The JSON is written here on the calling thread before the request exists, so an
        // exception from the adapter reaches the caller, not onError.
        Request.Builder builder = new Request.Builder().url(getAbsoluteUrl(url)).post(toJsonBody(requestObject, requestType));
        addAuthorization(builder, true);
        doRequest(mClient, builder.build(), responseType, wrap(callback, true), async);
    }

    /**
     * Same as apiPost with the PUT method.
     */
    protected <REQUEST, RESPONSE> void apiPut(String url,
                                              REQUEST requestObject,
                                              Class<RESPONSE> responseType,
                                              Type requestType,
                                              FacadeCallback<RESPONSE> callback,
                                              boolean async) {
        Request.Builder builder = new Request.Builder().url(getAbsoluteUrl(url)).put(toJsonBody(requestObject, requestType));
        addAuthorization(builder, true);
        doRequest(mClient, builder.build(), responseType, wrap(callback, true), async);
    }

    private RequestBody toJsonBody(Object requestObject, Type requestType) {
        // requestType can be a parameterized Type, so a generic value such as a List of some class
        // is written with the right element adapter.
        String json = mMoshi.adapter(requestType).toJson(requestObject);
        log.debug("json body {}", json);
        return RequestBody.create(MEDIA_TYPE_JSON, json);
    }

    // ---------------------------------------------------------------- form

    /**
     * Posts params as an url-encoded form; a null map sends an empty form, null values are left
     * out. platformHeader, when not null, goes in the "platform" header.
     */
    protected <RESPONSE> void apiFormPost(String url,
                                          Map<String, ?> params,
                                          Class<RESPONSE> responseType,
                                          FacadeCallback<RESPONSE> callback,
                                          boolean async,
                                          boolean deliverResponseToMainThread,
                                          boolean isAuthNeed,
                                          String platformHeader) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // Values become text through String.valueOf, e.g. Integer 5 sends "5" and
                    // Boolean true sends "true".
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        Request.Builder builder = new Request.Builder().url(getAbsoluteUrl(url)).post(form.build());
        addAuthorization(builder, isAuthNeed);
        if (platformHeader != null) {
            // header replaces any earlier value of the same name, so only one platform header is
            // sent.
            builder.header(HEADER_PLATFORM, platformHeader);
        }
        doRequest(mClient, builder.build(), responseType, wrap(callback, deliverResponseToMainThread), async);
    }

    // ---------------------------------------------------------------- upload

    /**
     * Multipart upload of a file under fieldName, with params as extra form parts. The API answers
     * with the URL of the stored file under "value". The request is tagged with the file's absolute
     * path, so cancel(path) stops it. A
     * FacadeProgressCallback gets onProgress while the body is written. Results are delivered on
     * the thread that finished the call. Without isCacheNeed the request asks that its answer is
     * not stored (Cache-Control: no-store).
     */
    protected void fileUpload(String url,
                                         Map<String, Object> params,
                                         File file,
                                         String mimeType,
                                         String fieldName,
                                         String fileName,
                                         FacadeCallback<StringValueResponse> callback,
                                         boolean isAuthNeed,
                                         boolean isCacheNeed,
                                         boolean async) {
        // The body reads the file when OkHttp writes it, not here, so the file must still exist
        // when the request is actually sent.
        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
        upload(url, params, fileBody, fieldName, fileName, file.getAbsolutePath(), callback, isAuthNeed, isCacheNeed, async);
    }

    /**
     * Same as the File overload for bytes held in memory; such uploads carry no tag.
     */
    protected void fileUpload(String url,
                                         Map<String, Object> params,
                                         byte[] data,
                                         String mimeType,
                                         String fieldName,
                                         String fileName,
                                         FacadeCallback<StringValueResponse> callback,
                                         boolean isAuthNeed,
                                         boolean isCacheNeed,
                                         boolean async) {
        // MediaType.parse returns null for an invalid mimeType, and the file part is then sent
        // without a content type.
        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), data);
        upload(url, params, fileBody, fieldName, fileName, null, callback, isAuthNeed, isCacheNeed, async);
    }

    private void upload(String url,
                                   Map<String, Object> params,
                                   RequestBody fileBody,
                                   String fieldName,
                                   String fileName,
                                   String tag,
                                   FacadeCallback<StringValueResponse> callback,
                                   boolean isAuthNeed,
                                   boolean isCacheNeed,
                                   boolean async) {
        // FORM makes this a multipart/form-data body; the extra params are added before the file
        // part, so they come before it on the wire.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    multipart.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        multipart.addFormDataPart(fieldName, fileName, fileBody);
        RequestBody body = multipart.build();
        // The progress wrapper goes around the whole multipart body, so the counted bytes include
        // the part headers and params, not only the file.
        if (callback instanceof FacadeProgressCallback) {
            body = new ProgressRequestBody(body, (FacadeProgressCallback<?>) callback);
        }

        // The tag is null for byte-array uploads, and cancel ignores a null tag, so those uploads
        // cannot be cancelled that way.
        Request.Builder builder = new Request.Builder().url(getAbsoluteUrl(url)).post(body).tag(tag);
        addAuthorization(builder, isAuthNeed);
        if (!isCacheNeed) {
            builder.cacheControl(new CacheControl.Builder().noStore().build());
        }
        // The callback is not passed through wrap here, so uploads never use MainThreadCallback,
        // and onProgress runs on whichever thread writes the body.
        doRequest(mUploadClient, builder.build(), StringValueResponse.class, callback, async);
    }

    /**
     * Cancels the queued and running requests of both clients that carry the tag, for example the
     * absolute path of a file being uploaded. A null tag cancels nothing.
     */
    public void cancel(Object tag) {
        if (tag == null) {
            return;
        }
        if (mClient != null) {
            OkHttpUtils.cancelCallWithTag(mClient, tag);
        }
        // Skipped when the upload client is the API client, so the same client is not searched
        // twice.
        if (mUploadClient != null && mUploadClient != mClient) {
            OkHttpUtils.cancelCallWithTag(mUploadClient, tag);
        }
    }

    // ---------------------------------------------------------------- plumbing

    private void addAuthorization(Request.Builder builder, boolean isAuthNeed) {
        // A facade with no TokenKeeper, as after the no-argument constructor, sends every request
        // without authorization.
        if (!isAuthNeed || mTokenKeeper == null) {
            return;
        }
        // The token is used verbatim as the whole header value, so TokenKeeper must return it
        // fully formatted, including the "Basic " scheme prefix.
        String token = mTokenKeeper.getToken();
        if (token != null) {
            builder.header(HEADER_AUTHORIZATION, token);
        } else {
            // The request is still sent, only without the header.
            log.debug("authorization needed but no login or password is stored");
        }
    }

    private HttpUrl buildUrl(String url, Map<String, ?> params) {
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL,
        // e.g. a base URL missing its scheme.
        HttpUrl parsed = HttpUrl.parse(getAbsoluteUrl(url));
        if (parsed == null) {
            throw new IllegalArgumentException("Wrong url " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return urlBuilder.build();
    }

    /**
     * Absolute http(s) URLs are used as they are, anything else is appended to the base URL.
     */
    private String getAbsoluteUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return mBaseUrl + url;
    }

    private <RESPONSE> FacadeCallback<RESPONSE> wrap(FacadeCallback<RESPONSE> callback, boolean deliverResponseToMainThread) {
        // Wraps per call, so each request gets its own Handler on the main looper; an unwrapped
        // callback runs on OkHttp's dispatcher thread for async calls and on the caller's thread
        // for sync ones.
        return deliverResponseToMainThread ? new MainThreadCallback<RESPONSE>(callback) : callback;
    }

    private <RESPONSE> void doRequest(OkHttpClient client,
                                      Request request,
                                      final Class<RESPONSE> responseType,
                                      final FacadeCallback<RESPONSE> callback,
                                      boolean async) {
        log.debug("doRequest {}", request);
        // One Callback serves both modes, so sync and async requests report their results through
        // the same code.
        Callback internalCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log.debug("onError", e);
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An exception thrown by the callback itself would otherwise end OkHttp's thread;
                // it is reported to onError as a FacadeException, as ExternalBaseFacade does.
                try {
                    handleResponse(response, responseType, callback);
                } catch (RuntimeException e) {
                    log.error("Error while handle response", e);
                    callback.onError(new FacadeException(e));
                }
            }
        };

        Call call = client.newCall(request);
        if (async) {
            // enqueue returns at once, and the callback later runs on an OkHttp thread.
            call.enqueue(internalCallback);
        } else {
            Response response;
            try {
                // execute blocks the calling thread, so the synchronous mode cannot be used on
                // Android's main thread, where network access is forbidden.
                response = call.execute();
            } catch (IOException e) {
                log.error("Error while execute request", e);
                // The return stops here, so onResponse is never reached without a response.
                internalCallback.onFailure(call, e);
                return;
            }
            try {
                // Runs handleResponse on the calling thread, so the callbacks of unwrapped sync
                // calls finish before doRequest returns.
                internalCallback.onResponse(call, response);
            } catch (IOException e) {
                internalCallback.onFailure(call, e);
            }
        }
    }

    private <RESPONSE> void handleResponse(Response response, Class<RESPONSE> responseType, FacadeCallback<RESPONSE> callback) {
        String body;
        try {
            // The body is read fully into a String, and finally closes the response whichever way
            // the read ends, which releases the connection; code and message stay readable after
            // the close.
            body = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            callback.onError(e);
            return;
        } finally {
            response.close();
        }
        log.debug("onResponse code {} [{}]", response.code(), body);

        // Any status outside 200 to 299, e.g. 401 or 500, goes to parseError together with the raw
        // body.
        if (!response.isSuccessful()) {
            callback.onError(parseError(response.code(), response.message(), body));
            return;
        }
        // Whitespace-only bodies count as empty too, e.g. a 204 reply or " ", and give
        // onSuccess(null) even when responseType expects a value.
        if (body.trim().isEmpty()) {
            callback.onSuccess(null);
            return;
        }
        RESPONSE result;
        try {
            // Any exception from the adapter, such as malformed JSON or a type mismatch, becomes a
            // FacadeException wrapping it, so callers see one error type for bad answers.
            result = mMoshi.adapter(responseType).fromJson(body);
        } catch (Exception e) {
            log.error("Error while parse response", e);
            callback.onError(new FacadeException(e));
            return;
        }
        // onSuccess is called outside the try, so an exception it throws reaches the
        // RuntimeException catch in onResponse and then onError of the same callback.
        callback.onSuccess(result);
    }

    /**
     * Reads {"message": ..., "errors": [{"field": ..., "message": ...}]} when the body has that
     * shape; the exception message falls back to "HTTP code reason".
     */
    private FacadeException parseError(int code, String reason, String body) {
        // For code 404, reason "Not Found" and an empty body, the message is "HTTP 404 Not Found"
        // and errors stays null; a body {"message":"Bad nickname","errors":[...]} replaces the
        // message and supplies the errors list.
        String message = "HTTP " + code + (reason == null || reason.isEmpty() ? "" : " " + reason);
        List<ErrorDescription> errors = null;
        // Only bodies that look like a JSON object are tried, so an HTML error page or plain text
        // keeps the HTTP message.
        if (body != null && body.trim().startsWith("{")) {
            try {
                ErrorBody errorBody = mMoshi.adapter(ErrorBody.class).fromJson(body);
                if (errorBody != null) {
                    if (errorBody.message != null && !errorBody.message.isEmpty()) {
                        message = errorBody.message;
                    }
                    errors = errorBody.errors;
                }
            } catch (Exception e) {
                // An unparsable body is not an error in itself; the fallback message and null
                // errors are kept.
                log.debug("error body is not parsable", e);
            }
        }
        return new FacadeException(code, message, errors);
    }

    /**
     * Error body of the API.
     */
    static class ErrorBody {
        /**
         * The field names must match the JSON keys, because Moshi binds fields by name.
         */
        String message;
        List<ErrorDescription> errors;
    }

    /**
     * Collects request values by name. This is an inner class, so it needs an enclosing facade
     * instance. build() returns the live map, and repeating a name overwrites the earlier value.
     */
    public class ParamsBuilder {

        /**
         * Null values are stored here, then dropped when buildUrl, apiFormPost or upload turn the
         * map into query, form or multipart parts.
         */
        private final Map<String, Object> values = new HashMap<String, Object>();

        public ParamsBuilder(String name, Object value) {
            values.put(name, value);
        }

        public ParamsBuilder addValue(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Map<String, Object> build() {
            return values;
        }
    }

    /**
     * Re-posts both results to the main looper.
     */
    private static class MainThreadCallback<T> implements FacadeCallback<T> {

        private final FacadeCallback<T> mCallback;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        MainThreadCallback(FacadeCallback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess(final T response) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each result is posted, so the caller returns before the callback runs, and
                    // results run in the order they were posted.
                    mCallback.onSuccess(response);
                }
            });
        }

        @Override
        public void onError(final Throwable throwable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(throwable);
                }
            });
        }
    }

    /**
     * Counts the bytes of a body as OkHttp writes them and reports them to the callback.
     */
    private static class ProgressRequestBody extends RequestBody {

        private final RequestBody mDelegate;
        private final FacadeProgressCallback<?> mCallback;

        ProgressRequestBody(RequestBody delegate, FacadeProgressCallback<?> callback) {
            mDelegate = delegate;
            mCallback = callback;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // Passing the delegate's length through keeps the Content-Length header; -1 would mean
            // unknown, and onProgress would then also get -1 as its total.
            return mDelegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Read once before writing, so every onProgress call gets the same total, e.g. 1000
            // written of 4096.
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long mWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // The count grows only after the write succeeds, so a failing write reports no
                    // progress for those bytes.
                    super.write(source, byteCount);
                    mWritten += byteCount;
                    mCallback.onProgress(mWritten, total);
                }
            };
            // The delegate writes into this buffer, which passes bytes to the counting sink in
            // chunks, so onProgress is called once per chunk, not per byte.
            BufferedSink buffered = Okio.buffer(counting);
            mDelegate.writeTo(buffered);
            // flush pushes the bytes still held in the buffer through the counting sink; without
            // it the last chunk would be neither sent nor counted here.
            buffered.flush();
        }
    }
}
