/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a reader found by Readers. */
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final RFIDReader reader;

    ReaderDevice(RFIDReader reader) {
        this.reader = reader;
    }

    public String getName() {
        return reader.getHostName();
    }

    public RFIDReader getRFIDReader() {
        return reader;
    }
}
