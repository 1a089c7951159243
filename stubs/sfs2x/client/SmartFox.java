/*
 * Stand-in for the SmartFox client library's SmartFox client (not served by the registries
 * here). It keeps a real TCP connection to host:port and speaks a small line protocol of its own
 * with the stand-in server (stubs/standin/GameServer): each line is "TYPE<TAB>JSON". A reader
 * thread turns the server's lines into the library's events: "connection", "connectionLost",
 * "login", "loginError", "logout" and "extensionResponse".
 */
package sfs2x.client;

import android.util.Log;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.bitswarm.BitSwarmClient;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.EventDispatcher;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.entities.managers.SFSUserManager;
import sfs2x.client.requests.BaseRequest;

public class SmartFox extends EventDispatcher {

    private static final String TAG = "SmartFox";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final BitSwarmClient socketEngine = new BitSwarmClient();
    private final SFSUserManager userManager = new SFSUserManager();
    private boolean debug;

    private Socket socket = null;
    private Writer out = null;
    // Why this side closed the socket: "manual" (disconnect) or "unknown" (killConnection).
    private String closeReason = null;
    private String currentIp = null;
    private int currentPort = -1;
    private volatile String currentZone = null;

    public SmartFox(boolean debug) {
        this.debug = debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public BitSwarmClient getSocketEngine() {
        return socketEngine;
    }

    public SFSUserManager getUserManager() {
        return userManager;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public String getCurrentIp() {
        return currentIp;
    }

    public int getCurrentPort() {
        return currentPort;
    }

    public String getCurrentZone() {
        return currentZone;
    }

    /** Connects on a thread of its own; the "connection" event tells how it went. */
    public void connect(final String host, final int port) {
        if (isConnected()) {
            Log.w(TAG, "connect ignored: already connected");
            return;
        }
        currentIp = host;
        currentPort = port;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(host, port);
            }
        }, "SmartFox reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        close("manual");
    }

    public void killConnection() {
        close("unknown");
    }

    public synchronized void send(BaseRequest request) {
        if (out == null) {
            Log.w(TAG, "send ignored: not connected");
            return;
        }
        String line = request.toLine();
        if (debug) {
            Log.d(TAG, "send " + line);
        }
        try {
            out.write(line + "\n");
            out.flush();
        } catch (IOException e) {
            // The reader sees the broken connection and reports it.
            Log.w(TAG, "send failed: " + e);
        }
    }

    private synchronized void close(String reason) {
        if (socket != null) {
            closeReason = reason;
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
        }
    }

    private void connectAndRead(String host, int port) {
        Socket s = new Socket();
        BufferedReader in;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                socket = s;
                closeReason = null;
            }
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            fire(this, "connection", "success", false, "error", String.valueOf(e.getMessage()));
            return;
        }
        fire(this, "connection", "success", true);

        boolean failed = false;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (debug) {
                    Log.d(TAG, "recv " + line);
                }
                receive(line);
            }
        } catch (IOException e) {
            failed = true;
        }

        String reason;
        synchronized (this) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
            reason = closeReason;
        }
        userManager.clearAll();
        currentZone = null;
        if (failed && reason == null) {
            fire(socketEngine.getSocket(), "OnError", "error", "read failed");
        }
        // A disconnect that this side asked for is not reported by the socket.
        if (!"manual".equals(reason)) {
            fire(socketEngine.getSocket(), "OnDisconnect");
        }
        // Only "manual" and "unknown" occur here; the library also reports idle, kick and ban as
        // reasons.
        fire(this, "connectionLost", "reason", reason == null ? "unknown" : reason);
    }

    private void receive(String line) {
        int tab = line.indexOf('\t');
        String type = tab < 0 ? line : line.substring(0, tab);
        try {
            JSONObject body = new JSONObject(tab < 0 ? "{}" : line.substring(tab + 1));
            if (type.equals("LOGIN")) {
                JSONObject user = body.getJSONObject("user");
                SFSUser sfsUser = new SFSUser(user.getString("name"), toMap(user));
                userManager.addUser(sfsUser);
                currentZone = body.getString("zone");
                fire(this, "login", "user", sfsUser, "data", SFSObject.newFromJsonData(body.getJSONObject("data").toString()));
            } else if (type.equals("LOGIN_ERROR")) {
                fire(this, "loginError", "errorMessage", body.getString("errorMessage"), "errorCode", body.getInt("errorCode"));
            } else if (type.equals("LOGOUT")) {
                userManager.clearAll();
                currentZone = null;
                fire(this, "logout");
            } else if (type.equals("EXT")) {
                fire(this, "extensionResponse", "cmd", body.getString("c"), "params", SFSObject.newFromJsonData(body.getJSONObject("p").toString()));
            } else {
                Log.w(TAG, "unknown message " + type);
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad message " + line + ": " + e);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    /** Fires an event whose arguments are given as key, value, key, value... */
    private static void fire(EventDispatcher target, String type, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        target.dispatchEvent(new BaseEvent(type, arguments));
    }
}
