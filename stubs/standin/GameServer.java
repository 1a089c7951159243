/*
 * Stand-in for the game's server, which cannot be had here. It speaks the line protocol of the
 * SmartFox client stand-in (stubs/sfs2x/client/SmartFox): it listens on the host and port it is
 * given (port 0 picks a free one), hosts one zone, logs users into it (an unknown zone or a name
 * already logged in is refused with "LOGIN_ERROR"), answers each extension request with the same
 * command and parameters, logs users out, and ends a user's session when its connection closes.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    public static final int ERROR_ZONE_NOT_FOUND = 1;
    public static final int ERROR_NAME_TAKEN = 2;

    private final String zone;
    private final ServerSocket serverSocket;
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextUserId = new AtomicInteger(1);

    public GameServer(String host, int port, String zone) throws IOException {
        this.zone = zone;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        startThread("GameServer accept", new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and closes every connection, as a server going away does. */
    public void stop() throws IOException {
        serverSocket.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket connection = serverSocket.accept();
                connections.add(connection);
                if (serverSocket.isClosed()) {
                    connection.close(); // accepted as stop() ran; its loop may have missed it
                }
                startThread("GameServer session", new Runnable() {
                    @Override
                    public void run() {
                        serve(connection);
                    }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket connection) {
        String user = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                String type = tab < 0 ? line : line.substring(0, tab);
                JSONObject body = new JSONObject(tab < 0 ? "{}" : line.substring(tab + 1));
                String reply;
                if (type.equals("LOGIN")) {
                    String name = body.optString("un", "");
                    if (user != null) {
                        reply = loginError("Already logged in", ERROR_NAME_TAKEN);
                    } else if (!zone.equals(body.optString("zn"))) {
                        reply = loginError("Zone not found: " + body.optString("zn"), ERROR_ZONE_NOT_FOUND);
                    } else if (!users.add(name)) {
                        reply = loginError("User name already logged in: " + name, ERROR_NAME_TAKEN);
                    } else {
                        user = name;
                        JSONObject sfsUser = new JSONObject().put("id", nextUserId.getAndIncrement()).put("name", name);
                        JSONObject data = body.optJSONObject("p");
                        reply = "LOGIN\t" + new JSONObject().put("user", sfsUser).put("zone", zone)
                                .put("data", data == null ? new JSONObject() : data);
                    }
                } else if (type.equals("LOGOUT")) {
                    if (user != null) {
                        users.remove(user);
                        user = null;
                    }
                    reply = "LOGOUT\t{}";
                } else if (type.equals("EXT")) {
                    reply = "EXT\t" + body;
                } else {
                    continue;
                }
                out.write(reply + "\n");
                out.flush();
            }
        } catch (IOException | JSONException e) {
            // the connection ends; so does its session
        } finally {
            if (user != null) {
                users.remove(user);
            }
            connections.remove(connection);
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String loginError(String message, int code) throws JSONException {
        return "LOGIN_ERROR\t" + new JSONObject().put("errorMessage", message).put("errorCode", code);
    }

    private static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
