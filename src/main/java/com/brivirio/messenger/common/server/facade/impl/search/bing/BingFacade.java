/*
 * Sends image search requests for a query through the base facade, whose constructor supplies the
 * base URL, token keeper, Android context and HTTP clients. searchBing issues a GET to a path
 * relative to that base URL and hands the parsed BingItem.ResponseWrapper to the callback.
 */
package com.brivirio.messenger.common.server.facade.impl.search.bing;

import android.content.Context;

import com.brivirio.messenger.common.server.facade.BaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.TokenKeeper;

import java.util.HashMap;

import okhttp3.OkHttpClient;

public class BingFacade extends BaseFacade {
    public BingFacade() {
        super();
    }

    public BingFacade(String baseUrl, TokenKeeper keeper, Context context, OkHttpClient okHttpClient, OkHttpClient cache) {
        super(baseUrl, keeper, context, okHttpClient, cache);
    }

    public void searchBing(String query, int offset, FacadeCallback<BingItem.ResponseWrapper> callback) {
        new HashMap<>();

        // The query goes out as q, and the offset as a decimal string, so an offset of 50 is sent
        // as offset=50.
        apiGet("api-v3/bing/images/search",
                new ParamsBuilder("q", query)
                        .addValue("offset", String.valueOf(offset))
                        .build(),
                BingItem.ResponseWrapper.class,
                callback,
                true,
                true,
                true,
                null
        );
    }
}
