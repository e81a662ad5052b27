/*
 * Wraps the Play Billing client for one activity. The constructor builds the client and connects,
 * and later SKU detail queries, one-time purchase flows, consumption and purchase queries all go
 * through executeServiceRequest, which runs a request at once when connected or reconnects first.
 * Two maps are shared state: SKU details keyed by the name without the prefix, and purchase tokens
 * keyed by the full SKU as the store reports it. A purchase or queryPurchases must supply a token
 * before consumeAsync can act, and a detail query must finish before purchaseSkuInApp can start a
 * flow. Results reach the caller through BillingUpdatesListener and SkuPricesResponseListener.
 */
package com.zenvoro.mobilesdk.purchases;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Maps the full, prefixed SKU name to its latest purchase token. Purchase updates and purchase
     * queries fill it, and each entry is removed once a consume for it completes.
     */
    private final HashMap<String, String>       mPurchaseTokens = new HashMap<>();
    /**
     * Prepended to every SKU the caller passes and stripped from names the store returns, so
     * callers only deal in short names.
     */
    private final String                        mSkuPrefix;
    private final BillingUpdatesListener        mBillingUpdatesListener;
    private final Activity                      mActivity;
    private BillingClient                       mBillingClient;

    /**
     * Set by the connection callbacks; executeServiceRequest reads it to choose between running a
     * request now and reconnecting first.
     */
    private boolean                             mIsServiceConnected;

    /**
     * SKU details keyed by the name without the prefix. purchaseSkuInApp needs an entry here, so
     * the matching detail query must have completed first.
     */
    private final HashMap<String, SkuDetails>   mSkuDetails     = new HashMap<>();
    /**
     * Stays false until enableSubscriptions is called. While false, areSubscriptionsSupported
     * returns false without asking the client, so queryPurchases skips subscription purchases.
     */
    private boolean                             mEnableSubscriptions    = false;

    /**
     * Listener that receives the prices of the queried SKUs, keyed by SKU name without the prefix
     */
    public interface SkuPricesResponseListener {
        void onSkuPricesResponse(BillingResult result, Map<String, String> skuPrices);
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
        void onConsumeFinished(SkuDetails sku, BillingResult result);
    }

    public BillingManager(Activity activity, String skuPrefix, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mSkuPrefix = skuPrefix;
        // Registers this manager as the purchase listener, so every purchase flow result arrives
        // in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // Connects right away. The success action only runs on an OK setup response, so a failed
        // first connection never notifies the listener that setup finished.
        startServiceConnection(() -> {
            mBillingUpdatesListener.onBillingClientSetupFinished();
            Log.d(TAG, "Setup successful");
        });


    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        // Records each purchase token under its full SKU so a later consumeAsync can find it. The
        // null guard covers updates that carry no list.
        if (purchases != null)
        {
            for (Purchase purchase: purchases)
                mPurchaseTokens.put(purchase.getSku(), purchase.getPurchaseToken());
        }

        // Instead of reporting this response, fetch all owned purchases. That query re-enters this
        // method with its own result, and that result is what the listener receives.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, "Item already owned, query all purchases");
            queryPurchases();
            return;
        }

        mBillingUpdatesListener.onPurchasesUpdated(result, purchases);
    }
    
    //Order a one-time purchase of an item
    public void purchaseSkuInApp(final String sku) {
        // sku is the short name, matching the keys of the details map. An unknown SKU is only
        // logged, and the caller gets no callback.
        executeServiceRequest(() -> {
            if(!mSkuDetails.containsKey(sku)) {
                Log.e(TAG, "Can't find sku dateils: " + sku);
                return;
            }

            SkuDetails skuDetails = mSkuDetails.get(sku);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The flow outcome is not returned here; it arrives later through onPurchasesUpdated.
            mBillingClient.launchBillingFlow(mActivity, flowParams);
        });

    }

    public Context getContext() {
        return mActivity;
    }
    
    /**
     * Let's clean up the resources
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is set to null only after a ready connection is ended.
        // onQueryPurchasesFinished checks for null to drop results that arrive after destroy.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void querySkuInAppsDetailsAsync(List<String> skuList, SkuPricesResponseListener listener) {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, listener);
    }

    public void querySkuSubscDetailsAsync(List<String> skuList, SkuPricesResponseListener listener) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, listener);
    }

    //
    // Queries the Details for the SKUs, adds prefix for sku names, the prefix value
    // is passed to the constructor.
    //
    // Params:
    //      skuType - BillingClient.SkuType.INAPP or BillingClient.SkuType.SUBS;
    //      skuList - list of the products
    //      listener - detail info listener.
    //
    private void querySkuDetailsAsync(String skuType, List<String> skuList, SkuPricesResponseListener listener) {
        // Cached details for each requested SKU are dropped first, so a purchase attempted before
        // the reply fails the lookup. The request uses prefixed names: prefix "com.x." with sku
        // "gold" asks for "com.x.gold".
        final List<String> productsToLoad = new ArrayList<>();

        for(String sku: skuList) {
            if(mSkuDetails.containsKey(sku)) {
                Log.d(TAG, "Already have info about: " + sku + " will query again");

                mSkuDetails.remove(sku);
            }

            productsToLoad.add(mSkuPrefix + sku);
        }

        executeServiceRequest(() -> {
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productsToLoad).setType(skuType);

            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        final Map<String, String> prices = new HashMap<>();

                        if (skuDetailsList != null) {
                            for (SkuDetails details : skuDetailsList) {
                                // replace removes every occurrence of the prefix in the name,
                                // turning "com.x.gold" back into "gold" for both the cache and the
                                // price map.
                                String sku = details.getSku().replace(mSkuPrefix, "");
                                mSkuDetails.put(sku, details);
                                prices.put(sku, details.getPrice());
                            }
                        }

                        // Called even on failure, with an empty price map when no details list
                        // came back.
                        listener.onSkuPricesResponse(billingResult, prices);
                    });
        });
    }

    public void consumeAsync(String sku) {
        // Tokens are stored under the store's full SKU name while details use the short name, so
        // both keys are derived from the same sku argument.
        final String fullSkuName = mSkuPrefix + sku;
        final String token = mPurchaseTokens.get(fullSkuName);
        // No token means no purchase was recorded for this SKU by a flow or by queryPurchases. The
        // call then returns without any listener callback.
        if(token == null) {
            Log.e(TAG, "Can't find purchase token for sku: " + fullSkuName + " Skipping.");
            return;
        }

        final ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            // The token is removed whatever the billing result, so a consume that failed needs a
            // fresh purchase query before it can be retried.
            mPurchaseTokens.remove(fullSkuName);

            // Without cached details for the SKU, the listener is never told that the consume
            // finished.
            if(!mSkuDetails.containsKey(sku)) {
                Log.e(TAG, "Can't find sku details: " + sku);
                return;
            }

            SkuDetails sd = mSkuDetails.get(sku);
            mBillingUpdatesListener.onConsumeFinished(sd, billingResult);
        };

        executeServiceRequest(() -> {
            // The token was looked up before the request was queued, so a reconnect in between
            // does not change which purchase is consumed.
            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            mBillingClient.consumeAsync(consumeParams, listener);
        });
    }

    /**
     * Handles the purchase
     * @param purchases Purchases to handle.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult purchases) {
        // Have we been disposed of in the meantime? If so, then quit
        if (mBillingClient == null) {
            Log.w(TAG, "Billing client was null");
            return;
        }


        List<Purchase> purchasesList = purchases.getPurchasesList();
        if (purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                mPurchaseTokens.put(purchase.getSku(), purchase.getPurchaseToken());
            }
        }

        // Routes queried purchases through the same handler as flow results. An already-owned code
        // here would start another query.
        onPurchasesUpdated(purchases.getBillingResult(), purchasesList);
    }

    //
    // @return true if subscriptions are supported.
    //
    public boolean areSubscriptionsSupported() {
        if(!mEnableSubscriptions)
            return false;

        final int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Enables the subscription mode.
     */
    public void enableSubscriptions() {
        mEnableSubscriptions = true;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            long time = System.currentTimeMillis();
            // This client call returns its result directly rather than through a callback, which
            // is why the elapsed time can be measured around it.
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                    + "ms");

            // If there are subscriptions supported, query for them
            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionResult
                        = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                        + (System.currentTimeMillis() - time) + "ms");
                Log.i(TAG, "Querying subscriptions result code: "
                        + subscriptionResult.getResponseCode()
                        + " res: " + subscriptionResult.getPurchasesList().size());

                // Subscription purchases are appended to the in-app list only when their query
                // succeeded, so the combined result keeps the in-app response code.
                if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchasesResult.getPurchasesList().addAll(
                            subscriptionResult.getPurchasesList());
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }
            } else if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchases() got an error response code: " +
                        purchasesResult.getResponseCode());
            }
            onQueryPurchasesFinished(purchasesResult);
        });
    }

    /**
     * Start a connection to the server
     *
     * @param executeOnSuccess runnable object, executed if the connection is completed successfully.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener. Only an OK setup marks the service connected
        // and runs the given action, so a failed attempt drops that action.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if(executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next request reconnect first instead of calling the
                // client directly.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Sends the request to Play. If the connection wasn't established, it will do it.
     * @param runnable - request object.
     */
    private void executeServiceRequest(Runnable runnable) {
        // When not connected, the request becomes the success action of a new connection. It runs
        // once setup reports OK and is lost if setup fails.
        if(mIsServiceConnected) {
            runnable.run();
        }
        else
            startServiceConnection(runnable);
    }
}
