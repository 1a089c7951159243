/*
 * Runs Google Play in-app billing through an IabHelper: initBilling sets it up, startPayment
 * launches a purchase, and the listener fields carry the results back. Successful or already-owned
 * purchases, and owned purchases found by an inventory query, go through purchaseAndConsumeAsync.
 * That method tells PaySDK of the success and then consumes the purchase on the UI thread of the
 * activity held by AOMSDK. The helper and the pending-consume map are static, so every instance
 * shares them, while iabShowing and initSuccess belong to one instance. Most steps report to
 * AOMSDK.sendLogEvent, and exceptions are logged rather than thrown.
 */
package com.rentatix.common.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.rentatix.common.util.MD5;
import com.rentatix.common.util.google.IabHelper;
import com.rentatix.common.util.google.IabResult;
import com.rentatix.common.util.google.Inventory;
import com.rentatix.common.util.google.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AOMIabHelper {
    // IAB Helper
    private static IabHelper mHelper = null;
    // purchases waiting to be consumed, keyed by order id
    private static Map<String, Purchase> consumeCachePurchases = new HashMap<>();
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private String mVersion = "1";
    private String mSecret = "YOUR_SECRET";
    private boolean initSuccess = false;
    /**
     * True from startPayment until the purchase listener, the consume listener, an exception or
     * handleActivityResult clears it again.
     */
    private boolean iabShowing = false;

    private Activity mActivity = null;
    private String initErrMsg = "";
    private final String TAG = "AOMIabHelper";

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public IabHelper getIabHelper() {
        return mHelper;
    }

    public String getInitErrMsg() {
        return initErrMsg;
    }

    public boolean isInitSuccess() {
        return initSuccess;
    }

    public boolean isIabShowing() {
        return this.iabShowing;
    }

    /**
     * Returns at once after a setup has succeeded; otherwise builds a new helper from the activity
     * stored by setActivity and starts setup, whose result arrives asynchronously in the listener
     * below.
     */
    public void initBilling() {

        if (this.initSuccess)
            return;

        this.mHelper = new IabHelper(this.mActivity, this.base64EncodedPublicKey);

        this.mHelper.enableDebugLogging(true, TAG);

        Log.i(TAG, "Starting setup.");
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                try {
                    Log.i(TAG, "Setup finished.");

                    // On failure initSuccess stays false, so a later initBilling call tries the
                    // setup again.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.i(TAG, "Setup failed. code " + result.getResponse() + " message " + result.getMessage());
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("message", result.getMessage());
                        jsonObject.put("code", result.getResponse());

                        AOMSDK.sendLogEvent("payment_init_fail", jsonObject.toString());
                    }
                    else if(mHelper != null){
                        // Have we been disposed of in the meantime? If so, quit.
                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.i(TAG, "Setup successful. Querying inventory.");

                        initSuccess = true;
                        PaySDK.onPaymentInitSuccess();

                        // The inventory query lists purchases still owned from earlier sessions,
                        // and mQueryFinishedListener hands those on for consumption.
                        mHelper.queryInventoryAsync(mQueryFinishedListener);

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("message", result.getMessage());
                        jsonObject.put("code", result.getResponse());

                        AOMSDK.sendLogEvent("payment_init_ok", jsonObject.toString());

                        // SKU details are fetched by SkuDetailQueryTask, which receives the shared
                        // helper as its argument.
                        SkuDetailQueryTask task = new SkuDetailQueryTask();
                        task.execute(mHelper);

                    }

                } catch (Exception ex) {
                    Log.i(TAG, "Error purchasing: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Does nothing before initBilling has created the helper, or after dispose. Builds a JSON
     * payload with exchange id (e), product (p), push id, timestamp (t), user (u) and an MD5
     * signature (s). It passes the payload as extra data to launchPurchaseFlow and logs it as
     * payment_start.
     */
    public void startPayment(String exchangeId, String productId, String pushId, String userId) {
        if (this.mHelper == null)
            return;

        try {
            Log.i(TAG, "start payment " + productId);
            this.iabShowing = true;

            JSONObject object = new JSONObject();
            object.put("e", exchangeId);
            object.put("p", productId);
            object.put("push", pushId);
            long t = System.currentTimeMillis();
            object.put("t", t);
            object.put("u", userId);

            String k = "YOUR_SIGN_KEY";
            // Fields are joined in a fixed order, so changing the order or the fields changes the
            // digest; for productId gem1, t 1000 and userId u7 the string is k= followed by the
            // sign key, then &p=gem1&t=1000&u=u7.
            String _s = "k=" + k + "&p=" + productId + "&t=" + t + "&u=" + userId;
            String s = MD5.digest(_s);
            object.put("s", s); // sign

            // The same request code comes back later through handleActivityResult, which forwards
            // it to the helper.
            mHelper.launchPurchaseFlow(this.mActivity, productId, 10001, mPurchaseFinishedListener, object.toString());

            AOMSDK.sendLogEvent("payment_start", object.toString());

        } catch (Exception e) {
            // Clears the flag set above, because no purchase screen is now waiting for a result.
            this.iabShowing = false;

            Log.i(TAG, "Error starting payment: " + e.getMessage());
        }
    }

    /**
     * Afterwards startPayment and queryPurchase do nothing, and a setup callback still in flight
     * skips its success path; initSuccess is not reset, so initBilling will not build a new helper
     * after a setup that already succeeded.
     */
    public void dispose() {
        try {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error disposing: " + ex.getMessage());
        }
    }

    /**
     * Needs both the helper and AOMSDK's activity, otherwise nothing happens; the query is posted
     * to that activity's UI thread, and results arrive in mQueryFinishedListener.
     */
    public void queryPurchase() {
        try {
            if (mHelper != null && AOMSDK.getActivity() != null) {
                this.isQueryingPurchase = true;
                AOMSDK.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mHelper.queryInventoryAsync(mQueryFinishedListener);
                        } catch (Exception ex) {
                        }
                    }
                });

            }
        } catch (Exception ex) {
            this.isQueryingPurchase = false;
            Log.i(TAG, "Error querying: " + ex.getMessage());
        }
    }

    /**
     * Set by queryPurchase, and cleared when the inventory listener runs or when posting the query
     * fails.
     */
    private boolean isQueryingPurchase = false;

    // query purchase listener
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                isQueryingPurchase = false;
                if (result.isFailure()) {
                    Log.i(TAG, "error " + result.getMessage());
                }
                else {
                    // For each non-null purchase, state 0 is logged as query_purchased, cached by
                    // order id and passed to purchaseAndConsumeAsync. States 1 and 2 are only
                    // logged, as query_canceled and query_refunded, and are never consumed.
                    List<Purchase> purchases = inventory.getAllPurchases();

                    Log.i(TAG, "Query successful. purchase size " + purchases.size());

                    for(Purchase purchase: purchases){
                        if(purchase != null){
                            Log.i(TAG, "We have " + purchase + ". validate it.");
                            if(!isQueryingPurchase) {

                                if(purchase.getPurchaseState() == 0){
                                    Log.i(TAG, "We have " + purchase + ". consume it.");
                                    AOMSDK.sendLogEvent("query_purchased", purchase.getOriginalJson());

                                    // Consume the purchase.
                                    consumeCachePurchases.put(purchase.getOrderId(), purchase);
                                    purchaseAndConsumeAsync(purchase);

                                }
                                else if(purchase.getPurchaseState() == 1){
                                    AOMSDK.sendLogEvent("query_canceled", purchase.getOriginalJson());
                                }
                                else if(purchase.getPurchaseState() == 2){
                                    AOMSDK.sendLogEvent("query_refunded", purchase.getOriginalJson());
                                }
                            }
                        }
                    }
                }
            }catch (Exception ex) {
                Log.i(TAG, "Error purchasing: " + ex.getMessage());
            }

        }
    };

    // purchase listener
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Each result is logged as purchase_finish: the purchase JSON with message and code added.
        // The purchase is cached by order id before the outcome is checked, so the consume step
        // can find it.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                Log.i(TAG, "Purchase finished. Purchase: " + purchase + ", result: " + result);
                iabShowing = false;

                JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                jsonObject.put("message", result.getMessage());
                jsonObject.put("code", result.getResponse());

                AOMSDK.sendLogEvent("purchase_finish", jsonObject.toString());

                String orderId = purchase.getOrderId();
                consumeCachePurchases.put(orderId, purchase);

                if (result.isFailure()) {
                    // Handle error
                    Log.i(TAG, "Error purchasing: " + result);

                    // Response code 7 is handled like a success: the cached purchase is reported
                    // to PaySDK and consumed.
                    if(result.getResponse() == 7){
                        Log.i(TAG, "We have " + purchase + ". Consuming it.");
                        purchaseAndConsumeAsync(purchase);
                    }
                    else {
                        // Any other failure drops the cache entry, so this purchase is never
                        // consumed. The original JSON and response code then go to
                        // PaySDK.onPaymentError on the UI thread.
                        if(consumeCachePurchases.containsKey(orderId)){
                            consumeCachePurchases.remove(orderId);
                        }

                        final String json = purchase.getOriginalJson();
                        final int code = result.getResponse();
                        if (AOMSDK.getActivity() != null) {
                            AOMSDK.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        PaySDK.onPaymentError(json, code);
                                    }catch (Exception ex) {
                                    }
                                }
                            });
                        }

                    }
                } else {
                    Log.i(TAG, "Purchasing success " + purchase);
                    Log.i(TAG, "We have " + purchase + ". Consuming it.");
                    purchaseAndConsumeAsync(purchase);
                }

            } catch (Exception ex) {
                iabShowing = false;
                Log.i(TAG, "Error purchasing: " + ex.getMessage());
            }
        }
    };

    /**
     * Does nothing without AOMSDK's activity. Posts two runnables to its UI thread in order: first
     * PaySDK.onPaymentSuccess with the purchase JSON and signature, then consumption. Consumption
     * uses the cached entry for the order id, so a purchase missing from consumeCachePurchases is
     * reported but not consumed; callers therefore cache it first.
     */
    public void purchaseAndConsumeAsync(final Purchase purchase) {

        if(AOMSDK.getActivity() == null)
            return;

        final String orderId = purchase.getOrderId();

        final String json = purchase.getOriginalJson();
        final String signature = purchase.getSignature();

        AOMSDK.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    PaySDK.onPaymentSuccess(json, signature);
                }catch (Exception ex) {
                }
            }
        });

        AOMSDK.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(consumeCachePurchases.containsKey(orderId))
                        mHelper.consumeAsync(consumeCachePurchases.get(orderId),
                                mConsumeFinishedListener);
                }catch (Exception ex) {
                }
            }
        });
    }

    // consume listener
    final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // Removes the order from the cache whatever the result, then logs consume_finish
                // with the result's message and code added to the purchase JSON.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    try {
                        Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                        iabShowing = false;

                        if (consumeCachePurchases.containsKey(purchase.getOrderId()))
                            consumeCachePurchases.remove(purchase.getOrderId());

                        JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                        jsonObject.put("message", result.getMessage());
                        jsonObject.put("code", result.getResponse());

                        AOMSDK.sendLogEvent("consume_finish", jsonObject.toString());

                    } catch (Exception ex) {

                        iabShowing = false;
                        Log.i(TAG, "Error comsuming: " + ex.getMessage());
                    }

                }
            };

    /**
     * Always clears iabShowing, then lets the helper decide whether the result belongs to it.
     * Returns false when there is no helper, and true when the helper throws, so the caller treats
     * the result as handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled = false;
        try {
            this.iabShowing = false;
            if (this.getIabHelper() != null)
                handled = this.getIabHelper().handleActivityResult(requestCode, resultCode, data);
        }catch (Exception ex){
            Log.e("AOM", ex.getMessage());
            handled = true;
        }
        return handled;
    }
}
