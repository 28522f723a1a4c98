/*
 * Implements the billing library's acknowledge-purchase listener and stores an integer type given
 * at construction. The callback does nothing with the result.
 */
package app.auth3;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public final class TaskResultHandler implements AcknowledgePurchaseResponseListener {
	public final int type;

	public TaskResultHandler(int type) {
		this.type = type;
	}

	@Override
	public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {

	}
}
