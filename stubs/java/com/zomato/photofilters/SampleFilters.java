// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters;

import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubfilter;

/**
 * Ready-made filters built from tone curves and colour sub-filters. Each call returns a new Filter.
 */
public final class SampleFilters {

    private SampleFilters() {
    }

    /**
     * Darker shadows and brighter highlights.
     */
    public static Filter getStarLitFilter() {
        Point[] rgbKnots = {
                new Point(0, 0), new Point(34, 6), new Point(69, 23), new Point(100, 58),
                new Point(150, 154), new Point(176, 196), new Point(207, 233), new Point(255, 255)
        };
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(rgbKnots, null, null, null));
        return filter;
    }

    /**
     * Strong S-curve on red, a little brighter, stronger contrast.
     */
    public static Filter getBlueMessFilter() {
        Point[] redKnots = {
                new Point(0, 0), new Point(86, 34), new Point(117, 41), new Point(146, 80),
                new Point(170, 151), new Point(200, 214), new Point(225, 242), new Point(255, 255)
        };
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(null, redKnots, null, null));
        filter.addSubFilter(new BrightnessSubfilter(30));
        filter.addSubFilter(new ContrastSubfilter(1.1f));
        return filter;
    }

    /**
     * Lifted mid-tones with warm red and green and cool shadows.
     */
    public static Filter getAweStruckVibeFilter() {
        Point[] rgbKnots = {
                new Point(0, 0), new Point(80, 43), new Point(149, 102), new Point(201, 173), new Point(255, 255)
        };
        Point[] redKnots = {
                new Point(0, 0), new Point(125, 147), new Point(255, 255)
        };
        Point[] greenKnots = {
                new Point(0, 0), new Point(57, 76), new Point(103, 130), new Point(167, 192),
                new Point(211, 229), new Point(255, 255)
        };
        Point[] blueKnots = {
                new Point(0, 0), new Point(38, 62), new Point(103, 142), new Point(234, 243), new Point(255, 255)
        };
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(rgbKnots, redKnots, greenKnots, blueKnots));
        return filter;
    }

    /**
     * Blue pulled down in the mid-tones, which gives a lime cast.
     */
    public static Filter getLimeStutterFilter() {
        Point[] blueKnots = {
                new Point(0, 0), new Point(165, 114), new Point(255, 255)
        };
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(null, null, null, blueKnots));
        return filter;
    }

    /**
     * Dark, cool and slightly desaturated.
     */
    public static Filter getNightWhisperFilter() {
        Point[] rgbKnots = {
                new Point(0, 0), new Point(55, 28), new Point(142, 119), new Point(255, 255)
        };
        Point[] redKnots = {
                new Point(0, 0), new Point(133, 120), new Point(255, 255)
        };
        Point[] blueKnots = {
                new Point(0, 0), new Point(114, 136), new Point(255, 255)
        };
        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubfilter(rgbKnots, redKnots, null, blueKnots));
        filter.addSubFilter(new SaturationSubfilter(0.8f));
        return filter;
    }
}
