/*
 * Stand-in for the SDK's native serial port (fr.norvodor.sdk.serial.api). It opens the device
 * file it is given and hands its streams on; the system property serial.redirect.<path> (e.g.
 * serial.redirect./dev/ttyS1=/dev/pts/5, one end of a socat pseudo-terminal pair) opens another
 * file in its place. Baud rate and flags are only recorded, no line settings are applied.
 */
package fr.norvodor.sdk.serial.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;
    private final int mBaudrate;
    private final int mFlags;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        mBaudrate = baudrate;
        mFlags = flags;
        File file = new File(System.getProperty("serial.redirect." + device.getPath(), device.getPath()));
        mInputStream = new FileInputStream(file);
        mOutputStream = new FileOutputStream(file);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
