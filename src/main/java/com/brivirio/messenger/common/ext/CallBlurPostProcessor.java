/*
 * Replaces each image decoded through Fresco with a blurred version from
 * ImageUtil.blurBitmapForCall. It returns a pipeline-owned reference and a fixed cache key that
 * differs from BlurPostProcessor's, so the two blur styles never share cached results.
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

public class CallBlurPostProcessor extends BasePostprocessor {

    @Override
    public CloseableReference<Bitmap> process(final Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {

        // createBitmap returns a reference with a count of one; the clone raises it to two and the
        // close in finally drops it back to one, and that one belongs to the caller.
        CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(ImageUtil.blurBitmapForCall(sourceBitmap));
        try {
            return CloseableReference.cloneOrNull(bitmapRef);
        } finally {
            CloseableReference.closeSafely(bitmapRef);
        }
    }

    /**
     * The key is the same for every instance, so cached output is shared by all requests using
     * this postprocessor on the same source.
     */
    @Nullable
    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("test4442");
    }

}
