package com.rentatix.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native game's side in tests: records what Java posts to it. Each post is "name" or
 * "name args".
 */
@Implements(Native.class)
public class ShadowNative {

    private static final List<String[]> posted = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativePostNotification(String msg) {
        posted.add(new String[] {msg, null});
    }

    @Implementation
    protected static void nativePostNotificationArgs(String msg, String arg) {
        posted.add(new String[] {msg, arg});
    }

    public static void clear() {
        posted.clear();
    }

    /** The names posted, in order. */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (String[] post : posted) {
            names.add(post[0]);
        }
        return names;
    }

    /** The arguments of each post with this name, in order (null for a post without any). */
    public static List<String> args(String name) {
        List<String> args = new ArrayList<>();
        for (String[] post : posted) {
            if (post[0].equals(name)) {
                args.add(post[1]);
            }
        }
        return args;
    }

    /** The "game_log" posts whose event_name is the given one, as JSON. */
    public static List<JSONObject> gameLogs(String eventName) throws JSONException {
        List<JSONObject> logs = new ArrayList<>();
        for (String arg : args("game_log")) {
            JSONObject log = new JSONObject(arg);
            if (eventName.equals(log.optString("event_name"))) {
                logs.add(log);
            }
        }
        return logs;
    }

    /** Runs the main looper until a post with this name arrives; returns its arguments. */
    public static String await(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> args = args(name);
            if (!args.isEmpty()) {
                return args.get(args.size() - 1);
            }
            Thread.sleep(10);
        }
        fail("native never heard " + name + "; it heard " + names());
        return null;
    }

    /** Lets background threads and the main looper run for a short while. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
