/*
 * Base for reader services on a serial port opened through SerialPort. ReadThread polls the input
 * stream and forwards each chunk to onDataReceived. onDestroy stops the thread, closes the streams
 * and powers the hardware down before releasing the port.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import cn.pda.serialport.SerialPort;

import com.balsikandar.crashreporter.CrashReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseXPIDService extends BaseKeyLinkReaderService {

    public static final String TAG = "BaseXPIDService";

    protected int iBaud;
    protected int iPort;
    protected SerialPort mSerialPort;
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;
    protected String m_sDataType;
    protected ReadThread mReadThread;


    /**
     * The thread is interrupted and the streams closed first so reading stops. Then 5 V power is
     * cut, RFID power follows 150 ms later, and after a further 1500 ms the port iPort is closed
     * and the reference cleared.
     */
    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy: " );
        if (mReadThread != null)
            mReadThread.interrupt();

        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (mSerialPort != null) {
                mSerialPort.power_5Voff();
                Thread.sleep(150);
                mSerialPort.rfid_poweroff();
                Thread.sleep(1500);
                mSerialPort.close(iPort);
                mSerialPort = null;
            }
        }catch (Exception ex){
            CrashReporter.logException(ex);
        }

        super.onDestroy();
    }

    /**
     * Started-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
            mpfail = MediaPlayer.create(getApplicationContext(), R.raw.scan_fail);

            while (!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    // A fresh 4096-byte buffer on each pass caps one read. Longer data arrives
                    // over several passes, and each pass is forwarded separately.
                    byte[] buffer = new byte[4096];

                    if(mInputStream == null){
                        return;
                    }
                    // Checking available() keeps read from blocking, so the loop can still notice
                    // interruption and the shutdown flag; with nothing pending it sleeps 10 ms.
                    int headerBytes = mInputStream.available();
                    if (headerBytes == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    int size = mInputStream.read(buffer);

                    Log.v(TAG, "XPID Data received");

                    // Reads of two bytes or fewer, and -1 at end of stream, are not forwarded.
                    if (size > 2) {
                        Log.v(TAG, "XPID Data processing");
                        onDataReceived(buffer, size, m_sDataType);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            Log.w(TAG, "run: ended" );
        }
    }
}
