/*
 * Reacts on the pro screen when the billing manager reports acknowledged purchases. A pro purchase
 * in the list records premium in the session and moves the screen to state 4. Otherwise an
 * asynchronous product-details query starts, and its answer goes to a BillingEventListener with
 * code 3 instead of coming back here.
 */
package app.menu;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.mideto.android.ProVersionActivity;

import java.util.Collections;
import java.util.List;

import app.billing.BillingEventListener;
import app.billing.BillingManager;
import app.billing.PurchaseCallback;

/**
 * The pro screen's side of its BillingManager. Type 0 is the manager's purchase callback: an owned
 * pro purchase turns premium on and shows the purchased state; otherwise the "pro" product details
 * are asked for, whose answer shows the ready or not-found state. Type 1 is the manager's
 * callbackTarget, through which BillingEventListener reaches the activity.
 */
public final class BillingCallback implements PurchaseCallback {
    public final ProVersionActivity activity;

    public BillingCallback(ProVersionActivity activity, int type) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesAcknowledged(List<Purchase> list) {
        // A null result means the list holds no pro purchase, and an empty list ends up the same
        // way, so both fall through to the product query.
        if (BillingManager.findProPurchase(list) != null) {
            activity.session.setPremium(true);
            activity.postState(4);
            return;
        }
        // Only the single in-app product "pro" is asked for, because only its details are needed
        // to offer the purchase.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList("pro")).setType("inapp").build();
        activity.billing.billingClient.querySkuDetailsAsync(params, new BillingEventListener(activity.billing, 3));
    }
}
