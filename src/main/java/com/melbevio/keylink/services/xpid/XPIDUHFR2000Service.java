/*
 * Runs an Android service that opens a UHF RFID reader on a serial port and reads tags whenever a
 * hardware function-key broadcast arrives. The onStartCommand method opens the port, registers the
 * key receiver and a local settings receiver, and loads settings from shared preferences. Each key
 * press starts UHFR2000AsyncRead, which runs an inventory with Scan6C and then reads the
 * configured memory bank of each tag before passing it to CreateAndAddTag. The key receiver on the
 * main thread and the background task share the bUHFRunning and bSingleScanStarted flags. The
 * onDestroy method unregisters both receivers and broadcasts a status based on the stored service
 * key.
 */
package com.melbevio.keylink.services.xpid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;
import com.melbevio.keylink.services.BaseUHFReaderService;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;
import com.uhf.scanlable.UHfData;

import java.util.Timer;

public class XPIDUHFR2000Service extends BaseUHFReaderService {
    /**
     * Kept as text because the word-length preference is stored as a string and parsed with
     * Integer.parseInt; two words give four TID bytes, or eight hex characters.
     */
    private static final String DEFAULT_TID_LENGTH = "2";
    private static final int SCAN_INTERVAL = 5;
    private static final String TAG = "XPIDUHFR2000Service";
    public static final String OUTPUT_DATA_TYPE = "datatype";
    public final static String EPC_INTENT_STRING = "epc";
    public final static String TID_INTENT_STRING = "tid";

    private final String devport = "/dev/ttyMT1";
    private boolean Scanflag;
    /**
     * Set while a background read is in progress, so the key receiver starts no second task; the
     * task clears it on every return path.
     */
    private boolean bUHFRunning = false;
    /**
     * Single mode only: set on key-down and cleared on key-up, so more key-down broadcasts before
     * release start nothing.
     */
    private boolean bSingleScanStarted = false;
    private int selectedEd = 0;
    private String sMemBank;
    private int TidFlag = 0;
    int AntIndex = 0;
    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");
    private boolean bShowPCWord = false;
    private boolean bReadAllEPC = false;
    /**
     * Continuous mode reports every tag from one inventory, while single mode reports only the
     * first; initPreferences overwrites this default.
     */
    private boolean bContinuousMode = true;
    private int iWordLength = 2;
    private int iPowerGain = 30;
    private localRecvr localBroadcastReceiver;
    private SerialPort mSerialPort;
    private long startTime;
    private Timer timer;
    /**
     * The key code is only logged; the decision depends on the key-down flag, the mode and the
     * running flags.
     */
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: XPIDR2000key "+intent.getAction());
            int keyCode = intent.getIntExtra("keyCode", 0);
            // Falls back to a lower-case "keycode" extra when "keyCode" is missing or zero.
            if(keyCode == 0)
                keyCode = intent.getIntExtra("keycode", 0);
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            Log.d(TAG, "KEYCODE = "+keyCode+", Down = "+keyDown+", Continuous = "+bContinuousMode+", bUHFRunning = "+ bUHFRunning +", bSingleScanStarted = "+ bSingleScanStarted);
            if (!bContinuousMode) {
                if (keyDown && !bSingleScanStarted) {
                    bSingleScanStarted = true;
                    if(!bUHFRunning)
                        new UHFR2000AsyncRead().execute();
                }
                else if (!keyDown) {
                    // Releasing the key clears the running flag as well, so the next press can
                    // start a new task even if the previous one has not returned.
                    bUHFRunning = false;
                    bSingleScanStarted = false;
                }
            }
            else if (keyDown && !bUHFRunning) {
                new UHFR2000AsyncRead().execute();
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMediaPlayers();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_AND10UHF_SRV").apply();
        try {
            // A return value of 0 means the port opened at 57600 baud; any other value takes the
            // failure branch below.
            int ret= UHfData.UHfGetData.OpenUHf(devport, 57600);
            Log.d(TAG, "onStartCommand: OpenUHF result:"+ret);
            if(ret==0) {
                Log.i(TAG, "onStartCommand: success");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_success"));
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_AND10UHF_SRV").apply();

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.rfid.FUN_KEY");
                // Receivers are registered only after a successful open, so a failed start never
                // reacts to keys or settings.
                registerReceiver(keyReceiver, filter);

                if(localBroadcastReceiver == null) {
                    localBroadcastReceiver = new localRecvr();
                }
                IntentFilter filter1 = new IntentFilter();
                filter1.addAction("com.melbevio.keylink.action.parameter_changed");
                LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, filter1);
                prefs.edit().putInt("device", Device.XPID.getValue()).apply();
                prefs.edit().putInt("rfid", Reader.R2000UHF.getValue()).apply();
                mpOn.start();
                // Runs after the open because it sends the stored RF power to the module.
                initPreferences();
            }
            else {
                Log.i(TAG, "onStartCommand: failed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
                stopSelf();
            }

        } catch(Exception e) {
            // A thrown error, such as a non-numeric word length in initPreferences, takes the same
            // failure broadcast and stop as a nonzero open result.
            CrashReporter.logException(e);
            Log.i(TAG, "onStartCommand: failed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
            stopSelf();

        }

        // Asks the system to recreate the service if it is killed; the failure paths have already
        // called stopSelf.
        return START_STICKY;
    }

    private void initPreferences() {
        Log.d(TAG, "initPreferences: ");

        bShowPCWord = prefs.getBoolean("chk_buhfshowpcword", false);
        sMemBank = prefs.getString("uhfmembank", "EPC");
        // A non-numeric preference throws NumberFormatException here, which onStartCommand catches
        // as a start failure.
        iWordLength = Integer.parseInt(prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH));
        bReadAllEPC = prefs.getBoolean("chk_buhfreadallepc", false);
        bContinuousMode = prefs.getBoolean("chk_buhfcontinuous", true);
        // The preference default of 16 replaces the field's initial 30 whenever no power level is
        // stored.
        iPowerGain = prefs.getInt("iuhfpowerlvl", 16);
        UHfData.UHfGetData.SetRfPower((byte)iPowerGain);

    }


    @Override
    public void onDestroy() {
        mpOff.start();
        super.onDestroy();

        // Kept in try because unregistering throws when the receiver was never registered, as
        // after a failed open.
        try {
            if(keyReceiver != null) {
                unregisterReceiver(keyReceiver);
                keyReceiver = null;
            }
            if(localBroadcastReceiver!=null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
                localBroadcastReceiver = null;
            }
        }
        catch (Exception ex) { CrashReporter.logException(ex); }

        // The stored service key chooses the broadcast: failure, close, or none for any other
        // value.
        String retStatus = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (retStatus.equals("KEY_SERVICE_FAILED"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
        else if (retStatus.equals("KEY_SERVICE_CLOSED"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_close"));
    }

    class localRecvr extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Names the error log entry when the failure happens before the parameter name is
            // read.
            String configParameter = "Outside switch";
            try {
                Log.d(TAG, "onReceive: localRecvrR2000 "+intent.getAction());
                if (intent.getAction().equals("com.melbevio.keylink.action.parameter_changed")) {
                    configParameter=intent.getStringExtra("Parameter");
                    // A null "Parameter" extra makes this switch throw, which the catch turns into
                    // a stopped service; unknown names are ignored.
                    switch (configParameter) {
                        case ("chk_buhfreadallepc"):
                            bReadAllEPC = prefs.getBoolean("chk_buhfreadallepc", false);
                            break;
                        case ("et_uhfwordlen"):
                            String sWordLength = prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH);
                            iWordLength = Integer.parseInt(sWordLength);
                            break;
                        case ("chk_buhfcontinuous"):
                            bContinuousMode = prefs.getBoolean("chk_buhfcontinuous", true);
                            break;
                        case ("uhfmembank"):
                            sMemBank = prefs.getString("uhfmembank", "EPC");
                            break;
                        case ("iuhfpowerlvl"):
                            iPowerGain = prefs.getInt("iuhfpowerlvl", 16);
                            Log.d(TAG, "onReceive: set Power Gain"+iPowerGain);
                            // The new level goes to the module immediately, so the next read uses
                            // it.
                            UHfData.UHfGetData.SetRfPower((byte)iPowerGain);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onReceive: " + configParameter, e);
                CrashReporter.logException(e);
                // Any settings error, such as an unparsable word length, stops the whole service.
                stopSelf();
            }
        }
    }

    private class UHFR2000AsyncRead extends AsyncTask<Void, Void, Void> {

        public UHFR2000AsyncRead() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            bUHFRunning=true;
            Log.d(TAG, "doInBackground: uhfasynctask started");

            // Cancels the pending ClearList callback first, so only the latest scan's countdown of
            // iCLEARLISTTIME runs.
            if(bTimerRunning) {
                HandleClearList.removeCallbacks(ClearList);
            }
            HandleClearList.postDelayed(ClearList, iCLEARLISTTIME);
            bTimerRunning = true;

            // A null result means the inventory failed; the flag is cleared so the next key press
            // can retry.
            String[] data = UHfData.UHfGetData.Scan6C(0,0,0x80);

            if (data == null) { /* Failed */
                bUHFRunning = false;
                return null;
            }

            // Single mode passes only the first inventory entry.
            if (bContinuousMode)
                ReadUHFMEM(data);
            else
                ReadUHFMEM(new String[]{data[0]});

            bUHFRunning=false;
            return null;
        }

        private boolean ReadUHFMEM(String[] data) {
            String EPC;
            String tempEpc;
            int ret1;
            String TID;

            String epcAndTid;

            try {
                // Access password (all zeros)
                byte[] accessPassword = Tools.HexString2Bytes("00000000");
                // Word count for TID reads; the hex output length is twice this in bytes, so 2
                // words read 4 bytes and give 8 hex characters.
                byte tidlen=(byte)iWordLength;

                for (String tagdata : data) {

                    // Drop the trailing byte of the scanned tag data
                    EPC = tagdata.substring(0, tagdata.length() - 2);

                    // For example, scan data "E2001234AB" gives EPC "E2001234", and its bytes
                    // select the tag for the following Read6C calls.
                    byte[] localEPC = Tools.HexString2Bytes(EPC);
                    Log.d(TAG, "ReadUHFMEM: starting EPC: "+EPC);
                    if (sMemBank.equals("EPC")) {

                        ret1 = 0;
                        // Without read-all, ret1 stays 0 and the trimmed inventory EPC is reported
                        // unchanged.
                        if (bReadAllEPC) {
                            byte[] Password8H = Tools.HexString2Bytes("00000000");
                            byte[] StartWordAddress = Tools.HexString2Bytes("0002");
                            // Read 6 words from the EPC bank starting at word 2
                            ret1 = UHfData.UHfGetData.Read6C((byte) 0x01,localEPC , (byte) 0x01,StartWordAddress, (byte) 6, Password8H);
                            // Six words are 12 bytes, so the EPC becomes 24 hex characters; it is
                            // reported only if Read6C returned 0.
                            tempEpc = UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(),0,12).toUpperCase();
                            EPC = tempEpc;
                        }
                        Log.d(TAG, "ReadUHFMEM: Bank:" + sMemBank + "After Read: " + EPC);
                        if (0 == ret1) {
                            // A false result from CreateAndAddTag ends the loop, so later tags in
                            // this inventory are not reported.
                            if (!CreateAndAddTag(EPC,EPC,"","uhf_tag_found"))
                                return false;

                        }
                    }
                    else if (sMemBank.equals("TID")) {
                        //Read TID

                        byte[] tidPointer = Tools.HexString2Bytes("0000");
                        // Reads tidlen words of the TID bank from word 0 of the tag matched by its
                        // EPC.
                        ret1 = UHfData.UHfGetData.Read6C((byte) 0x01,localEPC , (byte) 0x02,tidPointer, tidlen, accessPassword);

                        TID = UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(),0,tidlen*2).toUpperCase();

                        Log.d(TAG, "ReadUHFMEM: Bank:" + sMemBank + "After Read: " + TID);
                        if (0 == ret1) {
                            if (!CreateAndAddTag(TID,EPC,TID,"uhf_tag_found"))
                                return false;
                        }
                    }
                    else if (sMemBank.equals("EPC+TID")) {
                        //Read TID

                        byte[] EPCandTIDPointer = Tools.HexString2Bytes("0000");
                        ret1 = UHfData.UHfGetData.Read6C((byte) 0x01,localEPC , (byte) 0x02,EPCandTIDPointer, tidlen, accessPassword);

                        TID = UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(),0,tidlen*2).toUpperCase();

                        // Joins the two values with no separator; with 2 TID words the last 8 hex
                        // characters are the TID.
                        epcAndTid = EPC + TID;

                        Log.d(TAG, "ReadUHFMEM: Bank:" + sMemBank + "After Read: " + epcAndTid);
                        if (0 == ret1) {
                            if (!CreateAndAddTag(epcAndTid,EPC,TID,"uhf_tag_found"))
                                return false;
                        }
                    }
                    else if (sMemBank.equals("USER")) {
/* Not supported */
                    }
                    else {
                        // Unknown bank: report the tag without data
                        if (!CreateAndAddTag("",EPC,"","uhf_tag_found"))
                            return false;
                    }
                }
            } catch (Exception e) {
                // Any error, such as bad hex or scan data shorter than two characters, stops
                // processing the remaining tags.
                Log.e(TAG, "ReadUHFMEM: ",e);
                return false;
            }

            return true;
        }
    }
}
