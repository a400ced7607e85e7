/*
 * A GIF search result that adds no fields and passes its pixel width and height straight to
 * SearchItem.
 */
package com.brivirio.messenger.common.server.facade.impl.search;

public class GifSearchItem extends SearchItem {
    public GifSearchItem(String title, String url, String preview, String source, String extension, int width, int height) {
        super(title, url, preview, source, extension, width, height);
    }
}
