package com.melbevio.keylink.readerconfig.xpp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melbevio.keylink.services.XPITXPPService;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.objects.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Programs an XPressProx reader with a .bix file. The constructor reads the whole file, which
 * holds the firmware and app image as the reader takes it; start() opens the reader's serial
 * port for the device, checks that the reader answers "a" with "alive", sends the image in
 * blocks and checks "alive" again once the reader has restarted. Progress texts go to the
 * Handler as Strings in Message.obj.
 */
public class cBixParser {

    private static final String TAG = "cBixParser";
    private static final int iXPIDPort = 13;
    private static final String sXPIRPort = "/dev/ttyS1";
    private static final int iBaud = 19200;
    private static final int iBlockSize = 256;

    public boolean isValid = false;
    public String sError = "";

    private final byte[] baImage;
    private final Handler hProgress;
    private final Device mDevice;
    private volatile boolean bCanceled = false;

    private cn.pda.serialport.SerialPort mXPIDSerialPort;
    private fr.norvodor.sdk.serial.api.SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Reads the file to its end. An unreadable or empty file throws, so no parser exists
     * without an image.
     */
    public cBixParser(InputStream isBixFile, Handler progressHandler, Device oDevice) throws IOException {
        hProgress = progressHandler;
        mDevice = oDevice;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int iRead;
        while ((iRead = isBixFile.read(buffer)) != -1) {
            bos.write(buffer, 0, iRead);
        }
        isBixFile.close();
        baImage = bos.toByteArray();
        if (baImage.length == 0) {
            throw new IOException("Empty BiX file");
        }
    }

    public void setCanceled(boolean bCancel) {
        bCanceled = bCancel;
    }

    /**
     * Runs the whole programming on the calling thread. isValid is true only when every block
     * was sent and the reader answered afterwards; otherwise sError tells why.
     */
    public void start() {
        isValid = false;
        try {
            postProgress("Opening serial port...");
            openPort();

            postProgress("Connecting to reader...");
            if (!isAlive()) {
                sError = "Reader not responding";
                return;
            }

            for (int iSent = 0; iSent < baImage.length; iSent += iBlockSize) {
                if (bCanceled) {
                    sError = "Canceled";
                    return;
                }
                int iLen = Math.min(iBlockSize, baImage.length - iSent);
                mOutputStream.write(baImage, iSent, iLen);
                mOutputStream.flush();
                postProgress("Sending " + ((iSent + iLen) * 100 / baImage.length) + "%");
            }

            postProgress("Waiting for reader restart...");
            Thread.sleep(2000);
            if (isAlive()) {
                isValid = true;
            } else {
                sError = "Reader not responding after programming";
            }
        } catch (Exception ex) {
            Log.e(TAG, "start: ", ex);
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            sError = ex.toString();
        } finally {
            closePort();
        }
    }

    private void openPort() throws Exception {
        if (mDevice == Device.XPID) {
            mXPIDSerialPort = new cn.pda.serialport.SerialPort(iXPIDPort, iBaud, 0);
            mInputStream = mXPIDSerialPort.getInputStream();
            mOutputStream = mXPIDSerialPort.getOutputStream();
            mXPIDSerialPort.power_5Von();
            mXPIDSerialPort.rfid_poweron();
            Thread.sleep(500);
        } else {
            String sPort = mDevice == Device.XPIT ? XPITXPPService.sXPITPort : sXPIRPort;
            mSerialPort = new fr.norvodor.sdk.serial.api.SerialPort(new File(sPort), iBaud, 0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            Thread.sleep(500);
        }
    }

    private void closePort() {
        try {
            if (mXPIDSerialPort != null) {
                mXPIDSerialPort.close(iXPIDPort);
                mXPIDSerialPort = null;
            }
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "closePort: ", ex);
        }
    }

    /**
     * Sends "a" up to 7 times, 500 ms apart, until the reply holds "alive", as the XPressProx
     * services do when they connect.
     */
    private boolean isAlive() throws Exception {
        for (int iCount = 0; iCount < 7 && !bCanceled; iCount++) {
            byte[] sendBytes = "a".getBytes(StandardCharsets.US_ASCII);
            mOutputStream.write(sendBytes, 0, sendBytes.length);
            Thread.sleep(500);
            if (mInputStream.available() != 0) {
                byte[] buffer = new byte[128];
                int iRead = mInputStream.read(buffer);
                String sReply = new String(buffer, 0, Math.max(iRead, 0), StandardCharsets.US_ASCII);
                if (sReply.toLowerCase().contains("alive")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void postProgress(String sText) {
        Message msg = Message.obtain();
        msg.obj = sText;
        hProgress.sendMessage(msg);
    }
}
