/*
 * Runs a photo filter on images as Fresco decodes them. The filter implementation is looked up in
 * ImageProcessingUtils by the FilterType given to the constructor.
 */
package com.brivirio.messenger.common.ext;

import android.graphics.Bitmap;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.utils.ImageProcessingUtils;
import com.facebook.imagepipeline.request.BasePostprocessor;

import org.slf4j.Logger;

public class FilterPostProcessor extends BasePostprocessor {

    private final Logger logger = LoggerProvider.getLogger(getClass());
    private final FilterType mFilterType;

    public FilterPostProcessor(FilterType filterType) {
        mFilterType = filterType;
    }

    @Override
    public void process(final Bitmap source) {
        // Fresco's one-argument process form expects the bitmap it passes in to be changed in
        // place. The bitmap returned by processFilter is only passed to the debug log, so what
        // shows up depends on what processFilter does to source.
        Bitmap processed = ImageProcessingUtils
                .get(mFilterType)
                .processFilter(source);
        logger.debug("process source {}, processed {}", source, processed);
    }
}
