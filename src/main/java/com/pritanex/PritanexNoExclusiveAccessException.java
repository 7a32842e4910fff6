package com.pritanex;

/** Thrown when this application does not hold exclusive access to the Pritanex.
 */
public class PritanexNoExclusiveAccessException extends Exception {
}
