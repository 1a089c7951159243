/*
 * Runs in-app billing through one AOMIabHelper and relays its outcomes to native code. When the
 * game starts, the helper is given the activity and starts billing. AOMSDK can ask whether store
 * UI is showing or request a fresh purchase query. The static callbacks post init, success and
 * error notifications.
 */
package com.rentatix.common.sdk;

import android.app.Activity;

import com.rentatix.common.Native;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySDK extends GameSDK {

    public static final String PAYMENT_INIT_SUCCESS = "payment_init_success";
    public static final String PAYMENT_SUCCESS = "payment_success";
    public static final String PAYMENT_ERROR = "payment_error";

    private final AOMIabHelper iabHelper = new AOMIabHelper();

    public AOMIabHelper getIabHelper() {
        return iabHelper;
    }

    @Override
    public void initWhenGameStarts(Activity activity) {
        // The activity is set before initBilling so that billing starts with it already in place.
        iabHelper.setActivity(activity);
        iabHelper.initBilling();
    }

    @Override
    public boolean isThirdPartyIntentShowing() {
        return iabHelper.isIabShowing();
    }

    /**
     * Queries the store's purchases again, so one left unconsumed is delivered and consumed.
     */
    public void doUpdate() {
        iabHelper.queryPurchase();
    }

    public static void onPaymentInitSuccess() {
        Native.postNotification(PAYMENT_INIT_SUCCESS);
    }

    public static void onPaymentSuccess(String json, String signature) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json", json);
            jsonObject.put("signature", signature);
            // A JSONException is swallowed, so native then hears nothing of this purchase.
            Native.postNotification(PAYMENT_SUCCESS, jsonObject);
        } catch (JSONException e) {
        }
    }

    public static void onPaymentError(String json, int code) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("json", json);
            jsonObject.put("code", code);
            // Same as above: if building the JSON fails, no error notification is posted.
            Native.postNotification(PAYMENT_ERROR, jsonObject);
        } catch (JSONException e) {
        }
    }
}
