// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (4.x).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
