/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a call the reader's state does not allow. */
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {
    public InvalidUsageException(String message) {
        super(message);
    }
}
