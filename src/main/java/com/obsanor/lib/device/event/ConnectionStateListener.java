/*
 * Callback through which a connection reports each new ConnectionState to its observer.
 */
package com.obsanor.lib.device.event;

import com.obsanor.lib.device.type.ConnectionState;

public interface ConnectionStateListener {
	void onStateChanged(ConnectionState state);
}
