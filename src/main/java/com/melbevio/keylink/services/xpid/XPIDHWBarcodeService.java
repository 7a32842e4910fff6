/*
 * Runs a hardware barcode scanner as a service. onCreate builds a ScanUtil, registers three
 * receivers (scan data, function keys, start/stop requests) and initializes the scanner.
 * onStartCommand then either starts a repeating timer that calls scan() or stops scanning,
 * depending on the barcodemultiscan preference. Scans are triggered by that timer or by an allowed
 * function key press, and the decoded result arrives later as a broadcast handled by DataRecvr,
 * which drops a barcode equal to sLastBarcode and forwards new ones, wrapped in the configured
 * prefix and postfix, through sendToInput. sLastBarcode is cleared two seconds after a new barcode
 * or on key release, while bBarcodeISInit records whether the scanner is open so start and stop
 * requests are not applied twice.
 */
package com.melbevio.keylink.services.xpid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.services.barcode.ScanConfig;
import com.melbevio.keylink.services.barcode.ScanUtil;
import com.melbevio.keylink.utils.Global;

import java.util.Timer;
import java.util.TimerTask;

public class XPIDHWBarcodeService extends BaseXPIDService {
    private static final String TAG = "XPIDHWBarcodeService";
    private Timer timer;
    /**
     * Last accepted barcode, used by DataRecvr to drop repeats; cleared by resetTag and by key-up
     * events so the same code can be scanned again.
     */
    private String sLastBarcode = "";
    private ScanUtil scanUtil;
    /**
     * Edge flag for the function key: true until a key-down triggers a scan, then false until a
     * key-up, so repeated key-down broadcasts from a held key fire only one scan.
     */
    private boolean bButtonReleased = true;
    /**
     * True while the scanner has been initialized and not closed; HWOnOffReceiver checks it so
     * init and close each run once per state change.
     */
    private boolean bBarcodeISInit = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * initializes this class; being static, it is shared by every instance.
     */
    private static Handler HandleResetTag = new Handler();
    private Runnable resetTag = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: Reset Barcode Last Tag");
            sLastBarcode = "";
        }
    };



    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: initializing XPIDHWBarcodeService, SDK_INT=" +
                Build.VERSION.SDK_INT);

        // Create ScanUtil if needed
        if (scanUtil == null) {
            scanUtil = new ScanUtil(this);
        }

        Log.d(TAG, "onCreate: ScanUtil created, ACTION_SCAN_DATA=" + scanUtil.ACTION_SCAN_DATA);

        // Scan data receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(scanUtil.ACTION_SCAN_DATA);
        registerReceiver(DataRecvr, intentFilter);

        // Make sure hardware is initialized
        scanUtil.init();

        // Set the scan mode
        scanUtil.setScanMode(0);

        // Both key action names are listened for; keyRecvr also accepts the key code under either
        // of two extra names.
        IntentFilter keyIntentFilter = new IntentFilter();
        keyIntentFilter.addAction("android.rfid.FUN_KEY");
        keyIntentFilter.addAction("android.intent.action.FUN_KEY");
        registerReceiver(keyRecvr, keyIntentFilter);

        // Start and stop requests let other components open or close the scanner without
        // destroying the service.
        IntentFilter hwOnOffFilter = new IntentFilter();
        hwOnOffFilter.addAction("com.melbevio.keylink.action.hw_barcode_start");
        hwOnOffFilter.addAction("com.melbevio.keylink.action.hw_barcode_stop");
        registerReceiver(HWOnOffReceiver, hwOnOffFilter);
        // Marks the scanner open so a later start request in HWOnOffReceiver does not run init()
        // again.
        bBarcodeISInit = true;

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        m_sDataType = "BARCODE";
        Log.d(TAG, "onStartCommand: starting barcode, intent=" + intent +
                ", flags=" + flags + ", startId=" + startId);

        // Preferences are loaded here, and DataRecvr reads the barcode prefix and postfix from
        // this same object.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Global.g_BarcodeService = "honeywell";
        boolean barcodemultiscan = prefs.getBoolean("barcodemultiscan", false);
        Log.d(TAG, "onStartCommand: barcodemultiscan=" + barcodemultiscan);

        // With multiscan on, scan() is called every 100 ms starting 10 ms from now; any existing
        // timer is cancelled first so a repeated start command does not leave two timers running.
        if (barcodemultiscan) {
            // Start continuous scan timer
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    Log.d(TAG, "TimerTask: triggering scanUtil.scan()");
                    if (scanUtil != null) {
                        scanUtil.scan();
                    } else {
                        Log.w(TAG, "TimerTask: scanUtil is null");
                    }
                }
            }, 10, 100);
        } else {
            // stopping the scan
            if (timer != null) {
                Log.d(TAG, "onStartCommand: cancelling timer");
                timer.cancel();
                timer = null;
            }
            // Multiscan off also ends a scan already in progress, whether the timer or a key
            // started it.
            if (scanUtil != null) {
                Log.d(TAG, "onStartCommand: calling scanUtil.stopScan()");
                scanUtil.stopScan();
            } else {
                Log.w(TAG, "onStartCommand: scanUtil is null on stop");
            }
        }

        // Re-arms the key edge flag so the next allowed key press triggers a scan even if no
        // key-up was seen.
        bButtonReleased = true;
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Unregisters the three receivers registered in onCreate; unregistering a receiver that
        // was never registered throws, so this depends on onCreate having completed.
        unregisterReceiver(keyRecvr);
        unregisterReceiver(DataRecvr);
        unregisterReceiver(HWOnOffReceiver);
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
        if (scanUtil != null) {
            scanUtil.stopScan();
            scanUtil.close();
        }
        bBarcodeISInit = false;
        super.onDestroy();
    }

    /**
     * Delivers a barcode two ways: a local broadcast carrying the text and the enter flag for
     * in-app listeners, then fireScanDataIntent with the BARCODE type.
     */
    private void sendToInput(String data, boolean enter){
        Intent Data2Input = new Intent();
        Data2Input.setAction("com.melbevio.keylink.action.barcode_input");
        Data2Input.putExtra("data",data);
        Data2Input.putExtra("enter",enter);
        LocalBroadcastManager.getInstance(this).sendBroadcast(Data2Input);
        fireScanDataIntent(data, "BARCODE");
        Log.d(TAG, "sendToInput: " + data);
    }

    // Key codes 131..137 correspond to the F1..F7 function keys
    private boolean checkKeyCode(int keyCode, ScanConfig config) {
        // Returns true only when the code is one of 131 to 137 and ScanConfig enables that key;
        // for example 133 passes only if isF3() is true, and 138 or 0 always fails.
        if (keyCode == 131 && config.isF1())
            return true;
        if (keyCode == 132 && config.isF2())
            return true;
        if (keyCode == 133 && config.isF3())
            return true;
        if (keyCode == 134 && config.isF4())
            return true;
        if (keyCode == 135 && config.isF5())
            return true;
        if (keyCode == 136 && config.isF6())
            return true;
        if (keyCode == 137 && config.isF7())
            return true;

        return false;
    }

    private BroadcastReceiver DataRecvr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "DataRecvr.onReceive: action=" + action +
                    ", intent=" + intent);

            if (action == null) return;

            if (scanUtil == null) {
                Log.w(TAG, "DataRecvr.onReceive: scanUtil is null; ignoring scan data");
                return;
            }

            // Compared case-insensitively against the action registered in onCreate.
            if (action.equalsIgnoreCase(scanUtil.ACTION_SCAN_DATA)) {
                String barString = scanUtil.extractBarcode(intent);

                Log.d(TAG, "DataRecvr.onReceive: extracted barcode=" + barString +
                        ", last=" + sLastBarcode);

                // A null or empty extraction is logged and dropped, and sLastBarcode is left
                // unchanged.
                if (!TextUtils.isEmpty(barString)) {
                    // One-time deadband window
                    if (!barString.equals(sLastBarcode)) {
                        // Scanning A, then A again within two seconds, forwards only the first;
                        // the reset is scheduled only on a new barcode, so repeats do not extend
                        // the window, and a key-up clears it at once.
                        Log.d(TAG, "onReceive: new barcode " + barString);
                        sLastBarcode = barString;


                        // Both affixes default to empty, so with no settings the barcode is
                        // forwarded unchanged; a prefix X and postfix Y turn 123 into X123Y.
                        String PRE_STRING = prefs.getString("barcode_prefix_data", "");
                        String POST_STRING = prefs.getString("barcode_postfix_data", "");
                        // push scan data to the normal input service
                        sendToInput(PRE_STRING + barString + POST_STRING, false);

                        // schedule a reset of sLastBarcode after 2s
                        HandleResetTag.removeCallbacks(resetTag);
                        // Removing first keeps at most one pending reset, so if B arrives one
                        // second after A, A's reset cannot clear B early; B is cleared two seconds
                        // after its own arrival.
                        HandleResetTag.postDelayed(resetTag, 2000L);
                    } else {
                        Log.d(TAG, "DataRecvr.onReceive: duplicate barcode ignored");
                    }
                } else {
                    Log.w(TAG, "DataRecvr.onReceive: empty barcode from intent");
                }
            }
        }
    };

    public BroadcastReceiver keyRecvr = new BroadcastReceiver() {
        private String TAG = "KeyReceiver";
        @Override
        public void onReceive(Context context, Intent intent) {
            // Some senders use keyCode and others keycode; 0 from the first is treated as absent,
            // so the second is tried.
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            // A missing keydown extra reads as false, so such an intent is handled as a key-up.
            boolean keyDown = intent.getBooleanExtra("keydown", false);

            Log.d(TAG, "keyRecvr.onReceive: keyCode=" + keyCode +
                    ", keyDown=" + keyDown);

            final ScanConfig config = new ScanConfig(context);

            if (!keyDown) {
                sLastBarcode = "";
                bButtonReleased = true;
                Log.d(TAG, "keyRecvr.onReceive: key up, reset last barcode");
            }

            // Only the first key-down after a release acts; bButtonReleased is cleared even for
            // keys that are not allowed, so any held key blocks scanning until a key-up arrives.
            if (keyDown && bButtonReleased) {
                if (checkKeyCode(keyCode, config) && scanUtil != null) {
                    Log.d(TAG, "keyRecvr.onReceive: allowed key, triggering scanUtil.scan()");
                    scanUtil.scan();
                } else {
                    Log.d(TAG, "keyRecvr.onReceive: key not allowed or scanUtil is null");
                }

                bButtonReleased = false;
            }
        }
    };

    private BroadcastReceiver HWOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "HWOnOffReceiver.onReceive: action=" + action);

            if ("com.melbevio.keylink.action.hw_barcode_start".equalsIgnoreCase(action)) {
                // Initializes only if closed, using the same init-then-mode sequence as onCreate;
                // a start while already open just re-sends the acknowledgement.
                if(scanUtil != null && bBarcodeISInit==false){
                    Log.d(TAG, "HWOnOffReceiver: START -> init & setScanMode");
                    scanUtil.init();
                    scanUtil.setScanMode(0);
                    bBarcodeISInit = true;
                }
                // The acknowledgement is broadcast locally in every case, including when scanUtil
                // is null and nothing was done.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new
                        Intent("com.melbevio.keylink.action.hw_barcode_started"));

            } else if ("com.melbevio.keylink.action.hw_barcode_stop".equalsIgnoreCase(action)) {
                // Closes only if open, so repeated stop requests do not close the scanner twice.
                if(scanUtil != null && bBarcodeISInit==true){
                    Log.d(TAG, "HWOnOffReceiver: STOP -> stopScan & close");
                    scanUtil.stopScan();
                    scanUtil.close();
                    bBarcodeISInit = false;
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new
                        Intent("com.melbevio.keylink.action.hw_barcode_stopped"));
            }
        }
    };


}
