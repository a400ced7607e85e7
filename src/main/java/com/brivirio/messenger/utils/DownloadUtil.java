/*
 * Downloads a URL asynchronously with one shared OkHttp client and streams the response body into
 * a local file. An optional listener is told the outcome. getInstance lazily creates the single
 * instance. download enqueues a call tagged with TAG_CANCEL, and cancelAll hands the client and
 * that same tag to OkHttpUtils.cancelCallWithTag so that downloads started here can be cancelled
 * together.
 */
package com.brivirio.messenger.utils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class DownloadUtil {

    /**
     * Tag set on every download request; cancelAll passes the same value so it can find them.
     */
    private static final String TAG_CANCEL = "TAG_CANCEL";

    private OkHttpClient mOkHttpClient;
    private static DownloadUtil sInstance;

    public interface DownloadListener {
        void onSuccess(String filePath);

        void onFailure(Exception e);
    }

    public static DownloadUtil getInstance() {
        if (null == sInstance) {
            sInstance = new DownloadUtil();
        }
        return sInstance;
    }

    private DownloadUtil() {
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * @param url              下载连接
     * @param downloadListener 下载监听
     */
    public void download(final String url, final String destFileDir,
                         final DownloadListener downloadListener) {
        final Request request = new Request.Builder().url(url).tag(TAG_CANCEL).build();
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (downloadListener != null) {
                    downloadListener.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status becomes an IOException so it takes the same failure path as
                    // a write error: close the response, then call onFailure.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response.code());
                    }
                    // destFileDir is opened as the target file itself, not as a directory, and the
                    // same string is passed to onSuccess.
                    BufferedSink sink = Okio.buffer(Okio.sink(new File(destFileDir)));
                    sink.writeAll(response.body().source());
                    sink.close();
                } catch (IOException e) {
                    response.close();
                    if (downloadListener != null) {
                        downloadListener.onFailure(e);
                    }
                    return;
                }
                if (downloadListener != null) {
                    downloadListener.onSuccess(destFileDir);
                }
            }
        });
    }

    public void cancelAll() {
        OkHttpUtils.cancelCallWithTag(mOkHttpClient, TAG_CANCEL);
    }

}
