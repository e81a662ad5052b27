// Stand-in for Google Play Billing's client (3.x API, not served here): a billing service that
// answers unpaid. Products come from the catalogue stubs/resources/billing-catalogue.json; the
// user owns no purchase unless a test adds one to `owned`. Every flow ends canceled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    // What the user owns, shared by every client as the store account is.
    static final List<Purchase> owned = new ArrayList<>();
    private static List<SkuDetails> products;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases, where Play Billing's build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK at once on the calling thread, where Play Billing connects first and answers
     * later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * OK for any feature name, where Play Billing reports unsupported ones.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Answers before returning and never checks isReady, unlike Play Billing.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue()) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            for (SkuDetails details : catalogue()) {
                if (details.getSku().equals(purchase.getSku()) && details.getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    // The flow is shown and the user leaves it unpaid; its end reaches the listener later, on the
    // main thread.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Payment is not available"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Answers before returning, where Play Billing answers later.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken());
    }

    private static synchronized List<SkuDetails> catalogue() {
        if (products != null) {
            return products;
        }
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<SkuDetails> read = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                read.add(new SkuDetails(entries.getJSONObject(i).toString()));
            }
            products = read;
            return products;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read the billing catalogue", e);
        }
    }
}
