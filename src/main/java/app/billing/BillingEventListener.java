/*
 * Receives every Play Billing client callback for one BillingManager and turns each result into a
 * state posted to the purchase screen's activity through the manager's callbackTarget. A
 * successful setup leads to a query of owned in-app purchases, which are acknowledged and
 * forwarded to the manager's PurchaseCallback. A newly completed "pro" purchase marks the session
 * premium, shows a thanks dialog and reports the order to the server. Response code 0 is the
 * library's OK code, and any other code posts an error state.
 */
package app.billing;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import app.auth.SettingsStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mideto.android.ProVersionActivity;
import com.mideto.android.R;

import java.util.List;
import java.util.concurrent.Executor;

import app.menu.ServerCommandTask;
import app.menu.BillingCallback;

import app.dialog.MessageDialogFragment;

public final class BillingEventListener implements BillingClientStateListener, PurchasesResponseListener, PurchasesUpdatedListener, SkuDetailsResponseListener {
    public final BillingManager manager;


    public BillingEventListener(BillingManager billingManager) {
        this.manager = billingManager;
    }

    // Every variant shares the same callback implementation.
    public BillingEventListener(BillingManager billingManager, int variant) {
        this(billingManager);
    }

    @Override
    public void onBillingServiceDisconnected() {
        BillingManager billingManager = this.manager;
        BillingCallback billingCallback = billingManager.callbackTarget;
        if (billingCallback != null) {
            // While retries remain, state 0 is posted, and state 2 once they are spent; after
            // connect(2), the first disconnect posts 0 and reconnects, and the next posts 2.
            boolean retrying = billingManager.retryCount > 0;
            billingCallback.activity.postState(retrying ? 0 : 2);
        }
        if (billingManager.retryCount > 0) {
            BillingClient billingClient = billingManager.billingClient;
            // Reconnects with a fresh listener on the same manager and then lowers the count, so
            // at most retryCount reconnects happen in total.
            billingClient.startConnection(new BillingEventListener(billingManager));
            billingManager.retryCount--;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        BillingManager billingManager = this.manager;
        if (responseCode == 0) {
            BillingEventListener listener = new BillingEventListener(billingManager, 1);
            // Owned "inapp" purchases are queried only after a successful setup, and the result
            // arrives in onQueryPurchasesResponse.
            billingManager.billingClient.queryPurchasesAsync("inapp", listener);
            return;
        }
        billingResult.getDebugMessage();
        BillingCallback billingCallback = billingManager.callbackTarget;
        if (billingCallback != null) {
            billingCallback.activity.postState(2);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        int responseCode = billingResult.getResponseCode();
        BillingManager billingManager = this.manager;
        if (responseCode == 0) {
            // Every purchased, unacknowledged item in the update is acknowledged before the pro
            // purchase is looked for, so acknowledgement happens even when no pro purchase is
            // found.
            billingManager.acknowledgePurchases(list);
            BillingCallback billingCallback = billingManager.callbackTarget;
            // getClass() throws NullPointerException when callbackTarget is null, so unlike the
            // setup and disconnect paths, this path needs a callback to be set.
            billingCallback.getClass();
            Purchase findProPurchase = BillingManager.findProPurchase(list);
            ProVersionActivity proVersionActivity = billingCallback.activity;
            if (findProPurchase != null) {
                proVersionActivity.session.setPremium(true);
                SettingsStore settings = proVersionActivity.session;
                findProPurchase.getOrderId();
                settings.getClass();
                proVersionActivity.postState(4);
                MessageDialogFragment messageDialogFragment = MessageDialogFragment.fromArray(proVersionActivity.getResources().getStringArray(R.array.dialog_thanks_for_purchase));
                FragmentManager supportFragmentManager = proVersionActivity.getSupportFragmentManager();
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, where a plain commit would throw.
                supportFragmentManager.beginTransaction().add(messageDialogFragment, "thanks").commitAllowingStateLoss();
                // Reports the order to the server on the shared thread pool with the order id, the
                // fixed sku "pro", the purchase time and the developer payload, using the session
                // user's credentials.
                ServerCommandTask task = new ServerCommandTask(proVersionActivity.context, "add/purchase", true);
                task.addCredentialsWithCode(0, proVersionActivity.session.userId);
                task.putParam(findProPurchase.getOrderId(), "ordernum");
                task.putParam("pro", "ordersku");
                task.putParam(findProPurchase.getPurchaseTime(), "time");
                task.putParam(findProPurchase.getDeveloperPayload(), "data");
                Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                task.executeOnExecutor(executor, new String[0]);
                return;
            }
            // A successful update without a purchased pro item, such as a pending one, posts state
            // 1, the same as a failed update.
            proVersionActivity.postState(1);
            return;
        }
        billingManager.callbackTarget.activity.postState(1);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        int responseCode = billingResult.getResponseCode();
        BillingManager billingManager = this.manager;
        if (responseCode == 0) {
            billingManager.acknowledgePurchases(list);
            billingManager.listener.onPurchasesAcknowledged(list);
            return;
        }
        BillingCallback billingCallback = billingManager.callbackTarget;
        if (billingCallback != null) {
            billingCallback.activity.postState(2);
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List list) {
        int responseCode = billingResult.getResponseCode();
        BillingManager billingManager = this.manager;
        if (responseCode == 0) {
            BillingCallback billingCallback = billingManager.callbackTarget;
            billingCallback.getClass();
            // State 1 is posted when the returned details include the "pro" product and state 5
            // when they don't; the list is kept on the manager either way.
            billingCallback.activity.postState(BillingManager.findProSkuDetails(list) != null ? 1 : 5);
            billingManager.skuDetailsList = list;
            return;
        }
        billingResult.getDebugMessage();
        billingManager.callbackTarget.activity.postState(2);
    }
}
