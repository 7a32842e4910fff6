/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): an operation the reader refused. */
package com.zebra.rfid.api3;

public class OperationFailureException extends Exception {
    private final String results;
    private final String vendorMessage;

    public OperationFailureException(String results, String vendorMessage) {
        super(vendorMessage);
        this.results = results;
        this.vendorMessage = vendorMessage;
    }

    public String getResults() {
        return results;
    }

    public String getVendorMessage() {
        return vendorMessage;
    }
}
