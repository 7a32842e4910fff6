package com.pritanex;

/** Thrown when the function is not supported by this Pritanex.
 */
public class PritanexFunctionNotSupportedException extends Exception {
}
