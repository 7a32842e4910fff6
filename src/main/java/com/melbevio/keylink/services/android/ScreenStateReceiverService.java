/*
 * Keeps a runtime receiver for screen on and off broadcasts alive while the service runs, and uses
 * it to reopen or shut down the RFID reader service that the preferences select. onStartCommand
 * registers the inner receiver once and onDestroy unregisters it. On each broadcast the receiver
 * reads an enable switch and the stored device and reader ids from default shared preferences.
 * Screen on hands the work to DeviceHelper.openRFID. Screen off stops the service matching the
 * device and reader pair and records KEY_SERVICE_CLOSED under KEY_CURRENT_SERVICE.
 */
package com.melbevio.keylink.services.android;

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

import com.melbevio.keylink.services.BaseKeyLinkService;
import com.melbevio.keylink.services.ZEBRAMC3300RService;
import com.melbevio.keylink.services.norvodor.NorvodorAutonomousIClassSEService;
import com.melbevio.keylink.services.xpid.CustomService;
import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;
import com.melbevio.keylink.services.xpid.XPIDFarPointeService;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDOmniKeyService;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;
import com.melbevio.keylink.utils.helpers.DeviceHelper;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

public class ScreenStateReceiverService extends BaseKeyLinkService {

    private static final String TAG = "ScreenStateRecvService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service does its work through
        // onStartCommand alone.
        return null;
    }

    /**
     * Non-static inner class, so its unqualified stopService calls go through the enclosing
     * service instance rather than the broadcast's context.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG,"onReceive ScreenState "+intent.toString());
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The switch defaults to true, so an absent preference leaves screen handling on.
            boolean isEnabled = sharedPreferences.getBoolean("chk_screen_onoff", true);
            if (!isEnabled){
                return;
            }

            // Get Device and Reader
            int deviceId = sharedPreferences.getInt("device", -1);
            int readerId = sharedPreferences.getInt("rfid", -1);

            // A device or reader id of -1 is the default when nothing has been saved, so an
            // unconfigured setup ignores both screen events.
            if (intent.getAction() == null || deviceId == -1 || readerId == -1) return;

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Reopening is left wholly to DeviceHelper, which receives the same preferences to
                // decide which reader to open.
                DeviceHelper.openRFID(sharedPreferences, context);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                //XPID
                if(Device.XPID.getValue() == deviceId && (Build.MODEL.contains("XPID") || Build.MODEL.contains("C6"))) {

                    // Reached only when the stored device is XPID and the build model string
                    // contains one of the two checked markers. A reader id that matches none of
                    // the six branches stops no service, but the power-off block below still runs.
                    Log.v(TAG,"SCREEN_OFF XPID");
                    if(Reader.ICLASSSE.getValue() == readerId) {
                        Intent i = new Intent(context, XPIDIClassSEService.class);
                        stopService(i);
                    }
                    else if(Reader.XPRESSPROX.getValue() == readerId) {
                        Intent i = new Intent(context, XPIDXPressProxService.class);
                        stopService(i);
                    }
                    else if(Reader.OMNIKEY.getValue() == readerId) {
                        Intent i = new Intent(context, XPIDOmniKeyService.class);
                        stopService(i);
                    }
                    else if(Reader.R2000UHF.getValue() == readerId) {
                        Intent i = new Intent(context, XPIDAND10R2000Service.class);
                        stopService(i);
                    }
                    else if(Reader.CUSTOM.getValue() == readerId) {
                        Intent i = new Intent(context, CustomService.class);
                        stopService(i);
                    }
                    else if(Reader.FARPOINTE.getValue() == readerId) {
                        Intent i = new Intent(context, XPIDFarPointeService.class);
                        stopService(i);
                    }

                    // Calls power_5Voff and then rfid_poweroff, with a 100 ms sleep after each, so
                    // the two sleeps block the receiver's thread for about 200 ms. If anything in
                    // this block throws, the stack trace is printed and KEY_CURRENT_SERVICE is
                    // left unchanged.
                    try {
                        SerialPort serialPort = new SerialPort();

                        serialPort.power_5Voff();
                        Thread.sleep(100);
                        serialPort.rfid_poweroff();
                        Thread.sleep(100);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); //Load Preferences
                        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //Norvodor
                else if(Device.NORVODOR.getValue() == deviceId) {

                    Log.v(TAG,"SCREEN_OFF Norvodor");
                    // Any reader other than CUSTOM stops the autonomous service, so an
                    // unrecognised reader id still stops that service.
                    if(Reader.CUSTOM.getValue() == readerId) {
                        Intent i = new Intent(context, CustomService.class);
                        stopService(i);
                    }
                    else {
                        Intent i = new Intent(context, NorvodorAutonomousIClassSEService.class);
                        context.stopService(i);
                    }

                    // Unlike the XPID path, no serial power-off runs here, and the closed marker
                    // is written whichever service was stopped.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); //Load Preferences
                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                }
                //ZEBRA UHF
                else if(Device.ZEBRA_UHF.getValue() == deviceId) {

                    Log.v(TAG,"SCREEN_OFF ZebraUHF");
                    // Only the matching UHF reader id stops a service here, yet the closed marker
                    // below is written for any reader id on this device.
                    if(Reader.ZEBRAUHF.getValue() == readerId) {
                        Intent i = new Intent(context, ZEBRAMC3300RService.class);
                        stopService(i);
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); //Load Preferences
                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                }
            }
        }
    }


    /**
     * Null until the first onStartCommand; the null check there keeps repeated start commands from
     * registering a second receiver.
     */
    ScreenStateReceiver mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG,"Started");
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // the receiver is registered from code here.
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
        // Guarded because mReceiver stays null if the service is destroyed without ever having
        // received a start command.
        if (mReceiver != null) unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
