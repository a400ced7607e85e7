/*
 * Retrofit interface that fetches any absolute URL and returns the raw, unparsed response body.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface DownloadStickerApi {

    @GET
    Call<ResponseBody> getBody(@Url String url);
}
