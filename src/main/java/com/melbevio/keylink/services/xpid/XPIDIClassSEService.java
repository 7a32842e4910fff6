/*
 * Starts a card reader on serial port 13 at 9600 baud, powers it, sends a resume command and
 * checks the reply before launching the read thread, reporting success or failure through local
 * broadcasts and the KEY_CURRENT_SERVICE preference. onDestroy reads that preference to decide
 * which closing broadcast to send. Each packet given to onDataReceived becomes an ID either
 * directly through cIClassSE.ProcessBytesIClassSE or, when a command sequence is configured,
 * through a cIClassSE state machine that decides which command to write back next.
 */
package com.melbevio.keylink.services.xpid;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cIClassSE;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import java.io.IOException;

public class XPIDIClassSEService extends BaseXPIDService {

    private static final String TAG = "XPIDIClassSEService";

    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");

    private byte[] cmdRead = Tools.HexString2Bytes("FF052101E81000142F6D");

    private byte[] cmdSys = Tools.HexString2Bytes("");
    private byte[] cmdSetPower = Tools.HexString2Bytes("FF089104010A8C0A8C01F4EF5B");

    private final String getSerialNumberSAM = "000A440A44000000A0029600783B";
    /**
     * Written at start-up, after a sequence yields data and after a sequence error, each time
     * converted with cConversion.hexStringToByteArray.
     */
    private final String ResumeAutonomousMode = "000A440A44000000A0028400599D";

    /**
     * Keeps sequence state between packets; its getiSequenceState() selects which configured
     * line's command is sent next.
     */
    private cIClassSE iclassSE = new cIClassSE();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMediaPlayers();

        Log.v(TAG, "IClassSE onStart");
        m_sDataType = "RFID";

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Recorded first so onDestroy can tell how the service ended; every failure path
        // overwrites it with KEY_SERVICE_FAILED.
        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_ICLASSSE_SRV").apply();
        iPort = 13;
        iBaud = 9600;


        // If the port cannot be opened, the failure is broadcast and recorded and the service
        // stops itself before any stream is used.
        try {
            mSerialPort = new SerialPort(iPort, iBaud, 0);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

            stopSelf();
            return START_STICKY;
        }
        try {

            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();

            // The reader is powered in stages and given two seconds to start before the first
            // command is written.
            mSerialPort.power_5Von();
            Thread.sleep(150);
            mSerialPort.rfid_poweron();
            Thread.sleep(2000);


            byte[] cmdReadISO = cConversion.hexStringToByteArray(ResumeAutonomousMode);
            mOutputStream.write(cmdReadISO, 0, cmdReadISO.length);
            // Waits 300 ms, then takes whatever one read returns, up to 1024 bytes; a result of
            // -1, 0 or 1 byte counts as failure.
            Thread.sleep(300);

            byte[] lBuffer = new byte[1024];
            int aSize = mInputStream.read(lBuffer);
            if (aSize > 1) {
                String aIClassConfigResponse = Tools.Bytes2HexString(lBuffer, aSize);
                Log.v(TAG, "IClassSE start response " + aIClassConfigResponse);
                // Success requires the expected fragment anywhere in the hex reply; only then are
                // the start sound, success broadcast and read thread started and the device and
                // reader types saved.
                if (aIClassConfigResponse.contains("0A4400000000BD"))
                {
                    mpOn.start();
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_success"));
                    mReadThread = new ReadThread();
                    mReadThread.start();
                    prefs.edit().putInt("device", Device.XPID.getValue()).apply();
                    prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
                } else
                {
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
                    stopSelf();
                }
            } else
            {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
                stopSelf();
            }
        } catch (Exception e) {
            // Any stream, sleep or power failure after the port opened takes the same failure
            // path.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
            stopSelf();
        }

        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "IClassSE onDestroy called");
        mpOff.start();
        super.onDestroy();
        // Read after base cleanup: KEY_SERVICE_FAILED sends a failure broadcast,
        // KEY_SERVICE_CLOSED a close broadcast, and any other value, such as the running-service
        // marker, sends nothing.
        String sReason = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (sReason.equals("KEY_SERVICE_FAILED")) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
        } else if (sReason.equals("KEY_SERVICE_CLOSED")) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_close"));
        }

        Log.v(TAG, "IClassSE onDestroy finished");
    }


    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        // Settings are read on every packet, so changes apply to the next card.
        boolean bGetLength = prefs.getBoolean("chk_length", true);
        boolean bReverseBytes = prefs.getBoolean("chk_reverse", false);
        boolean bRFIDReverseBits = prefs.getBoolean("chk_reverse_bits", false);
        boolean bRFIDInverseBits = prefs.getBoolean("chk_inverse_bits", false);
        String sPrefStr = prefs.getString("sPrefix", "");
        String sPostfStr = prefs.getString("sPostfix", "");
        String aID = "";

        // Used only when sequences are enabled and at least one line exists; the result is tested
        // with contains in the order below, so the first matching marker wins.
        if (Global.g_bUseIClassSequence && Global.g_lstIClassSequenceLines.size() > 0) {
            String aSeq = iclassSE.ProcessSequenceBytesIClassSE(buffer, bGetLength, bReverseBytes, bRFIDReverseBits, bRFIDInverseBits, sPrefStr, sPostfStr);
            if (aSeq.contains("DataToSend")) {
                // After DataToSend, the command of the line at the current sequence index is
                // written back to the reader.
                int aCurrentSequence = iclassSE.getiSequenceState();
                try {

                    mOutputStream.write(Global.g_lstIClassSequenceLines.get(aCurrentSequence).getBaCommandHex(), 0, Global.g_lstIClassSequenceLines.get(aCurrentSequence).getBaCommandHex().length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (aSeq.contains("DataParsed")) {
                // When parsing finishes, the parsed data becomes the ID and the reader is told to
                // resume autonomous mode.
                aID = iclassSE.getsWiegandData();

                byte[] cmdReadISO = cConversion.hexStringToByteArray(ResumeAutonomousMode);
                try {
                    mOutputStream.write(cmdReadISO, 0, cmdReadISO.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (aSeq.contains("AutonomousResumed")) {
                // nothing to do once autonomous mode is resumed

            } else if (aSeq.contains("Error")) {
                // The fail sound plays unless chk_beep is off; it defaults to on.
                if (prefs.getBoolean("chk_beep", true)) {
                    mpFail.start();
                }

                // resume autonomous mode after an error
                byte[] cmdReadISO = cConversion.hexStringToByteArray(ResumeAutonomousMode);
                try {
                    mOutputStream.write(cmdReadISO, 0, cmdReadISO.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // On this path the bit reversal and inversion settings are not passed; only length,
            // byte order and affixes apply.
            aID = cIClassSE.ProcessBytesIClassSE(buffer, bGetLength, bReverseBytes, sPrefStr, sPostfStr);
        }
        // Called for every packet, so sequence steps other than DataParsed send an empty ID.
        fireScanDataIntent(aID, "RFID");
    }

}
