/*
 * Adds four mutable fields to ThumbItem and passes only id and path to its constructor. Nothing
 * here sets the four fields, so they stay null or 0.0 until callers set them.
 */
package com.brivirio.messenger.module.gallery.entity;

/**
 * A gallery item picked for sending, with what the edit screen adds: the full-size path to send
 * (the edited file once filters or drawings are applied), a caption, and the decoded bitmap size.
 * Equality is MediaItem's (id and original path), so edits do not change which item it is.
 */
public class FullMediaItem extends ThumbItem {

    /**
     * Kept apart from getPath, so the path that identifies the item never changes; null until set.
     */
    private String fullPath;
    private String description;
    /**
     * Before both sizes are set, width / height is 0.0 / 0.0, which is NaN; 1920 / 1080 gives
     * about 1.78.
     */
    private double bitmapWidth;
    private double bitmapHeight;

    public FullMediaItem(long id, String path) {
        super(id, path);
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Caption typed for the picture, or null.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Decoded size in pixels, kept as double so callers get a real aspect ratio from a division.
     */
    public double getBitmapWidth() {
        return bitmapWidth;
    }

    public void setBitmapWidth(double bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public double getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(double bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }
}
