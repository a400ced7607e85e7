/*
 * Searches the Giphy GIF API by text. It sends the key given at construction as api_key, together
 * with offset, language and query, and hands the parsed GiphyResponse to the callback.
 */
package com.brivirio.messenger.common.server.facade.impl.search.giphy;

import com.brivirio.messenger.common.server.facade.ExternalBaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;

public class GiphyFacade extends ExternalBaseFacade {
    private static final String GIPHY_BASE_URL = "https://api.giphy.com/v1/gifs";

    private String mApiKey;

    public GiphyFacade(String mApiKey) {
        super(GIPHY_BASE_URL);
        this.mApiKey = mApiKey;
    }

    public void search(String query, int offset, String language, FacadeCallback<GiphyResponse> callback) {
        // The offset comes back in GiphyResponse.Pagination next to count and total_count, which a
        // caller can use to work out the next request.
        apiGet(
                "/search",
                new ParamsBuilder("api_key", mApiKey)
                        .addValue("offset", String.valueOf(offset))
                        .addValue("lang", language)
                        .addValue("q", query)
                        .build(),
                GiphyResponse.class,
                callback,
                true,
                true
        );
    }
}
