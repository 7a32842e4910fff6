/*
 * The three states of a device link, passed to the connection listeners.
 */
package com.obsanor.lib.device.type;

public enum ConnectionState {
	Disconnected,
	Connecting,
	Connected
}
