package com.valdavan.wiegand.exception;

/**
 * Thrown when a Wiegand code fails its odd or even parity check.
 */
public class ParityCheckFailedException extends Exception {
    public ParityCheckFailedException(String message) {
        super(message);
    }
}
