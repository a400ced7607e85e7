/*
 * Builds and exposes the sticker shop HTTP API. The constructor only fixes the base URL.
 * allManagersCreated builds two OkHttp/Retrofit clients: a cached one using bundled certificates
 * for shop requests, and a plain one for file downloads. Each request method reads the current
 * token from the token keeper, calls the Retrofit interface and returns an Observable. That
 * Observable subscribes on the io pool and delivers either on the Android main thread or on the
 * computation pool. Every request method depends on allManagersCreated having run first.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.server.facade.impl.TLSSocketFactory;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiSticker;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.DataObject;
import com.brivirio.messenger.common.server.facade.impl.sticker.DownloadStickerApi;
import com.brivirio.messenger.common.server.facade.impl.sticker.ResponseItems;
import com.brivirio.messenger.common.server.facade.impl.sticker.StickerCategory;
import com.brivirio.messenger.common.server.facade.impl.sticker.StickerShopApi;
import com.brivirio.messenger.common.server.response.HasPack;
import com.brivirio.messenger.common.server.response.ResponseMessageStatus;
import com.brivirio.messenger.common.server.response.StickerViewedCount;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.SecurityUtils;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ApiManager extends BaseManager {


    /**
     * Both API fields stay null until allManagersCreated runs, so calling a request method earlier
     * throws a NullPointerException.
     */
    private StickerShopApi mStickerShopApi;
    private String mApiUrl;
    private Retrofit mRetrofit;
    private OkHttpClient mOkHttpClient;
    private DownloadStickerApi mDownloadStickerApi;

    public ApiManager(CoreService coreService, String baseUrl) {
        super(coreService);
        // The appended path ends with '/', as Retrofit requires of a base URL, so relative
        // endpoint paths resolve under it. For example, a base of X/ gives X/api-v3/stickershop/,
        // which assumes baseUrl itself ends with '/'.
        this.mApiUrl = baseUrl + "api-v3/stickershop/";
    }

    @Override
    public void allManagersCreated() {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        // 10*1024*1024 = 10,485,760 bytes, a 10 MB response cache in the app cache directory. Only
        // the shop client gets it; the download client is uncached.
        builder.cache(new Cache(getContext().getCacheDir(),10*1024*1024));
        try {
            // Builds a socket factory from the bundled raw certificate resource. If anything in
            // this block throws, the error is logged and the client keeps OkHttp's default TLS
            // setup instead of failing.
            SSLSocketFactory sslSocketFactory =
                    SecurityUtils.getSslFactory(getContext(), R.raw.https_cert, R.raw.https_cert);
            // Before Lollipop, the factory is wrapped in TLSSocketFactory. The trust manager is
            // passed along when one is available; otherwise the single-argument overload leaves
            // OkHttp to determine it.
            if (AndroidUtil.isPreLollipop()) {
                X509TrustManager trustManager = SecurityUtils.provideX509TrustManager();
                if (trustManager == null) {
                    logger.error("Trust manager is null");
                    builder.sslSocketFactory(new TLSSocketFactory(sslSocketFactory));
                } else {
                    builder.sslSocketFactory(new TLSSocketFactory(sslSocketFactory), trustManager);
                }
            } else {
                builder.sslSocketFactory(sslSocketFactory);
            }
            logger.debug("ssl socket factory created");
        } catch (Exception e) {
            logger.error("Error while create ssl socket factory", e);
        }
        // Built even when SSL setup failed, so mOkHttpClient is non-null after this method.
        this.mOkHttpClient = builder.build();


        // The RxJava2 adapter lets interface methods return Observable. Moshi converts JSON using
        // the app-wide mapper.
        this.mRetrofit = new Retrofit.Builder()
                .baseUrl(mApiUrl)
                .client(this.mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(MapperProvider.getMapper()))
                .build();


        this.mStickerShopApi = this.mRetrofit.create(StickerShopApi.class);

        // Separate download client with no cache and no bundled certificate, so downloads use the
        // system default trust. Only pre-Lollipop devices get the TLSSocketFactory wrapper, around
        // the default factory.
        okhttp3.OkHttpClient.Builder downloadBuilder = new okhttp3.OkHttpClient.Builder();
        try {
            if (AndroidUtil.isPreLollipop()) {
                X509TrustManager trustManager = SecurityUtils.provideX509TrustManager();
                if (trustManager == null) {
                    logger.error("Trust manager is null");
                    downloadBuilder.sslSocketFactory(new TLSSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()));
                } else {
                    downloadBuilder.sslSocketFactory(new TLSSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()), trustManager);
                }
            }
            logger.debug("ssl socket factory created");
        } catch (Exception e) {
            logger.error("Error while create ssl socket factory", e);
        }


        // Shares the base URL and converters with the shop API but sends requests through the
        // download client.
        this.mDownloadStickerApi = new Retrofit.Builder()
                .baseUrl(mApiUrl)
                .client(downloadBuilder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(MapperProvider.getMapper()))
                .build()
                .create(DownloadStickerApi.class);
    }

    private StickerShopApi getStickerShopApi() {
        return mStickerShopApi;
    }

    private DownloadStickerApi getDownloadStickerApi() {
        return mDownloadStickerApi;
    }


    public Observable<DataObject<HasPack>> hasStickerPack(long callbackPackId, String authToken) {
        // The token is read when this method is called, not when the Observable is subscribed. An
        // Observable created before a token change still sends the old token.
        String token = mCoreService.getTokenKeeper().getToken();
        // Both the keeper's token and the caller's authToken are passed to the hasPack request.
        Observable<DataObject<HasPack>> result = getStickerShopApi().hasPack(token, callbackPackId, authToken);
        return prepareForMainThread(result);
    }

    public Observable<DataObject<ApiSticker>> getSticker(long packId, long stickerId) {
        String token = mCoreService.getTokenKeeper().getToken();
        Observable<DataObject<ApiSticker>> result = getStickerShopApi().getSticker(token, packId, stickerId);
        return prepareForMainThread(result);
    }

    public Observable<ResponseItems<List<StickerCategory>>> getCategories() {
        String token = mCoreService.getTokenKeeper().getToken();
        Observable<ResponseItems<List<StickerCategory>>> result = getStickerShopApi().getCategories(token);
        return prepareForMainThread(result);
    }

    public Observable<ResponseItems<List<ApiStickerPack>>> getPacks(int categoryId) {
        String token = mCoreService.getTokenKeeper().getToken();
        Observable<ResponseItems<List<ApiStickerPack>>> result = getStickerShopApi().getPacksByCategory(token, categoryId);
        return prepareForMainThread(result);
    }


    /**
     * Unlike the other list calls, results arrive on the computation pool, so subscribers must
     * switch to the main thread before touching views.
     */
    public Observable<ResponseItems<List<ApiStickerPack>>> getUserPacks() {
        String token = mCoreService.getTokenKeeper().getToken();
        Observable<ResponseItems<List<ApiStickerPack>>> result = getStickerShopApi().getUserPacks(token);
        return prepareForBackgroundThread(result);
    }


    public Observable<DataObject<ResponseMessageStatus>> checkPayment(ApiStickerPack pack, String paymentKey, String orderId) {
        // paymentKey goes under the form key "username" and orderId under "token", separate from
        // the token argument.
        Map<String, String> data = new HashMap<String, String>();
        data.put("username",paymentKey);
        data.put("token",orderId);

            String token = mCoreService.getTokenKeeper().getToken();
            Observable<DataObject<ResponseMessageStatus>> result =
                    getStickerShopApi().checkPayment(token, pack.getId(), data);
            return prepareForMainThread(result);

    }

    public Observable<DataObject<ApiStickerPack>> getPack(ApiStickerPack pack, boolean mainThread) {
        return getPack(pack.getId(), mainThread);
    }

    /**
     * mainThread selects delivery: true uses the Android main thread, false uses the computation
     * pool. The request itself runs on io either way.
     */
    public Observable<DataObject<ApiStickerPack>> getPack(long packId, boolean mainThread) {
        String token = mCoreService.getTokenKeeper().getToken();
        Observable<DataObject<ApiStickerPack>> result = getStickerShopApi().getPack(token, packId);
        if (mainThread) {
            return prepareForMainThread(result);
        }
        return prepareForBackgroundThread(result);
    }

    /**
     * Returns an unstarted Retrofit Call instead of an Observable, so the caller chooses execute()
     * or enqueue() and therefore the threading.
     */
    public Call<DataObject<ApiStickerPack>> getPackCall(long packId) {
        String token = mCoreService.getTokenKeeper().getToken();
        return getStickerShopApi().getPackCall(token, packId);
    }

    /**
     * Goes through the uncached download client, and no token is attached.
     */
    public Call<ResponseBody> getBody(String url) {
        return getDownloadStickerApi().getBody(url);
    }

    public Observable<ResponseItems<List<ApiStickerPack>>> getFeaturedPacks() {
        String token = mCoreService.getTokenKeeper().getToken();
        Observable<ResponseItems<List<ApiStickerPack>>> result = getStickerShopApi().getFeaturedPacks(token);
        return prepareForMainThread(result);
    }

    /**
     * Results are delivered on the computation pool, not the main thread.
     */
    public Observable<DataObject<StickerViewedCount>> getViewedCount() {
        return prepareForBackgroundThread(getStickerShopApi().getViewedCount(mCoreService.getTokenKeeper().getToken()));
    }

    public Observable<Object> viewPack(ApiStickerPack pack) {
        // A raw Map lets a list and a boolean share one body, e.g. {packIds: [42], isViewed: true}
        // for pack id 42.
        Map map = new HashMap();
        map.put("packIds", Collections.singletonList(pack.getId()));
        map.put("isViewed", true);
        return prepareForBackgroundThread(getStickerShopApi().viewPacks(mCoreService.getTokenKeeper().getToken(), map));
    }

    /**
     * subscribeOn(io) runs the network call on the io pool, and observeOn moves emissions to the
     * main thread for UI code.
     */
    private <T> Observable<T> prepareForMainThread(Observable<T> observable) {
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Keeps the work off the main thread throughout: io for the request, computation for the
     * results.
     */
    private <T> Observable<T> prepareForBackgroundThread(Observable<T> observable) {
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }
}
