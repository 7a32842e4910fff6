/*
 * Listens for screen on and off broadcasts while this service runs and reopens or shuts down the
 * RFID reader according to the stored device and reader choices. onStartCommand registers the
 * inner receiver and onDestroy unregisters it. On screen on the work is handed to DeviceHelper. On
 * screen off the service for the stored reader is stopped, the XPID branch also powers down the
 * serial hardware, and Global.g_sService is set to close.
 */
package com.melbevio.keylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.pda.serialport.SerialPort;

public class ScreenStateReceiverService extends BaseKeyLinkService	{
    private final static String TAG = "ScreenStateRecvService";
    /**
     * Created and registered only on the first onStartCommand; the null check stops later start
     * requests to the same instance from registering a second receiver.
     */
    ScreenStateReceiver mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v(TAG, "Started");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        if (mReceiver == null) {
            mReceiver = new ScreenStateReceiver();
            registerReceiver(mReceiver, filter);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Skips unregistering when no start command ever ran, since unregisterReceiver throws for
        // a receiver that was never registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i)
    {
        return null;
    } 


    /**
     * Non-static inner class, so the stopService calls made without a context go to the enclosing
     * service.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG,"onReceive "+ intent.toString());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

            // Defaults to true, so screen events are handled until the user clears the option in
            // SettingsFragment.
            if (prefs.getBoolean("chk_screen_onoff", true)) {

                int iDeviceId = prefs.getInt("device", -1);
                int iRFID = prefs.getInt("rfid", -1);

                // Missing keys read as -1; for example, with no reader ever chosen rfid is -1 and
                // the event is dropped before either branch.
                if (intent.getAction() == null || iDeviceId == -1 || iRFID == -1) {
                    return;
                }
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    DeviceHelper.openRFID(prefs, context);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                    // Needs both the stored XPID id and a build model containing XPID; with the
                    // XPID id on another model, neither branch runs.
                    if (Device.XPID.getValue() == iDeviceId && Build.MODEL.contains("XPID")) {
                        Log.v(TAG, "SCREEN_OFF XPID");

                        if (Reader.ICLASSSE.getValue() == iRFID) {
                            stopService(new Intent(context, XPIDIClassSEService.class));
                        } else if (Reader.XPRESSPROX.getValue() == iRFID) {
                            stopService(new Intent(context, XPIDXPressProxService.class));
                        } else if (Reader.OMNIKEY.getValue() == iRFID) {
                            stopService(new Intent(context, XPIDOmniKeyService.class));
                        } else if (Reader.UHF.getValue() == iRFID) {
                            stopService(new Intent(context, XPIDUHFR2000Service.class));
                        } else if (Reader.CUSTOM.getValue() == iRFID) {
                            stopService(new Intent(context, CustomService.class));
                        }

                        try {
                            // Turns off the 5V supply and then the RFID supply, sleeping 100 ms on
                            // the broadcast thread after each call; if any call throws, the
                            // exception is only printed and g_sService is left unchanged.
                            SerialPort serialPort = new SerialPort();
                            serialPort.power_5Voff();
                            Thread.sleep(100);
                            serialPort.rfid_poweroff();
                            Thread.sleep(100);
                            Global.g_sService = "close";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else if (Device.NORVODOR.getValue() == iDeviceId) {
                        Log.v(TAG, "SCREEN_OFF Norvodor");

                        // Any reader other than CUSTOM is handled by stopping the autonomous
                        // iClass SE service.
                        if (Reader.CUSTOM.getValue() == iRFID) {
                            stopService(new Intent(context, CustomService.class));
                        }else {
                            context.stopService(new Intent(context, NorvodorAutonomousIClassSEService.class));
                        }
                        Global.g_sService = "close";
                    }
                }
            }
        }
    }
}
