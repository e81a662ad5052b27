package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-only: makes the billing stand-in's user own a purchase, as a paid store account would.
 */
public class StoreAccount {
    public static void own(String sku, String orderId, String token) throws JSONException {
        JSONObject json = new JSONObject().put("productId", sku).put("orderId", orderId).put("purchaseToken", token);
        BillingClient.owned.add(new Purchase(json.toString(), "signature-" + orderId));
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}
