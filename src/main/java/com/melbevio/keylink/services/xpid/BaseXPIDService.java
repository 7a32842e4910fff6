/*
 * Base reader service that owns a serial port, its two streams and a background thread that
 * gathers incoming bytes into messages. A subclass opens the port and streams and starts
 * ReadThread. Each gathered message longer than two bytes goes to onTracerDataReceived when
 * bTracerModeOn is set, and to onDataReceived otherwise. XPIDCleanUp runs on destroy, and also on
 * task removal below Android O. It stops the thread, closes the streams, then powers the port down
 * and closes it. Binding is not offered, because onBind returns null.
 */
package com.melbevio.keylink.services.xpid;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.pda.serialport.SerialPort;

import com.melbevio.keylink.services.BaseKeyLinkReaderService;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class BaseXPIDService extends BaseKeyLinkReaderService {
    public static final String TAG = "BaseXPIDService";

    protected int iPort;
    protected int iBaud;
    protected boolean bTracerModeOn = false;
    protected boolean bTracerModeStarting = false;
    protected String m_sDataType = "";

    protected OutputStream mOutputStream;
    protected InputStream mInputStream;
    protected SerialPort mSerialPort;
    protected ReadThread mReadThread;


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG,"onTaskRemoved");
        // On Android O and later, a removed task is cleaned up only through onDestroy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            XPIDCleanUp();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy: ");
        XPIDCleanUp();
        super.onDestroy();
    }

    /**
     * The two try blocks are separate, so a failure while closing the streams still lets the port
     * be powered down. The thread is only interrupted and never joined. Setting mSerialPort to
     * null makes a repeated call skip the power-down.
     */
    public void XPIDCleanUp(){
        try {
            Log.d(TAG,"XPIDCleanUp: Cleaning!");
            if (mReadThread != null)
                mReadThread.interrupt();
            if (mInputStream != null)
                mInputStream.close();
            if (mOutputStream != null)
                mOutputStream.close();
        }  catch (Exception e) {
            Log.e(TAG, "XPIDCleanUp: ",e );
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        try{
            if (mSerialPort != null) {
                // The pauses space out the 5 V power-off, the RFID power-off and the close. In
                // total they block the calling thread for about 1.8 s.
                Thread.sleep(150);
                mSerialPort.power_5Voff();
                Thread.sleep(150);
                mSerialPort.rfid_poweroff();
                Thread.sleep(1500);
                mSerialPort.close(iPort);
                mSerialPort = null;
            }
        }
        catch(Exception e){
            Log.e(TAG, "XPIDCleanUp: ",e );
            CrashReport.writeToFile ( CrashReport.getStackTrace ( e ) );

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * While idle, the thread polls every 10 ms. Once bytes arrive, it gathers one message, hands
     * it on and goes back to polling. It ends on interrupt, when Global.g_bShutdownReceived is
     * set, when mInputStream is null, or on any other exception.
     */
    public class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted() && !Global.g_bShutdownReceived) {


                try {
                    // A new 4096-byte buffer is used for each message, and i counts how many bytes
                    // of it are filled.
                    byte[] buf = new byte[4096];
                    if (mInputStream == null){
                        return;
                    }
                    if (mInputStream.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int size;
                    int i = 0;
                    int timeout = 0;
                    // Keep reading until the stream has been empty three times
                    while (true) {
                        // Empty checks add up across the whole message and are never reset by a
                        // read. Each empty check waits 10 ms before the next one.
                        if (timeout == 3 || i == buf.length) {
                            break;
                        }
                        if (mInputStream.available() == 0) {
                            timeout += 1;
                            Log.v(TAG,"XPID data was emtpy " + timeout);
                            Thread.sleep(10);
                            continue;
                        }
                        byte[] buffer = new byte[4096];
                        // The read is capped at the space left in buf, so i never passes 4096 and
                        // the copy below stays in bounds.
                        size = mInputStream.read(buffer, 0, buf.length - i);
                        // A negative count means the stream has ended, so the bytes gathered so
                        // far are treated as the message.
                        if (size < 0) {
                            break;
                        }
                        System.arraycopy(buffer, 0, buf, i, size);
                        i += size;
                        Log.v(TAG,"XPID Data received. Size: " + String.valueOf(size) + "Buffer: "+ Arrays.toString(buffer));
                        Thread.sleep(10);

                    }

                    // Messages of two bytes or fewer are dropped.
                    if (i > 2) {
                        Log.v(TAG,"XPID Data processing");
                        if (bTracerModeOn)
                            onTracerDataReceived(buf,i);
                        else
                            onDataReceived(buf, i);

                    }
                }
                catch(InterruptedException e) {
                    Log.e(TAG, "Thread interrupt: ", e);
                    // Restores the interrupt flag that the sleep cleared before the thread exits.
                    Thread.currentThread().interrupt();
                    return;
                }
                catch(Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    Log.e(TAG, "run: ",e );
                    return;
                }
            }
            Log.w(TAG, "run: ended");
        }
    }


}
