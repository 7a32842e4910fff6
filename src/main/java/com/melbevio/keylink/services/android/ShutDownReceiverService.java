/*
 * Watches for device shutdown broadcasts. On receiving one, it flags the shutdown globally, marks
 * the current reader service closed in shared preferences, and powers down or stops the configured
 * XPID reader. The service registers its static nested receiver once in onStartCommand and
 * unregisters it in onDestroy.
 */
package com.melbevio.keylink.services.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.pda.serialport.SerialPort;

import com.melbevio.keylink.services.BaseKeyLinkService;
import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

public class ShutDownReceiverService extends BaseKeyLinkService {

    /**
     * Static, so it holds no reference to the service and stops services through the broadcast's
     * context instead.
     */
    public static class ShutDownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The quick power-off action string is handled exactly like ACTION_SHUTDOWN.
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())
                    || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {
                Log.w("Shutdown Receiver", "onReceive: SHUTDOWN CALL RECEIVED");
                // Set before anything else, so code reading Global.g_bShutdownReceived sees the
                // shutdown even when the device ids below are unset.
                Global.g_bShutdownReceived = true;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); //Load Preferences
                // Written before the id checks, so the closed marker is stored even when no device
                // or reader has been configured.
                sharedPreferences.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();

                int deviceId = sharedPreferences.getInt("device", -1);
                int readerId = sharedPreferences.getInt("rfid", -1);

                //XPID
                if (deviceId == -1 || readerId == -1) return;
                else if(Device.XPID.getValue() == deviceId) {
                    // For XPID, only these two reader ids act; any other reader gets the flag and
                    // the marker alone. The XPRESSPROX path drives the serial port directly
                    // instead of stopping a service.
                    if(Reader.XPRESSPROX.getValue() == readerId){

                        SerialPort serialPort = new SerialPort();
                        serialPort.power_5Voff();
                        serialPort.rfid_poweroff();
                        serialPort.close(13);
                    }else if(Reader.R2000UHF.getValue() == readerId){
                        Intent ii = new Intent(context, XPIDAND10R2000Service.class);
                        context.stopService(ii);
                    }
                }
            }
        }
    }

    ShutDownReceiver mReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The filter is built on every start but used only on the first one, while mReceiver is
        // still null.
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
        if (mReceiver != null) unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
