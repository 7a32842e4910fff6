package com.pritanex;

/** Thrown when the Pritanex has not been opened, or the connection to its driver has failed.
 * Unchecked, so callers are not forced to handle it.
 */
public class PritanexNotOpenException extends RuntimeException {
}
