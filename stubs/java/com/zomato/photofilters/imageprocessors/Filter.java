// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sub-filters. processFilter runs them in the order added, each on the output
 * of the one before.
 */
public class Filter {

    private final List<SubFilter> mSubFilters = new ArrayList<>();

    public Filter() {
    }

    public void addSubFilter(SubFilter subFilter) {
        mSubFilters.add(subFilter);
    }

    /**
     * A mutable bitmap is changed in place and returned. An immutable one is first copied to a
     * mutable ARGB_8888 bitmap, so the input stays unchanged. Null stays null.
     */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap outputImage = inputImage;
        if (outputImage == null || mSubFilters.isEmpty()) {
            return outputImage;
        }
        if (!outputImage.isMutable()) {
            outputImage = outputImage.copy(Bitmap.Config.ARGB_8888, true);
        }
        for (SubFilter subFilter : mSubFilters) {
            outputImage = subFilter.process(outputImage);
        }
        return outputImage;
    }
}
