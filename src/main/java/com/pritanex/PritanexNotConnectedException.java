package com.pritanex;

/** Thrown when the Pritanex is not connected.
 */
public class PritanexNotConnectedException extends Exception {
}
