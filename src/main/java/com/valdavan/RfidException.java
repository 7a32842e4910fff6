/*
 * Carries the negative code that SerialManager reports back to openReader.
 */
package com.valdavan;

class RfidException extends Exception {
    public int errorCode;

    public RfidException(int errorCode) {
        this.errorCode = errorCode;
    }
}
