package com.pritanex;

/** Thrown when the Pritanex is busy with another operation.
 */
public class PritanexBusyException extends Exception {
}
