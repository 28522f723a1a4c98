/*
 * Owns the Play Billing client and the state its listener reads: the optional callbackTarget for
 * screen updates, the PurchaseCallback for acknowledged purchases, the remaining reconnect count
 * and the last fetched product details. Callers start with connect. After that, every client
 * callback is handled by a BillingEventListener bound to this manager.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Iterator;
import java.util.List;

import app.menu.BillingCallback;
import app.auth3.TaskResultHandler;

public final class BillingManager {
    public BillingCallback callbackTarget;
    public final BillingClient billingClient;
    public final PurchaseCallback listener;
    public int retryCount;
    public List skuDetailsList = null;


    public BillingManager(Context context, PurchaseCallback callback) {
        this.listener = callback;
        BillingClient.Builder newBuilder = BillingClient.newBuilder(context);
        newBuilder.setListener(new BillingEventListener(this, 2));
        // Pending purchases are enabled, but the helpers below act only on purchase state 1, the
        // library's purchased state, so pending purchases are left alone.
        newBuilder.enablePendingPurchases();
        this.billingClient = newBuilder.build();
    }

    /**
     * Returns the first purchased item whose products include "pro", or null when none matches,
     * including when the list is empty.
     */
    public static Purchase findProPurchase(List list) {
        for (Object next : list) {
            Purchase purchase = (Purchase) next;
            if (purchase.getSkus().contains("pro") && purchase.getPurchaseState() == 1) {


                return (Purchase) next;
            }
        }
        return null;
    }

    public static SkuDetails findProSkuDetails(List list) {
        for (Object next : list) {
            SkuDetails details = (SkuDetails) next;
            if ("pro".equals(details.getSku())) {
                return (SkuDetails) next;
            }
        }
        return null;
    }

    public final void acknowledgePurchases(List list) {
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Purchase purchase = (Purchase) it.next();
                // Only completed purchases not yet acknowledged are sent. Each acknowledgement
                // runs asynchronously, and its result goes to a TaskResultHandler built with 8.
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    BillingClient client = this.billingClient;
                    String purchaseToken = purchase.getPurchaseToken();
                    AcknowledgePurchaseParams.Builder newBuilder = AcknowledgePurchaseParams.newBuilder();
                    newBuilder.setPurchaseToken(purchaseToken);
                    TaskResultHandler handler = new TaskResultHandler(8);
                    client.acknowledgePurchase(newBuilder.build(), handler);
                }
            }
        }
    }

    public final void connect(int i) {
        // The first connection counts as one attempt, so connect(3) leaves two reconnects for
        // onBillingServiceDisconnected and connect(1) leaves none.
        this.retryCount = i - 1;
        this.billingClient.startConnection(new BillingEventListener(this, 0));
    }
}
