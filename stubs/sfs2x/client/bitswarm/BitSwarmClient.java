/*
 * Stand-in for the SmartFox client library's socket engine. Its socket object fires "OnError"
 * when the connection fails while reading and "OnDisconnect" when it ends without a disconnect
 * that this side asked for.
 */
package sfs2x.client.bitswarm;

import sfs2x.client.core.EventDispatcher;

public class BitSwarmClient {

    private final EventDispatcher socket = new EventDispatcher();

    public EventDispatcher getSocket() {
        return socket;
    }
}
