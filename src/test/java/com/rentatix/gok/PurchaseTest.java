/*
 * Tests in-app billing from the game's side. A started GameActivity opens the purchase screen
 * through AOMSDK's IabHelper, and the test answers it with a chosen response code and purchase
 * JSON. The outcome is read from ShadowNative's recorded calls and game logs. IabHelper's static
 * store supplies owned purchases and SKU details, and it is emptied before each test along with
 * ShadowNative. Tests other than the set-up one call start, then startPayment and answer, in that
 * order.
 */
package com.rentatix.gok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rentatix.common.ShadowNative;
import com.rentatix.common.sdk.AOMSDK;
import com.rentatix.common.util.google.IabHelper;
import com.rentatix.common.util.google.Purchase;
import com.rentatix.common.util.google.SkuDetails;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Billing is set up once per process, at the first game start: this class has a sandbox of its
 * own (its shadow set differs from the other classes'), and the set-up test sorts first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNative.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    private GameActivity activity;

    @Before
    public void setUp() {
        ShadowNative.clear();
        // Owned purchases and SKU details added by one test would otherwise show up in a later
        // test's restore or failure handling.
        IabHelper.clearStore();
    }

    private void start() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing after the start drops payment_init_success and anything else recorded during
        // start-up, so only the payment under test is counted.
        ShadowNative.clear();
    }

    /**
     * Example: purchaseJson("paid-1", 0) gives
     * {"orderId":"paid-1","productId":"gems_100","purchaseState":0}. The restore test expects
     * state 0 to be delivered, 1 logged as canceled and 2 as refunded.
     */
    private static String purchaseJson(String orderId, int state) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"gems_100\",\"purchaseState\":" + state + "}";
    }

    private ShadowActivity.IntentForResult startPayment() {
        AOMSDK.getIabHelper().startPayment("ex1", "gems_100", "push1", "user1");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IabHelper.ACTION_PURCHASE, screen.intent.getAction());
        // Billing answers come back on request code 10001, and AOMSDKTest checks that Facebook
        // sign-in uses another.
        assertEquals(10001, screen.requestCode);
        return screen;
    }

    private void answer(ShadowActivity.IntentForResult screen, int response, String purchase) {
        // The activity result is always RESULT_OK here. The outcome is decided by the billing
        // response code extra, sent with the purchase JSON and the fixed signature "sig".
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_CODE, response)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchase)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig"));
    }

    @Test
    public void billingSetUpAtGameStartReportsInitAndSkuDetails() throws Exception {
        // SKU details must be added before this first start, since billing is set up then. The
        // method name sorts first (b before c, f, p, r, s), so this test holds that start.
        IabHelper.addSkuDetails(new SkuDetails("{\"productId\":\"gems_100\",\"price\":\"$0.99\"}"));
        Robolectric.buildActivity(GameActivity.class).setup();

        assertEquals(1, ShadowNative.args("payment_init_success").size());
        assertEquals(1, ShadowNative.gameLogs("payment_init_ok").size());
        JSONObject details = new JSONObject(ShadowNative.await("payment_sku_details"));
        assertEquals("gems_100", details.getJSONArray("skus").getJSONObject(0).getString("productId"));
    }

    @Test
    public void cancelledPurchaseDeliversNothingAndStopsShowing() throws Exception {
        start();
        ShadowActivity.IntentForResult screen = startPayment();
        // The purchase screen counts as a third-party intent from when it opens until its result
        // comes back, a cancel included.
        assertTrue(activity.isThirdPartyIntentShowing());

        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        ShadowNative.settle();

        assertFalse(activity.isThirdPartyIntentShowing());
        assertTrue(ShadowNative.args("payment_success").isEmpty());
    }

    @Test
    public void failedResultsConsumeWhatIsOwnedAndReportTheRest() throws Exception {
        start();
        IabHelper.addOwnedPurchase(new Purchase(purchaseJson("owned-1", 0), "sig"));
        // Response 7 for a purchase already in the owned store still ends in delivery and a
        // consume with code 0.
        answer(startPayment(), 7, purchaseJson("owned-1", 0));
        ShadowNative.settle();
        assertEquals(1, ShadowNative.args("payment_success").size());
        assertEquals(0, ShadowNative.gameLogs("consume_finish").get(0).getInt("code"));

        // Cleared between the two payments so the empty checks in the second half see only the
        // response 6 records.
        ShadowNative.clear();
        // Response 6 for a purchase that is not owned is reported as payment_error with the code
        // and the purchase JSON, and nothing is delivered or consumed.
        answer(startPayment(), 6, purchaseJson("failed-1", 0));
        JSONObject error = new JSONObject(ShadowNative.await("payment_error"));
        assertEquals(6, error.getInt("code"));
        assertEquals("failed-1", new JSONObject(error.getString("json")).getString("orderId"));
        assertTrue(ShadowNative.args("payment_success").isEmpty());
        assertTrue(ShadowNative.gameLogs("consume_finish").isEmpty());
    }

    @Test
    public void paidResultDeliversThePurchaseAndConsumesIt() throws Exception {
        start();
        answer(startPayment(), 0, purchaseJson("paid-1", 0));

        JSONObject success = new JSONObject(ShadowNative.await("payment_success"));
        // The success record carries the purchase JSON unchanged, so it equals the text that was
        // sent.
        assertEquals(purchaseJson("paid-1", 0), success.getString("json"));
        assertEquals("sig", success.getString("signature"));
        ShadowNative.settle();
        assertEquals("paid-1", ShadowNative.gameLogs("purchase_finish").get(0).getString("orderId"));
        assertEquals(0, ShadowNative.gameLogs("consume_finish").get(0).getInt("code"));
        assertFalse(activity.isThirdPartyIntentShowing());
    }

    @Test
    public void restoreDeliversOwnedPurchasesByState() throws Exception {
        start();
        IabHelper.addOwnedPurchase(new Purchase(purchaseJson("restore-0", 0), "sig0"));
        IabHelper.addOwnedPurchase(new Purchase(purchaseJson("restore-1", 1), "sig1"));
        IabHelper.addOwnedPurchase(new Purchase(purchaseJson("restore-2", 2), "sig2"));

        // doUpdate queries owned purchases once. Of the three, only the state 0 purchase is
        // delivered and consumed; the others are logged by order id under query_canceled and
        // query_refunded.
        AOMSDK.doUpdate();
        ShadowNative.settle();

        assertEquals(1, ShadowNative.gameLogs("query_purchased").size());
        List<String> delivered = ShadowNative.args("payment_success");
        assertEquals(1, delivered.size());
        assertEquals("sig0", new JSONObject(delivered.get(0)).getString("signature"));
        assertEquals(0, ShadowNative.gameLogs("consume_finish").get(0).getInt("code"));
        assertEquals("restore-1", ShadowNative.gameLogs("query_canceled").get(0).getString("orderId"));
        assertEquals("restore-2", ShadowNative.gameLogs("query_refunded").get(0).getString("orderId"));
    }

    @Test
    public void startPaymentOpensThePurchaseScreenSignedWithMd5() throws Exception {
        start();
        startPayment();

        JSONObject log = ShadowNative.gameLogs("payment_start").get(0);
        assertEquals("ex1", log.getString("e"));
        assertEquals("gems_100", log.getString("p"));
        assertEquals("push1", log.getString("push"));
        assertEquals("user1", log.getString("u"));
        // The signature is the MD5 of the k, p, t and u pairs in that order. t is read from the
        // log because it changes between runs.
        String signed = "k=YOUR_SIGN_KEY&p=gems_100&t=" + log.getLong("t") + "&u=user1";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %032x restores the leading zeros that BigInteger drops: a digest starting with byte 0x0f
        // would print 31 digits without the padding.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), log.getString("s"));
        assertTrue(activity.isThirdPartyIntentShowing());
    }
}
