package com.zenvoro.mobilesdk.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StoreAccount;
import com.ralvilor.mfa.RunningApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BillingManagerTest extends RunningApp {
    // The app's own listener, keeping what it is told.
    private final List<String> told = new ArrayList<>();
    private List<Purchase> updated;
    private SkuDetails consumed;
    private BillingManager manager;

    @Before
    public void build() {
        manager = new BillingManager(activity, "com.ralvilor.mfa.", new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                told.add("setup");
            }

            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                told.add("purchases " + result.getResponseCode());
                updated = purchases;
            }

            @Override
            public void onConsumeFinished(SkuDetails sku, BillingResult result) {
                told.add("consumed " + result.getResponseCode());
                consumed = sku;
            }
        });
    }

    @After
    public void clearStore() {
        StoreAccount.clear();
    }

    private Map<String, String> prices(boolean subscriptions, String... skus) {
        Map<String, String> prices = new HashMap<>();
        BillingManager.SkuPricesResponseListener listener = (result, skuPrices) -> prices.putAll(skuPrices);
        if (subscriptions) {
            manager.querySkuSubscDetailsAsync(Arrays.asList(skus), listener);
        } else {
            manager.querySkuInAppsDetailsAsync(Arrays.asList(skus), listener);
        }
        return prices;
    }

    private List<String> updatedSkus() {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : updated) {
            skus.add(purchase.getSku());
        }
        return skus;
    }

    @Test
    public void setupIsReportedAndPricesAreKeyedByBareSku() {
        assertEquals(Arrays.asList("setup"), told);

        Map<String, String> inApp = prices(false, "coins", "gems", "vip");
        assertEquals(2, inApp.size());
        assertEquals("$0.99", inApp.get("coins"));
        assertEquals("$4.99", inApp.get("gems"));
        assertEquals(Map.of("vip", "$2.99"), prices(true, "vip"));
    }

    @Test
    public void purchaseLaunchesTheFlowOnlyForQueriedSkus() {
        prices(false, "coins");

        manager.purchaseSkuInApp("gems");
        idle();
        assertEquals(Arrays.asList("setup"), told);

        manager.purchaseSkuInApp("coins");
        idle();
        assertEquals(Arrays.asList("setup", "purchases " + BillingClient.BillingResponseCode.USER_CANCELED), told);
        assertNull(updated);
    }

    @Test
    public void queryPurchasesReportsTheOwnedListAndSubscriptionsOnceEnabled() throws Exception {
        StoreAccount.own("com.ralvilor.mfa.coins", "GPA.1", "token-1");
        StoreAccount.own("com.ralvilor.mfa.vip", "GPA.2", "token-2");

        manager.queryPurchases();
        assertEquals("purchases " + BillingClient.BillingResponseCode.OK, told.get(1));
        assertEquals(Arrays.asList("com.ralvilor.mfa.coins"), updatedSkus());

        manager.enableSubscriptions();
        manager.queryPurchases();
        assertEquals(Arrays.asList("com.ralvilor.mfa.coins", "com.ralvilor.mfa.vip"), updatedSkus());
    }

    @Test
    public void consumeReportsFinishedAndSkipsAnUnknownSku() throws Exception {
        StoreAccount.own("com.ralvilor.mfa.coins", "GPA.1", "token-1");
        prices(false, "coins");
        manager.queryPurchases();

        manager.consumeAsync("gems");
        assertEquals(2, told.size());

        manager.consumeAsync("coins");
        assertEquals("consumed " + BillingClient.BillingResponseCode.OK, told.get(2));
        assertEquals("com.ralvilor.mfa.coins", consumed.getSku());
        manager.queryPurchases();
        assertTrue(updated.isEmpty());
    }

    @Test
    public void destroyEndsTheConnection() {
        BillingClient client = ReflectionHelpers.getField(manager, "mBillingClient");
        assertTrue(client.isReady());

        manager.destroy();

        assertFalse(client.isReady());
    }
}
