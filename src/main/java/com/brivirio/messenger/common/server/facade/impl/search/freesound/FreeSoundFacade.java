/*
 * Runs text searches against the Freesound API v2. It sends the API key given at construction as
 * the token parameter and asks only for the fields that FreeSoundResponse.Result reads.
 */
package com.brivirio.messenger.common.server.facade.impl.search.freesound;

import com.brivirio.messenger.common.server.facade.ExternalBaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;

public class FreeSoundFacade extends ExternalBaseFacade {
    private static final String FREE_SOUND_BASE_URL = "https://www.freesound.org/apiv2";

    private String mApiKey;

    public FreeSoundFacade(String apiKey) {
        super(FREE_SOUND_BASE_URL);
        mApiKey = apiKey;
    }

    public void search(String query, int page, FacadeCallback<FreeSoundResponse> callback) {
        ParamsBuilder paramsBuilder = new ParamsBuilder("query", query)
                .addValue("token", mApiKey)
                .addValue("fields", "name,previews,images,duration,filesize");
        // A page of 0 leaves the parameter out of the request; any other value, such as 2, adds
        // page=2.
        if (page != 0) {
            paramsBuilder.addValue("page", String.valueOf(page));
        }
        apiGet("/search/text/",
                paramsBuilder.build(),
                FreeSoundResponse.class,
                callback,
                true,
                true
                );
    }
}
