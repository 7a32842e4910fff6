/*
 * Runs a card reader on serial port 13 at 19200 baud: onStartCommand powers it and, with no
 * command exchange, reports success and starts the read thread once power-up finishes. Each packet
 * reaching onDataReceived is read as ASCII text of dash-separated label:value parts. A CSN or PACS
 * value is turned into a bit string whose bit count is kept in overflow, converted to hex, padded
 * and reformatted per preferences, then sent with fireScanDataIntent. onDestroy uses
 * KEY_CURRENT_SERVICE to choose its closing broadcast.
 */
package com.melbevio.keylink.services.xpid;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.ProcessOutputHelper;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cIClassSE;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

public class XPIDOmniKeyService extends BaseXPIDService {

    private static final String TAG = "XPIDOmniKeyService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMediaPlayers();
        Log.v(TAG, "OmniKey onStart");
        m_sDataType = "RFID";

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("KEY_CURRENT_SERVICE","KEY_XPID_OMNIKEY_SRV").apply();
        iPort = 13;
        iBaud = 19200;

        try {
            mSerialPort = new SerialPort(iPort, iBaud, 0);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
            Log.d(TAG, "onStartCommand: failed. Stopping service");
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_failure"));
            prefs.edit().putString("KEY_CURRENT_SERVICE","KEY_SERVICE_FAILED").apply();
            // Stops through stopService with an explicit intent for this class; START_STICKY is
            // still returned.
            stopService(new Intent(this,XPIDOmniKeyService.class));
            return START_STICKY;
        }
        try {

            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();

            mSerialPort.power_5Von();
            Thread.sleep(150);
            mSerialPort.rfid_poweron();
            Thread.sleep(2000);

            Log.v(TAG, "Omnikey start response ");
            // No reply is read, so success only means the port opened and power-up did not throw.
            mpOn.start();
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_success"));
            mReadThread = new ReadThread();
            mReadThread.start();
            prefs.edit().putInt("device", Device.XPID.getValue()).apply();
            prefs.edit().putInt("rfid", Reader.OMNIKEY.getValue()).apply();

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.d(TAG, "onStartCommand: failed. Stopping service");
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_failure"));
            prefs.edit().putString("KEY_CURRENT_SERVICE","KEY_SERVICE_FAILED").apply();
            stopService(new Intent(this,XPIDOmniKeyService.class));
        }

        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "OmniKey onDestroy called");
        mpOff.start();
        super.onDestroy();
        // Only KEY_SERVICE_FAILED or KEY_SERVICE_CLOSED produce a broadcast; any other stored
        // value sends nothing.
        String sReason = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (sReason.equals("KEY_SERVICE_FAILED")) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_failure"));
        } else if (sReason.equals("KEY_SERVICE_CLOSED")) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_close"));
        }

        Log.v(TAG, "OmniKey onDestroy finished");
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        boolean bGetLength = false;
        try {
            bGetLength = prefs.getBoolean("chk_length", true);
            boolean bReverseBytes = prefs.getBoolean("chk_reverse", false);
            boolean bRFIDReverseBits = prefs.getBoolean("chk_reverse_bits", false);
            boolean bRFIDInverseBits = prefs.getBoolean("chk_inverse_bits", false);
            String sPrefStr = prefs.getString("sPrefix", "");
            String sPostfStr = prefs.getString("sPostfix", "");

            String sRData = cConversion.byteArrayToAscii(buffer);
            Log.d(TAG, "onDataReceived: " + sRData);
            // Parts containing CSN keep their label in rCSN and value in sCSN; parts containing
            // PACS keep only the value. A matching part without a colon throws on index 1 and is
            // handled by the catch below, so nothing is sent.
            String[] split = sRData.split("-");
            String sCSN = "", rCSN = "", sPACS = "";
            for (String i : split) {
                if (i.contains("CSN")) {
                    String[] CSNSplit = i.split(":");
                    rCSN = CSNSplit[0];
                    sCSN = CSNSplit[1];
                } else if (i.contains("PACS")) {
                    String[] PACSSplit = i.split(":");
                    sPACS = PACSSplit[1];
                }
            }
            String aID;
            String sBinStr = "";
            int overflow = 0;
            // Without PACS data the whole CSN is used and overflow is its bit count, except that a
            // label matched by the check below fixes it at 32 regardless of length.
            if (sPACS.equals("")) {
                sBinStr = cIClassSE.HexStrToBin(sCSN);
                overflow = sBinStr.length();
                if (rCSN.contains("MIFARE")) {
                    overflow = 32; /// MIFARE CSN is treated as 32 bits
                }
            } else {
                // The first two characters are a decimal count of trailing bits to drop; for
                // example 06 followed by a value whose bit string has 32 characters leaves 26
                // bits, and overflow becomes 26. A non-numeric prefix throws and is caught below.
                overflow = Integer.parseInt(sPACS.substring(0, 2));
                sPACS = sPACS.substring(2);
                sBinStr = cIClassSE.HexStrToBin(sPACS);
                sBinStr = sBinStr.substring(0, sBinStr.length() - overflow);
                overflow = sBinStr.length();
            }
            String sHexStr = cConversion.bin2hex(sBinStr);
            sHexStr = ProcessOutputHelper.CheckHexStrBytes(sHexStr);
            // Left-pads whole bytes until the hex covers overflow bits; with overflow 26 and four
            // hex digits, 16 bits become 24 and then 32, adding two leading 00 bytes.
            int converts = sHexStr.length() * 4;

            while (converts < overflow) {
                sHexStr = "00" + sHexStr;
                converts = sHexStr.length() * 4;
            }

            // Byte reversal, then bit reversal, then inversion, each optional and applied in that
            // order to the padded hex.
            if (bReverseBytes) {
                sHexStr = ProcessOutputHelper.ReverseBytes(sHexStr);
            }
            if (bRFIDReverseBits) {
                sHexStr = ProcessOutputHelper.ReverseBits(sHexStr);
            }
            if (bRFIDInverseBits) {
                sHexStr = ProcessOutputHelper.InverseBits(sHexStr);
            }
            if (bGetLength) {
                // The length prefix is overflow in lowercase hex without padding, so 26 becomes 1a
                // and 8 stays a single digit 8.
                sHexStr = Integer.toHexString(overflow) + sHexStr;
            }
            aID = sPrefStr + sHexStr + sPostfStr;

            // aID is a concatenation, so it is empty only when the prefix, hex and postfix are all
            // empty.
            if (!TextUtils.isEmpty(aID)) {
                Log.e(TAG, "Data from Reader: " + aID);
                fireScanDataIntent(aID, "RFID");
            }else{
                Log.e(TAG, "Empty Data from Reader");
            }
        } catch (Exception e) {
            // Any parsing or conversion exception is logged and written to the crash report, and
            // the packet is dropped.
            Log.e(TAG, "Error in onDataReceived");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }
}
