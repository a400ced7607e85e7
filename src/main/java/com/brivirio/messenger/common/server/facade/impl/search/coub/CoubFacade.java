/*
 * Queries the public Coub API for videos matching a text, one page at a time, and parses the JSON
 * into CoubItem.Wrapper for the callback.
 */
package com.brivirio.messenger.common.server.facade.impl.search.coub;

import com.brivirio.messenger.common.server.facade.ExternalBaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;

public class CoubFacade extends ExternalBaseFacade {
    private static final String COUB_BASE_URL = "https://coub.com/api/v2";

    public CoubFacade() {
        super(COUB_BASE_URL);
    }

    public void searchCoub(String query, int page, String orderBy, FacadeCallback<CoubItem.Wrapper> callback) {
        // The page number and sort key are sent as page and order_by alongside q, and orderBy is
        // passed through unchanged.
        apiGet(
                "/search/coubs",
                new ParamsBuilder("q", query)
                        .addValue("page", String.valueOf(page))
                        .addValue("order_by", orderBy)
                        .build(),
                CoubItem.Wrapper.class,
                callback,
                true,
                false
        );
    }
}
