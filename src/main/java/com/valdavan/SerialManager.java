/*
 * Opens a SerialPort at a path and baud rate, turning each failure into an RfidException code.
 */
package com.valdavan;

import java.io.File;
import java.io.IOException;

import ulm.serialport.SerialPort;

public class SerialManager {

    public static SerialPort connectSerialPort(String path, int baudrate) throws RfidException {
        File file = new File(path);
        if (!file.exists()) {
            throw new RfidException(-14001);
        }
        // Fails only when the file is neither readable nor writable; either permission alone
        // passes.
        if (!file.canRead() && !file.canWrite()) {
            throw new RfidException(-14002);
        }
        try {
            return new SerialPort(file, baudrate);
        } catch (IOException e) {
            throw new RfidException(-14003);
        }
    }
}
