/*
 * Listens for system shutdown broadcasts while this service runs. On shutdown it flags
 * Global.g_bShutdownReceived, clears Global.g_sService and, on XPID devices, powers down or stops
 * the configured reader. Registration happens once per service instance in onStartCommand and is
 * undone in onDestroy.
 */
package com.melbevio.keylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.pda.serialport.SerialPort;

public class ShutDownReceiverService extends BaseKeyLinkService	{

    ShutDownReceiver mReceiver;

    public ShutDownReceiverService() {

    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // QUICKBOOT_POWEROFF is not an Intent constant, so it is added by its action string and
        // matched the same way in onReceive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        filter.addAction(Intent.ACTION_SHUTDOWN);

        if (mReceiver == null) {
            mReceiver = new ShutDownReceiver();

            registerReceiver(mReceiver, filter);
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {

        if (mReceiver!=null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, unlike the screen receiver, so it stops services through the Context passed to
     * onReceive.
     */
    public static class ShutDownReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // ACTION_SHUTDOWN and QUICKBOOT_POWEROFF reach the work below.
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())
                    || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {
                Log.w("Shutdown Receiver", "onReceive: SHUTDOWN CALL RECEIVED");
                // Both globals change before the preference check, so they are set even when no
                // device or reader was ever stored.
                Global.g_bShutdownReceived = true;

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                Global.g_sService = "";
                int iDeviceId = pref.getInt("device", -1);
                int iRFID = pref.getInt("rfid", -1);

                if (iDeviceId == -1 || iRFID == -1) {
                    return;
                }

                /** XPID power off */
                if (Device.XPID.getValue() == iDeviceId) {

                    // Only XPressProx and UHF readers get shutdown handling: XPressProx cuts power
                    // and closes the port directly, UHF stops its service, and any other reader is
                    // left alone.
                    if (Reader.XPRESSPROX.getValue() == iRFID) {

                        SerialPort sp = new SerialPort();
                        sp.power_5Voff();
                        sp.rfid_poweroff();
                        sp.close(13);
                        /** XPID & UHF */
                    } else if (Reader.UHF.getValue() == iRFID) {
                        Intent i = new Intent(context, XPIDUHFR2000Service.class);
                        context.stopService(i);
                    }
                }
            }
        }
    };
}
