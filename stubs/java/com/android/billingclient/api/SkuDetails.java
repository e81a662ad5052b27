// Stand-in for Google Play Billing's SkuDetails (see BillingClient): one catalogue entry.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    /**
     * Reads the key id, where Play Billing reads productId; the price keys differ too.
     */
    public String getSku() {
        return json.optString("id");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("priceMicros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("currency");
    }
}
