/* Stand-in for the SmartFox client library's SFSException (not served by the registries here). */
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {

    public SFSException(String message) {
        super(message);
    }
}
