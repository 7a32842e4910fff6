/*
 * Stand-in for the vendor's native serial port and power driver (cn.pda.serialport). A port
 * number names a device file: the system property cn.pda.serialport.port.<number> (e.g.
 * cn.pda.serialport.port.13=/dev/pts/5, one end of a socat pseudo-terminal pair), else
 * /dev/ttyS<number>. The file is opened and its streams handed on; baud rate and flags are
 * only recorded. The power and trigger lines only record their state, shared by every
 * instance as the device's lines are; scaner_trig_stat reads the trigger state back.
 */
package cn.pda.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static boolean power5V;
    private static boolean rfidPower;
    private static boolean scanerPower;
    private static boolean scanerTrigger;

    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private int mPort;
    private int mBaudrate;
    private int mFlags;

    public SerialPort() {
    }

    public SerialPort(int port, int baudrate, int flags) throws SecurityException, IOException {
        mPort = port;
        mBaudrate = baudrate;
        mFlags = flags;
        File device = new File(System.getProperty("cn.pda.serialport.port." + port, "/dev/ttyS" + port));
        mInputStream = new FileInputStream(device);
        mOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close(int port) {
        try {
            if (mInputStream != null) mInputStream.close();
            if (mOutputStream != null) mOutputStream.close();
        } catch (IOException ignored) {
        }
    }

    public void power_5Von() {
        power5V = true;
    }

    public void power_5Voff() {
        power5V = false;
    }

    public void rfid_poweron() {
        rfidPower = true;
    }

    public void rfid_poweroff() {
        rfidPower = false;
    }

    public void scaner_poweron() {
        scanerPower = true;
    }

    public void scaner_poweroff() {
        scanerPower = false;
    }

    public void scaner_trigon() {
        scanerTrigger = true;
    }

    public void scaner_trigoff() {
        scanerTrigger = false;
    }

    public boolean scaner_trig_stat() {
        return scanerTrigger;
    }
}
