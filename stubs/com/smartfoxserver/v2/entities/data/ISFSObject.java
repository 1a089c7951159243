/* Stand-in for the SmartFox client library's ISFSObject: a typed key/value object, sent as JSON. */
package com.smartfoxserver.v2.entities.data;

public interface ISFSObject {

    void putBool(String key, boolean value);

    void putDouble(String key, double value);

    void putFloat(String key, float value);

    void putLong(String key, long value);

    void putInt(String key, int value);

    void putUtfString(String key, String value);

    void putSFSObject(String key, ISFSObject value);

    void putSFSArray(String key, ISFSArray value);

    String toJson();
}
