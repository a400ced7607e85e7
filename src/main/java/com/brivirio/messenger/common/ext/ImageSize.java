/*
 * Immutable width and height pair with value equality; for example 100 by 200 hashes to 31 * 100 +
 * 200 = 3300 and prints as "100x200", while 200 by 100 hashes to 6300.
 */
package com.brivirio.messenger.common.ext;

/**
 * Target size of a loaded image, in pixels.
 */
public class ImageSize {

    private final int mWidth;
    private final int mHeight;

    public ImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageSize)) return false;
        ImageSize other = (ImageSize) o;
        return mWidth == other.mWidth && mHeight == other.mHeight;
    }

    @Override
    public int hashCode() {
        return 31 * mWidth + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
