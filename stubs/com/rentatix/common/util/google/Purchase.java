/* Stand-in for the in-app billing helper's Purchase: the store's purchase JSON and signature. */
package com.rentatix.common.util.google;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final int purchaseState;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Only these three fields are read; the billing helper's Purchase also keeps the token,
        // payload and purchase time.
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        this.purchaseState = json.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
