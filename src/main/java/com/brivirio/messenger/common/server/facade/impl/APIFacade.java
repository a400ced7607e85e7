/*
 * Calls the messenger server's account, message-status, push-token, config and version endpoints.
 * Each method turns its arguments into a path and a parameter map and hands them to an inherited
 * apiGet, apiPost, apiPut, apiFormPost or apiDelete. The constructor also builds mLocalHttpCllent,
 * an OkHttp client whose SSL socket factory SecurityUtils creates from a bundled raw certificate
 * resource. Only checkApiVersion passes that client, and it does so together with a full URL.
 */
package com.brivirio.messenger.common.server.facade.impl;

import android.content.Context;
import android.text.TextUtils;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.local.ContactScope;
import com.brivirio.messenger.common.server.facade.BaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.common.server.facade.impl.chat.APIVersionResponse;
import com.brivirio.messenger.common.server.response.MessageStatusResponse;
import com.brivirio.messenger.common.server.response.ResponseStatus;
import com.brivirio.messenger.common.server.response.TokenResponse;
import com.brivirio.messenger.common.server.response.UserConfig;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.SecurityUtils;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class APIFacade extends BaseFacade {

    /**
     * Second client built in the constructor with the custom SSL socket factory.
     */
    private OkHttpClient mLocalHttpCllent;

    private APIFacade() {
        super();
    }

    public APIFacade(String baseURL,
                     TokenKeeper keeper,
                     Context context,
                     OkHttpClient client,
                     OkHttpClient localClient) {

        super(baseURL, keeper, context, client, localClient);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        SSLSocketFactory sslSocketFactory = null;
        // If creating the factory throws, the error is only logged and the client below is still
        // built with OkHttp's default TLS setup.
        try {
            sslSocketFactory = SecurityUtils.getSslFactory(BriviRioApplication.getInstance(), R.raw.https_cert, R.raw.https_cert);
            // Before Lollipop the factory is wrapped in TLSSocketFactory, and the trust manager is
            // passed along when SecurityUtils returns one. Otherwise the single-argument
            // sslSocketFactory overload is used.
            if (AndroidUtil.isPreLollipop()) {
                X509TrustManager trustManager = SecurityUtils.provideX509TrustManager();

                if (trustManager == null) {
                    log.error("Trust manager is null");
                    builder.sslSocketFactory(new TLSSocketFactory(sslSocketFactory));
                } else {
                    builder.sslSocketFactory(new TLSSocketFactory(sslSocketFactory), trustManager);
                }
            } else {
                builder.sslSocketFactory(sslSocketFactory);
            }
            log.debug("ssl socket factory created");
        } catch (Exception e) {
            log.error("Error while create ssl socket factory", e);
        }

        mLocalHttpCllent = builder.build();
    }

    /**
     * Requests a full URL whose platform segment is fixed to android, and is the only method here
     * that supplies mLocalHttpCllent.
     */
    public void checkApiVersion(FacadeCallback<APIVersionResponse> facadeCallback) {
        String url = "https://update.messenger.example:8443/api-v5/version/from/" + "android";

        apiGet(url, null, APIVersionResponse.class, facadeCallback, true, true, false, mLocalHttpCllent);

    }

    public void checkPeriod(FacadeCallback<PeriodResponse> facadeCallback) {
        String url = "api-v3/account";

        apiGet(url, null, PeriodResponse.class, facadeCallback, true, true);
    }

    public void sendMessageStatus(String messageId,
                                  String status,
                                  String decryptError,
                                  String decryptErrorMessage,
                                  FacadeCallback<MessageStatusResponse> callback) {
        String url = "api-v3/messages/status";
        // Sends the id and the new status under the key "to". decryptError is added only when
        // non-empty, and then as a JSON string of DecryptErrorApiModel stored as a map value, not
        // as a nested object.
        Map<String, Object> params = new ParamsBuilder("id", messageId).addValue("to", status).build();

        if (!TextUtils.isEmpty(decryptError)) {
            DecryptErrorApiModel value = new DecryptErrorApiModel(messageId, decryptError, decryptErrorMessage);
            params.put("decryptError", MapperProvider.getMapper().adapter(DecryptErrorApiModel.class).toJson(value));
        }

        Class<Map> aClass = Map.class;
        // Describes params as Map<String, Object>, a generic type that Map.class alone cannot
        // express; apiPut receives it with the map.
        Type type = Types.newParameterizedType(aClass, String.class, Object.class);

        apiPut(url, params, MessageStatusResponse.class, type, callback, true);
    }

    public void saveUserToken(String token, String version, FacadeCallback<TokenResponse> facadeCallback) {

        // Registers the push token with platform fixed to ANDROID and the caller's version string.
        Map<String, Object> params = new ParamsBuilder("token", token)
                .addValue("platform", "ANDROID")
                .addValue("version", version)
                .build();

        Class<Map> aClass = Map.class;
        Type type = Types.newParameterizedType(aClass, String.class, Object.class);
        String format = "api-v3/push/token";

        apiPost(format, params, TokenResponse.class, type, facadeCallback, true);
    }

    public void saveStatusVisibility(ContactScope scope, FacadeCallback<UserConfig> facadeCallback) {
        // scope.name() sends the enum constant's name, so renaming a ContactScope constant changes
        // what the server receives; the two methods below do the same.
        Map<String, Object> params = new ParamsBuilder("statusVisibility", scope.name()).build();
        log.debug("requestCode for saveStatusVisibility {}", scope);

        saveUserConfig(params, facadeCallback);
    }

    public void saveAvatarVisibility(ContactScope scope, FacadeCallback<UserConfig> facadeCallback) {
        Map<String, Object> params = new ParamsBuilder("avatarVisibility", scope.name()).build();
        log.debug("requestCode for saveShowLastOnline {}", scope);

        saveUserConfig(params, facadeCallback);
    }

    public void saveShowLastOnline(ContactScope scope, FacadeCallback<UserConfig> facadeCallback) {
        Map<String, Object> params = new ParamsBuilder("lastOnlineVisibility", scope.name()).build();
        log.debug("requestCode for saveShowLastOnline {}", scope);

        saveUserConfig(params, facadeCallback);
    }

    public void saveBlockNotContact(boolean isRequired, FacadeCallback<UserConfig> facadeCallback) {
        // The flag is sent as the string true or false.
        Map<String, Object> params = new ParamsBuilder("blockNotContact", String.valueOf(isRequired)).build();
        log.debug("requestCode for save block not contact {}", isRequired);
        saveUserConfig(params, facadeCallback);
    }

    /**
     * Every privacy setting above goes through this one form post to api-v3/account/config, and
     * the reply is parsed as UserConfig.
     */
    private void saveUserConfig(Map params, FacadeCallback<UserConfig> facadeCallback) {
        apiFormPost("api-v3/account/config", params, UserConfig.class, facadeCallback, true, true, true, null);
    }

    public void getUserConfig(FacadeCallback<UserConfig> facadeCallback) {
        apiGet("api-v3/account/config", null, UserConfig.class, facadeCallback, true, true);
    }

    public void deleteAccount(FacadeCallback<ResponseStatus> facadeCallback) {
        apiDelete("api-v3/account", null, ResponseStatus.class, facadeCallback, true, true);
    }

    public void resolveHash(String hash, String requestCode, FacadeCallback<StringResultResponse> facadeCallback) {
        // Sends requestCode under the parameter name password and hash under phoneNumber.
        apiGet("api-v3/account/resolve/username",
                new ParamsBuilder("password", requestCode).addValue("phoneNumber", hash).build(),
                StringResultResponse.class, facadeCallback, true, true, false);
    }

}
