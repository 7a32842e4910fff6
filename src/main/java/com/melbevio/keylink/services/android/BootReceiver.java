package com.melbevio.keylink.services.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.Util;
import com.melbevio.keylink.utils.helpers.DeviceHelper;
import com.melbevio.keylink.utils.objects.KeylinkNotification;

/**
 * Boot actions open the configured devices. STOP_ACTION (the notification's Stop button) stops
 * the reader service named by the KEY_CURRENT_SERVICE preference.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent arg1) {

		// Set for every action received, including STOP_ACTION.
		Global.g_Booting=true;

		KeylinkNotification kln= new KeylinkNotification(context);

		if (arg1.getAction().equals("android.intent.action.LOCKED_BOOT_COMPLETED") ||
				arg1.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
				arg1.getAction().contentEquals("com.melbevio.keylink.boot")) {
			Log.d("Boot", "completed");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// RFID is always opened, but barcode only when "barcodeInit" is true, which defaults
			// to false.
			DeviceHelper.openRFID(prefs,context);

			// open barcode
			if (prefs.getBoolean("barcodeInit",false))
				DeviceHelper.openBarcode(prefs, context);

                        // open external devices
                        DeviceHelper.openExternalDevices(prefs, context);

			// enable screen state detector service
                        Intent i = new Intent(context, ScreenStateReceiverService.class);
                        ContextCompat.startForegroundService(context, i);
                        
		}
		else if (arg1.getAction().equals("com.melbevio.keylink.STOP_ACTION"))
		{
            kln.clearNotification();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Class<?> service = Util.getServiceClass(prefs.getString("KEY_CURRENT_SERVICE", ""));
			if (service != null) {
				context.stopService(new Intent(context, service));
			}
			// Reset even when the name matched no service, so an unknown value stops nothing but
			// still ends up closed, as DeviceFragment.closeRFID leaves it.
			prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
			prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
		}

	}
}
