/*
 * Callback receiving either an image URL path or the upload's exception.
 */
package com.brivirio.messenger.core.manager;

public interface ImageUploadListener {
    void onSuccess(String imageUrlPath);

    void onError(Exception e);
}
