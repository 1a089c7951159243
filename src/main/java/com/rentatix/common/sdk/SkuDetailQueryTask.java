/*
 * Runs the product-details query on a background thread and posts the result on the UI thread; on
 * any failure the error is logged and nothing reaches native.
 */
package com.rentatix.common.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.rentatix.common.Native;
import com.rentatix.common.util.google.IabHelper;
import com.rentatix.common.util.google.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries the store's product details off the UI thread and posts them to native as
 * "payment_sku_details" {"skus": [details, ...]}.
 */
public class SkuDetailQueryTask extends AsyncTask<IabHelper, Void, JSONArray> {

    public static final String PAYMENT_SKU_DETAILS = "payment_sku_details";
    private static final String TAG = "SkuDetailQueryTask";

    @Override
    protected JSONArray doInBackground(IabHelper... helpers) {
        try {
            JSONArray skus = new JSONArray();
            // Only the first helper is used; calling execute with no helper throws here, is
            // caught, and returns null.
            for (SkuDetails details : helpers[0].queryInventory(true, null).getAllSkuDetails()) {
                // Each entry is reparsed from its original store JSON, so native gets objects
                // rather than strings.
                skus.put(new JSONObject(details.getOriginalJson()));
            }
            return skus;
        } catch (Exception ex) {
            Log.i(TAG, "Error querying sku details: " + ex.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONArray skus) {
        // Null means the query failed; an empty but successful query still posts {"skus": []}.
        if (skus == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("skus", skus);
            Native.postNotification(PAYMENT_SKU_DETAILS, jsonObject);
        } catch (Exception ex) {
            Log.i(TAG, "Error posting sku details: " + ex.getMessage());
        }
    }
}
