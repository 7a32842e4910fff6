/*
 * Runs a serial-port RFID reader. onCreate power-cycles the reader on port 13 at 9600 baud on a
 * one-off background thread and polls for a reply containing "alive". On success it starts the
 * base class's ReadThread and records this service in preferences; on failure it broadcasts a
 * failure action and stops itself. onDataReceived, the base class hook, uses ProcessFarpointeBytes
 * to turn each buffer into a prefixed hex string, shaped by the byte and bit options in
 * preferences, and passes non-empty results to fireScanDataIntent as RFID data. onDestroy reports
 * failure or close to local listeners, depending on the KEY_CURRENT_SERVICE preference.
 */
package com.melbevio.keylink.services.xpid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.google.common.base.Charsets;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.ProcessOutputHelper;
import com.melbevio.keylink.utils.helpers.cConversion;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XPIDFarPointeService extends BaseXPIDService {
    private static final String TAG = "XPIDFarPointeService";
    /**
     * Holds the whole 128-byte alive reply, trailing unused buffer bytes included.
     */
    private String sFullVersion = "";

    /**
     * The startup below sleeps and polls, so it runs on its own executor thread and onCreate
     * returns at once.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        createMediaPlayers();

        m_sDataType = "RFID";

        Log.v(TAG,"FarPointeService Created");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ExecutorService startupExecutor = Executors.newSingleThreadExecutor();
        startupExecutor.execute(() -> {
            // Each attempt sleeps at least 100 ms, so 30 attempts wait about 3 s or more before
            // giving up.
            int secondsToTry = 30; // polling attempts to wait for the Alive message
            iPort = 13;
            iBaud = 9600;
            boolean isPortOpen = false;
            try {
                if(mSerialPort == null) {
                    Log.d(TAG, "execute: Farpointe mSerial is null. Creating!");
                    mSerialPort = null;
                    mInputStream = null;
                    mOutputStream = null;
                    mSerialPort = new SerialPort(iPort, iBaud, 0);
                }
                // Turns 5 V and reader power off for 200 ms before taking the streams and powering
                // back on, so the reader starts from a fresh power-up.
                mSerialPort.rfid_poweroff();
                mSerialPort.power_5Voff();
                Thread.sleep(200);
                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();
                mSerialPort.power_5Von();
                mSerialPort.rfid_poweron();
                // Set only when every power and stream step completed without an exception.
                isPortOpen = true;
            }catch (Exception e){
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                Log.e(TAG, "execute: Cannot Connect to Serial Port", e);
            }

            if(isPortOpen) {
                try {
                    boolean isAlive = false;
                    for(int i = 0; i != secondsToTry; i++) {
                        Log.d(TAG, "Listening for Alive: " + i);
                        byte[] blueBuf = new byte[128];
                        // A fresh buffer is used for each attempt, and the 10 ms pause lets more
                        // of the reply arrive before reading.
                        if (mInputStream.available() > 0) {
                            Thread.sleep(10);
                            mInputStream.read(blueBuf);
                            String sConnectionData = new String(blueBuf, Charsets.US_ASCII);
                            Log.d(TAG, "Connect data: " + sConnectionData);

                            // The match ignores case, so "ALIVE" or "Alive" anywhere in the reply
                            // counts.
                            if(sConnectionData.toLowerCase().contains("alive")) {
                                isAlive = true;
                                sFullVersion = sConnectionData;
                                Log.d(TAG, "Contains alive " + sConnectionData);
                                break;
                            }
                        }
                        Thread.sleep(100);
                    }

                    if(isAlive) {
                        Log.v(TAG, "Farpointe Connected");
                        if(mpOn != null){
                            mpOn.start();
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.melbevio.keylink.action.xpid_farpointe_success");
                        LocalBroadcastManager.getInstance(XPIDFarPointeService.this).sendBroadcast(intent);
                        mReadThread = new ReadThread();
                        mReadThread.start();
                        // Records success under the key that onDestroy checks; the early return
                        // skips the failure path below.
                        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_FARPOINTE_SRV").apply();
                        return;
                    }
                }catch (Exception e){
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    Log.e(TAG, "execute: ", e);
                }
            }

            // Reached when the port did not open, no alive reply came within the attempts, or
            // polling threw.
            Log.v(TAG,"Farpointe Connection Failure");

            Intent intent = new Intent();
            intent.setAction("com.melbevio.keylink.action.xpid_farpointe_failure");
            LocalBroadcastManager.getInstance(XPIDFarPointeService.this).sendBroadcast(intent);
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
            stopSelf();

        });
        // Shutting down after submitting still lets the queued startup task finish, and the
        // executor thread then exits.
        startupExecutor.shutdown();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG,"FarPointeService Started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "FarPointeService onDestroy");
        if(mpOff != null){
            mpOff.start();
        }

        // Only the failed and closed values send a broadcast; the success value set at startup
        // sends nothing.
        String currentService =  prefs.getString("KEY_CURRENT_SERVICE", "");
        if(currentService.equals("KEY_SERVICE_FAILED")) {

            Intent intentFailure = new Intent();
            intentFailure.setAction("com.melbevio.keylink.action.xpid_farpointe_failure");
            LocalBroadcastManager.getInstance(XPIDFarPointeService.this).sendBroadcast(intentFailure);
        }else if(currentService.equals("KEY_SERVICE_CLOSED")) {

            Intent intentClose = new Intent();
            intentClose.setAction("com.melbevio.keylink.action.xpid_farpointe_close");
            LocalBroadcastManager.getInstance(XPIDFarPointeService.this).sendBroadcast(intentClose);
        }

        super.onDestroy();
    }

    /**
     * Any exception from formatting is logged and the frame is dropped without firing an intent.
     */
    @Override
    protected void onDataReceived(byte[] readBuffer, int size) {
        try {
            String sFormattedData = ProcessFarpointeBytes(readBuffer, prefs);
            if(!TextUtils.isEmpty(sFormattedData)) {
                Log.e(TAG, "Formatted Data from Reader: " + sFormattedData);

                fireScanDataIntent(sFormattedData, "RFID");
            }else{
                Log.e(TAG, "Empty Data from Reader");
            }
        }catch (Exception e){
            Log.e(TAG, "Error in onDataReceived");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    /**
     * Expects a frame with "U" at index 0, the bit length as two decimal digits at indexes 2 and
     * 3, and hex data from index 5 on. It returns an empty string for any other frame, invalid hex
     * or an exception.
     */
    private String ProcessFarpointeBytes(byte[] data, SharedPreferences prefs){
        try {
            String sOutput = cConversion.byteArrayToAscii(data);
            Log.e(TAG, "Raw Data from Reader: " + sOutput);

            // Removes CR and LF so line endings don't reach the prefix check or the hex check.
            sOutput = sOutput.replace("\r", "");
            sOutput = sOutput.replace("\n", "");

            // By default the length is added and no byte or bit transform is applied.
            boolean addLength = prefs.getBoolean("chk_length", true);
            boolean reverseBytes = prefs.getBoolean("chk_reverse", false);
            boolean reverseBits = prefs.getBoolean("chk_reverse_bits", false);
            boolean inverseBits = prefs.getBoolean("chk_inverse_bits", false);

            String sPrefix = prefs.getString("sPrefix", "");
            String sPostfix = prefs.getString("sPostfix", "");

            String sData = "";
            String sReadLength = "";
            int iLength = 0;

            if(sOutput.startsWith("U")) {
                sReadLength = sOutput.substring(1, 2);

                sReadLength = sOutput.substring(2, 4);
                // Parsed as decimal, so non-digits there throw NumberFormatException, which the
                // outer catch turns into "".
                iLength = Integer.parseInt(sReadLength);

                sData = sOutput.substring(5);

                if(cConversion.IsValidHex(sData)) {
                    sData = ProcessOutputHelper.ShiftFrontHexStrBintoRight(sData, iLength);

                    // Transforms apply in a fixed order: byte reversal, then bit reversal, then
                    // bit inversion.
                    if(reverseBytes)
                        sData = ProcessOutputHelper.ReverseBytes(sData);

                    if (reverseBits) {
                        sData = ProcessOutputHelper.ReverseBits(sData);
                    }

                    if (inverseBits) {
                        sData = ProcessOutputHelper.InverseBits(sData);
                    }
                    //need to ensure the data is padded to 0
                    sData = ProcessOutputHelper.CheckHexStrBytes(sData);

                    // Example: with a length of 26, six hex digits carry 24 bits, so one "00" is
                    // prepended, giving 32 bits.
                    while((sData.length() * 4) < iLength){
                        sData = "00" + sData;
                    }

                    if(addLength) {
                        // The length is written as lowercase hex with no padding, so 26 becomes
                        // "1a" and 8 becomes "8".
                        sOutput = sPrefix + Integer.toHexString(iLength) + sData + sPostfix;
                    }else{
                        sOutput = sPrefix + sData + sPostfix;
                    }
                }else{
                    Log.d(TAG, "ProcessFarpointeBytes: Invalid Hex Data");
                    sOutput = "";
                }
            }else{
                Log.e(TAG, "ProcessFarpointeBytes: Invalid Data. Does not start with U");
                sOutput = "";
            }
            return sOutput;
        }catch (Exception e){
            Log.e(TAG, "Error in ProcessFarpointeBytes");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
        return "";
    }

}
