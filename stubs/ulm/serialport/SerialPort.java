/*
 * Stand-in for the vendor's native serial port library (ulm.serialport). It opens the device
 * file it is given (a real tty, a pseudo-terminal or a plain file on this machine) and hands
 * its streams on; the baud rate is only recorded, no line settings are applied.
 */
package ulm.serialport;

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

    public SerialPort(File device, int baudrate) throws IOException {
        mBaudrate = baudrate;
        mInputStream = new FileInputStream(device);
        mOutputStream = new FileOutputStream(device);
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
