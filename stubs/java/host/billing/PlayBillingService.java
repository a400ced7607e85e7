// Stand-in for the device's Play Store billing service (IInAppBillingService, bound with the action
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending), a host that the
// JVM does not have. Written from the calls that the app's billing library (anjlab BillingProcessor)
// makes. Every purchase is unpaid: its purchase screen answers that the payment did not go through,
// unless a test's own call (setPaid) has set the product paid. It lists no store prices.
package host.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the products that the device's account owns, each as its signed purchase data; the purchase
 * screen that a buy intent opens is answered by {@link #purchase()}.
 */
public class PlayBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Set<String> sPaid = new HashSet<>();
    private static PlayBillingService sService;

    private final Context mContext;
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private final KeyPair mSigningKey;
    private Intent mLastScreen;

    public PlayBillingService(Context context) {
        mContext = context;
        try {
            // The key pair is new for each instance, so purchase signatures verify only against
            // its own public key, unlike the real Play Store, which signs with the key whose
            // public half the app holds as its licence key.
            mSigningKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        sPaid.clear();
        sService = this;
    }

    /** A test's own call: the next payment for this product goes through. */
    public static void setPaid(String productId) {
        sPaid.add(productId);
    }

    /** The answer of the purchase screen that the latest buy intent opens. */
    public static Instrumentation.ActivityResult purchase() throws GeneralSecurityException, JSONException {
        return sService.answer(sService.mLastScreen);
    }

    private Instrumentation.ActivityResult answer(Intent buyIntent) throws GeneralSecurityException, JSONException {
        String productId = buyIntent.getStringExtra("productId");
        if (!sPaid.remove(productId)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_ERROR));
        }
        JSONObject data = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", buyIntent.getStringExtra("packageName"))
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", buyIntent.getStringExtra("developerPayload"))
                .put("purchaseToken", UUID.randomUUID().toString());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey.getPrivate());
        signer.update(data.toString().getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(productId, new String[]{data.toString(), signature});
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (mOwned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        Intent screen = new Intent(ACTION_PURCHASE).setPackage(PACKAGE).putExtra("packageName", packageName)
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        mLastScreen = screen;
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
                skus.add(owned.getKey());
                data.add(owned.getValue()[0]);
                signatures.add(owned.getValue()[1]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[0].contains("\"" + purchaseToken + "\"")) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_ERROR;
    }
}
