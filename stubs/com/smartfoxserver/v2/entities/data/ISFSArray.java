/* Stand-in for the SmartFox client library's ISFSArray: a typed list, sent as JSON. */
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {

    void addBool(boolean value);

    void addDouble(double value);

    void addFloat(float value);

    void addLong(long value);

    void addInt(int value);

    void addUtfString(String value);

    void addSFSObject(ISFSObject value);

    void addSFSArray(ISFSArray value);

    String toJson();
}
