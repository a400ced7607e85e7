/*
 * Mirrors one GIF entry from a Giphy search response for Moshi, with source_tld mapped onto
 * sourceTld. Renditions live in the images map, keyed by the names the JSON uses, and each is an
 * Image with a URL and pixel size. The item's setters return the item itself so calls can be
 * chained, as in new GiphyItem().setId(id).setUrl(url).
 */
package com.brivirio.messenger.common.server.facade.impl.search.giphy;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GiphyItem implements Serializable {
    private String id;
    private String url;
    private String type;
    @Json(name = "source_tld")
    private String sourceTld;
    private Map<String, Image> images;

    public String getId() {
        return id;
    }

    public GiphyItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public GiphyItem setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getType() {
        return type;
    }

    public GiphyItem setType(String type) {
        this.type = type;
        return this;
    }

    public String getSourceTld() {
        return sourceTld;
    }

    public GiphyItem setSourceTld(String sourceTld) {
        this.sourceTld = sourceTld;
        return this;
    }

    public Map<String, Image> getImages() {
        return images;
    }

    /**
     * This takes a HashMap while the field and getter use Map, so a caller holding any other Map
     * type must copy it into a HashMap first.
     */
    public GiphyItem setImages(HashMap<String, Image> images) {
        this.images = images;
        return this;
    }

    /**
     * Unlike the item's setters, Image setters return void and cannot be chained.
     */
    public static class Image implements Serializable {
        private String url;
        private int width;
        private int height;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
