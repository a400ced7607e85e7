/*
 * Read-only mapping of Bing image results. Fields have getters only, so Moshi sets them by
 * matching field names to JSON keys, and ResponseWrapper is the type the whole answer is parsed
 * into before its list is taken.
 */
package com.brivirio.messenger.common.server.facade.impl.search.bing;

import java.io.Serializable;
import java.util.List;

/**
 * One image of a Bing image search answer, mapped with Moshi.
 */
public class BingItem implements Serializable {

    private String name;
    private String contentUrl;
    private String thumbnailUrl;
    /**
     * Image format without the "image/" prefix, for example "jpeg" or "gif".
     */
    private String encodingFormat;
    /**
     * Width and height stay 0 when the answer omits them, so check for 0 before dividing one by
     * the other.
     */
    private int width;
    private int height;

    public String getName() {
        return name;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getEncodingFormat() {
        return encodingFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Top level of the answer: the images are listed under "value".
     */
    public static class ResponseWrapper implements Serializable {
        private List<BingItem> value;

        /**
         * Never null: an answer without images gives an empty list.
         */
        public List<BingItem> getValue() {
            return value == null ? java.util.Collections.<BingItem>emptyList() : value;
        }
    }
}
