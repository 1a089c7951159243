/*
 * Stand-in for the SmartFox client library's SFSObject. Values keep their insertion order;
 * toJson writes plain JSON and newFromJsonData reads it back (whole numbers as int or long,
 * others as double).
 */
package com.smartfoxserver.v2.entities.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFSObject implements ISFSObject {

    /**
     * Each value is held bare, with no record of which put method stored it, unlike SmartFox's
     * SFSObject, which wraps every entry with its data type, so a float and a double written here
     * are not told apart afterwards.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public static SFSObject newFromJsonData(String json) {
        try {
            return fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    static SFSObject fromJSON(JSONObject json) {
        SFSObject object = new SFSObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            object.data.put(key, fromJSONValue(json.opt(key)));
        }
        return object;
    }

    static Object fromJSONValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return SFSArray.fromJSON((JSONArray) value);
        }
        return value;
    }

    static Object toJSONValue(Object value) throws JSONException {
        if (value instanceof SFSObject) {
            return ((SFSObject) value).toJSON();
        }
        if (value instanceof SFSArray) {
            return ((SFSArray) value).toJSON();
        }
        return value;
    }

    /** The JSON text of an SFSObject or SFSArray. */
    static String toJsonText(Object value) {
        try {
            return toJSONValue(value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            json.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return json;
    }

    @Override
    public void putBool(String key, boolean value) {
        data.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        data.put(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        data.put(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        data.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        data.put(key, value);
    }

    @Override
    public void putUtfString(String key, String value) {
        data.put(key, value);
    }

    @Override
    public void putSFSObject(String key, ISFSObject value) {
        data.put(key, value);
    }

    @Override
    public void putSFSArray(String key, ISFSArray value) {
        data.put(key, value);
    }

    @Override
    public String toJson() {
        return toJsonText(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
