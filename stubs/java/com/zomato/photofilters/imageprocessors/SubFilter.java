// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

/**
 * One step of a {@link Filter}. process works on the bitmap it is given and returns the result.
 */
public interface SubFilter {

    Bitmap process(Bitmap inputImage);

    Object getTag();

    void setTag(Object tag);
}
