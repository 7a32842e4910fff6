/*
 * Runs a UHF tag reader as an Android service driven by a hardware function key. onStartCommand
 * opens serial port 13 at 57600 baud, powers the module, and sends a fixed command. It then opens
 * the UHF library on /dev/ttyMT1 and, only if that returns 0, registers keyReceiver for
 * "android.rfid.FUN_KEY". A key press calls uhfTriggerScan, which toggles a Timer that polls
 * extractData every 5 ms for up to 3 seconds and broadcasts each tag read. Global.initiated marks
 * a running scan, and Global.g_sService carries the start-up outcome to onDestroy, which powers
 * down, releases resources and sends the matching broadcast.
 */
package com.melbevio.keylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;
import com.uhf.scanlable.UHfData;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class XPIDUHFR2000Service extends BaseXPIDUHFService {
	
	private static final String TAG = "XPIDUHFR2000Service";	
    private Timer timer;
    /**
     * Set while one timer tick is handling a read, so later ticks return at once until it is
     * cleared.
     */
    private boolean Scanflag;
    private long startTime;
    public BroadcastReceiver keyReceiver;
    /**
     * Timer period in milliseconds, as Timer.schedule takes it.
     */
    private static final int SCAN_INTERVAL = 5;
    private SerialPort mSerialPort;
    private final String devport = "/dev/ttyMT1";
    int AntIndex = 0;
    /**
     * Written raw to the module after power-up, before the UHF library opens its own device path.
     */
    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");

    public XPIDUHFR2000Service() //constructor

    {

    }

    /**
     * Set on key-down once a scan is toggled and cleared on key-up, so further key-down events
     * before a key-up do not toggle again.
     */
    private boolean bUHFRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean bSuccess = true;

        // iBuad is used both for the SerialPort and for OpenUHf.
        iPort = 13;
        iBuad=57600;
        Global.g_sService = "uhfr2000";
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        bufferSize = 12;

        try
        {
            mSerialPort = new SerialPort(iPort, iBuad, 0);
            bSuccess = true;
        }
        catch (Exception localException)
        {
            CrashReporter.logException(localException);
            bSuccess = false;
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
        }

        if (bSuccess)
        {
            try
            {
                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();

                // Power, the fixed command and the library open run in this order with 500 ms
                // gaps; OpenUHf returning 0 is the only success signal.
                mSerialPort.power_5Von();
                mSerialPort.rfid_poweron();
                Thread.sleep(500);
                mOutputStream.write(cmdAPP);
                Thread.sleep(500);

                if (UHfData.UHfGetData.OpenUHf(devport, iBuad) == 0)
                {
                    Log.i(TAG, "onStartCommand: success");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_success"));
                    Global.g_sService = "uhfr2000";

                    IntentFilter filter2 = new IntentFilter();
                    filter2.addAction("android.rfid.FUN_KEY");
                    // The key receiver is registered only on this branch, so after a failed open
                    // key presses never start scans.
                    registerReceiver(keyReceiver, filter2);
                    prefs.edit().putInt("device", Device.XPID.getValue()).apply();
                    prefs.edit().putInt("rfid", Reader.UHF.getValue()).apply();

                } else {

                    Log.i(TAG, "onStartCommand: failed");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
                    // Unlike the other failure paths, this one also stores "failure" under the
                    // "service" preference; neither this branch nor the exception branch below
                    // stops the service.
                    prefs.edit().putString("service", "failure").apply();
                    Global.g_sService = "failure";

                }


            }
            catch (Exception localException)
            {
                CrashReporter.logException(localException);
                Log.i(TAG, "onStartCommand: failed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
                Global.g_sService = "failure";

            }
        }
        else
        {

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
            // Only a failure to open the serial port stops the service from here.
            stopService(new Intent(this, XPIDUHFR2000Service.class));
            Global.g_sService = "failure";

        }

        return START_NOT_STICKY;

    }

    /**
     * Both are passed unchanged to Scan6C and stay 0 in this class.
     */
    private int selectedEd = 0;
    private int TidFlag = 0;
    /**
     * uhf scan code
     */
    public void uhfTriggerScan() {

        // Only "Single" changes behavior, ending the scan after the first tag; any other value,
        // including the empty default, keeps reading until the 3-second window closes.
        String mScanRate = prefs.getString("scanRate", "");
        int iSeconds = 3;
        final Calendar stopTime = Calendar.getInstance();
        stopTime.add(Calendar.SECOND, iSeconds);

        // Global.initiated makes this a toggle: a call while it is false starts a scan, and a call
        // while it is true cancels the timer and ends it.
        if (!Global.initiated) {
            Scanflag = false;
            Global.initiated = true;
            if (timer == null) timer = new Timer();
            AntIndex=0;

            // Each tick checks the deadline first; after 3 s it cancels the timer, broadcasts
            // no_tags_found and clears Global.initiated, so in continuous mode that broadcast is
            // sent even after tags were found.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Calendar.getInstance().getTime().after(stopTime.getTime())) {
                        timer.cancel();
                        String ACTION = "com.melbevio.keylink.action.no_tags_found";
                        Intent intent = new Intent(ACTION);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        Log.i("UHF", "SCAN FINISHED");
                        timer = null;
                        Global.initiated = false;
                    } else {
                        if (Scanflag) {
                            return;
                        }
                        Scanflag = true;
                        String[] strEPC =  extractData(XPIDUHFR2000Service.this.selectedEd, XPIDUHFR2000Service.this.TidFlag);

                        // A null read clears Scanflag so the next tick tries again.
                        if (strEPC == null )
                        {
                            Scanflag = false;
                            return;
                        }

                        // This broadcast carries the raw data and RSSI, before the length prefix,
                        // prefix and postfix are added.
                        String ACTION = "com.melbevio.keylink.action.uhf_tag_found";
                        Intent intent = new Intent();
                        intent.setAction(ACTION);
                        intent.putExtra("data",strEPC[0]);
                        intent.putExtra("rssi",strEPC[1]);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        sRawWiegand = strEPC[0];

                        boolean chkLength = prefs.getBoolean("chk_length", true);
                        String prefix = prefs.getString("prefix", "");
                        String postfix = prefs.getString("postfix", "");

                        // The length prefix is always the fixed text "60", whatever the data's
                        // actual length.
                        if(chkLength)
                            sRawWiegand = "60" + sRawWiegand;
                        sRawWiegand = prefix + sRawWiegand + postfix;

                        // The formatted value is left in sRawWiegand before the inherited
                        // onDataReceived is called with no buffer.
                        onDataReceived(null, -1);
                        Scanflag = false;

                        if (mScanRate.equals("Single")) {
                            Global.initiated = false;
                            if (timer!=null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }

                }
            }, 0, SCAN_INTERVAL);

        } else if (Global.initiated) {
            Log.i("UHF SCAN", "TERMINATING SCAN");
            Global.initiated = false;
            if (timer!=null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Scans for tags and returns the tag data and RSSI, or null if nothing was read.
     */
    public  String[] extractData(final int ed, final int f) {
        // Each Scan6C entry is tag data followed by a two-character RSSI, split off by position;
        // any exception is logged and gives null.
        String[] reString=null;

        try {
            reString = UHfData.UHfGetData.Scan6C(ed, f, 128);

            if (reString == null)
                return null;

            // With allEPCOn, the first tag's data addresses a Read6C call and 12 bytes of its read
            // buffer become the result in upper-case hex, paired with the first tag's RSSI. A
            // nonzero result returns null, and an exception here is swallowed so the normal path
            // below runs instead.
            if (prefs.getBoolean("allEPCOn", false)) {

                try {

                    byte[] hex =  Tools.HexString2Bytes("0002");
                    byte[] lockdata =Tools.HexString2Bytes("00000000");
                    int i=UHfData.UHfGetData.Read6C((byte) 1, Tools.HexString2Bytes(reString[0].substring(0, reString[0].length()-2)),(byte)1, hex, (byte) 6, lockdata);
                    String epc2=UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(), 0 , 12).toUpperCase();
                    if (i == 0) {
                        Util.play(1,0);
                        return new String[]{epc2, reString[0].substring(reString[0]
                                .length() - 2)};
                    }

                    else
                        return null;
                } catch (Exception ex) {
                }


            }

            // Without rssiOn the first entry is the one returned.
            int ant=0;
            if (prefs.getBoolean("rssiOn", false)) {

                for(int i = 0; i < reString.length; ++i) {
                    if(Integer.parseInt(reString[ant].substring(reString[ant].length() - 2)) > 0)
                        ant = i;
                }
            }

            // The sound plays before the data is checked, so it also plays when the data part is
            // empty and null is returned.
            Util.play(1,0);
            String mCRC = reString[ant]
                    .substring(0, reString[ant].length() - 2);
            String mRSSI = reString[ant].substring(reString[ant].length() - 2);

            if (mCRC != null && !mCRC.equals("")){

                // Unless zeroOn is set, leading zeros are stripped but one is kept for an all-zero
                // value: "000A1" becomes "A1" and "0000" becomes "0".
                if (!prefs.getBoolean("zeroOn", false))
                    mCRC = mCRC.replaceFirst("^0+(?!$)", "");

                return new String[] { mCRC, mRSSI };
            }
            else
                return null;

        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Power goes off in start-up order with 100 ms pauses before the port is closed; cleanup
        // errors are logged and the broadcast below still runs.
        super.onDestroy();

        try{
            if(mSerialPort != null){
                mSerialPort.power_5Voff();
                Thread.sleep(100);
                mSerialPort.rfid_poweroff();
                Thread.sleep(100);
                mSerialPort.close(iPort);
                mSerialPort = null;
            }

            if(timer != null){
                timer.cancel();
                timer = null;
            }

            if(keyReceiver != null) {
                unregisterReceiver(keyReceiver);
                keyReceiver = null;
            }
        }catch(Exception ex){
            CrashReporter.logException(ex);
        }

        // As in start-up, only "failure" or "close" produce a broadcast.
        if (Global.g_sService.equals("failure"))

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
        else if (Global.g_sService.equals("close"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_close"));

    }

    {
        // Built in an instance initializer, so the receiver exists before onStartCommand registers
        // it.
        keyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                startTime = System.currentTimeMillis();
                prefs.getBoolean("modeOn",false);
                boolean barcodeInitiated = prefs.getBoolean("barcodeInit", false);
                // The key code is read from "keyCode", or from "keycode" when that gives 0; it is
                // only logged.
                int keyCode = intent.getIntExtra("keyCode", 0);
                if (keyCode == 0) {
                    keyCode = intent.getIntExtra("keycode", 0);
                }
                boolean keyDown = intent.getBooleanExtra("keydown", false);
                Log.d(TAG,"KEYCODE = "+ keyCode+", Down = "+keyDown);

                if (keyDown) {
                    // A press starts or stops a scan only when no barcode scan is marked active in
                    // preferences.
                    if (!barcodeInitiated && !bUHFRunning){
                        uhfTriggerScan();
                        bUHFRunning = true;
                    }

                } else {
                    bUHFRunning = false;
                }
            }
        };

    }
}
