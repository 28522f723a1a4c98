// Stand-in for Play Billing's Purchase (4.x): read from the JSON a test makes it with (orderId,
// productId, purchaseTime, purchaseToken, purchaseState 0 = purchased, acknowledged,
// developerPayload). Only a test makes one (see BillingClient.testSetPurchases).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class Purchase {
    private final String originalJson;
    private final JSONObject json;

    /**
     * The signature is dropped here, while the library's Purchase keeps it and returns it from
     * getSignature().
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * Always gives one entry, an empty string when "productId" is absent; the library also reads a
     * "productIds" array and leaves the list empty when neither key exists.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(json.optString("productId"));
        return skus;
    }

    /** 1 = PURCHASED (purchaseState 0), 2 = PENDING (any other). */
    public int getPurchaseState() {
        return json.optInt("purchaseState") == 0 ? 1 : 2;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }
}
