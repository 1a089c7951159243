/*
 * Tests Net's connection, login, messaging and reachability against a local GameServer on a free
 * port. ShadowNative records notifications and ShadowNet records responses. Net's callbacks arrive
 * asynchronously, so tests wait either with ShadowNative.await, which runs the main looper until
 * the named post appears, or with awaitResponse, which polls ShadowNet. Each test starts with
 * empty recorders and ends by resetting Net and stopping the server, since Net keeps its client
 * and last address in static fields.
 */
package com.rentatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentatix.gok.GameActivity;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import sfs2x.client.SmartFox;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNative.class, ShadowNet.class})
public class NetTest {

    // This is the one zone the server accepts; any other name gets a zone-not-found login error.
    private static final String ZONE = "TestZone";

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        ShadowNative.clear();
        ShadowNet.responses.clear();
        // Port 0 lets the system pick a free port, which is read back with getPort.
        server = new GameServer("127.0.0.1", 0, ZONE);
    }

    @After
    public void tearDown() throws Exception {
        // Net.reset clears Net's static client and state so that the next test starts unconnected.
        Net.reset();
        server.stop();
    }

    // Waits for each step's notification in turn, since login needs a finished connection.
    private void connectAndLogin(String user) throws Exception {
        Net.connect("127.0.0.1", server.getPort());
        ShadowNative.await(Net.CONNECTION_SUCCESS);
        Net.login(user, "", ZONE, "{}");
        ShadowNative.await(Net.LOGIN_SUCCESS);
    }

    private static JSONObject awaitResponse() throws InterruptedException {
        // Polls for a response for up to 500 × 10 ms, about 5 s.
        for (int i = 0; i < 500 && ShadowNet.responses.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse("no response reached nativeOnResponse", ShadowNet.responses.isEmpty());
        try {
            // Removing the oldest response lets successive calls read responses in the order they
            // arrived.
            return new JSONObject(ShadowNet.responses.remove(0));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void connectReportsSuccessAndAnEmptyAddressKeepsTheLastOne() throws Exception {
        Net.connect("127.0.0.1", server.getPort());
        ShadowNative.await(Net.CONNECTION_SUCCESS);
        assertTrue(Net.isConnected());
        assertEquals("127.0.0.1", Net.getIp());
        assertEquals(server.getPort(), Net.getPort());

        // Keeps the first client to prove that reconnecting builds a new SmartFox instance.
        SmartFox first = Net.sfsClient;
        Net.disconnect();
        assertFalse(Net.isConnected());
        // Clearing the recorder makes the next await wait for a new success rather than the old
        // one.
        ShadowNative.clear();

        Net.connect("", 0);
        ShadowNative.await(Net.CONNECTION_SUCCESS);
        assertNotSame(first, Net.sfsClient);
        assertEquals("127.0.0.1", Net.getIp());
        assertEquals(server.getPort(), Net.getPort());
    }

    @Test
    public void connectToAClosedPortReportsAnError() throws Exception {
        // Binding and then closing a socket yields a port that nothing listens on.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();

        Net.connect("127.0.0.1", port);

        assertTrue(new JSONObject(ShadowNative.await(Net.CONNECTION_ERROR)).has("error"));
        assertFalse(Net.isConnected());
    }

    @Test
    public void loginReportsTheUserAndTheStatusQueriesFollow() throws Exception {
        Net.connect("127.0.0.1", server.getPort());
        ShadowNative.await(Net.CONNECTION_SUCCESS);
        // The login data string comes back as an object under data, so level 3 is read as a
        // number.
        Net.login("bob", "secret", ZONE, "{\"level\":3}");

        JSONObject login = new JSONObject(ShadowNative.await(Net.LOGIN_SUCCESS));
        assertEquals("bob", login.getJSONObject("user").getString("name"));
        assertEquals(3, login.getJSONObject("data").getInt("level"));
        // hasUser with no name checks for any logged-in user; with a name, the name must match, so
        // alice gives false.
        assertTrue(Net.hasUser());
        assertTrue(Net.hasUser("bob"));
        assertFalse(Net.hasUser("alice"));
        assertEquals(ZONE, Net.getZone());
    }

    @Test
    public void loginToAnUnknownZoneReportsALoginError() throws Exception {
        Net.connect("127.0.0.1", server.getPort());
        ShadowNative.await(Net.CONNECTION_SUCCESS);
        Net.login("bob", "", "OtherZone", "{}");

        JSONObject error = new JSONObject(ShadowNative.await(Net.LOGIN_ERROR));
        // The server's error code and a message naming the requested zone are passed through.
        assertEquals(GameServer.ERROR_ZONE_NOT_FOUND, error.getInt("errorCode"));
        assertTrue(error.getString("errorMessage").contains("OtherZone"));
        assertFalse(Net.hasUser());
    }

    @Test
    public void sendReachesNativeOnResponseWithCommandAndTimings() throws Exception {
        connectAndLogin("bob");

        // Nested objects and arrays, including a list of mixed items, must survive the round trip
        // through the server.
        Net.send("echo", "{\"gold\":5,\"nested\":{\"list\":[1,\"two\",[true],{\"k\":\"v\"}]}}");
        JSONObject response = awaitResponse();
        assertEquals("echo", response.getString("cmd"));
        JSONObject params = response.getJSONObject("params");
        assertEquals("echo", params.getString("cmd"));
        assertEquals(5, params.getInt("gold"));
        JSONArray list = params.getJSONObject("nested").getJSONArray("list");
        assertEquals(4, list.length());
        assertEquals("two", list.getString(1));
        assertTrue(list.getJSONArray(2).getBoolean(0));
        assertEquals("v", list.getJSONObject(3).getString("k"));
        // Net adds message_id and two timestamps: message_id equals android_start, and android_end
        // must not be earlier.
        assertEquals(params.getLong("message_id"), params.getLong("android_start"));
        assertTrue(params.getLong("android_end") >= params.getLong("android_start"));

        // A payload that is not JSON contributes no keys, so the echoed params hold only four
        // entries, the three timing keys among them.
        Net.send("broken", "not json");
        JSONObject empty = awaitResponse().getJSONObject("params");
        assertEquals(4, empty.length());
        assertTrue(empty.has("message_id") && empty.has("android_start") && empty.has("android_end"));
    }

    @Test
    public void logoutThenKillConnectionReportTheirEvents() throws Exception {
        connectAndLogin("bob");

        Net.logout();
        ShadowNative.await(Net.LOGOUT);
        assertFalse(Net.hasUser("bob"));

        ShadowNative.clear();
        // Killing the connection after logout is reported as a lost connection with a reason.
        Net.killConnection();
        JSONObject lost = new JSONObject(ShadowNative.await(Net.CONNECTION_LOST));
        assertNotNull(lost.getString("reason"));
        assertFalse(Net.isConnected());
    }

    @Test
    public void theServerGoingAwayIsALostConnectionAndDestroyTearsDown() throws Exception {
        connectAndLogin("bob");
        ShadowNative.clear();
        // The server stopping from its side also counts as a lost connection.
        server.stop();
        ShadowNative.await(Net.CONNECTION_LOST);
        assertFalse(Net.isConnected());

        // A new server and a new activity are needed so that destroying that activity can be shown
        // to tear Net down.
        server = new GameServer("127.0.0.1", 0, ZONE);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowNative.clear();
        Net.connect("127.0.0.1", server.getPort());
        ShadowNative.await(Net.CONNECTION_SUCCESS);

        // Running the lifecycle through to destroy leaves Net without a client and disconnected.
        controller.pause().stop().destroy();
        assertNull(Net.sfsClient);
        assertFalse(Net.isConnected());
    }

    @Test
    public void logErrorPostsAGameLogOnlyWhileConnected() throws Exception {
        // With an activity but no connection, logError posts nothing.
        Robolectric.buildActivity(GameActivity.class).setup();
        Net.logError(new Exception("boom"));
        assertTrue(ShadowNative.gameLogs("error").isEmpty());

        connectAndLogin("bob");
        Net.logError(new Exception("boom"));

        // Once connected, the error log carries the message, a stack trace with the exception
        // line, and the device UUID.
        JSONObject log = ShadowNative.gameLogs("error").get(0);
        assertEquals("boom", log.getString("message"));
        assertTrue(log.getString("trace").contains("java.lang.Exception: boom"));
        assertEquals(DeviceUtil.getDeviceUUID(), log.getString("uuid"));
    }

    @Test
    public void reachabilityFollowsTheActiveNetworkPingAndSockets() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A connected Wi-Fi network counts as reachable via Wi-Fi but not WWAN; a mobile network
        // is the reverse.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Net.isNetworkReachable());
        assertTrue(Net.isNetworkReachableViaWiFi());
        assertFalse(Net.isNetworkReachableViaWWAN());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Net.isNetworkReachableViaWWAN());
        assertFalse(Net.isNetworkReachableViaWiFi());

        // A disconnected or missing active network is unreachable whatever its type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Net.isNetworkReachable());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Net.isNetworkReachable());
        assertFalse(Net.isNetworkReachableViaWiFi());
        assertFalse(Net.isNetworkReachableViaWWAN());

        // A name under .invalid never resolves, so that host counts as unreachable.
        assertTrue(Net.isHostReachable("127.0.0.1"));
        assertFalse(Net.isHostReachable("no-such-host.invalid"));

        // The live server's port accepts a connection; a closed port does not.
        assertTrue(Net.isSocketReachable("127.0.0.1", server.getPort()));
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        assertFalse(Net.isSocketReachable("127.0.0.1", port));
    }
}
