/*
 * Runs a background thread that polls a serial input stream. For each read of more than 20 bytes
 * it broadcasts the current sRawWiegand string and can also play a beep. The thread creates the
 * beep MediaPlayer when it starts, and onDestroy interrupts the thread and releases that player.
 * Subclasses must open mInputStream and start mReadThread, and prefs must be set before data
 * arrives.
 */
package com.melbevio.uhf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.melbevio.keylink.R;
import com.uhf.scanlable.UHfData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BaseUHFService extends Service {
    /**
     * Only a non-empty value is broadcast, so while this stays empty onDataReceived sends nothing.
     */
    protected String sRawWiegand="";

    public class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            mp = MediaPlayer.create(getApplicationContext(),R.raw.beep);
            // An interrupt from onDestroy ends the loop either here or, if it comes during the 200
            // ms sleep, through the InterruptedException caught below.
            while (!isInterrupted()) {
                int size;
                try {
                    byte[] buffer = new byte[1024];
                    if (mInputStream == null)
                        return;

                    // Checking available() keeps the thread from blocking in read, so while idle
                    // it checks for an interrupt at least every 200 ms.
                    if (mInputStream.available() == 0) {
                        Thread.sleep(200L);
                    } else {
                        size = mInputStream.read(buffer);
                        Tools.Bytes2HexString(buffer, size);
                        // Reads of 20 bytes or fewer are dropped: a 21-byte read reaches
                        // onDataReceived, a 20-byte read does not.
                        if(size>20){
                            onDataReceived(buffer, size);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read or sleep exception ends the thread for good, and nothing here
                    // starts it again.
                    return;
                }
            }
            Log.w(TAG, "run: ended" );
        }
    }

    protected void onDataReceived(final byte[] buffer, final int size) {

        Intent broadCastIntent = new Intent("com.melbevio.keylink.action.c5000iclass");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            broadCastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        if (!TextUtils.isEmpty(sRawWiegand)) {
            broadCastIntent.putExtra(OUTPUT_STRING, sRawWiegand);
            sendBroadcast(broadCastIntent);
            // Beeping is on by default when the chk_beep preference has not been set.
            if(prefs.getBoolean("chk_beep", true))
                mp.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy: " );

        // The thread is interrupted first, so the polling loop stops before the player it uses is
        // released.
        if (mReadThread != null)
            mReadThread.interrupt();

        if(mp!=null)
        mp.release();
        super.onDestroy();
    }
    protected SharedPreferences prefs;
    protected ReadThread mReadThread;

    public static final String TAG = "BaseUHFReaderService";
    public static final String OUTPUT_STRING = "output";

    protected InputStream mInputStream;
    protected OutputStream mOutputStream;

    protected int iBaud;
    protected int iPort;

    protected MediaPlayer mp;                                                                   //  Media Player for beep sounds

    private boolean mIsOpen = false;
    private boolean mRunning = false;


    private List<UHfData.InventoryTagMap> data;

    @Override
    public IBinder onBind(Intent arg0)                                                          //  Function needed if the Service is bound to a process
    {
        return null;                                                                            //  Returns null, merely for compatibility
    }
}
