/*
 * Imitates the Play billing client without the store: each callback runs at once on the caller's
 * thread, unlike the library, which answers asynchronously.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing library (a store service that can't be had here). It answers
 * unpaid: the connection is OK, product details come back for the asked ids, and a billing flow
 * answers that billing is unavailable. Only a purchase that a test made itself, and that is then
 * acknowledged, becomes owned (kept in a preferences file of the stand-in) and is returned by
 * queryPurchasesAsync.
 */
public final class BillingClient {
    private static final String OWNED_FILE = "billing_stub_owned";

    private final SharedPreferences owned;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.owned = context.getSharedPreferences(OWNED_FILE, Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skusList) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).toString()));
            }
        } catch (JSONException e) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
            return;
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    /**
     * Opens no purchase screen, unlike the library: it reports BILLING_UNAVAILABLE both to the
     * purchases listener, with a null list, and as the return value.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult unavailable = result(BillingResponseCode.BILLING_UNAVAILABLE);
        if (listener != null) listener.onPurchasesUpdated(unavailable, null);
        return unavailable;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = Purchase.made.get(params.purchaseToken);
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
            return;
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            owned.edit().putString(params.purchaseToken, json.toString()).commit();
        } catch (JSONException e) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR));
            return;
        }
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    /**
     * The sku type is ignored here, unlike the library, which returns only purchases of the asked
     * type, so every acknowledged purchase comes back.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (Object json : owned.getAll().values()) {
                purchases.add(new Purchase((String) json, ""));
            }
        } catch (JSONException e) {
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.ERROR), new ArrayList<>());
            return;
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
