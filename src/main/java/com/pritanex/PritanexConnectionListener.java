package com.pritanex;

/** Receives the connection events of the Pritanex.
 */
public interface PritanexConnectionListener {

    /** The Pritanex has been disconnected. */
    void pritanexDisconnectedEvent();

    /** The Pritanex has been connected. */
    void pritanexConnectedEvent();
}
