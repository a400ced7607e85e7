/*
 * Gives empty bodies for all four image-loading callbacks, so a caller subclasses it and overrides
 * only the events it cares about.
 */
package com.brivirio.messenger.common.ext;

import android.graphics.Bitmap;
import android.view.View;

public class ImageLoadingListenerAdapter {

    public void onLoadingStarted(String imageUri, View view) {

    }

    public void onLoadingFailed(String imageUri, View view) {

    }

    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    public void onLoadingCancelled(String imageUri, View view) {

    }
}
