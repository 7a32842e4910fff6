package com.melbevio.keylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Boot actions open the configured devices. STOP_ACTION stops the reader service named by
 * Global.g_sService.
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

			Intent barcode = new Intent();
			barcode.setAction("com.melbevio.keylink.BARCODE");
			context.sendBroadcast(barcode);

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
                        context.startService(i);
                        
		}
		else if (arg1.getAction().equals("com.melbevio.keylink.STOP_ACTION"))
		{
            kln.clearNotification();

			if (Global.g_sService.equals("iclassse")) {
				context.stopService(new Intent(context, XPIDIClassSEService.class));
			} else if (Global.g_sService.equals("xpressprox")) {
				context.stopService(new Intent(context, XPIDXPressProxService.class));
			} else if (Global.g_sService.equals("uhfr2000")) {
				Toast.makeText(context, "UHF Closing", Toast.LENGTH_SHORT).show();
				// Receivers run on the main thread, so the shared adapter can be changed here.
				MainActivity.arrayAdapter.clear();
				MainActivity.arrayAdapter.notifyDataSetChanged();
				context.stopService(new Intent(context, XPIDUHFR2000Service.class));
			} else if (Global.g_sService.equals("cpciclassse")) {
				context.stopService(new Intent(context, CpcIClassSEService.class));
			} else if (Global.g_sService.equals("omnikey")) {
				context.stopService(new Intent(context, XPIDOmniKeyService.class));
			} else if (Global.g_sService.equals("pritanex")) {
				context.stopService(new Intent(context, PritanexService.class));
			}
			// Reset even when the name matched no service, so an unknown value stops nothing but
			// still ends up as "close".
			Global.g_sService = "close";
		}

	}
}
