/*
 * Starts the Pritanex prox reader through cPritanex and lets broadcasts switch continuous
 * scanning. onStartCommand closes any cPritanex left in the static field and opens a new one. It
 * records success or failure in shared preferences and broadcasts the outcome. It then attaches
 * the scan listener and registers the toggle receiver. onDestroy unregisters the receiver, closes
 * the reader and reports failure or close according to KEY_CURRENT_SERVICE.
 */
package com.melbevio.keylink.services.pritanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritanex.Pritanex;
import com.melbevio.keylink.services.BaseKeyLinkReaderService;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

/**
 * Opens the Pritanex and forwards each proxcard read as "0x" plus uppercase data through
 * fireScanDataIntent.
 */
public class PritanexService extends BaseKeyLinkReaderService {
	/**
	 * Static, so a new start closes the instance left by the previous one before opening another.
	 */
	public static cPritanex pritanex =null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean bOpened = true;
		try {
			if (pritanex != null) {
				// close removes the old instance's SDK listeners, so events do not reach two
				// wrappers.
				pritanex.close();
			}
			pritanex = new cPritanex();
			pritanex.open(getApplicationContext());
			// The continuous-scan setting is read once per start. The broadcast receiver below
			// only changes the on/off state, not this setting.
			boolean bContEnabled = prefs.getBoolean("enable_pritanex_continuous_scan", false);
			pritanex.bContinuousScanEnabled = bContEnabled;
			// Only an exception in this block counts as failure; the boolean returned by open is
			// not consulted.
			Pritanex.getInstance().acquirePritanex();
		} catch (Exception ex){
			ex.printStackTrace();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_failure"));
			// onDestroy reads this marker back and sends the failure broadcast again when the
			// service stops.
			prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
			stopService(new Intent(this, PritanexService.class));
			bOpened = false;
		}
		
		if (bOpened) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_success"));
			prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_PRITANEX_SRV").apply();
			prefs.edit().putInt("device", Device.CUSTOM.getValue()).apply();
			prefs.edit().putInt("rfid", Reader.PRITANEX.getValue()).apply();
		}

		// Reads that arrive before this listener is set are dropped by the null check in cPritanex.
		pritanex.setmPritanexScanListener(new cPritanex.PritanexScanListener() {
			@Override
			public void pritanexScanEvent(String sScanData) {
				// Example: scan data "a1b2" is forwarded as "0xA1B2".
				final String key = "0x";
				final String sFinalData = key + sScanData.toUpperCase();
				PritanexService.this.fireScanDataIntent(sFinalData,"Pritanex");
			}
			
			@Override
			public void pritanexAlertMessage(final String sMsg) {
				// Posting to the main looper makes the Toast show on the UI thread, whatever
				// thread raised the alert.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		IntentFilter filter = new IntentFilter("com.melbevio.keylink.continuous_pritanex_scan_on");
		filter.addAction("com.melbevio.keylink.continuous_pritanex_scan_off");
		registerReceiver(receiver, filter);

		return START_STICKY;
	}   
	
    @Override
    public void onDestroy() {
	    super.onDestroy();
	    // The receiver is unregistered before the reader is closed.
	    unregisterReceiver(receiver);
	    pritanex.close();

	    String currentService = prefs.getString("KEY_CURRENT_SERVICE","");
	    if (currentService.equals("KEY_SERVICE_FAILED")){
		    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_failure"));
	    }else if (currentService.equals("KEY_SERVICE_CLOSED")){
		    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_close"));
	    }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * The on and off actions only set the continuous state. cPritanex re-triggers scans only when
	 * bContinuousScanEnabled is also true.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null) {
				if (action.equals("com.melbevio.keylink.continuous_pritanex_scan_on")) {
					pritanex.setContinuousScan(true);
				} else if (action.equals("com.melbevio.keylink.continuous_pritanex_scan_off")) {
					pritanex.setContinuousScan(false);
				}
			}
		}
	};



}
