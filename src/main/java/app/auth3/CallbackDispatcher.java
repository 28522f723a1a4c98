/*
 * Handles acknowledged purchases by searching them for the pro purchase and setting the premium
 * flag on the target. The target must be a SettingsStore, or the cast throws ClassCastException.
 */
package app.auth3;

import com.android.billingclient.api.Purchase;

import app.auth.SettingsStore;
import app.billing.BillingManager;
import app.billing.PurchaseCallback;

import java.util.List;

public final class CallbackDispatcher implements PurchaseCallback {

	public final int type;

	public final Object target;

	public CallbackDispatcher(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	@Override
	public void onPurchasesAcknowledged(List purchases) {
		SettingsStore target = (SettingsStore) this.target;
		Purchase proPurchase = BillingManager.findProPurchase(purchases);
		if (proPurchase != null) {
			target.setPremium(true);

			proPurchase.getOrderId();
		} else {
			target.setPremium(false);
		}
	}
}
