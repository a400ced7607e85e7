/*
 * Retrofit endpoint definitions for the sticker shop. Each method maps to a path relative to the
 * client's base URL and takes the Authorization header value as its first argument. Single results
 * are mostly wrapped in DataObject and lists in ResponseItems. Every method returns an RxJava
 * Observable except getPackCall, which returns a Retrofit Call.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import com.brivirio.messenger.common.server.response.HasPack;
import com.brivirio.messenger.common.server.response.ResponseMessageStatus;
import com.brivirio.messenger.common.server.response.StickerViewedCount;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface StickerShopApi {

    /**
     * Asks whether the given username owns pack packId. The {id} and {username} placeholders are
     * filled from the annotated parameters, and the answer arrives as a HasPack inside a
     * DataObject.
     */
    @GET("packs/{id}/has/{username}")
    Observable<DataObject<HasPack>> hasPack(@Header("Authorization") String token,
                                            @Path("id") long packId,
                                            @Path("username") String username);

    /**
     * Returns pack by id.
     */
    @GET("packs/{id}")
    Observable<DataObject<ApiStickerPack>> getPack(@Header("Authorization") String token,
                                                   @Path("id") long packId);

    /**
     * Same request as getPack, but as a Call. The caller picks execute() on the current thread or
     * enqueue() with a callback instead of subscribing to an Observable.
     */
    @GET("packs/{id}")
    Call<DataObject<ApiStickerPack>> getPackCall(@Header("Authorization") String token,
                                                   @Path("id") long packId);

    /**
     * Returns list of sticker categories.
     */
    @GET("categories")
    Observable<ResponseItems<List<StickerCategory>>> getCategories(@Header("Authorization") String token);

    /**
     * Returns list of packs in category.
     */
    @GET("categories/{id}/packs")
    Observable<ResponseItems<List<ApiStickerPack>>> getPacksByCategory(@Header("Authorization") String token,
                                                                       @Path("id") int categoryId);
    /**
     * Returns list of featured packs.
     */
    @GET("packs/featured")
    Observable<ResponseItems<List<ApiStickerPack>>> getFeaturedPacks(@Header("Authorization") String token);

    /**
     * Returns list of packs by user.
     */
    @GET("packs")
    Observable<ResponseItems<List<ApiStickerPack>>> getUserPacks(@Header("Authorization") String token);

    /**
     * Returns viewed and not viewed stickers counts
     */
    @GET("packs/viewed/count")
    Observable<DataObject<StickerViewedCount>> getViewedCount(@Header("Authorization") String token);

    /**
     * Sets viewed packs
     */
    @PUT("packs/viewed")
    Observable<Object> viewPacks(@Header("Authorization") String token, @Body Map packIds);

    /**
     * Fetches one sticker by its pack id and its own id. Both values fill required path segments,
     * so neither can be left out.
     */
    @GET("packs/{packId}/stickers/{id}")
    Observable<DataObject<ApiSticker>> getSticker(@Header("Authorization") String token,
                                                  @Path("packId") long packId,
                                                  @Path("id") long id);

    /**
     * Отправляет данные для проверки платежа за стикер пак
     */
    @POST("packs/{id}/payments/android/check")
    Observable<DataObject<ResponseMessageStatus>> checkPayment(
            @Header("Authorization") String token,
            @Path("id") long stickerPackId,
            @Body Map paymentData);

}
