/*
 * Runs a serial-port barcode scanner as a service: function-key broadcasts and start commands
 * trigger scans, a background thread reads the scanner's bytes, and a handler adds stored prefix
 * and postfix text before broadcasting the result locally and handing it to the base class. The
 * service keeps at most one BarCodeThread in barcodeThread. Screen-off and kill broadcasts close
 * it and set it to null, and screen-on replaces it. isKeyDown makes only the first key-down before
 * a key-up start a scan. BarCodeThread posts its results to MyHandler, which holds the service
 * only weakly.
 */
package com.melbevio.keylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class XPIDBarcodeService extends BaseXPIDService {

	// Barcode Specific
	private BarCodeThread barcodeThread = null;
	/**
	 * Built while the service object is constructed, so its messages run on the looper of that
	 * thread; it acts only on SCAN messages.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Set true whenever a scan is triggered, and cleared only by a start intent whose keyDown
	 * extra is false. While it is true, further key-down intents are ignored.
	 */
	private boolean isKeyDown = false;
	/**
	 * Acts only when the kill extra is true: it closes the scanner and stops the service. An
	 * intent without that extra, or with it false, is ignored.
	 */
	private BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {

			if (data.getBooleanExtra("kill", false)) {
				if (barcodeThread != null) {
					barcodeThread.close();
					barcodeThread = null;
				}
				stopSelf();
			}
		}
	};
	private BroadcastReceiver powerModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Screen on always builds a fresh thread. Any old one is interrupted so its read loop
			// ends, and closed so the port is released before the new constructor reopens it.
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				try {
					if (barcodeThread != null) {
						barcodeThread.interrupt();
						barcodeThread.close();
					}
					barcodeThread = new BarCodeThread(mHandler);
					barcodeThread.start();

				} catch (SecurityException e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				} catch (IOException e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
			// Screen off powers the scanner down and drops the reference, so the next trigger
			// builds a new thread.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				Log.e("powerModeReceiver", "screent off +++");

				if (barcodeThread != null) {
					barcodeThread.close();
					barcodeThread = null;
				}
			}
		}
	};
	/**
	 * Turns function-key broadcasts into start commands for this service; it is registered only in
	 * the flags branch of onStartCommand.
	 */
	public BroadcastReceiver keyReceiver = new BroadcastReceiver() {
		private String TAG = "KeyReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Either spelling of the key-code extra is accepted; 0 means neither is present, and 0
			// matches no case below.
			int key = intent.getIntExtra("keyCode", 0);
			if (key == 0) {
				key = intent.getIntExtra("keycode", 0);
			}
			boolean keyDown = intent.getBooleanExtra("keydown", false);
			ScanConfig config = new ScanConfig(context);
			// A start command is sent only if scanning is enabled and the specific key, F1 through
			// F7, is enabled; any other key code falls through the switch with no effect.
			if(config.isOpen()) {
				Intent startServiceIntent = new Intent(context, XPIDBarcodeService.class);
				// Carries the press state to onStartCommand, which reads it back as "keyDown".
				startServiceIntent.putExtra("keyDown", keyDown);
				switch (key) {
					case KeyEvent.KEYCODE_F1:
						if (config.isF1()) {
							Log.i(TAG, "F1 pressed");
							context.startService(startServiceIntent);
						}
						break;
					case KeyEvent.KEYCODE_F2:
						if (config.isF2()) {
							Log.i(TAG, "F2 pressed");
							context.startService(startServiceIntent);
						}
						break;
					case KeyEvent.KEYCODE_F3:
						if (config.isF3()) {
							Log.i(TAG, "F3 pressed");
							context.startService(startServiceIntent);
						}
						break;
					case KeyEvent.KEYCODE_F4:
						if (config.isF4()) {
							Log.i(TAG, "F4 pressed");
							context.startService(startServiceIntent);
						}
						break;
					case KeyEvent.KEYCODE_F5:
						if (config.isF5()) {
							Log.i(TAG, "F5 pressed");
							context.startService(startServiceIntent);
						}
						break;
					case KeyEvent.KEYCODE_F6:
						if (config.isF6()) {
							Log.i(TAG, "F6 pressed");
							context.startService(startServiceIntent);
						}
						break;
					case KeyEvent.KEYCODE_F7:
						if (config.isF7()) {
							Log.i(TAG, "F7 pressed");
							context.startService(startServiceIntent);
						}
						break;
				}
			}
		}
	};

	@Override
	public void onCreate() {
		Util.initSoundPool(this);

		// The kill and screen receivers are registered here for the whole service lifetime, before
		// super.onCreate runs.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.rfid.KILL_SERVER");
		registerReceiver(killReceiver, filter);

		IntentFilter intent = new IntentFilter();
		intent.addAction(Intent.ACTION_SCREEN_OFF);
		intent.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(powerModeReceiver, intent);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Clears the barcodeInit preference so it no longer reads as initialised after the service
		// stops.
		prefs.edit().putBoolean("barcodeInit", false).apply();
		if (barcodeThread != null) {
			barcodeThread.interrupt();
			barcodeThread.close();
			barcodeThread = null;
		}
		unregisterReceiver(killReceiver);
		unregisterReceiver(powerModeReceiver);
		// keyReceiver is registered only on the flags path of onStartCommand, so unregistering it
		// can throw IllegalArgumentException, which is caught here.
		try {
			unregisterReceiver(keyReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		m_sDataType = "BARCODE";
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// A null intent, as on a sticky restart, only resets the data type and prefs.
		if (intent == null) {
			return START_STICKY;
		}
		boolean keyDown = intent.getBooleanExtra("keyDown", false);
		// An intent whose flags equal exactly 1693 opens the scanner if it has no thread yet,
		// registering keyReceiver and reloading the scan sound. Opening alone does not fire the
		// trigger; if a thread exists, a scan is fired. The keyDown logic below still runs for the
		// same intent.
		if (intent.getFlags() == 1693) {

			if (barcodeThread == null) {

				try {
					isKeyDown = true;
					barcodeThread = new XPIDBarcodeService.BarCodeThread(
							mHandler);
					Global.g_BarcodeService = "newland";
					barcodeThread.start();

					IntentFilter intentfu = new IntentFilter();
					intentfu.addAction("android.rfid.FUN_KEY");
					intentfu.addAction("android.intent.action.FUN_KEY");
					registerReceiver(keyReceiver, intentfu);

					if (mp != null) {
						mp.release();
					}
					mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}

			} else {
				isKeyDown = true;
				barcodeThread.scan();
			}

		}

		// Trace: a key-down while isKeyDown is false scans and sets it true; repeated key-downs
		// while the key is held are ignored; a key-up resets it, so the next press scans again.
		if (isKeyDown == false && keyDown) {

			if (barcodeThread == null) {
				try {
					barcodeThread = new XPIDBarcodeService.BarCodeThread(
							mHandler);

					isKeyDown = true;
					barcodeThread.start();
					// scan() runs on the calling thread and drives the serial port directly, right
					// after the read loop starts.
					barcodeThread.scan();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			} else {
				isKeyDown = true;
				barcodeThread.scan();
			}

		} else if (keyDown == false) {
			isKeyDown = false;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the text in a local broadcast with an enter flag, then stores it in sRawOutputData and
	 * calls onDataReceived with a null buffer and size -1, so the text travels only through that
	 * field.
	 */
	private void sendToInput(String sRawOutputData, boolean appendEnter) {
		Intent intent = new Intent();
		intent.setAction("com.melbevio.keylink.action.barcode_input");
		intent.putExtra("data", sRawOutputData);
		intent.putExtra("enter", appendEnter);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		this.sRawOutputData = sRawOutputData;
		onDataReceived(null, -1, m_sDataType);
	}

	/**
	 * Owns serial port 0 at 9600 baud. The constructor opens and powers the scanner, run polls for
	 * data, and scan toggles the trigger and arms a 3-second timeout.
	 */
	public static class BarCodeThread extends Thread {
		private int port = 0;
		private int baudrate = 9600;
		private int flags = 0;
		private SerialPort mSerialPort;
		private InputStream is;
		private OutputStream os;
		/**
		 * Timeout armed by the last scan(); run cancels it once data has been read.
		 */
		Timer mtimer = null;
		/**
		 * Message codes sent to the handler; MyHandler ignores SWITCH_INPUT, which the timeout
		 * sends.
		 */
		static int SCAN = 1001;
		static int SWITCH_INPUT = 1002;
		private Handler handler;

		public BarCodeThread(Handler handler) throws SecurityException,
				IOException {

			try {
				Log.e("Alder", "BarCodeThread >>>>>> new\uff01");
				this.handler = handler;

				// SecurityException and IOException from opening the port propagate to the caller;
				// only an interrupted sleep is caught here, and it posts "open_fail".
				mSerialPort = new SerialPort(port, baudrate, flags);
				is = mSerialPort.getInputStream();
				os = mSerialPort.getOutputStream();

				// Power on, wait 500 ms, force the trigger off, then one read of up to 128 bytes
				// discards whatever the scanner sent while starting.
				mSerialPort.scaner_poweron();
				Thread.sleep(500);
				mSerialPort.scaner_trigoff();
				byte[] bt = new byte[128];

				// clear the buffer
				is.read(bt);
			} catch (InterruptedException e) {
				CrashReporter.logException(e);
				EventBus.getDefault().post("open_fail");
				e.printStackTrace();
			}
		}

		/**
		 * Turns the trigger off only if it is currently on.
		 */
		public void stopScan() {
			boolean state = mSerialPort.scaner_trig_stat();
			if (state) {
				mSerialPort.scaner_trigoff();
			}
		}

		@Override
		public void run() {
			try {
				byte[] buffer = new byte[1024 * 4];
				int size;
				EventBus.getDefault().post("open_success");

				// Polls available() until the thread is interrupted.
				while (!isInterrupted()) {

					if (is.available() > 0) {
						try {
							// The 30 ms pause lets the rest of a barcode arrive so that one read
							// of up to 4096 bytes usually gets all of it.
							Thread.sleep(30);
						} catch (InterruptedException e) {
							CrashReporter.logException(e);
							e.printStackTrace();
						}
						size = is.read(buffer);
						if (size > 0) {

							sendMessege(buffer, size, SCAN);

							if (mtimer != null) {
								mtimer.cancel();
							}
						}
					}
				}
				Global.g_BarcodeService = "newland";
			} catch (IOException e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
			super.run();
		}

		/**
		 * Decodes the bytes as ASCII, strips one trailing line ending, sends the text with the
		 * given code, and then turns the trigger off. With a null buffer, as from the timeout, the
		 * text is empty, so only a bare message is sent and the trigger is left as it is.
		 */
		private void sendMessege(byte[] buffer, int size, int what) {
			String data = "";
			if (buffer != null && size > 0) {
				try {
					data = new String(buffer, 0, size, "ASCII");
					Log.e("Alder", "data >>>>>> " +  Arrays.toString(buffer));
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}

			}
			byte[] results = data.getBytes();

			if (results.length == 0) {
				Message msg = new Message();
				msg.what = what;
				handler.sendMessage(msg);
				return;
			}

			Log.e("", Tools.Bytes2HexString(results, results.length));

			// strip a trailing LF, CR or CRLF
			if (results[results.length - 1] == 10
					|| results[results.length - 1] == 13) {
				// Example: bytes 41 42 0D 0A become "AB", as do "AB\n" and "AB\r"; a single "\r"
				// becomes an empty string.
				if (results.length > 1 && results[results.length - 2] == 13) {
					data = new String(results, 0, results.length - 2);
				} else {
					data = new String(results, 0, results.length - 1);
				}
			}
			Bundle bun = new Bundle();
			bun.putString("data", data);
			Message msg = new Message();
			msg.what = what;
			msg.setData(bun);
			handler.sendMessage(msg);

			mSerialPort.scaner_trigoff();

		}

		/**
		 * Powers on, waits 10 ms, and replaces any pending timeout with a new 3000 ms one. It then
		 * toggles the trigger: if it is on, the trigger is turned off and the method waits 50 ms,
		 * so a second call during a scan cancels it.
		 */
		public void scan() {
			mSerialPort.scaner_poweron();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				CrashReporter.logException(e);
			}

			if (mtimer != null) {
				mtimer.cancel();
			}

			mtimer = new Timer();
			mtimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Fires only if no data arrived within 3 s, since run cancels the timer on
					// every successful read.
					sendMessege(null, 0, SWITCH_INPUT);

				}
			}, 3000);

			boolean state = mSerialPort.scaner_trig_stat();
			if (state) {
				mSerialPort.scaner_trigoff();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			} else {
				mSerialPort.scaner_trigon();
			}
		}

		/**
		 * Does nothing if the port was never opened; it does not interrupt the thread, so callers
		 * interrupt it themselves when the loop must end.
		 */
		public void close() {
			if (mSerialPort != null) {
				mSerialPort.scaner_poweroff();
				try {
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
				mSerialPort.close(port);

			}
		}
	}

	/**
	 * The weak reference keeps queued messages from holding the service alive; once the service is
	 * collected, SCAN messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<XPIDBarcodeService> mWeakReference;

		public MyHandler(XPIDBarcodeService xpidBarcodeService) {
			mWeakReference = new WeakReference<XPIDBarcodeService>(
					xpidBarcodeService);
		}

		@Override
		public void handleMessage(Message msg) {

			XPIDBarcodeService mService = mWeakReference.get();
			if (msg.what == BarCodeThread.SCAN) {
				if (mService != null) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(mService);
					// Example: prefix "A-", data "123" and an empty postfix give "A-123"; the
					// enter flag is always false here.
					String sPrefix = prefs.getString("prefix_data", "");
					String sPostfix = prefs.getString("postfix_data", "");

					mService.sendToInput(
							sPrefix + msg.getData().getString("data") + sPostfix,
							false);
				}
			}

		}
	}

}
