/*
 * Declares the image-display contract used across the app. The displayImage overloads range from
 * the full form down to just a URL and a target view. The full form takes a message flag, a
 * listener, a size, a rounding flag and a filter. The interface also offers blurred display, loads
 * that report through a listener, synchronous loads and direct cache access.
 */
package com.brivirio.messenger.common.ext;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brivirio.messenger.module.gallery.edit.filter.FilterType;

public interface ImageLoader {
    void displayImage(String url, ImageView imageView, boolean isMessage, ImageLoadingListenerAdapter listener,
                      ImageSize imageSize, boolean roundImages, FilterType filterType);

    void displayImage(String url, ImageView imageView, boolean isMessage, ImageLoadingListenerAdapter listener,
                      ImageSize imageSize, boolean roundImages);

    void displayImage(String url, ImageView imageView, boolean isMessage, ImageLoadingListenerAdapter listener,
                      ImageSize imageSize);

    void displayImage(String url, ImageView imageView, boolean isMessage, ImageLoadingListenerAdapter listener);

    void displayImage(String url, ImageView imageView, ImageSize imageSize);

    void displayImage(String url, ImageView imageView);

    void displayBlurredImage(String url, ImageView imageView);

    void displayBlurredImageForCall(String url, ImageView imageView);

    /**
     * Takes no view, so the result reaches the caller only through the listener's
     * onLoadingComplete or onLoadingFailed.
     */
    void loadImage(String url, ImageSize imageSize, ImageLoadingListenerAdapter listener);

    void removeFromCache(String url);

    void loadImageCenterCrop(String url, ImageSize imageSize, ImageLoadingListenerAdapter listener);


    /**
     * Returns the Bitmap directly to the caller instead of going through a listener.
     */
    Bitmap loadImageSync(String uri, ImageSize size);
    Bitmap loadImageSync(String uri);

    /**
     * Pairs with getCache below, both keyed by the URI string; getCache also takes a size.
     */
    void putInCache(String uri, Bitmap bmp);
    Bitmap getCache(String uri, ImageSize size);
}
