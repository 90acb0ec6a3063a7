package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library (a store service that can't be had here).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
