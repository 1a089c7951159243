/*
 * Calls AOMSDK's static entry points inside a started GameActivity and checks what reaches the
 * native side or the Facebook and AppsFlyer classes. Results are read from three places: intents
 * the shadow activity recorded, lines written to the Android log, and calls ShadowNative recorded
 * by name. Every test depends on setUp having started the activity and then wiped ShadowNative and
 * the log, so only the test's own calls are counted.
 */
package com.rentatix.common.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.rentatix.common.DeviceUtil;
import com.rentatix.common.ShadowNative;
import com.rentatix.common.ShadowNet;
import com.rentatix.gok.GameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * ShadowNative and ShadowNet are applied to every test here; PurchaseTest leaves ShadowNet out,
 * which gives it a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNative.class, ShadowNet.class})
public class AOMSDKTest {

    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing after setup drops anything the start itself posted or logged, which would
        // otherwise add to counts such as the five game_log calls checked below.
        ShadowNative.clear();
        ShadowLog.clear();
    }

    // Keeps only the message text for one tag, in the order written, so a test can compare whole
    // lines such as "logPurchase 1.99 USD".
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    // Starts Facebook sign-in and returns the recorded request so a test can answer it with
    // receiveResult. Both this result and the billing result come back through the same activity.
    // The request code must therefore differ from 10001, which PurchaseTest expects for the
    // billing screen.
    private ShadowActivity.IntentForResult openFacebookLogin() {
        AOMSDK.loginFacebook();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        assertNotEquals(10001, login.requestCode);
        return login;
    }

    // Runs sign-in twice. The first is answered with a token and user id; the second is cancelled
    // after logout, so the cancel path is checked with no token left from the first.
    @Test
    public void facebookLoginResultsReachNativeThroughTheActivityResult() throws Exception {
        ShadowActivity.IntentForResult login = openFacebookLogin();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "token-1").putExtra(LoginManager.EXTRA_USER_ID, "42"));

        // The success record is JSON with the token and user id from the result extras, and the
        // same pair also becomes the current AccessToken.
        JSONObject success = new JSONObject(ShadowNative.await(FacebookSDK.FACEBOOK_LOGIN_SUCCESS));
        assertEquals("token-1", success.getString("token"));
        assertEquals("42", success.getString("user_id"));
        assertEquals("token-1", AccessToken.getCurrentAccessToken().getToken());

        AOMSDK.logoutFacebook();
        assertNull(AccessToken.getCurrentAccessToken());

        login = openFacebookLogin();
        // A null intent is enough for a cancel, since LoginManager's handler tests the result code
        // before reading any extra.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        ShadowNative.await(FacebookSDK.FACEBOOK_LOGIN_CANCEL);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void inviteOpensAScreenCarryingTheLinkAndPreviewImage() {
        AOMSDK.inviteFacebookFriends("https://app.link/invite", "https://app.link/preview.png");

        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInviteDialog.ACTION_INVITE, invite.getAction());
        assertEquals("https://app.link/invite", invite.getStringExtra(AppInviteDialog.EXTRA_APPLINK_URL));
        assertEquals("https://app.link/preview.png", invite.getStringExtra(AppInviteDialog.EXTRA_PREVIEW_IMAGE_URL));
    }

    @Test
    public void facebookPurchaseReachesTheLoggerAndABadAmountIsDropped() {
        // The amount arrives as a string. "1.99" is logged as "1.99 USD", while "a lot" must
        // produce no log line at all, so the list holds exactly one entry.
        AOMSDK.logFacebookPurchase("1.99", "USD");
        AOMSDK.logFacebookPurchase("a lot", "USD");

        assertEquals(Collections.singletonList("logPurchase 1.99 USD"), logs("AppEventsLogger"));
    }

    @Test
    public void appsFlyerEventsCarryTheirValuesAndBadJsonSendsNothing() throws Exception {
        AOMSDK.logAppsFlyerEventWithJSON("level_up", "{\"level\":7,\"hero\":\"mage\"}");
        // A plain string value is wrapped as a one-key object under "value", as the last assertion
        // shows.
        AOMSDK.logAppsFlyerEventWithString("tutorial", "done");
        AOMSDK.logAppsFlyerEventWithJSON("broken", "{level");

        List<String> tracked = logs("AppsFlyer");
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0).startsWith("trackEvent level_up "));
        // The JSON form is parsed back rather than compared as text, because the key order
        // JSONObject prints is not fixed. The single-key line at the end can be compared
        // literally.
        JSONObject values = new JSONObject(tracked.get(0).substring("trackEvent level_up ".length()));
        // Exactly two keys, so the values pass through with nothing added.
        assertEquals(2, values.length());
        assertEquals(7, values.getInt("level"));
        assertEquals("mage", values.getString("hero"));
        assertEquals("trackEvent tutorial {\"value\":\"done\"}", tracked.get(1));
    }

    @Test
    public void attributionHandedToTheListenerShowsInTheJsonAndDeviceInfo() throws Exception {
        // getConversionListener gives null until a listener is registered, so this relies on one
        // being registered before the test body. The test then hands that listener data in place
        // of the attribution service.
        AppsFlyerLib.getInstance().getConversionListener()
                .onInstallConversionDataLoaded(Collections.singletonMap("media_source", "campaign_a"));
        AppsFlyerLib.getInstance().getConversionListener()
                .onAppOpenAttribution(Collections.singletonMap("link", "deep_1"));

        assertEquals("campaign_a", new JSONObject(AOMSDK.getConversionJSON()).getString("media_source"));
        assertEquals("deep_1", new JSONObject(AOMSDK.getAppOpenJSON()).getString("link"));
        // The device info nests the same two maps under "conversion" and "app_open".
        JSONObject info = new JSONObject(DeviceUtil.getDeviceInfo());
        assertEquals("campaign_a", info.getJSONObject("conversion").getString("media_source"));
        assertEquals("deep_1", info.getJSONObject("app_open").getString("link"));
    }

    @Test
    public void logEventsPostGameLogsAndBadJsonPostsNothing() throws Exception {
        AOMSDK.sendLogEvent("plain");
        AOMSDK.sendLogEvent("with_string", "{\"gold\":3}");
        AOMSDK.sendLogEvent("with_object", new JSONObject().put("gems", 4));
        AOMSDK.sendInputLogEvent("tap");
        AOMSDK.sendInputLogEvent("typed", new JSONObject().put("length", 5));
        AOMSDK.sendLogEvent("broken", "{gold");

        // Six calls give five records, because the broken JSON is dropped. Input events are filed
        // under the name "input", with the given name as a_name and any extra fields beside it, in
        // call order.
        assertEquals(5, ShadowNative.args("game_log").size());
        assertEquals(1, ShadowNative.gameLogs("plain").size());
        assertEquals(3, ShadowNative.gameLogs("with_string").get(0).getInt("gold"));
        assertEquals(4, ShadowNative.gameLogs("with_object").get(0).getInt("gems"));
        List<JSONObject> input = ShadowNative.gameLogs("input");
        assertEquals("tap", input.get(0).getString("a_name"));
        assertEquals("typed", input.get(1).getString("a_name"));
        assertEquals(5, input.get(1).getInt("length"));
    }
}
