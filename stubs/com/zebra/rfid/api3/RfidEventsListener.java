/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): receives a reader's read and status events. */
package com.zebra.rfid.api3;

public interface RfidEventsListener {
    void eventReadNotify(RfidReadEvents rfidReadEvents);

    void eventStatusNotify(RfidStatusEvents rfidStatusEvents);
}
