/*
 * Builds photo filters from a FilterType and bakes filters and freehand drawings into images,
 * saving each result as a JPEG in the temp folder. get maps a filter type to a photofilters
 * Filter, either composed here from sub-filters or taken from SampleFilters. processFilterImage
 * handles one Uri and reports through a ResultCallback. processImages walks a batch, filtering and
 * then drawing over each item, rewriting the item's full path to each saved file and calling onEnd
 * once at the end. Images are loaded synchronously through the application's ImageLoader, so all
 * the work runs on the calling thread.
 */
package com.brivirio.messenger.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.ResultCallback;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.module.draw.HistoryDrawableRes;
import com.brivirio.messenger.module.draw.IDraw;
import com.brivirio.messenger.module.gallery.edit.filter.BlockSubFilter;
import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.module.gallery.edit.filter.NegateSubFilter;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.zomato.photofilters.SampleFilters;
import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubfilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class ImageProcessingUtils {

    private static final Logger logger = LoggerProvider.getLogger(ImageProcessingUtils.class);

    /**
     * Each call builds a new Filter. NONE gives one with no sub-filters, a null type throws
     * NullPointerException at the switch, and a type with no case here returns null.
     */
    public static Filter get(FilterType filter) {
        switch (filter) {
            case NONE:
                return getEmptyFilter();
            case SATURATION:
                return getSaturationFilter();
            case SOK:
                return getSokFilter();
            case SVE:
                return getSveFilter();
            case SAI:
                return getSaiFilter();
            case NEG:
                return getNegFilter();
            case BLOCK:
                return getBlockFilter();
            case START_LIT:
                return SampleFilters.getStarLitFilter();
            case BLUE_MESS:
                return SampleFilters.getBlueMessFilter();
            case AWE_STRUCK_VIBE:
                return SampleFilters.getAweStruckVibeFilter();
            case LIME_SLUTTER:
                return SampleFilters.getLimeStutterFilter();
            case NIGHT_WISPER:
                return SampleFilters.getNightWhisperFilter();
            default:
                return null;
        }
    }

    private static Filter getBlockFilter() {
        Filter filter = new Filter();
        filter.addSubFilter(new BlockSubFilter());
        return filter;
    }

    /**
     * Combines a saturation level of -0.8 with a brightness shift of -60.
     */
    private static Filter getBdshFilter() {
        final Point[] rgbKnots = {
                new Point(0, 0), new Point(153, 45), new Point(139, 229)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubfilter(-0.8f));
        filter.addSubFilter(new BrightnessSubfilter(-60));

        return filter;
    }

    /**
     * The returned filter consists of NegateSubFilter alone.
     */
    private static Filter getNegFilter() {
        final Point[] rgbKnots = {
                new Point(0, 0), new Point(4, 246), new Point(240, 5), new Point(255, 255)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new NegateSubFilter());

        return filter;
    }

    /**
     * Pairs a brightness shift of 75 with a contrast of 0.75.
     */
    private static Filter getSaiFilter() {
        Filter filter = new Filter();
        filter.addSubFilter(new BrightnessSubfilter(75));
        filter.addSubFilter(new ContrastSubfilter(0.75f));
        return filter;
    }

    /**
     * A single color overlay with depth 100 and red, green and blue factors of 0.90, 0.54 and 0.0.
     */
    private static Filter getOldFilter() {
        Filter filter = new Filter();
        filter.addSubFilter(new ColorOverlaySubfilter(100, 0.90f, 0.54f, 0.0f));

        return filter;
    }

    /**
     * Brightness 25, contrast 0.9 and a saturation level of 0.
     */
    private static Filter getWobFilter() {
        Filter filter = new Filter();
        filter.addSubFilter(new BrightnessSubfilter(25));
        filter.addSubFilter(new ContrastSubfilter(0.9f));
        filter.addSubFilter(new SaturationSubfilter(0));

        return filter;
    }

    /**
     * An RGB tone curve through four knots followed by saturation 1.5; getSokFilter below has the
     * same shape with a six-knot curve.
     */
    private static Filter getSveFilter() {
        final Point[] blueMessRgbKnots = {
                new Point(0, 0), new Point(45, 61), new Point(89, 120), new Point(216, 238)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(blueMessRgbKnots, null, null, null));
        filter.addSubFilter(new SaturationSubfilter(1.5f));

        return filter;
    }

    private static Filter getSokFilter() {
        final Point[] blueMessRgbKnots = {
                new Point(0, 0), new Point(50, 48), new Point(85, 114), new Point(146, 162), new Point(188, 218), new Point(251, 255)
        };
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(blueMessRgbKnots, null, null, null));
        filter.addSubFilter(new SaturationSubfilter(1.5f));

        return filter;
    }

    private static Filter getSaturationFilter() {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubfilter(0.0f));

        return filter;
    }

    private static Filter getEmptyFilter() {
        return new Filter();
    }

    /**
     * Returns false for null as well as NONE, so an unset selection counts as no processing.
     */
    public static boolean isNeedProcessImage(FilterType selectedFilterType) {
        return selectedFilterType != null && !FilterType.NONE.equals(selectedFilterType);
    }

    /**
     * Returns true as soon as one item has a real filter or a non-empty drawing list. Because of
     * short-circuiting, allDraws is read only for items whose filter is null or NONE, and such
     * items must have a list there.
     */
    public static boolean isNeedProcessImages(List<FullMediaItem> listItems, Map<FullMediaItem, FilterType> mapFilters, Map<FullMediaItem, ArrayList<IDraw>> allDraws) {
        for (FullMediaItem item : listItems) {
            FilterType selectedFilterType = mapFilters.get(item);
            if ((selectedFilterType != null && !FilterType.NONE.equals(selectedFilterType))
                    || !allDraws.get(item).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * For null or NONE this does nothing and never calls onComplete. Otherwise it loads, filters
     * and saves the image, then calls onSuccess with the file Uri, or onError if the save returned
     * null.
     */
    public static void processFilterImage(Uri item, FilterType filterType, ResultCallback<Uri> onComplete) {
        ImageLoader imageLoader = BriviRioApplication.getImageLoader();

        long startDate = System.currentTimeMillis();
        if (filterType != null && !FilterType.NONE.equals(filterType)) {
            Bitmap bitmap = imageLoader.loadImageSync(item.toString());

            Bitmap renderedBitmap = get(filterType).processFilter(bitmap);

            // The file name embeds the current time in milliseconds, as cropped_<millis>.jpg.
            Uri uri = saveBitmap(renderedBitmap, MessageFormat.format("cropped_{0}.jpg", String.valueOf(new Date().getTime())));
            if (uri != null) {
                if (onComplete != null) {
                    onComplete.onSuccess(uri);
                }
            } else {
                if (onComplete != null) {
                    onComplete.onError(new IllegalArgumentException("savedUri uri is null"));
                }
                logger.error("savedUri uri is null for {}", item);
            }
        }
        logger.debug("processFilterImage  time {} millis", System.currentTimeMillis() - startDate);
    }

    public static void processImages(List<FullMediaItem> items, Map<FullMediaItem, FilterType> mapFilters, Map<FullMediaItem, ArrayList<IDraw>> allDraws, ResultListener onComplete) {
        ImageLoader imageLoader = BriviRioApplication.getImageLoader();

        long firstDate = System.currentTimeMillis();
        for (FullMediaItem item : items) {
            FilterType filterType = mapFilters.get(item);
            // A filtered result replaces the item's full path, so the drawing step below loads the
            // filtered image and paints over it rather than over the original.
            if (filterType != null && !FilterType.NONE.equals(filterType)) {
                Bitmap bitmap = imageLoader.loadImageSync(item.getFullPath());

                Bitmap renderedBitmap = get(filterType).processFilter(bitmap);

                Uri uri = saveBitmap(renderedBitmap, MessageFormat.format("cropped_{0}.jpg", String.valueOf(new Date().getTime())));
                if (uri != null) {
                    item.setFullPath(uri.toString());
                } else {
                    // A failed save is only logged; the item keeps its previous path and the batch
                    // carries on.
                    logger.error("uri is null for {}", item);
                }
            }

            ArrayList<IDraw> drawes = allDraws.get(item);
            // Every item must have a list in allDraws; an empty list skips drawing for that item.
            if (!drawes.isEmpty()) {
                Bitmap bitmap = imageLoader.loadImageSync(item.getFullPath());

                // Drawing goes straight onto the loaded bitmap, so the loader must return a
                // mutable bitmap, because Canvas rejects immutable ones.
                Canvas canvas = new Canvas(bitmap);
                float widthModifier, heightModifier;
                Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                drawPaint.setStyle(Paint.Style.FILL);

                for (int i = 0; i < drawes.size(); i++) {
                    IDraw draw = drawes.get(i);
                    // Strokes were recorded in view coordinates, so each one is scaled by bitmap
                    // size over its original view size. For example, a 4000x3000 bitmap drawn on a
                    // 1000x750 view gives 4.0 on both axes.
                    widthModifier = bitmap.getWidth() * 1.0f / draw.getOriginViewWidth() * 1.0f;
                    heightModifier = bitmap.getHeight() * 1.0f / draw.getOriginViewHeight() * 1.0f;
                    // The factors are handed to the draw object before it paints;
                    // HistoryDrawableRes entries are also flagged as scale-changed.
                    draw.multiplySinglePath(widthModifier, heightModifier);
                    if (draw instanceof HistoryDrawableRes) {
                        ((HistoryDrawableRes) draw).setScaleChanged(true);
                    }
                    draw.draw(canvas, drawPaint);
                }

                Uri uri = saveBitmap(bitmap, MessageFormat.format("cropped_{0}.jpg", String.valueOf(new Date().getTime())));
                if (uri != null) {
                    item.setFullPath(uri.toString());
                } else {
                    logger.error("uri is null for {}", item);
                }
            }
        }
        logger.debug("process {} items, time {} millis", items.size(), System.currentTimeMillis() - firstDate);
        // onEnd fires once after all items, whether or not any saves failed.
        if (onComplete != null) {
            onComplete.onEnd();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the temp folder and returns its file Uri, or
     * null when an IOException occurs.
     */
    private static Uri saveBitmap(Bitmap renderedBitmap, String fileName) {

        FileOutputStream out = null;
        Uri uri = null;

        try {
            final String folder = FileUtils.getTmpFolder().getAbsolutePath();
            File folderFile = new File(folder);
            // mkdir creates only the last folder level. If the folder still does not exist,
            // opening the stream throws FileNotFoundException, which is caught below as an
            // IOException.
            if (!folderFile.exists()) {
                folderFile.mkdir();
            }
            File imageFile = new File(folder, fileName);

            out = new FileOutputStream(imageFile);
            renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

            uri = Uri.fromFile(imageFile);
        } catch (IOException e) {
            logger.error("Error when process filtered bitmap", e);
        }

        return uri;
    }

}
