/*
 * Stand-in for the in-app billing helper and the store behind it (Play billing cannot be had
 * here). It answers unpaid: the store owns no purchase and has no product details unless a test's
 * own call (addOwnedPurchase, addSkuDetails) gives them. The purchase screen is opened with
 * startActivityForResult; its answer comes back only as the activity result that
 * handleActivityResult reads (extras RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
 */
package com.rentatix.common.util.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ACTION_PURCHASE = "com.rentatix.common.util.google.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // The store: what the user owns and the products it offers, both guarded by STORE_LOCK.
    private static final Object STORE_LOCK = new Object();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<SkuDetails> storeSkuDetails = new ArrayList<>();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private String debugTag = "IabHelper";
    private boolean setupDone = false;
    private int purchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Both arguments are ignored, so no purchase signature is ever checked; the billing helper
     * keeps the key to verify purchases.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (STORE_LOCK) {
            ownedPurchases.add(purchase);
        }
    }

    public static void addSkuDetails(SkuDetails details) {
        synchronized (STORE_LOCK) {
            storeSkuDetails.add(details);
        }
    }

    public static void clearStore() {
        synchronized (STORE_LOCK) {
            ownedPurchases.clear();
            storeSkuDetails.clear();
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        logDebug("Setup successful.");
        // Always succeeds, at once on the caller's thread; the billing helper answers after
        // binding to the store's service and can report failure.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        setupDone = false;
        purchaseListener = null;
    }

    /** Blocking; the caller runs it off the UI thread. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        checkSetupDone("queryInventory");
        synchronized (STORE_LOCK) {
            // moreSkus is ignored: every product added by addSkuDetails is returned, where the
            // billing helper asks the store for the listed SKUs.
            return new Inventory(ownedPurchases,
                    querySkuDetails ? storeSkuDetails : new ArrayList<SkuDetails>());
        }
    }

    /** Answers on the UI thread with what the user owns. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The query runs on the caller's thread and only the answer is posted; the billing helper
        // queries on a background thread.
        final Inventory inventory = queryInventory(false, null);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // There is no busy check: a second launch replaces the pending listener and request code,
        // where the billing helper refuses to start while another operation runs.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
        logDebug("Launching purchase flow for " + sku);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Turns the purchase screen's answer into the purchase listener's result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        if (data == null || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No purchase data, result " + resultCode), null);
            return true;
        }
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        Purchase purchase = null;
        if (purchaseData != null) {
            try {
                purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
                return true;
            }
        }
        if (response == BILLING_RESPONSE_RESULT_OK && purchase == null) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        if (response == BILLING_RESPONSE_RESULT_OK) {
            addOwnedPurchase(purchase);
            listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), purchase);
        }
        return true;
    }

    /** Takes the purchase off the owned list and answers on the UI thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        boolean owned = false;
        synchronized (STORE_LOCK) {
            for (int i = 0; i < ownedPurchases.size(); i++) {
                // Matched by order ID; the billing helper consumes by purchase token instead.
                if (ownedPurchases.get(i).getOrderId().equals(purchase.getOrderId())) {
                    ownedPurchases.remove(i);
                    owned = true;
                    break;
                }
            }
        }
        final IabResult result = owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }
}
