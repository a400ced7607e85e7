/*
 * Replaces each image decoded through Fresco with a blurred version from ImageUtil.blurBitmap. It
 * hands the pipeline a reference that the pipeline owns. It also gives a fixed cache key, so
 * blurred results are cached apart from plain decodes of the same image.
 */
package com.brivirio.messenger.common.ext;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostProcessor extends BasePostprocessor {

    @Override
    public CloseableReference<Bitmap> process(final Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {

        // createBitmap places the blurred bitmap in pipeline-managed memory and returns a
        // reference with a count of one.
        CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(ImageUtil.blurBitmap(sourceBitmap));
        // The clone and the close in finally leave one open reference, owned by the caller: the
        // count is 1 after create, 2 after clone, and back to 1 after close.
        try {
            return CloseableReference.cloneOrNull(bitmapRef);
        } finally {
            CloseableReference.closeSafely(bitmapRef);
        }
    }

    /**
     * The key is the same string for every instance, so Fresco treats all BlurPostProcessor
     * requests as the same postprocessing when it caches their output.
     */
    @Nullable
    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("test444");
    }

}
