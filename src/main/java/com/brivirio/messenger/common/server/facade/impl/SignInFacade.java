/*
 * Handles phone sign-in with two form POSTs. requestCode posts the phone number to the register
 * endpoint and passes a value derived from that number as the last argument. signIn posts the
 * phone number and regCode to the confirm-registration endpoint and delivers a SignInResponse.
 */
package com.brivirio.messenger.common.server.facade.impl;

import android.content.Context;

import com.brivirio.messenger.common.server.facade.BaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.common.server.response.ResponseStatus;
import com.brivirio.messenger.utils.StringUtils;

import java.util.Map;

import okhttp3.OkHttpClient;

public class SignInFacade extends BaseFacade {

    public SignInFacade() {
    }

    public SignInFacade(String url, TokenKeeper tokenKeeper, Context context, OkHttpClient client, OkHttpClient uploadClient){
        super(url, tokenKeeper, context, client, uploadClient);
    }

    public void requestCode(String phoneNumber, FacadeCallback<ResponseStatus> callback){
        ParamsBuilder builder = new ParamsBuilder("phoneNumber", phoneNumber);
        Map<String, Object> params = builder.build();
        log.debug("requestCode for phoneNumber {}" , phoneNumber);
        apiFormPost("api-v3/account/register", params, ResponseStatus.class, callback, true, true, false, getHeaderForPlatform(phoneNumber));
    }

    public void signIn(String phoneNumber, String code, final FacadeCallback<SignInResponse> callback){
        log.debug("signIn for phone {}" , phoneNumber);
        ParamsBuilder builder = new ParamsBuilder("phoneNumber", phoneNumber);
        // The code goes under the regCode key beside phoneNumber in the same form body.
        builder.addValue("regCode", code);

        Map<String, Object> params = builder.build();

        apiFormPost("api-v3/account/confirm-registration", params,  SignInResponse.class, callback, true, true, false, null);
    }

    /**
     * Builds the value from the phone number in four steps. It takes MD5 of a fixed platform
     * string and appends MD5 of the phone number. It Base64-encodes that text, then takes SHA-1 of
     * the encoded text. No other input is mixed in, so one number always gives the same result.
     */
    public String getHeaderForPlatform(String phoneNumber){
        String prefix = "android_mobile_platform";
        String MD5platform = StringUtils.MD5(prefix);
        String MD5phone = StringUtils.MD5(phoneNumber);
        String base64 = StringUtils.base64(MD5platform + MD5phone);
        String sha1 = StringUtils.sha1(base64);
        return sha1;
    }
}
