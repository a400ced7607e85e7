// Stand-in for the library com.afollestad.easyvideoplayer (not served by any registry here),
// written from the callers in this tree: only the members they use.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

/**
 * Receives the state changes of an {@link EasyVideoPlayer}.
 */
public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    void onRetry(EasyVideoPlayer player, Uri source);

    void onSubmit(EasyVideoPlayer player, Uri source);

    void onClickVideoFrame(EasyVideoPlayer player);
}
