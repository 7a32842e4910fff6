/*
 * A base Android service that polls a serial input stream on a background thread and broadcasts a
 * stored text string whenever a large enough read arrives. ReadThread creates the beep player,
 * then loops: it sleeps 200 ms while no bytes are available, otherwise it reads up to 1024 bytes
 * and passes reads longer than bufferSize to onDataReceived. onDataReceived broadcasts sRawWiegand
 * and may play the beep. onDestroy interrupts the thread and releases the player.
 */
package com.braviVik;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.uhf.scanlable.UHfData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BaseUHFReaderService extends Service {
	protected String sRawWiegand = "";
	private List<UHfData.InventoryTagMap> data;
	
	protected ReadThread mReadThread;
	protected int iPort;
	protected int iBuad;
	protected MediaPlayer mp;
	protected OutputStream mOutputStream;
	protected InputStream mInputStream;
	public final static String TAG="BaseUHFReaderService";
	public static final String OUTPUT_STRING = "output";
	private boolean mIsOpen = false;
	private boolean mRunning = false;
	protected int bufferSize = 20;
	protected SharedPreferences prefs;

	public class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
 			mp = MediaPlayer.create(getApplicationContext(),  R.raw.beep); 
			while (!isInterrupted()) { 
				try {
					byte[] r_buffer = new byte[1024];
					// The stream is checked on every pass, so a null stream ends the thread
					// instead of waiting for one to be set.
					if (mInputStream == null) return;
					if (mInputStream.available() == 0){
						Thread.sleep(200);
						continue;
					}
					int size = mInputStream.read(r_buffer);
					Tools.Bytes2HexString(r_buffer, size);
					// Only reads longer than bufferSize (20 by default) are passed on; for
					// example, a 12-byte read is dropped.
					if(size > bufferSize) onDataReceived(r_buffer, size);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure ends the loop, including the InterruptedException thrown when
					// onDestroy interrupts the thread during its sleep.
					return;
				}
			}
			Log.w(TAG, "run: ended" );
		}
	}
 
	protected void onDataReceived(final byte[] buffer, final int size) {
		Intent intent = new Intent("com.melbevio.keylink.action.c5000iclass");
		if (Build.VERSION.SDK_INT >= 16) 
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

		// The received bytes are not put in the intent; only sRawWiegand is sent, and nothing is
		// sent while it is empty. The beep depends on the "chk_beep" preference, which defaults to
		// true, so prefs must be set before this runs.
		if (!TextUtils.isEmpty(sRawWiegand)) {
		intent.putExtra(OUTPUT_STRING,sRawWiegand);
		sendBroadcast(intent);
			if(prefs.getBoolean("chk_beep",true)) mp.start();
		}
	}

	public void onDestroy() {
		Log.w(TAG, "onDestroy: " );
		if (mReadThread != null) 
			mReadThread.interrupt();  
		if (mp != null)		  
			mp.release();		  
		super.onDestroy(); 
	}
 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
