/*
 * Holds one media search result in a form shared by the GIF, image, sound and Coub subclasses, so
 * results from different services can sit in one list. Each instance records the service it came
 * from, using one of the SOURCE_ constants, and implements Serializable so it can be passed as a
 * serialized object. Title, URL, preview, source and extension are fixed at construction, while
 * width and height can be changed later. Equality and hashing use those five strings plus the
 * concrete class.
 */
package com.brivirio.messenger.common.server.facade.impl.search;

import java.io.Serializable;

public abstract class SearchItem implements Serializable {
    /**
     * Tags for the source field, naming which service produced the item.
     */
    public static final String SOURCE_GIPHY = "giphy";
    public static final String SOURCE_BING = "bing";
    public static final String SOURCE_YOUTUBE = "youtube";
    public static final String SOURCE_FREESOUND = "freesound";
    public static final String SOURCE_COUB = "coub";

    private String title;
    private String url;
    private String preview;
    private String source;
    private String extension;
    private int width;
    private int height;


    /**
     * Leaves width and height at 0, for results without pixel dimensions such as sound and Coub
     * items.
     */
    public SearchItem(String title, String url, String preview, String source, String extension) {
        this.title = title;
        this.url = url;
        this.preview = preview;
        this.source = source;
        this.extension = extension;
    }
    
    public SearchItem(String title, String url, String preview, String source, String extension, int width, int height) {
        this.title = title;
        this.url = url;
        this.preview = preview;
        this.source = source;
        this.extension = extension;
        this.width = width;
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPreview() {
        return preview;
    }

    public String getSource() {
        return source;
    }

    public String getExtension() {
        return extension;
    }
    
    public int getWidth() {
		return width;
	}
    
    /**
     * Width and height are the only mutable fields, so they can be filled in after the item is
     * built.
     */
    public void setWidth(int width) {
		this.width = width;
	}
    
    public int getHeight() {
		return height;
	}
    
    public void setHeight(int height) {
		this.height = height;
	}

    @Override
    public String toString() {
        return "SearchItem{" +
                "title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", preview='" + preview + '\'' +
                ", source='" + source + '\'' +
                ", type='" + getClass().getSimpleName() + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass() rather than using instanceof, a GIF item and an image
        // item with identical fields are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        SearchItem that = (SearchItem) o;

        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (preview != null ? !preview.equals(that.preview) : that.preview != null) return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        return extension != null ? extension.equals(that.extension) : that.extension == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals checks, using 31 as the multiplier and 0 for a
        // null field; for example, title "a" (hash 97) with all other fields null gives 97 × 31^4
        // = 89581537.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (preview != null ? preview.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (extension != null ? extension.hashCode() : 0);
        return result;
    }
}
