/*
 * Brings up an RFID reader on serial port 13 and reports whether it answered. onStartCommand opens
 * the port at 19200 baud, powers the reader and probes it with "a" until a reply contains "alive".
 * If a preference allows it, it then tries to move the reader to 115200. The outcome is announced
 * by local broadcast and recorded in Global.g_sService and the preferences, and onDestroy later
 * reads that same Global value to choose its broadcast. onDataReceived turns raw bytes into text,
 * optionally reverses it in pairs, and passes non-empty reads on to BaseXPIDService.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.balsikandar.crashreporter.CrashReporter;
import com.google.common.base.Charsets;

import java.util.Arrays;

public class XPIDXPressProxService extends BaseXPIDService {
    private static final String TAG = "XPIDXPressProxService";

    private boolean bTime = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Port, baud and buffer size are base-class fields set here before the port is opened;
        // iBaud is changed again below when the faster speed is tried.
        m_sDataType = "RFID";
        Log.v(TAG, "XPressProxService Started");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        iPort = 13;
        iBaud = 19200;
        bufferSize = 12;
        // When chk_faster_enabled is on (default off), a reader that answered "alive" is asked to
        // switch to 115200 baud.
        boolean bUseRegXT = prefs.getBoolean("chk_faster_enabled", false);
        boolean bSerialOpenFailure = false;
        // A failure to open the port only sets the flag; the final else branch then broadcasts
        // failure and stops the service.
        try {
            mSerialPort = new SerialPort(iPort, iBaud, 0);
            bSerialOpenFailure = false;
        } catch (Exception e) {
            CrashReporter.logException(e);
            bSerialOpenFailure = true;
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
        }
        if (!bSerialOpenFailure) {
            try {
                // The pauses let the port and then the freshly powered reader settle; the 500 ms
                // after power-on comes before anything is written.
                Thread.sleep(200);
                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();
                mSerialPort.power_5Von();
                mSerialPort.rfid_poweron();
                Thread.sleep(500);

                boolean bGotAlive = false;
                // Probes up to seven times: each try writes "a", waits 500 ms and reads once into
                // a 128-byte buffer, and a miss adds a further 1000 ms, so seven misses take about
                // 10.5 s (7 × 1500 ms). The match is case-insensitive and may sit anywhere in the
                // decoded bytes.
                for (int i = 0; i != 7; i++) {
                    Log.d(TAG, "Test send a");
                    byte[] buffer = "a".getBytes(Charsets.US_ASCII);
                    mOutputStream.write(buffer, 0, buffer.length);
                    Thread.sleep(500);
                    byte[] buffer2 = new byte[128];
                    mInputStream.read(buffer2);
                    String sTempAlive = new String(buffer2, Charsets.US_ASCII);
                    if (sTempAlive.toLowerCase().contains("alive")) {
                        Log.d(TAG, "Contains alive " + sTempAlive);
                        bGotAlive = true;
                        break;
                    }
                    else {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                    }
                }

                if (bGotAlive && bUseRegXT) {
                    Log.d(TAG, "XPressProx Connected. Trying Faster Speed.");
                    Log.d(TAG, "Test send j to go faster!");
                    // Sends "j"; the reply is only logged, and the port is reopened at 115200
                    // whether or not it contained "faster".
                    byte[] buffer = "j".getBytes(Charsets.US_ASCII);
                    mOutputStream.write(buffer, 0, buffer.length);
                    Thread.sleep(200);
                    byte[] buffer2 = new byte[128];
                    mInputStream.read(buffer2);
                    String sTempFaster = new String(buffer2, Charsets.US_ASCII);
                    if (sTempFaster.toLowerCase().contains("faster")) {
                        Log.v(TAG, "Contains faster " + sTempFaster);
                    }
                    else {
                        Log.v(TAG, "Does NOT contain faster " + sTempFaster);
                    }
                    // The old port is closed and the code waits 1000 ms before opening the same
                    // port number at the higher baud, replacing both streams so later writes and
                    // reads use the new port.
                    mSerialPort.close(iPort);
                    Thread.sleep(1000);
                    iBaud = 115200;
                    mSerialPort = new SerialPort(iPort, iBaud, 0);
                    mInputStream = mSerialPort.getInputStream();
                    mOutputStream = mSerialPort.getOutputStream();

                    Log.v(TAG, "Test send a (this will make the reader stick with the 115200)");
                    // A second "a" at 115200 checks that the reader now answers at that speed; the
                    // single read comes after a 400 ms wait.
                    byte[] buffera = "a".getBytes(Charsets.US_ASCII);
                    mOutputStream.write(buffera, 0, buffera.length);
                    Thread.sleep(400);
                    byte[] buffera2 = new byte[128];
                    mInputStream.read(buffera2);
                    String sTempa = new String(buffera2, Charsets.US_ASCII);
                    if (sTempa.toLowerCase().contains("alive")) {
                        Log.v(TAG, "Contains alive for faster! " + sTempa);
                        bGotAlive = true;
                    }
                    else {
                        Thread.sleep(1000);
                        bGotAlive = false;
                    }

                    // With no "alive" at 115200, the port is reopened at 19200 and bGotAlive is
                    // forced true without a new probe, so a reader that answered the first probe
                    // always ends up treated as connected.
                    if (!bGotAlive) {
                        mSerialPort.close(iPort);
                        iBaud = 19200;
                        mSerialPort = new SerialPort(iPort, iBaud, 0);
                        mInputStream = mSerialPort.getInputStream();
                        mOutputStream = mSerialPort.getOutputStream();
                        bGotAlive = true;
                    }
                }

                // On success the read thread is started, Global.g_sService becomes "xpressprox",
                // and the device and reader type are stored with two separate apply calls.
                if (bGotAlive) {
                    Log.v(TAG, "XPressProx Connected");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_success"));
                    mReadThread = new ReadThread();
                    mReadThread.start();
                    Global.g_sService = "xpressprox";
                    prefs.edit().putInt("device", Device.XPID.getValue()).apply();
                    prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                } else {
                    // Stopping the service leads to onDestroy, which sees "failure" in
                    // Global.g_sService and sends the failure broadcast from there as well.
                    Log.v(TAG, "XPressProx Connection Failure");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_failure"));
                    Global.g_sService = "failure";
                    stopService(new Intent(this, XPIDXPressProxService.class));
                }
            } catch (Exception e) {
                // Any exception after the port opened, including a failed reopen at either speed,
                // ends the same way as a failed probe.
                CrashReporter.logException(e);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_failure"));
                Global.g_sService = "failure";
                stopService(new Intent(this, XPIDXPressProxService.class));
            }
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_failure"));
            Global.g_sService = "failure";
            stopService(new Intent(this, XPIDXPressProxService.class));
        }
        // 1 is the value of Service.START_STICKY, so the system may recreate the service after
        // killing it; the same value is returned after a failure.
        return 1;
    }



    /**
     * Only "failure" and "close" in Global.g_sService produce a broadcast here; "xpressprox" or
     * any other value sends none.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "XPressProxService onDestroy");
        if (Global.g_sService.equals("failure")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_failure"));
        } else if (Global.g_sService.equals("close")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_close"));
        }
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size, String sOrigin) {
        try {
            // The bytes are turned into a hex string and back into ASCII text, then each "\r\n"
            // pair is removed; a lone "\r" or "\n" stays.
            sRawOutputData = cConversion.byteArrayToHexString(Arrays.copyOf(buffer, size));
            sRawOutputData = cConversion.hexToAscii(sRawOutputData);
            sRawOutputData = sRawOutputData.replace("\r\n", "");

            boolean bCheckLength = prefs.getBoolean("chk_length", true);
            boolean bReverseString = prefs.getBoolean("chk_reverse", false);

            // With chk_reverse on, the text is rebuilt two characters at a time from the end, so
            // "1A2B3C" becomes "3C2B1A". With an odd length the first character is dropped, so
            // "ABC" becomes "BC".
            if (bReverseString) {
                StringBuilder builder = new StringBuilder();
                for (int i = sRawOutputData.length(); i >= 2; i -= 2) {
                    builder.append(new StringBuilder(sRawOutputData.substring(i - 2, i)));
                }
                sRawOutputData = builder.toString();
            }

            // Only non-empty text reaches the base class, which is given the original buffer and
            // size; the processed text is left in sRawOutputData.
            if (!TextUtils.isEmpty(sRawOutputData)) {
                Log.e(TAG, "Data from Reader: " + sRawOutputData);
                super.onDataReceived(buffer, size, sOrigin);
            } else {
                Log.e(TAG, "Empty Data from Reader");
            }

        } catch (Exception ex) {
            // A conversion error is logged and that read is dropped without reaching the base
            // class.
            Log.e(TAG, "Error in onDataReceived");
            CrashReporter.logException(ex);
        }
    }
}
