/*
 * Serializable model of a YouTube search reply. A Wrapper holds the next page token and a list of
 * items, and each item carries an Id with the video id and a Snippet with a title and thumbnails.
 * Each nested type mirrors one level of the JSON and exposes getters only.
 */
package com.brivirio.messenger.common.server.facade.impl.search.youtube;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class YoutubeItem implements Serializable{
    private Id id;
    private Snippet snippet;

    public Id getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    /**
     * Top level of the reply. To fetch the following page, pass getNextPageToken back to
     * searchYoutube as pageToken.
     */
    public static class Wrapper implements Serializable {
        private String nextPageToken;
        private List<YoutubeItem> items;

        public String getNextPageToken() {
            return nextPageToken;
        }

        public List<YoutubeItem> getItems() {
            return items;
        }
    }

    public static class Id implements Serializable{
        private String videoId;

        public String getVideoId() {
            return videoId;
        }
    }

    public static class Snippet implements Serializable{
        private String title;
        private Thumbnails thumbnails;

        public String getTitle() {
            return title;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }

    public static class Thumbnails implements Serializable{
        @Json(name = "default")
        private ThumbnailItem defaultItem;

        public ThumbnailItem getDefaultItem() {
            return defaultItem;
        }
    }

    /**
     * Width and height are primitive ints, so they read 0 when the JSON leaves them out.
     */
    public static class ThumbnailItem implements Serializable{
        private String url;
        private int width;
        private int height;

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
