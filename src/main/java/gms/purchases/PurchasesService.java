/*
 * Connects the Android billing library to a script layer reached through NativeBridge. init builds
 * a single static BillingClient, registers named bridge functions and starts a connection; each
 * later billing call goes through connect first. initProducts caches product details in
 * skuDetailsMap, and getProductData, buy and initFromPurchase read them from there, so products
 * should be initialised before buying. buy records the product id and a one-shot callback in
 * static fields. Results arrive in onPurchasesUpdated, become PurchaseResultData, and reach script
 * through handleCurrentCallback, which prefers the one-shot callback and falls back to the
 * pending-transaction callback.
 */
package gms.purchases;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zenvoro.mobilesdk.util.JsonHelper;

import gms.nativeBridge.NativeBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesService {

    /**
     * Only the activateLog bridge function sets this, and nothing here clears it; once true, log
     * forwards every message to script as an event.
     */
    private static boolean nativeLogEnabled;
    /**
     * Class of the activity given to init. It is used by reflection to call a static getContext
     * and an instance runOnGLThread, so the activity class must declare both for purchases to
     * launch and results to reach the GL thread.
     */
    private static Class<?> activityClass;
    /**
     * Product of the purchase in flight. onPurchasesUpdated matches incoming purchases against it
     * and tags error results with it. It stays null until the first buy.
     */
    private static String currentPurchaseProductId;
    /**
     * One-shot receiver for the purchase in flight. handleCurrentCallback clears it after it
     * fires, and setPurchaseCallback replaces it.
     */
    private static PurchaseCallback currentPurchaseCallback = null;
    /**
     * Long-lived receiver set by the pendingTransactionCallback bridge function. It gets results
     * only when no current callback is waiting, and it is never cleared after firing.
     */
    private static PurchaseCallback pendingPurchaseCallback = null;

    /**
     * String values sent to script under the state key of a purchase result.
     */
    public static class PurchaseResultDataState {
        public static final String COMPLETED = "Completed";
        public static final String FAILED = "Failed";
        public static final String CANCELED = "Canceled";
        public static final String DEFERRED = "Deferred";
        public static final String UNKNOWN = "Unknown";
    }

    /**
     * Result record that getJsonPurchaseResult turns into JSON. Fields still null, or a price of
     * zero, are left out of that JSON.
     */
    public static class PurchaseResultData {
        String state = PurchaseResultDataState.UNKNOWN;
        String productId;
        String transactionId;
        String token;
        String originalJson;
        String signature;
        double price;
        String currencyCode;

        /**
         * Maps the purchase state. PURCHASED becomes Completed and takes the token, JSON,
         * signature and price from the cached details. PENDING becomes Deferred, and any other
         * state becomes Failed. Only the Completed branch reads skuDetailsMap.
         */
        void initFromPurchase(Purchase purchase) {
            productId = purchase.getSku();
            transactionId = purchase.getOrderId();
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                state = PurchaseResultDataState.COMPLETED;
                token = purchase.getPurchaseToken();
                originalJson = purchase.getOriginalJson();
                signature = purchase.getSignature();
                SkuDetails skuDetails = skuDetailsMap.get(productId);
                // Converts micros to currency units, for example 1990000 / 1e6 = 1.99.
                price = skuDetails.getPriceAmountMicros() / 1e6;
                currencyCode = skuDetails.getPriceCurrencyCode();
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                state = PurchaseResultDataState.DEFERRED;
            } else {
                state = PurchaseResultDataState.FAILED;
            }
        }
    }

    /**
     * Must run before any bridge call. It enables pending purchases, so PENDING states can reach
     * initFromPurchase, and routes every purchase update to onPurchasesUpdated.
     */
    public static void init(Activity context) {
        activityClass = context.getClass();
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
            .build();

        NativeBridge.registerFunction("PurchasesService.activateLog", jsRequest -> {
            nativeLogEnabled = true;
            return new JSONObject();
        });

        // Replies with an empty object once the details query returns or the connection fails. If
        // productIds is missing or malformed, the exception is only printed and jsCallback is
        // never called.
        NativeBridge.registerAsyncFunction("PurchasesService.initProducts", (jsRequest, jsCallback) -> {
            List<String> productIds = new ArrayList<>();
            try {
                JSONArray jsonProductIds = jsRequest.getJSONArray("productIds");
                for (int i = 0; i < jsonProductIds.length(); i++) {
                    productIds.add(jsonProductIds.getString(i));
                }
                initProducts(productIds, () -> jsCallback.call(new JSONObject()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Always returns the id. Price fields appear only for products already cached by
        // initProducts, and priceAmountMicros is sent as a decimal string.
        NativeBridge.registerFunction("PurchasesService.getProductData", jsRequest -> {
            JSONObject result = new JSONObject();
            try {
                String productId = jsRequest.getString("productId");
                result.put("id", productId);
                if (skuDetailsMap.containsKey(productId)) {
                    result.put("price", skuDetailsMap.get(productId).getPrice());
                    result.put("currencyCode", skuDetailsMap.get(productId).getPriceCurrencyCode());
                    result.put("priceAmountMicros", Long.toString(skuDetailsMap.get(productId).getPriceAmountMicros()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        NativeBridge.registerFunction("PurchasesService.isProductsReady", jsRequest -> {
            JSONObject result = new JSONObject();
            // True as soon as at least one product is cached, even when other requested ids were
            // not returned.
            boolean isProductsReady = !(skuDetailsMap.size() == 0);
            try {
                result.put("isProductsReady", isProductsReady);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // jsCallback receives the result of this purchase, including the Failed results that buy
        // reports through setPurchaseCallback when it stops early.
        NativeBridge.registerAsyncFunction("PurchasesService.buy", (jsRequest, jsCallback) -> {
            try {
                String productId = jsRequest.getString("productId");
                log("Buy product: " + productId);
                buy(productId, (purchaseResultData -> {
                    jsCallback.call(getJsonPurchaseResult(purchaseResultData));
                }));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Stores a receiver that handleCurrentCallback invokes for each result arriving while no
        // buy callback is waiting, such as a deferred purchase completing later.
        NativeBridge.registerAsyncFunction("PurchasesService.pendingTransactionCallback", (jsRequest, jsCallback) -> {
            try {
                pendingPurchaseCallback = purchaseResultData -> {
                    jsCallback.call(getJsonPurchaseResult(purchaseResultData));
                };
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Returns the order id of every owned in-app purchase, in the order the client lists them.
        NativeBridge.registerFunction("PurchasesService.getUnhandledTransactionsIds", jsRequest -> {
            JSONObject result = new JSONObject();
            List<String> ids = getUnhandledTransactionsIds();
            try {
                JSONArray jsonArray = new JSONArray();
                for (String item : ids) {
                    jsonArray.put(item);
                }

                result.put("transactionsIds", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // Maps each owned purchase, keyed by the part of its product id after the last dot, to its
        // order id.
        NativeBridge.registerFunction("PurchasesService.getUnhandledTransactions", jsRequest -> {
            JSONObject result = new JSONObject();
            Map<String, String> transactions = getUnhandledTransactions();
            try {
                result.put("transactions", JsonHelper.toJSON(transactions));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // Returns an empty object at once. Consumption runs asynchronously, and its outcome is not
        // reported back to script.
        NativeBridge.registerFunction("PurchasesService.consumePurchase", jsRequest -> {
            JSONObject result = new JSONObject();
            try {
                String purchaseToken = jsRequest.getString("purchaseToken");
                consumePurchase(purchaseToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // The purchaseData key is present only when an owned purchase has exactly this order id.
        NativeBridge.registerFunction("PurchasesService.getPurchaseData", jsRequest -> {
            JSONObject result = new JSONObject();
            try {
                String transactionId = jsRequest.getString("transactionId");
                PurchaseResultData purchaseResultData = getPurchaseData(transactionId);
                if (purchaseResultData != null) {
                    result.put("purchaseData", getJsonPurchaseResult(purchaseResultData));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // Starts connecting early with a no-op callback. Later operations call connect again and
        // reuse the client if it is already ready.
        connect((connected) -> {
        });
    }

    /**
     * state and productId are always written. The other fields are written only when non-null, and
     * price only when non-zero, so Canceled, Failed and Deferred results carry no price.
     */
    private static JSONObject getJsonPurchaseResult(PurchaseResultData result) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("state", result.state);
            jsonResult.put("productId", result.productId);
            if (result.transactionId != null) {
                jsonResult.put("transactionId", result.transactionId);
            }
            if (result.token != null) {
                jsonResult.put("token", result.token);
            }
            if (result.originalJson != null) {
                jsonResult.put("originalJson", result.originalJson);
            }
            if (result.signature != null) {
                jsonResult.put("signature", result.signature);
            }
            if (result.price != 0) {
                jsonResult.put("price", result.price);
            }
            if (result.currencyCode != null) {
                jsonResult.put("currencyCode", result.currencyCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * G-play billing section
     */

    private static BillingClient billingClient;

    /**
     * Product details keyed by product id. Each initProducts call adds or overwrites entries;
     * nothing here removes them.
     */
    private static final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();

    public interface PurchaseCallback {
        void call(PurchaseResultData result);
    }

    public interface ConnectCallback {
        void call(boolean connected);
    }

    /**
     * Reports true at once when the client is already ready. Otherwise it starts a connection and
     * reports whether setup returned OK. A later disconnect calls the same callback again with
     * false.
     */
    private static void connect(ConnectCallback connectCallback) {
        if (billingClient.isReady()) {
            connectCallback.call(true);
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("Billing client setup finished. Response code: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    log("Billing client connected");
                    connectCallback.call(true);
                    return;
                }
                connectCallback.call(false);
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("Billing client disconnected");
                connectCallback.call(false);
            }
        });
    }

    /**
     * Does nothing until logging has been activated. Otherwise it sends the text to script as a
     * PurchasesService.log event.
     */
    public static void log(String logString) {
        if (nativeLogEnabled) {
            JSONObject logJs = new JSONObject();
            try {
                logJs.put("logString", logString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            NativeBridge.dispatchEvent("PurchasesService.log", logJs);
        }
    }

    /**
     * Queries only in-app (INAPP) product details. Every returned detail is cached whatever the
     * response code, and callback runs after the query returns, or at once when not connected.
     */
    private static void initProducts(List<String> skuList, Runnable callback) {
        connect((isConnected -> {
            if (isConnected) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                    log("initProducts response: " + billingResult.getResponseCode());

                    if (skuDetailsList != null) {
                        for (SkuDetails skuDetail : skuDetailsList) {
                            skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                            log("Item: " + skuDetail.getSku() + ". price: " + skuDetail.getPrice());
                        }
                    }
                    callback.run();
                });
                return;
            }
            callback.run();
        }));
    }

    /**
     * With OK or ITEM_ALREADY_OWNED and a list, each purchase whose id equals
     * currentPurchaseProductId is delivered, and the others are dropped. Otherwise one result is
     * built for the current product: Canceled for USER_CANCELED, Failed for anything else. For
     * example, OK with a null list gives Failed.
     */
    private static void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        log("onPurchasesUpdated. Code: " + responseCode);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            log("Response message: " + result.getDebugMessage());
        }
        if ((responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && purchases != null) {
            for (Purchase purchase : purchases) {
                PurchaseResultData purchaseResultData = new PurchaseResultData();
                purchaseResultData.initFromPurchase(purchase);
                if (purchase.getSku().equals(currentPurchaseProductId)) {
                    handleCurrentCallback(purchaseResultData);
                }
            }
        } else {
            PurchaseResultData purchaseResultData = new PurchaseResultData();
            purchaseResultData.productId = currentPurchaseProductId;
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                purchaseResultData.state = PurchaseResultDataState.CANCELED;
            } else {
                purchaseResultData.state = PurchaseResultDataState.FAILED;
            }
            handleCurrentCallback(purchaseResultData);
        }
    }

    /**
     * Sets the callback before the product id, so setPurchaseCallback reports any earlier waiting
     * purchase as Failed under its old id. Every early exit below calls setPurchaseCallback(null),
     * which sends Failed to the waiting callback.
     */
    private static void buy(String productId, PurchaseCallback callback) {
        setPurchaseCallback(callback);
        currentPurchaseProductId = productId;
        connect((isConnected -> {
            if (isConnected) {
                // No cached details means the product was never initialised or not returned. The
                // purchase ends as Failed, unless the product id is empty, in which case
                // setPurchaseCallback drops the callback without sending a result.
                if (!skuDetailsMap.containsKey(currentPurchaseProductId)) {
                    log("Can't find sku details: " + currentPurchaseProductId);
                    setPurchaseCallback(null);
                    return;
                }

                // Already purchased? return it
                Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchases = pr.getPurchasesList();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(currentPurchaseProductId)) {
                            PurchaseResultData purchaseResultData = new PurchaseResultData();
                            purchaseResultData.initFromPurchase(purchase);
                            handleCurrentCallback(purchaseResultData);
                            return;
                        }
                    }
                }

                // Trigger purchase
                SkuDetails skuDetails = skuDetailsMap.get(currentPurchaseProductId);
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

                try {
                    // getContext is invoked as a static method, hence the null receiver.
                    Activity context = (Activity) activityClass.getMethod("getContext").invoke(null);
                    BillingResult billingResult = billingClient.launchBillingFlow(context, billingFlowParams);
                    // An OK launch means the outcome arrives later through onPurchasesUpdated; any
                    // other code ends the purchase as Failed at once.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        log("BillingClient.launchBillingFlow: ResponseCode: " + billingResult.getResponseCode());
                        setPurchaseCallback(null);
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                // The connection failed, so the waiting callback receives Failed.
                setPurchaseCallback(null);
            }
        }));
    }

    /**
     * Reads the client's owned in-app purchases directly, without calling connect first.
     */
    private static List<String> getUnhandledTransactionsIds() {
        List<String> transactions = new ArrayList<>();
        Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = pr.getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                log("UnhandledTransaction: " + purchase.getSku());
                transactions.add(purchase.getOrderId());
            }
        }
        return transactions;
    }

    private static Map<String, String> getUnhandledTransactions() {
        Map<String, String> transactions = new HashMap<>();

        Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = pr.getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Keeps the text after the last dot. For com.example.gems, lastIndexOf gives 11
                // and substring(12) gives gems. An id without a dot gives -1 + 1 = 0, which keeps
                // the whole id. Two ids with the same suffix share one key, and the later one
                // wins.
                String substr = purchase.getSku().substring(purchase.getSku().lastIndexOf(".") + 1);
                log("UnhandledTransaction: " + substr);
                transactions.put(substr, purchase.getOrderId());
            }
        }
        return transactions;
    }

    /**
     * The Runnable reads both callback fields when it runs, not when it is created. It is posted
     * to the GL thread through the activity, and if the reflective lookup or call throws, it runs
     * on the calling thread instead.
     */
    private static void handleCurrentCallback(PurchaseResultData result) {
        Runnable callback = () -> {
            if (currentPurchaseCallback != null) {
                currentPurchaseCallback.call(result);
                currentPurchaseCallback = null;
            } else if (pendingPurchaseCallback != null) {
                pendingPurchaseCallback.call(result);
            }
        };

        try {
            Activity context = (Activity) activityClass.getMethod("getContext").invoke(null);
            activityClass.getMethod("runOnGLThread", Runnable.class).invoke(context, callback);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            callback.run();
        }
    }

    /**
     * If a callback is still waiting for a non-empty product id, a Failed result for that id is
     * sent through handleCurrentCallback before the field is replaced.
     */
    private static void setPurchaseCallback(PurchaseCallback callback) {
        if (currentPurchaseCallback != null && !currentPurchaseProductId.isEmpty()) {
            PurchaseResultData purchaseResultData = new PurchaseResultData();
            purchaseResultData.productId = currentPurchaseProductId;
            purchaseResultData.state = PurchaseResultDataState.FAILED;
            handleCurrentCallback(purchaseResultData);
        }
        currentPurchaseCallback = callback;
    }

    /**
     * Does nothing when the connection fails. When connected, the consume response is received and
     * ignored.
     */
    private static void consumePurchase(String purchaseToken) {
        connect((isConnected -> {
            if (isConnected) {
                ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                billingClient.consumeAsync(consumeParams, (billingResult, consumedToken) -> {
                });
            }
        }));
    }

    /**
     * Returns the first owned purchase whose order id equals transactionId, built through
     * initFromPurchase, or null when none matches.
     */
    private static PurchaseResultData getPurchaseData(String transactionId) {
        Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = pr.getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getOrderId().equals(transactionId)) {
                    PurchaseResultData purchaseResultData = new PurchaseResultData();
                    purchaseResultData.initFromPurchase(purchase);
                    return purchaseResultData;
                }
            }
        }
        return null;
    }
}
