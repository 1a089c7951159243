/*
 * Exercises DeviceUtil and the device helpers in AOMSDK under Robolectric, with a fresh
 * GameActivity built before each test. Native calls go to the ShadowNative and ShadowNet
 * recorders. Tests that change JVM-wide state (the default time zone, the locale or the security
 * manager) restore it in a finally block so that later tests are not affected.
 */
package com.rentatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.rentatix.common.sdk.AOMSDK;
import com.rentatix.gok.GameActivity;

import java.security.Permission;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNative.class, ShadowNet.class})
public class DeviceTest {

    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void deviceUuidIsStableSettableAndNeverTheSharedAndroidId() {
        // The id is cached: repeated calls, Net's copy and a second activity start all give the
        // same value.
        String id = DeviceUtil.getDeviceUUID();
        assertFalse(id.isEmpty());
        assertEquals(id, DeviceUtil.getDeviceUUID());
        assertEquals(id, Net.getDeviceUUID());
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(id, DeviceUtil.getDeviceUUID());

        // An explicit id replaces the cached one.
        DeviceUtil.setDeviceUUID("abc");
        assertEquals("abc", DeviceUtil.getDeviceUUID());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        // Setting an empty id makes the next call derive an id again, here taken straight from
        // ANDROID_ID.
        DeviceUtil.setDeviceUUID("");
        assertEquals("5a1b2c3d4e5f6071", DeviceUtil.getDeviceUUID());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With this ANDROID_ID, the derived id must be non-empty yet differ from it, so this value
        // is not used as the id.
        DeviceUtil.setDeviceUUID("");
        String derived = DeviceUtil.getDeviceUUID();
        assertFalse(derived.isEmpty());
        assertNotEquals("9774d56d682e549c", derived);
    }

    @Test
    public void deviceInfoDescribesTheDeviceAndTheApp() throws Exception {
        // getDeviceInfo returns a JSON string of device, screen, app and memory facts.
        JSONObject info = new JSONObject(DeviceUtil.getDeviceInfo());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("os_version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getString("os_build"));
        assertTrue(info.has("operator_name"));
        assertTrue(info.getInt("screen_w") > 0 && info.getInt("screen_h") > 0);
        assertEquals(1, info.getInt("scale"));
        assertEquals("1", info.getString("app_build"));
        assertEquals("1.0", info.getString("app_version"));
        assertTrue(info.getLong("memory_size") > 0);
        assertTrue(info.has("network_type"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, network_type is left out rather than set to a default.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(new JSONObject(DeviceUtil.getDeviceInfo()).has("network_type"));
        // A connected Wi-Fi network reports ConnectivityManager.TYPE_WIFI as network_type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, new JSONObject(DeviceUtil.getDeviceInfo()).getInt("network_type"));
    }

    @Test
    public void localHourFollowsTheDefaultTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            // Sampling the hour on both sides of the call lets the test pass even when an hour
            // boundary falls between the two samples.
            int before = ZonedDateTime.now(ZoneOffset.ofHours(5)).getHour();
            int hour = DeviceUtil.getLocalHour();
            int after = ZonedDateTime.now(ZoneOffset.ofHours(5)).getHour();
            assertTrue(hour == before || hour == after);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Keeps the JVM running: the exit that exitGame asks for is refused. */
    private static class NoExit extends SecurityManager {
        /**
         * Volatile so that the polling loop sees a write made on another thread.
         */
        volatile boolean exitAsked = false;

        /**
         * Allowing every other permission keeps the installed manager from blocking the rest of
         * the test.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            exitAsked = true;
            // Throwing is what stops System.exit, so the JVM keeps running the tests.
            throw new SecurityException("exit refused in tests");
        }
    }

    @Test
    public void exitGameFinishesTheActivityThenExits() throws Exception {
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            DeviceUtil.exitGame();
            // The exit may come after exitGame returns, so this polls for up to 500 × 10 ms, about
            // 5 s.
            for (int i = 0; i < 500 && !noExit.exitAsked; i++) {
                Thread.sleep(10);
            }
        } finally {
            // The manager is removed before the assertions, so a failure does not leave exits
            // blocked.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertTrue(noExit.exitAsked);
    }

    @Test
    public void languageAndCountryCodesFollowTheLocale() {
        Locale saved = Locale.getDefault();
        try {
            // Each row holds language, country and the expected language code. Chinese for both
            // Taiwan and Hong Kong maps to zh-TW; the legacy codes in, iw and ji come back as id,
            // he and yi; French gives fr alone.
            String[][] cases = {
                    {"zh", "TW", "zh-TW"}, {"zh", "HK", "zh-TW"}, {"in", "ID", "id"},
                    {"iw", "IL", "he"}, {"ji", "", "yi"}, {"fr", "FR", "fr"},
            };
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(Arrays.toString(c), c[2], AOMSDK.getLanguageCode());
                // The country code is the locale's country as-is, which is empty for the ji case.
                assertEquals(c[1], AOMSDK.getCountryCode());
            }
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void openUrlStartsAViewIntent() {
        // The VIEW intent is read back from the shadow of the activity built in setUp.
        AOMSDK.openUrl("https://example.com/news");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }
}
