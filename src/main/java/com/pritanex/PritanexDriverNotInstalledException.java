package com.pritanex;

/** Thrown when the Pritanex driver is not installed on this device.
 */
public class PritanexDriverNotInstalledException extends Exception {
}
