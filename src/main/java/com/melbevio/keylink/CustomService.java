/*
 * Serial-port RFID service built on BaseXPIDService. onStartCommand opens the port named by the
 * "port" and "baudRate" extras, takes its streams and powers the 5 V rail and then the RFID
 * module. After that it starts the base class's ReadThread and sets Global.g_sService to "custom".
 * A failure at either stage broadcasts custom_failure, sets "failure" and stops the service.
 * onDataReceived converts received bytes to text in sRawOutputData before handing off to the base
 * class. onDestroy powers down and closes the port, then broadcasts according to the status
 * string.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;

public class CustomService extends BaseXPIDService {

    private static final String TAG = "CustomService";
    private SerialPort mSerialPort;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        m_sDataType = "RFID";
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing extras give -1 for both, and these values are passed to SerialPort unchanged.
        iPort = intent.getIntExtra("port", -1);
        iBaud = intent.getIntExtra("baudRate", -1);
        bufferSize = 12;
        try {
            mSerialPort = new SerialPort(iPort, iBaud, 0);
        } catch (Exception e) {
            CrashReporter.logException(e);
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.custom_failure"));
            Global.g_sService = "failure";
            stopService(new Intent(this, CustomService.class));
            // This early exit returns START_STICKY, while the normal path returns
            // START_NOT_STICKY.
            return START_STICKY;
        }

        try {
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            mSerialPort.power_5Von();
            // Each power step is followed by a one-second pause, and onStartCommand runs on the
            // main thread, so startup blocks it for about two seconds.
            Thread.sleep(1000);
            mSerialPort.rfid_poweron();
            Thread.sleep(1000);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.custom_success"));

            // The read thread starts only after both power steps have finished without throwing.
            mReadThread = new ReadThread();
            mReadThread.start();

            Global.g_sService = "custom";
        } catch (Exception e) {
            CrashReporter.logException(e);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.custom_failure"));
            Global.g_sService = "failure";
            stopService(new Intent(this, CustomService.class));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The null check skips power-down when the port never opened. Setting the field to
            // null afterwards keeps a later call from closing it again.
            if (mSerialPort != null) {
                mSerialPort.power_5Voff();
                Thread.sleep(100);
                mSerialPort.rfid_poweroff();
                Thread.sleep(100);
                mSerialPort.close(iPort);
                mSerialPort = null;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // Only "failure" and "close" lead to a broadcast; any other status value sends nothing.
        if (Global.g_sService.equals("failure"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.custoom_failure"));
        else if (Global.g_sService.equals("close"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.custom_close"));
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size, String sendCmd) {

        boolean bLeadingZeros = prefs.getBoolean("chk_length", true);
        boolean bReverse = prefs.getBoolean("chk_reverse", true);
        String sPrefix = prefs.getString("prefix", "");
        String sPostfix = prefs.getString("postfix", "");

        try {
            // The raw bytes become a hex string, that string goes through cConversion.hexToAscii,
            // and every CR LF pair is removed before the base class handles sRawOutputData.
            sRawOutputData = Tools.Bytes2HexString(buffer, size);
            sRawOutputData = cConversion.hexToAscii(sRawOutputData);
            sRawOutputData = sRawOutputData.replace("\r\n", "");

            super.onDataReceived(buffer, size, sendCmd);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}
