package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.StoreAccount;

import gms.nativeBridge.NativeBridge;

import java.util.List;

import nativegame.NativeLibrary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PurchasesServiceTest extends RunningApp {
    private static final String COINS = "com.ralvilor.mfa.coins";
    private static final String GEMS = "com.ralvilor.mfa.gems";

    @After
    public void clearStore() {
        StoreAccount.clear();
    }

    private static void initProducts(int callbackId, String... ids) throws Exception {
        String json = new JSONObject().put("productIds", new JSONArray(ids)).toString();
        NativeBridge.callAsync("PurchasesService.initProducts", json, callbackId);
        assertEquals("{}", NativeLibrary.callbacks(callbackId).get(0).toString());
    }

    // The answers to a buy of productId made as async call callbackId, once the main looper ran.
    private static List<JSONObject> buy(int callbackId, String productId) throws Exception {
        NativeBridge.callAsync("PurchasesService.buy", "{\"productId\":\"" + productId + "\"}", callbackId);
        idle();
        return NativeLibrary.callbacks(callbackId);
    }

    @Test
    public void initProductsLoadsTheDetailsAndLogs() throws Exception {
        call("PurchasesService.activateLog", "{}");
        initProducts(1, COINS, "com.ralvilor.mfa.vip");

        assertTrue(call("PurchasesService.isProductsReady", "{}").getBoolean("isProductsReady"));
        JSONObject coins = call("PurchasesService.getProductData", "{\"productId\":\"" + COINS + "\"}");
        assertEquals("$0.99", coins.getString("price"));
        assertEquals("USD", coins.getString("currencyCode"));
        assertEquals("990000", coins.getString("priceAmountMicros"));
        // A subscription is no in-app product: only its id comes back.
        assertEquals("{\"id\":\"com.ralvilor.mfa.vip\"}", call("PurchasesService.getProductData", "{\"productId\":\"com.ralvilor.mfa.vip\"}").toString());
        assertTrue(NativeLibrary.events("PurchasesService.log").stream()
                .anyMatch(event -> event.optString("logString").equals("Item: " + COINS + ". price: $0.99")));
    }

    @Test
    public void buyIsCanceledWhileUnpaidAndFailsWithoutDetails() throws Exception {
        initProducts(1, COINS);

        List<JSONObject> unpaid = buy(2, COINS);
        assertEquals(1, unpaid.size());
        assertEquals("Canceled", unpaid.get(0).getString("state"));
        assertEquals(COINS, unpaid.get(0).getString("productId"));

        List<JSONObject> unknown = buy(3, "com.ralvilor.mfa.unknown");
        assertEquals(1, unknown.size());
        assertEquals("Failed", unknown.get(0).getString("state"));
        assertEquals("com.ralvilor.mfa.unknown", unknown.get(0).getString("productId"));
    }

    @Test
    public void buyOfAnOwnedProductCompletesWithItsPrice() throws Exception {
        StoreAccount.own(COINS, "GPA.1", "token-1");
        initProducts(1, COINS);

        JSONObject result = buy(2, COINS).get(0);
        assertEquals("Completed", result.getString("state"));
        assertEquals("GPA.1", result.getString("transactionId"));
        assertEquals("token-1", result.getString("token"));
        assertEquals("signature-GPA.1", result.getString("signature"));
        assertEquals(COINS, new JSONObject(result.getString("originalJson")).getString("productId"));
        assertEquals(0.99, result.getDouble("price"), 1e-9);
        assertEquals("USD", result.getString("currencyCode"));
    }

    @Test
    public void aSecondBuyAnswersTheFirstWithFailedAndLateResultsGoToThePendingCallback() throws Exception {
        initProducts(1, COINS, GEMS);
        NativeBridge.callAsync("PurchasesService.pendingTransactionCallback", "{}", 99);
        NativeBridge.callAsync("PurchasesService.buy", "{\"productId\":\"" + COINS + "\"}", 3);

        List<JSONObject> second = buy(4, GEMS);

        List<JSONObject> first = NativeLibrary.callbacks(3);
        assertEquals(1, first.size());
        assertEquals("Failed", first.get(0).getString("state"));
        assertEquals(COINS, first.get(0).getString("productId"));
        assertEquals(1, second.size());
        assertEquals("Canceled", second.get(0).getString("state"));
        // The first flow's end comes after the second buy was answered.
        List<JSONObject> pending = NativeLibrary.callbacks(99);
        assertEquals(1, pending.size());
        assertEquals("Canceled", pending.get(0).getString("state"));
    }

    @Test
    public void unhandledTransactionsAreTheOwnedPurchases() throws Exception {
        StoreAccount.own(COINS, "GPA.1", "token-1");
        StoreAccount.own(GEMS, "GPA.2", "token-2");
        initProducts(1, COINS, GEMS);

        assertEquals("[\"GPA.1\",\"GPA.2\"]", call("PurchasesService.getUnhandledTransactionsIds", "{}").getJSONArray("transactionsIds").toString());
        JSONObject byName = call("PurchasesService.getUnhandledTransactions", "{}").getJSONObject("transactions");
        assertEquals(2, byName.length());
        assertEquals("GPA.1", byName.getString("coins"));
        assertEquals("GPA.2", byName.getString("gems"));

        JSONObject gems = call("PurchasesService.getPurchaseData", "{\"transactionId\":\"GPA.2\"}").getJSONObject("purchaseData");
        assertEquals("Completed", gems.getString("state"));
        assertEquals(GEMS, gems.getString("productId"));
        assertEquals(4.99, gems.getDouble("price"), 1e-9);
        assertFalse(call("PurchasesService.getPurchaseData", "{\"transactionId\":\"GPA.9\"}").has("purchaseData"));

        call("PurchasesService.consumePurchase", "{\"purchaseToken\":\"token-1\"}");
        assertEquals("[\"GPA.2\"]", call("PurchasesService.getUnhandledTransactionsIds", "{}").getJSONArray("transactionsIds").toString());
    }
}
