/*
 * Builds the query parameters for a YouTube Data API v3 video search and passes them, with the
 * type to decode the reply into, to the inherited apiGet call. The API key given at construction
 * goes out as the key parameter on every search.
 */
package com.brivirio.messenger.common.server.facade.impl.search.youtube;

import com.brivirio.messenger.common.server.facade.ExternalBaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;

public class YoutubeFacade extends ExternalBaseFacade {

    private static final String YOUTUBE_BASE_URL = "https://www.googleapis.com/youtube/v3";
    private String mApiKey;

    public YoutubeFacade(String apiKey) {
        super(YOUTUBE_BASE_URL);
        mApiKey = apiKey;
    }

    public void searchYoutube(String query, String pageToken, long maxResults, FacadeCallback<YoutubeItem.Wrapper> callback) {
        // The fields filter trims the reply to the next page token plus each item's video id,
        // title and default thumbnail, which are the fields YoutubeItem declares.
        ParamsBuilder builder = new ParamsBuilder("q", query)
                .addValue("part", "snippet")
                .addValue("key", mApiKey)
                .addValue("maxResults", String.valueOf(maxResults))
                .addValue("type", "video")
                .addValue("fields","nextPageToken,items(id(videoId),snippet(title,thumbnails(default)))");
        // A null token asks for the first page. Passing a previous reply's nextPageToken asks for
        // the page after it.
        if (pageToken != null){
            builder.addValue("pageToken",pageToken);
        }

        apiGet("/search", builder.build(), YoutubeItem.Wrapper.class, callback, true, true);
    }
}
