/*
 * Checks phone numbers and contact hashes against the server's account contacts endpoints.
 * checkPhone sends a string as given in one form POST. checkPhones and checkHashesExists copy
 * their input, then recurse through batches of at most MAX_PHONES_PER_REQUEST entries, sending
 * each next request only from the previous request's success callback. Every batch appends to one
 * result list shared across the recursion. The caller's callback gets one combined result after
 * the final batch, or the first error, after which no more batches are sent.
 */
package com.brivirio.messenger.common.server.facade.impl;

import android.content.Context;
import android.text.TextUtils;

import com.brivirio.messenger.common.server.facade.BaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.TokenKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class PhoneFacade extends BaseFacade {

    /**
     * Upper bound on entries per request; both batching paths slice their lists with it.
     */
    private static final int MAX_PHONES_PER_REQUEST = 500;

    public PhoneFacade() {
    }

    public PhoneFacade(String url, TokenKeeper tokenKeeper, Context context, OkHttpClient client, OkHttpClient uploadClient){
        super(url, tokenKeeper, context, client, uploadClient);
    }

    /**
     * Sends the phones string unchanged as the contacts value in a single request with no
     * splitting; it passes true as the first flag where the batched path passes false.
     */
    public void checkPhone(String phones, final FacadeCallback<PhoneChecksResult> callback){
        ParamsBuilder builder = new ParamsBuilder("contacts", phones);
        Map<String, Object> params = builder.build();
        apiFormPost("api-v3/account/contacts", params, PhoneChecksResult.class, callback, true, true, true , null);
    }

    /**
     * Copies the input so batching works on its own list; result is the accumulator that every
     * batch appends to.
     */
    public void checkPhones(List<String> phones, final FacadeCallback<PhoneChecksResult> callback){
        ArrayList<PhoneChecksItem> result = new ArrayList<>();
        List<String> phonesToCheck = new ArrayList<>();
        phonesToCheck.addAll(phones);
        innerCheckPhones(phonesToCheck, callback, result);
    }

    // Sends the phones in batches of MAX_PHONES_PER_REQUEST and accumulates the results
    private void innerCheckPhones(final List<String> phones, final FacadeCallback<PhoneChecksResult> callback, final List<PhoneChecksItem> result){
        // Batch size is the smaller of the remaining count and the limit, so 1200 phones go out as
        // 500, 500 and 200. An empty list still sends one request with an empty contacts value.
        int count = phones.size() < MAX_PHONES_PER_REQUEST ? phones.size() : MAX_PHONES_PER_REQUEST;
        final List<String> subPhones = phones.subList(0, count);
        final String joinedPhones = TextUtils.join(",", subPhones);
        log.debug("phones:" + joinedPhones);
        ParamsBuilder builder = new ParamsBuilder("contacts", joinedPhones);

        // Marks the final batch: for 1200 phones the flag is false, false, then true when 200
        // remain.
        final boolean isLast = phones.size() <= MAX_PHONES_PER_REQUEST;
        builder.addValue("last", String.valueOf(isLast));

        final Map<String, Object> params = builder.build();
        log.debug("innerCheckPhones phones size {}, last {}", phones.size(), isLast);
        FacadeCallback<PhoneChecksResult> innerCallback = new FacadeCallback<PhoneChecksResult>() {
            @Override
            public void onSuccess(PhoneChecksResult object) {
                result.addAll(object.getItems());
                List<String> otherPhones = new ArrayList<>();
                otherPhones.addAll(phones);
                // removeAll drops every occurrence of the batch's values, so a number repeated
                // later in the list is not sent again and the remainder can be shorter than size
                // minus count.
                otherPhones.removeAll(subPhones);
                log.debug("innerCheckPhones result size {}", result.size());
                // An empty remainder ends the recursion and delivers all accumulated items in one
                // PhoneChecksResult.
                if (otherPhones.isEmpty()){
                    PhoneChecksResult result1 = new PhoneChecksResult();
                    result1.setItems(result);
                    callback.onSuccess(result1);
                }
                else {
                    innerCheckPhones(otherPhones, callback, result);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The error goes straight to the caller; remaining batches are not sent and items
                // already collected are not delivered.
                callback.onError(e);
            }
        };

        apiFormPost("api-v3/account/contacts", params, PhoneChecksResult.class, innerCallback, false, true, true, null);
    }

    public void checkHashesExists(List<String> hashes, final FacadeCallback<HashChecksResult> callback){
        ArrayList<String> result = new ArrayList<>();
        List<String> hashesToCheck = new ArrayList<>();
        hashesToCheck.addAll(hashes);
        innerCheckHashesExists(hashesToCheck, callback, result);
    }

    /**
     * Same batching and accumulation as innerCheckPhones, but against the exists endpoint, without
     * the last flag, and collecting the returned item strings.
     */
    private void innerCheckHashesExists(final List<String> hashes, final FacadeCallback<HashChecksResult> callback, final List<String> result){
        int count = hashes.size() < MAX_PHONES_PER_REQUEST ? hashes.size() : MAX_PHONES_PER_REQUEST;
        final List<String> subPhones = hashes.subList(0, count);
        final String joinedHashes = TextUtils.join(",", subPhones);
        log.debug("hashes:" + joinedHashes);
        ParamsBuilder builder = new ParamsBuilder("contacts", joinedHashes);

        Map<String, Object> params = builder.build();
        FacadeCallback<HashChecksResult> innerCallback = new FacadeCallback<HashChecksResult>() {
            @Override
            public void onSuccess(HashChecksResult object) {
                result.addAll(object.getItems());
                List<String> otherHashes = new ArrayList<>();
                otherHashes.addAll(hashes);
                otherHashes.removeAll(subPhones);

                if (otherHashes.isEmpty()){
                    HashChecksResult result1 = new HashChecksResult();
                    result1.setItems(result);
                    callback.onSuccess(result1);
                }
                else {
                    innerCheckHashesExists(otherHashes, callback,result);
                }
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e);
            }
        };

        apiFormPost("api-v3/account/contacts/exists", params, HashChecksResult.class , innerCallback, false, true, true, null);
    }
}
