/*
 * Stand-in for the SDK's serial service port (fr.norvodor.sdk.serial.SerialCom). open() opens
 * the device file it is given, or the file the system property serial.redirect.<path> names
 * (e.g. serial.redirect./dev/ttyHSL1=/dev/pts/5, one end of a socat pseudo-terminal pair), and
 * reads and writes it. The baud rate is only recorded. open and send return 0 on success, -1 on
 * failure.
 */
package fr.norvodor.sdk.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialCom {
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private int mBaudrate;

    public int open(String path, int baudrate) {
        mBaudrate = baudrate;
        File file = new File(System.getProperty("serial.redirect." + path, path));
        try {
            mInputStream = new FileInputStream(file);
            mOutputStream = new FileOutputStream(file);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void close() {
        try {
            if (mInputStream != null) mInputStream.close();
            if (mOutputStream != null) mOutputStream.close();
        } catch (IOException ignored) {
        }
        mInputStream = null;
        mOutputStream = null;
    }

    /** Drops the bytes waiting to be read. */
    public void flush() {
        try {
            int available;
            while ((available = mInputStream.available()) > 0) {
                mInputStream.read(new byte[available]);
            }
        } catch (IOException ignored) {
        }
    }

    /** The number of bytes waiting to be read. */
    public int getQueueStatus() {
        try {
            return mInputStream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    public int send(byte[] data, int len) {
        try {
            mOutputStream.write(data, 0, len);
            mOutputStream.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads up to len bytes into buf, waiting at most timeoutMs; returns the count read. */
    public int receive(int timeoutMs, int len, byte[] buf) {
        long end = System.currentTimeMillis() + timeoutMs;
        int count = 0;
        try {
            while (count < len) {
                int available = mInputStream.available();
                if (available > 0) {
                    count += mInputStream.read(buf, count, Math.min(available, len - count));
                } else if (System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                } else {
                    break;
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
        return count;
    }
}
