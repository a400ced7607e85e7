/*
 * An image search result that adds no fields and passes its pixel dimensions straight to
 * SearchItem.
 */
package com.brivirio.messenger.common.server.facade.impl.search;

public class ImageSearchItem extends SearchItem {
    public ImageSearchItem(String title, String url, String preview, String source, String extension, int width, int height) {
        super(title, url, preview, source, extension, width, height);
    }
}
