// Stand-in for Play Billing's BillingClient (4.x API as the app calls it). There is no Play Store
// here: the stand-in is a store with one catalogue and no purchases, so it answers UNPAID. Every
// answer is posted to the main looper, as the library calls back on the main thread.
// - startConnection: setup OK (or the code a test set with testSetSetupResponse).
// - queryPurchasesAsync: OK with the purchases a test set (none unless a test calls testSetPurchases).
// - querySkuDetailsAsync: OK with the asked products that are in the catalogue (default {"pro"};
//   a test may change it with testSetProducts).
// - launchBillingFlow: OK; then the client's PurchasesUpdatedListener gets OK with the purchases a
//   test set, or USER_CANCELED when there are none (nobody pays here).
// - acknowledgePurchase: OK, and the stored purchase with that token reads as acknowledged.
// Test hooks (only tests call them): testSetPurchases(Purchase...), testGetPurchases(),
// testSetSetupResponse(int), testSetProducts(String...), testReset().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<String> products = new ArrayList<>(Arrays.asList("pro"));
    private static int setupResponse = BillingResponseCode.OK;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Play Billing stand-in: code " + code);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        BillingResult r = result(setupResponse);
        handler.post(() -> stateListener.onBillingSetupFinished(r));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = testGetPurchases();
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            for (String sku : params.skus)
                if (products.contains(sku))
                    found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
        } catch (JSONException ignored) {
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null || !products.contains(params.skuDetails.getSku()))
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        List<Purchase> owned = testGetPurchases();
        handler.post(() -> {
            if (owned.isEmpty())
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            else
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), owned);
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (purchases) {
            for (int i = 0; i < purchases.size(); i++)
                if (purchases.get(i).getPurchaseToken().equals(params.purchaseToken))
                    try {
                        purchases.set(i, new Purchase(new JSONObject(purchases.get(i).getOriginalJson()).put("acknowledged", true).toString(), ""));
                    } catch (JSONException ignored) {
                    }
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /** Test hook: the purchases the store holds for this user (none unless a test sets them). */
    public static void testSetPurchases(Purchase... owned) {
        synchronized (purchases) {
            purchases.clear();
            purchases.addAll(Arrays.asList(owned));
        }
    }

    /** Test hook: a copy of the purchases the store holds. */
    public static List<Purchase> testGetPurchases() {
        synchronized (purchases) {
            return new ArrayList<>(purchases);
        }
    }

    /** Test hook: the response code startConnection answers (OK by default). */
    public static void testSetSetupResponse(int code) {
        setupResponse = code;
    }

    /** Test hook: the product ids the store offers ({"pro"} by default). */
    public static void testSetProducts(String... ids) {
        products.clear();
        products.addAll(Arrays.asList(ids));
    }

    /** Test hook: back to no purchases, setup OK and the catalogue {"pro"}. */
    public static void testReset() {
        testSetPurchases();
        testSetSetupResponse(BillingResponseCode.OK);
        testSetProducts("pro");
    }
}
