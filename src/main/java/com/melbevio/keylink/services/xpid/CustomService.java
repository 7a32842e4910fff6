/*
 * Serial reader service that opens the port and baud rate named in the start intent, powers the
 * reader on and starts the inherited read thread. It then turns each received message into text
 * and sends it on as scan data. The outcome is reported as a local broadcast (custom_success or
 * custom_failure) and as KEY_CURRENT_SERVICE in the default shared preferences. onDestroy reads
 * that preference back to decide whether to broadcast a failure or a close.
 */
package com.melbevio.keylink.services.xpid;

import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.cConversion;

public class CustomService extends BaseXPIDService {
    private static final String TAG = "CustomService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        createMediaPlayers();
        SerialPort serialPort;
        m_sDataType = "RFID";
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both values default to -1 when the extra is missing, and they are passed to SerialPort
        // unchecked.
        iPort = intent.getIntExtra("port", -1);
        iBaud = intent.getIntExtra("baudRate", -1);

        try {
            serialPort = new SerialPort(iPort, iBaud, 0);
            mSerialPort = serialPort;
        } catch (Exception e) {
            //Failed to launch service
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
            Intent broadcastIntent = new Intent("com.melbevio.keylink.action.custom_failure");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
            this.stopService(new Intent(this, CustomService.class));
            // A failure to open returns START_STICKY, while every other path returns
            // START_NOT_STICKY.
            return Service.START_STICKY;
        }


        try {
            // serialPort and mSerialPort are the same object at this point.
            mInputStream = serialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();

            // The 5 V supply and then the RFID power are switched on, one second apart, before any
            // reading starts. This blocks onStartCommand for about 2 s.
            mSerialPort.power_5Von();
            Thread.sleep(1000L);
            mSerialPort.rfid_poweron();
            Thread.sleep(1000L);

            Intent broadcastIntent = new Intent("com.melbevio.keylink.action.custom_success");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            mReadThread = new ReadThread();
            mReadThread.start();
            // The success value is written only after the thread has started. A failure above
            // overwrites nothing, because it writes KEY_SERVICE_FAILED instead.
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_CUSTOM_SRV").apply();

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            // The port may already be open here. The inherited cleanup in onDestroy powers it down
            // and closes it.
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
            this.stopService(new Intent(this, CustomService.class));

        }


        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // The base cleanup runs first and releases the port. This block then powers down a port
        // that it left open, with shorter 100 ms pauses.
        super.onDestroy();
        try {
            if (mSerialPort != null) {
                mSerialPort.power_5Voff();
                Thread.sleep(100L);
                mSerialPort.rfid_poweroff();
                Thread.sleep(100L);
                mSerialPort.close(iPort);
                mSerialPort = null;
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));

        }

        // KEY_XPID_CUSTOM_SRV, or any value other than the two checked, sends no broadcast.
        String currentService = prefs.getString("KEY_CURRENT_SERVICE", "");

        if (currentService.equals("KEY_SERVICE_FAILED")) {
            Intent broadcastIntent = new Intent("com.melbevio.keylink.action.custom_failure");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else if (currentService.equals("KEY_SERVICE_CLOSED")) {
            Intent broadcastIntent = new Intent("com.melbevio.keylink.action.custom_close");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }


    }


    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        String prefix = prefs.getString("sPrefix", "");
        String postfix = prefs.getString("sPostfix", "");

        String data;
        try {

            data = Tools.Bytes2HexString(buffer, size);
            data = prefix + cConversion.hexStrToAscii(data).replace("\r\n", "") + postfix;
            fireScanDataIntent(data, "RAW-SERIAL");
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));

        }



    }
}
