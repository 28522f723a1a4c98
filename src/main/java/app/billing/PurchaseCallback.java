/*
 * Receives the owned in-app purchases found after billing setup, once their acknowledgement has
 * been requested.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseCallback {
    void onPurchasesAcknowledged(List<Purchase> list);
}
