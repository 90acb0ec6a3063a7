package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library (a store service that can't be had here).
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
