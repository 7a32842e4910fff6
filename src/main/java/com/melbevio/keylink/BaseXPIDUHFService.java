/*
 * Reads bytes from a serial input stream on a background thread and announces scans with a
 * broadcast intent. The mInputStream field must be set before UHFReadThread starts, or the thread
 * returns at once. The thread polls the stream, reads whatever is available and passes each read
 * longer than bufferSize to onDataReceived. onDataReceived broadcasts the sRawWiegand field.
 * onDestroy interrupts the thread and releases the media player the thread created.
 */
package com.melbevio.keylink;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;
import com.uhf.scanlable.UHfData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class BaseXPIDUHFService extends Service {

    public static final String OUTPUT_STRING = "output";
    public static final String TAG = "BaseXPIDUHFService";
	
    protected SharedPreferences prefs;
    protected MediaPlayer mp;
    protected int iBuad, iPort;
    protected String sRawWiegand = "";
    private List<UHfData.InventoryTagMap> data;
    private boolean mIsOpen = false;
    private boolean mRunning = false;

    protected UHFReadThread mReadThread;
    protected OutputStream mOutputStream;
    protected InputStream mInputStream;
	
	// Reads must be longer than this many bytes to be forwarded in UHFReadThread
	protected int bufferSize = 20;
	
	
	/**
	 * Sends the scan-data action with an "output" extra holding sRawWiegand. Nothing is broadcast
	 * while sRawWiegand is null or empty.
	 */
	protected void onDataReceived(byte[] buffer, int size) {

        Intent broadcast = new Intent("com.melbevio.keylink.action.keylink_scan_data");

        if (Build.VERSION.SDK_INT >= 16) {
            broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(this.sRawWiegand)) {
            broadcast.putExtra(OUTPUT_STRING, this.sRawWiegand);
            sendBroadcast(broadcast);
        }
    }

    public class UHFReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            byte[] buffer;
            // A new player is created on each run, and onDestroy releases whichever one is stored
            // last.
            mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
            int nb;
            // The loop ends on interrupt or the global shutdown flag. It returns early if the
            // stream is null, or after logging any exception.
            while (!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    buffer = new byte[1024];
                    if (mInputStream == null) {
                        return;
                    } else if (mInputStream.available() == 0) {
                        // An interrupt during this sleep throws InterruptedException, which the
                        // catch below turns into the end of the thread.
                        Thread.sleep(10);
                    } else {
                        nb = mInputStream.read(buffer);
                        Tools.Bytes2HexString(buffer, nb);
                        // With bufferSize 20, a 21-byte read is forwarded and a 20-byte read is
                        // dropped.
                        if (nb > bufferSize) {
                            onDataReceived(buffer, nb);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                    return;
                }
            }
            Log.w(TAG, "run: ended");
        }
    }

	
	@Override
	public void onDestroy() {
        Log.w(TAG, "onDestroy: ");
		  
		// Interrupting only asks the thread to stop, and it exits at its next loop check or sleep.
		if (mReadThread != null)
			mReadThread.interrupt();

        if(mp != null) {
            mp.release();
        }

		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only started.
		return null;
	}

}
