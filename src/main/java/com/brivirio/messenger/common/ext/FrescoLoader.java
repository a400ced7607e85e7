/*
 * Implements the app's ImageLoader on top of Fresco, starting every request from a Uri that
 * ImageUtil derives from the url string. Images are either fetched as decoded bitmaps or bound to
 * a SimpleDraweeView through a new controller. Fetches run synchronously behind a latch or
 * asynchronously with listener callbacks on the UI thread. Bitmaps leave the pipeline callbacks
 * only after passing through createBitmap, createScaledBitmap or scaleCenterCrop, since the
 * pipeline releases its own references afterwards. putInCache and getCache share Fresco's bitmap
 * memory cache through keys built identically from the url string.
 */
package com.brivirio.messenger.common.ext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLoggerFactory;

public class FrescoLoader implements ImageLoader {

    /**
     * NOPLoggerFactory yields a logger that discards every message, so none of the debug or error
     * calls in this class produce output.
     */
    private final Logger logger = new NOPLoggerFactory().getLogger(FrescoLoader.class.getSimpleName());

    private static FrescoLoader sInstance;

    private FrescoLoader() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call; it holds no per-request state.
     */
    public static FrescoLoader getInstance() {
        if (sInstance == null) {
            sInstance = new FrescoLoader();
        }
        return sInstance;
    }

    @Override
    public Bitmap loadImageSync(String url) {
        // A null size means no ResizeOptions for the decode and no center crop of the result.
        return loadImageSync(url, null);
    }

    @Override
    public Bitmap loadImageSync(final String url, final ImageSize targetImageSize) {
        final long start = System.currentTimeMillis();
        logger.debug("loadImageSync: Try to get bitmap from {}", url);
        // The latch makes this method block until one subscriber callback finishes; the success,
        // null-bitmap and failure paths each count it down once.
        final CountDownLatch latch = new CountDownLatch(1);

        // A url that ImageUtil cannot turn into a Uri returns null at once, before any request is
        // made.
        Uri uri = ImageUtil.getUriForString(url);
        if (uri == null) {
            logger.error("loadImageSync: Uri is null for {}", url);
            return null;
        }
        ResizeOptions resizeOptions = null;
        if (targetImageSize != null) {
            resizeOptions = new ResizeOptions(targetImageSize.getWidth(), targetImageSize.getHeight());
        }
        // A one-element array lets the anonymous subscriber pass its result back, because captured
        // locals must be effectively final.
        final Bitmap[] bitmap = {null};
        // ResizeOptions lets the decoder reduce the image towards the target size; with null the
        // image keeps its decoded size.
        ImageRequest task = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(resizeOptions).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(task, null);

        // CallerThreadExecutor runs the callbacks on whatever thread delivers the result, so they
        // never need the thread that is waiting in await.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(@Nullable final Bitmap bmp) {
                if (bmp == null) {
                    latch.countDown();
                    return;
                }
                // You can use the bitmap in only limited ways
                if (targetImageSize != null) {
                    // The pipeline releases bmp once this callback returns, so only the cropped or
                    // createBitmap result is kept. Height comes before width here to match
                    // scaleCenterCrop's parameter order.
                    bitmap[0] = scaleCenterCrop(bmp, targetImageSize.getHeight(), targetImageSize.getWidth());
                } else {
                    bitmap[0] = Bitmap.createBitmap(bmp);
                }
                logger.debug("loadImageSync: onNewResultImpl {} millis, {} ",System.currentTimeMillis() - start, url);
                latch.countDown();
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // No cleanup required here.
                logger.error("loadImageSync: onFailureImpl " + url, dataSource.getFailureCause());
                latch.countDown();
            }
        }, CallerThreadExecutor.getInstance());

        // If the wait is interrupted, the stack trace is printed and bitmap[0] is returned as it
        // stands, which is null if no callback has finished yet.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.debug("loadImageSync: return bitmap {}, cached {}", bitmap, Fresco.getImagePipeline().isInBitmapMemoryCache(uri));
        return bitmap[0];
    }

    @Override
    public void putInCache(String url, Bitmap bitmap) {
        boolean recycled = bitmap != null ? bitmap.isRecycled() : false;
        logger.debug("putInCache {}, {}, recycled {}", url, bitmap, recycled);
        // A null bitmap is only logged; nothing is stored.
        if (bitmap == null) {
            return;
        }
        // The cache entry wraps the createBitmap result. SimpleBitmapReleaser recycles that bitmap
        // when the last reference to the entry closes.
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap);
        // The key uses the raw url string, auto-rotation and null for every other part. getCache
        // builds the key the same way, so any change to these arguments in only one place would
        // make lookups miss.
        BitmapMemoryCacheKey cacheKey = new BitmapMemoryCacheKey(
                url,
                null,
                RotationOptions.autoRotate(),
                null,
                null,
                null,
                null);

        CloseableReference<CloseableImage> closeableReference = CloseableReference.<CloseableImage>of(
                new CloseableStaticBitmap(bitmap1, SimpleBitmapReleaser.getInstance(), null, 0));
        CloseableReference<CloseableImage> cachedReference = Fresco.getImagePipeline().getBitmapMemoryCache().cache(cacheKey, closeableReference);//ENSURE THAT WHEN YOU INSERT IN CACHE YOU DON'T USE THE SAME KEY FOR ANOTHER IMAGE
        // cache() returns its own reference to the stored entry, or null, which closeSafely
        // accepts. Closing that reference and then the local one leaves the memory cache as the
        // only holder of the entry.
        CloseableReference.closeSafely(cachedReference);
        closeableReference.close();
    }

    @Override
    public Bitmap getCache(String url, ImageSize size) {
        long start = System.currentTimeMillis();
        BitmapMemoryCacheKey cacheKey = new BitmapMemoryCacheKey(
                url,
                null,
                RotationOptions.autoRotate(),
                null,
                null,
                null,
                null);
        // get returns a reference the caller must close, or null when nothing is stored under the
        // key.
        CloseableReference<CloseableImage> imageReference = Fresco.getImagePipeline().getBitmapMemoryCache().get(cacheKey);
        boolean recycled = false;
        Bitmap bitmap = null;
        if (imageReference != null) {
            // Both the clone and the original are closed in finally, so the entry's reference
            // count returns to what it was before get.
            final CloseableReference<CloseableImage> closeableImageRef = imageReference.clone();
            try {
                CloseableImage image = closeableImageRef.get();
                // The cast expects a CloseableStaticBitmap, which is the type putInCache stores
                // under these keys.
                CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) image;
                Bitmap bitmapTemp = closeableStaticBitmap.getUnderlyingBitmap();
                recycled = bitmapTemp.isRecycled();
                // A recycled cached bitmap gives null, the same result as a cache miss.
                if (!recycled) {
                    if (size != null) {
                        // createScaledBitmap forces exactly the requested size and does not keep
                        // the aspect ratio: a 400x300 entry asked for at 100x100 comes back
                        // 100x100, distorted, with filtering off.
                        bitmap = Bitmap.createScaledBitmap(bitmapTemp, size.getWidth(), size.getHeight(), false);
                    } else {
                        bitmap = Bitmap.createBitmap(bitmapTemp);
                    }
                }
            } finally {
                closeableImageRef.close();
                imageReference.close();
            }
        }
        logger.debug("getCache time {},bitmap: {} ,recycled: {},w/h {}/{}, key: {}", (System.currentTimeMillis() - start), bitmap, recycled, bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight(), url);
        return bitmap;
    }

    @Override
    public void removeFromCache(String url) {
        // evictFromCache removes the Uri's entries from Fresco's memory and disk caches; a url
        // that cannot be parsed is only logged.
        Uri uri = ImageUtil.getUriForString(url);
        if (uri == null) {
            logger.error("loadImageSync: Uri is null for {}", url);
            return;
        }
        Fresco.getImagePipeline().evictFromCache(uri);
    }

    @Override
    public void displayImage(String url, ImageView iv, boolean needBitmap, ImageLoadingListenerAdapter listener, ImageSize size, boolean forceStaticImage, FilterType filterType) {
        final long start = System.currentTimeMillis();
        Uri uri = ImageUtil.getUriForString(url);
        // A bad url reports failure to the listener and returns before the view type is checked,
        // so in that case a non-Drawee view does not throw.
        if (uri == null) {
            logger.error("displayImage: Uri is null for {}", url);
            if (listener != null) {
                listener.onLoadingFailed(url, iv);
            }
            return;
        }
        // Only a SimpleDraweeView can take a Fresco controller; any other ImageView throws
        // IllegalArgumentException.
        if (!(iv instanceof SimpleDraweeView)) {
            throw new IllegalArgumentException("ImageView must be SimpleDraweeView");
        }
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // When forceStaticImage is true, animated formats are decoded as a single still frame.
        requestBuilder.setImageDecodeOptions(new ImageDecodeOptionsBuilder().setForceStaticImage(forceStaticImage).build());
        if (size != null) {
            ResizeOptions resizeOptions = new ResizeOptions(size.getWidth(), size.getHeight());
            requestBuilder.setResizeOptions(resizeOptions);
        }
        // 필터를 설정
        if (filterType != null && !FilterType.NONE.equals(filterType)) {
            requestBuilder.setPostprocessor(new FilterPostProcessor(filterType));
        } else {
            requestBuilder.setPostprocessor(null);
        }
        final SimpleDraweeView sdv = (SimpleDraweeView) iv;
        // Passing the view's current controller lets Fresco reuse it where it can. The listener
        // reports this request's outcome to the caller.
        DraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(requestBuilder.build())
                        .setOldController(sdv.getController())
                        .setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                super.onFailure(id, throwable);
                                logger.debug("displayImage failure {} millis {}", (System.currentTimeMillis() - start), url);
                                if (listener != null) {
                                    listener.onLoadingFailed(url, iv);
                                }
                            }

                            @Override
                            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                Bitmap bitmap = null;
                                // A bitmap is produced only when needBitmap is set and the final
                                // image is a CloseableStaticBitmap. Otherwise the listener gets
                                // null as the bitmap even on success.
                                if (needBitmap && imageInfo instanceof CloseableStaticBitmap) {
                                    CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) imageInfo;
                                    // Depending on your image, underlying bitmap might be null.
                                    bitmap = Bitmap.createBitmap(closeableStaticBitmap.getUnderlyingBitmap());
                                }
                                logger.debug("displayImage onFinalImageSet {} millis, bitmap : {}, {} ", (System.currentTimeMillis() - start), bitmap, url);
                                if (listener != null) {
                                    listener.onLoadingComplete(url, iv, bitmap);
                                }
                            }

                        })
                        .build();
        // Attaching the controller starts the fetch; the image is shown and the listener fires
        // later, asynchronously.
        sdv.setController(controller);
    }

    @Override
    public void displayImage(String url, ImageView iv, boolean needBitmap, ImageLoadingListenerAdapter listener, ImageSize size, boolean forceStaticImage) {
        // This overload and the shorter ones below forward to the full form with defaults: no
        // filter, then forceStaticImage false, null size, no listener and needBitmap false as
        // arguments are dropped.
        displayImage(url, iv, needBitmap, listener, size, forceStaticImage, null);
    }

    @Override
    public void displayImage(String url, ImageView iv, boolean needBitmap, ImageLoadingListenerAdapter listener, ImageSize size) {
        displayImage(url, iv, needBitmap, listener, size, false, null);
    }

    @Override
    public void displayImage(String url, ImageView iv, boolean needBitmap, ImageLoadingListenerAdapter listener) {
        displayImage(url, iv, needBitmap, listener, null, false, null);
    }

    @Override
    public void displayImage(String url, ImageView iv) {
        displayImage(url, iv, false, null, null, false, null);
    }

    @Override
    public void displayImage(String url, ImageView iv, ImageSize size) {
        displayImage(url, iv, false, null, size, false, null);
    }

    @Override
    public void displayBlurredImage(final String url, final ImageView iv) {
        final long start = System.currentTimeMillis();
        Uri uri = ImageUtil.getUriForString(url);
        // Unlike displayImage, a bad url here is only logged, since there is no listener to
        // notify.
        if (uri == null) {
            logger.error("Uri is null for {}", url);
            return;
        }
        if (!(iv instanceof SimpleDraweeView)) {
            throw new IllegalArgumentException("ImageView must be SimpleDraweeView");
        }
        final SimpleDraweeView sdv = (SimpleDraweeView) iv;
        // BlurPostProcessor's cache key keeps the blurred output apart from plain decodes of the
        // same Uri in Fresco's cache.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(new BlurPostProcessor()).build();

        // The listener only logs, so callers get no completion or failure signal. No old
        // controller is passed, so the view receives a newly built controller.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        throwable.printStackTrace();
                        logger.debug("displayBlurredImage failure {} millis {}", (System.currentTimeMillis() - start), url);
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // 완료처리
                        logger.debug("displayBlurredImage onFinalImageSet {} millis, {} ", (System.currentTimeMillis() - start), url);
                    }
                });

        controllerBuilder.setImageRequest(request);
        sdv.setController(controllerBuilder.build());
    }

    @Override
    public void displayBlurredImageForCall(final String url, final ImageView iv) {
        final long start = System.currentTimeMillis();
        Uri uri = ImageUtil.getUriForString(url);
        if (uri == null) {
            logger.error("Uri is null for {}", url);
            return;
        }
        if (!(iv instanceof SimpleDraweeView)) {
            throw new IllegalArgumentException("ImageView must be SimpleDraweeView");
        }
        final SimpleDraweeView sdv = (SimpleDraweeView) iv;
        // Same flow as displayBlurredImage, but CallBlurPostProcessor's different cache key keeps
        // the two blur styles in separate cache entries.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(new CallBlurPostProcessor()).build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        throwable.printStackTrace();
                        logger.debug("displayBlurredImage failure {} millis {}", (System.currentTimeMillis() - start), url);
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // 완료처리
                        logger.debug("displayBlurredImage onFinalImageSet {} millis, {} ", (System.currentTimeMillis() - start), url);
                    }
                });

        controllerBuilder.setImageRequest(request);
        sdv.setController(controllerBuilder.build());
    }

    @Override
    public void loadImage(String url, final ImageSize targetImageSize, final ImageLoadingListenerAdapter listener) {
        final long start = System.currentTimeMillis();
        logger.debug("loadImage: Try to get bitmap from {}", url);
        // Unlike loadImageSync, this returns at once and results arrive through the listener; the
        // view argument is always null because no view is involved.
        Uri uri = ImageUtil.getUriForString(url);
        if (uri == null) {
            logger.error("loadImage: Uri is null for {}", url);
            if (listener != null) {
                listener.onLoadingFailed(url, null);
            }
            return;
        }
        ResizeOptions resizeOptions = null;
        if (targetImageSize != null) {
            resizeOptions = new ResizeOptions(targetImageSize.getWidth(), targetImageSize.getHeight());
        }

        ImageRequest task = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(resizeOptions)
                .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(task, null);
        // UiThreadImmediateExecutorService runs the callbacks on the main thread, directly if the
        // result already arrives there, so listener code may touch views.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable final Bitmap bmp) {
                // A null bitmap is reported to the listener as a failure.
                if (bmp == null) {
                    if (listener != null) {
                        listener.onLoadingFailed(url, null);
                    }
                    return;
                }
                boolean recycled = bmp != null ? bmp.isRecycled() : false;
                logger.debug("loadImage: onNewResultImpl time {}, {}, bitmap {}, recycled {}", (System.currentTimeMillis() - start), url, bmp, recycled);
                Bitmap bitmap;
                if (targetImageSize != null) {
                    // createScaledBitmap forces the exact target size and loses the aspect ratio;
                    // loadImageCenterCrop keeps the ratio by cropping instead.
                    bitmap = Bitmap.createScaledBitmap(bmp, targetImageSize.getWidth(), targetImageSize.getHeight(), false);
                } else {
                    bitmap = Bitmap.createBitmap(bmp);
                }
                logger.debug("loadImage: create bitmap success, url {}", url);

                if (listener != null) {
                    listener.onLoadingComplete(url, null, bitmap);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // No cleanup required here.
                logger.error("loadImage: onFailureImpl " + url, this);
                if (listener != null) {
                    listener.onLoadingFailed(url, null);
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    @Override
    public void loadImageCenterCrop(String url, final ImageSize targetImageSize, final ImageLoadingListenerAdapter listener) {
        final long start = System.currentTimeMillis();
        logger.debug("loadImageCenterCrop: Try to get bitmap from {}", url);
        // Same flow as loadImage except in how a given target size is applied to the result.
        Uri uri = ImageUtil.getUriForString(url);
        if (uri == null) {
            logger.error("loadImageCenterCrop: Uri is null for {}", url);
            if (listener != null) {
                listener.onLoadingFailed(url, null);
            }
            return;
        }
        ResizeOptions resizeOptions = null;
        if (targetImageSize != null) {
            resizeOptions = new ResizeOptions(targetImageSize.getWidth(), targetImageSize.getHeight());
        }

        ImageRequest task = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(resizeOptions)
                .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(task, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable final Bitmap bmp) {
                if (bmp == null) {
                    if (listener != null) {
                        listener.onLoadingFailed(url, null);
                    }
                    return;
                }
                boolean recycled = bmp != null ? bmp.isRecycled() : false;
                logger.debug("loadImageCenterCrop: onNewResultImpl time {}, {}, bitmap {}, recycled {}", (System.currentTimeMillis() - start), url, bmp, recycled);
                Bitmap bitmap;
                if (targetImageSize != null) {
                    // scaleCenterCrop fills the whole target and trims the overflow; height is
                    // passed before width to match its parameter order.
                    bitmap = scaleCenterCrop(bmp, targetImageSize.getHeight(), targetImageSize.getWidth());
                } else {
                    bitmap = Bitmap.createBitmap(bmp);
                }
                logger.debug("loadImageCenterCrop: create bitmap success, url {}", url);

                if (listener != null) {
                    listener.onLoadingComplete(url, null, bitmap);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // No cleanup required here.
                logger.error("loadImageCenterCrop: onFailureImpl " + url, this);
                if (listener != null) {
                    listener.onLoadingFailed(url, null);
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Scales source uniformly until it covers newWidth by newHeight, centers it and draws it onto
     * a new bitmap of that size, cutting off the overflow. For a 400x200 source and a 100x100
     * target, xScale is 0.25 and yScale is 0.5, so scale is 0.5 and the scaled size is 200x100.
     * left is (100 - 200) / 2 = -50 and top is 0, so the middle 100 columns remain.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // The destination is a new bitmap with the source's pixel config; source itself is only
        // read.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rectangle draws all of source scaled into targetRect; whatever falls
        // outside the canvas is clipped.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }
}
