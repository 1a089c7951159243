/* Stand-in for the SmartFox client library's SFSArray: a list whose toJson writes plain JSON. */
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SFSArray implements ISFSArray {

    /**
     * Each value is held bare, with no record of which add method stored it, unlike SmartFox's
     * SFSArray, which wraps every element with its data type.
     */
    private final List<Object> data = new ArrayList<>();

    static SFSArray fromJSON(JSONArray json) {
        SFSArray array = new SFSArray();
        for (int i = 0; i < json.length(); i++) {
            array.data.add(SFSObject.fromJSONValue(json.opt(i)));
        }
        return array;
    }

    JSONArray toJSON() throws JSONException {
        JSONArray json = new JSONArray();
        for (Object value : data) {
            json.put(SFSObject.toJSONValue(value));
        }
        return json;
    }

    @Override
    public void addBool(boolean value) {
        data.add(value);
    }

    @Override
    public void addDouble(double value) {
        data.add(value);
    }

    @Override
    public void addFloat(float value) {
        data.add(value);
    }

    @Override
    public void addLong(long value) {
        data.add(value);
    }

    @Override
    public void addInt(int value) {
        data.add(value);
    }

    @Override
    public void addUtfString(String value) {
        data.add(value);
    }

    @Override
    public void addSFSObject(ISFSObject value) {
        data.add(value);
    }

    @Override
    public void addSFSArray(ISFSArray value) {
        data.add(value);
    }

    @Override
    public String toJson() {
        return SFSObject.toJsonText(this);
    }
}
