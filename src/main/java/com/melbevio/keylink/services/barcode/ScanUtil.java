/*
 * Drives a barcode scanner through one of two paths, chosen on every call by Util.isAndroid15().
 * On Android 15 and above it calls a ScanManager instance directly; below that it sends broadcasts
 * with fixed action strings for another component to act on. The constructor creates the
 * ScanManager once and picks the result action ACTION_SCAN_DATA that callers listen for, and
 * extractBarcode reads the barcode back out of such a result intent. init opens the scanner before
 * scan and stopScan are used, and close stops decoding and closes it. ScanManager failures are
 * caught and logged through Timber rather than thrown.
 */
package com.melbevio.keylink.services.barcode;

import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.text.TextUtils;

import com.melbevio.keylink.utils.Util;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Scan Utility Class
 * Encapsulates all scan-related methods to control scan functionality
 */
public class ScanUtil {
    /**
     * Used only to send the legacy broadcasts and to build ScanConfig.
     */
    private final Context context;
    private static final String TAG = "ScanUtil";

    private final String ACTION_SCAN_INIT = "com.rfid.SCAN_INIT";
    private final String ACTION_SCAN = "com.rfid.SCAN_CMD";
    private static final String ACTION_STOP_SCAN = "com.rfid.STOP_SCAN";
    private final String ACTION_CLOSE_SCAN = "com.rfid.CLOSE_SCAN";
    private final String ACTION_SET_SCAN_MODE = "com.rfid.SET_SCAN_MODE";
    private final String ACTION_SCAN_DATA_LEGACY = "com.rfid.SCAN";
    private final ScanManager mScanManager;

    /**
     * Action name of the broadcast that carries scan results, public so callers can register for
     * it and pass the intent to extractBarcode. It differs by version: the decode-data action on
     * 15 and above, ACTION_SCAN_DATA_LEGACY below.
     */
    public final String ACTION_SCAN_DATA;

    public ScanUtil(Context cxt) {
        ACTION_SCAN_DATA = Util.isAndroid15() ? "android.intent.ACTION_DECODE_DATA" : ACTION_SCAN_DATA_LEGACY;
        this.context = cxt;
        Timber.tag(TAG).d("ScanUtil: constructor, isAndroid15=%s", Util.isAndroid15());

        // Built in a local because mScanManager is final and must be assigned exactly once.
        // Catching Throwable also covers errors such as a missing class, which leaves the field
        // null, so every later call on 15 and above only logs a warning.
        ScanManager tmp = null;
        if (Util.isAndroid15()) {
            try {
                tmp = new ScanManager();
                Timber.tag(TAG).d("ScanUtil: created ScanManager instance");
            } catch (Throwable t) {
                Timber.tag(TAG).e(t, "ScanUtil: failed to create ScanManager");
            }
        }
        mScanManager = tmp;
    }

    public void init() {
        Timber.tag(TAG).d("ScanUtil.init: isAndroid15=%s", Util.isAndroid15());
        if (Util.isAndroid15()) {
            if (mScanManager != null) {
                try {
                    mScanManager.openScanner();
                    // Output mode 0 is applied on every init, so a mode set earlier through
                    // setScanMode is replaced.
                    mScanManager.switchOutputMode(0);
                    Timber.tag(TAG).d("ScanUtil.init: openScanner + switchOutputMode(0) OK");
                } catch (Throwable t) {
                    Timber.tag(TAG).e(t, "ScanUtil.init: error initializing ScanManager");
                }
            } else {
                Timber.tag(TAG).w("ScanUtil.init: mScanManager is null on Android 15+");
            }
        } else {
            // Below 15, nothing checks whether any receiver handles the broadcast, and exceptions
            // from sendBroadcast are not caught in these methods.
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_SCAN_INIT);
            Timber.tag(TAG).d("ScanUtil.init: sending legacy ACTION_SCAN_INIT=%s", ACTION_SCAN_INIT);
            context.sendBroadcast(localIntent);
        }
    }

    public void scan() {
        Timber.tag(TAG).d("ScanUtil.scan: isAndroid15=%s", Util.isAndroid15());
        if (Util.isAndroid15()) {
            if (mScanManager != null) {
                try {
                    Timber.tag(TAG).d("ScanUtil.scan: calling startDecode()");
                    mScanManager.startDecode();
                } catch (Throwable t) {
                    Timber.tag(TAG).e(t, "ScanUtil.scan: error starting decode");
                }
            } else {
                Timber.tag(TAG).w("ScanUtil.scan: mScanManager is null on Android 15+");
            }
        } else {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_SCAN);
            Timber.tag(TAG).d("ScanUtil.scan: sending legacy ACTION_SCAN=%s", ACTION_SCAN);
            context.sendBroadcast(localIntent);
        }
    }

    public void stopScan() {
        Timber.tag(TAG).d("ScanUtil.stopScan: isAndroid15=%s", Util.isAndroid15());
        if (Util.isAndroid15()) {
            if (mScanManager != null) {
                try {
                    Timber.tag(TAG).d("ScanUtil.stopScan: calling stopDecode()");
                    mScanManager.stopDecode();
                } catch (Throwable t) {
                    Timber.tag(TAG).e(t, "ScanUtil.stopScan: error stopping decode");
                }
            } else {
                Timber.tag(TAG).w("ScanUtil.stopScan: mScanManager is null on Android 15+");
            }
        } else {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_STOP_SCAN);
            Timber.tag(TAG).d("ScanUtil.stopScan: sending legacy ACTION_STOP_SCAN=%s", ACTION_STOP_SCAN);
            context.sendBroadcast(localIntent);
        }
    }

    public void setScanMode(int mode) {
        Timber.tag(TAG).d("ScanUtil.setScanMode: isAndroid15=%s, mode=%s", Util.isAndroid15(), mode);
        if (Util.isAndroid15()) {
            if (mScanManager != null) {
                try {
                    // The mode value is passed straight through with no range check, on both
                    // paths.
                    mScanManager.switchOutputMode(mode);
                    Timber.tag(TAG).d("ScanUtil.setScanMode: switchOutputMode(%s) OK", mode);
                } catch (Throwable t) {
                    Timber.tag(TAG).e(t, "ScanUtil.setScanMode: error setting mode");
                }
            } else {
                Timber.tag(TAG).w("ScanUtil.setScanMode: mScanManager is null on Android 15+");
            }
        } else {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_SET_SCAN_MODE);
            // Legacy receivers read the mode from the int extra named mode.
            localIntent.putExtra("mode", mode);
            Timber.tag(TAG).d("ScanUtil.setScanMode: sending legacy ACTION_SET_SCAN_MODE=%s, mode=%s", ACTION_SET_SCAN_MODE, mode);
            context.sendBroadcast(localIntent);
        }
    }

    public void close() {
        Timber.tag(TAG).d("ScanUtil.close: isAndroid15=%s", Util.isAndroid15());
        if (Util.isAndroid15()) {
            if (mScanManager != null) {
                try {
                    // Both calls share one try, so if stopDecode throws, closeScanner is not
                    // called.
                    mScanManager.stopDecode();
                    mScanManager.closeScanner();
                    Timber.tag(TAG).d("ScanUtil.close: stopDecode + closeScanner OK");
                } catch (Throwable t) {
                    Timber.tag(TAG).e(t, "ScanUtil.close: error closing scanner");
                }
            } else {
                Timber.tag(TAG).w("ScanUtil.close: mScanManager is null on Android 15+");
            }
        } else {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_CLOSE_SCAN);
            Timber.tag(TAG).d("ScanUtil.close: sending legacy ACTION_CLOSE_SCAN=%s", ACTION_CLOSE_SCAN);
            context.sendBroadcast(localIntent);
        }
    }

    /**
     * Gets the string value of the recently scanned barcode, regardless of
     * Android version.
     * On Android 15+ tries the barcode string first, then the byte data,
     * then the string data; below that tries the byte data first, then
     * the string data.
     *
     * @param localIntent Intent as passed by the caller
     * @return String value as determined by this code, or null
     */
    public String extractBarcode(Intent localIntent) {
        // A null intent returns null at once, so callers must handle null both here and when no
        // matching extra is present.
        if (localIntent == null) {
            Timber.tag(TAG).w("extractBarcode: intent is null");
            return null;
        }
        if (Util.isAndroid15()) {
            // Try different extras
            String szVal = localIntent.getStringExtra("barcode_string");
            Timber.tag(TAG).d("extractBarcode: Android15, BARCODE_STRING_TAG=%s", szVal);
            // TextUtils.isEmpty treats null and empty alike, so an empty barcode_string falls
            // through to the data extras.
            if (!TextUtils.isEmpty(szVal)) {
                return szVal;
            }

            byte[] byteArray = localIntent.getByteArrayExtra("data");
            if (byteArray != null && byteArray.length > 0) {
                // Bytes are decoded with the platform default charset; for example, data bytes
                // spelling AB yield the string AB.
                szVal = new String(byteArray);
                Timber.tag(TAG).d("extractBarcode: Android15, byte[] data=%s", szVal);
                return szVal;
            }

            // If still not found, try with this
            szVal = localIntent.getStringExtra("data");
            Timber.tag(TAG).d("extractBarcode: Android15, String data=%s", szVal);
            // May be null when no string data extra exists.
            return szVal;
        }
        // Anything below Android 15:
        byte[] byteArray = localIntent.getByteArrayExtra("data");
        if (byteArray != null && byteArray.length > 0) {
            String szVal = new String(byteArray);
            Timber.tag(TAG).d("extractBarcode: legacy, byte[] data=%s", szVal);
            return szVal;
        }
        String szVal = localIntent.getStringExtra("data");
        Timber.tag(TAG).d("extractBarcode: legacy, String data=%s", szVal);
        return szVal;
    }

    public void applyAndroid15KeyMapping() {
        // Below 15 this is a no-op, so it can be called on any version.
        if (!Util.isAndroid15()) {
            // only apply for Android 15+
            return;
        }
        if (mScanManager == null) {
            Timber.tag(TAG).w("applyAndroid15KeyMapping: mScanManager is null on Android 15+");
            return;
        }
        try {
            ScanConfig cfg = new ScanConfig(context);
            // ScanManager parameter ids for the F1..F7 keys
            int[] parm = new int[]{
                    600131,
                    600132,
                    600133,
                    600134,
                    600135,
                    600136,
                    600137
            };
            // Parallel to parm: valr[i] is the value for parm[i], 1 when ScanConfig reports that
            // key enabled and 0 otherwise. For example, with only F1 and F3 enabled it becomes [1,
            // 0, 1, 0, 0, 0, 0].
            int[] valr = new int[]{
                    cfg.isF1() ? 1 : 0,
                    cfg.isF2() ? 1 : 0,
                    cfg.isF3() ? 1 : 0,
                    cfg.isF4() ? 1 : 0,
                    cfg.isF5() ? 1 : 0,
                    cfg.isF6() ? 1 : 0,
                    cfg.isF7() ? 1 : 0
            };
            // All seven values are sent in one call, and any exception from ScanConfig or from
            // this call is caught below and logged.
            mScanManager.setParameterInts(parm, valr);
            Timber.tag(TAG).d("applyAndroid15KeyMapping: setParameterInts %s -> %s", Arrays.toString(parm), Arrays.toString(valr));
        } catch (Throwable t) {
            Timber.tag(TAG).e(t, "applyAndroid15KeyMapping: error applying key mapping");
        }
    }
}
