/*
 * Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): finds the readers of a transport.
 * The serial service transport has the handheld's built-in reader; no Bluetooth reader is
 * paired on this machine.
 */
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

public class Readers {
    private final ArrayList<ReaderDevice> devices = new ArrayList<>();
    private boolean disposed;

    public Readers(Context context, ENUM_TRANSPORT transport) {
        if (transport == ENUM_TRANSPORT.SERVICE_SERIAL)
            devices.add(new ReaderDevice(new RFIDReader("MC3300R")));
    }

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        if (disposed)
            throw new InvalidUsageException("Readers disposed");
        return new ArrayList<>(devices);
    }

    /** Disconnects the readers and releases them; the list is empty afterwards. */
    public void Dispose() {
        for (ReaderDevice device : devices)
            device.getRFIDReader().release();
        devices.clear();
        disposed = true;
    }

    /** The built-in reader never arrives or leaves, so the handler is never called. */
    public static void attach(RFIDReaderEventHandler handler) {
    }

    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice readerDevice);

        void RFIDReaderDisappeared(ReaderDevice readerDevice);
    }
}
