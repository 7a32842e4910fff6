/*
 * Runs an Android service that reads RFID tags from a serial-attached M356 reader and turns each
 * read into a scan intent. onCreate loads the saved tag-type selection, opens the port, broadcasts
 * success or failure, and on success starts a background loop. The loop splits each raw read into
 * type, bit count and UID, then picks an output path from the type and the selected labels: plain
 * UID, TWIC CHUID, SEOS PAC bits or a CASI-converted UID. Every path ends in onDataReceived, which
 * filters through cXPressProxHelper before firing the intent. A preference listener pushes
 * selection changes to the reader, and write/readEx share LOCK and bos for text command exchanges.
 */
package com.melbevio.keylink.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valdavan.RFIDInfo;
import com.valdavan.reader.M356Reader;
import com.valdavan.utils.RFIDUtils;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.CASIConvert;
import com.melbevio.keylink.utils.helpers.TwicCardOperator;
import com.melbevio.keylink.utils.helpers.ZKTecoCardDecoder;
import com.melbevio.keylink.utils.helpers.ZKTecoCardTypes;
import com.melbevio.keylink.utils.helpers.cXPressProxHelper;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import fr.norvodor.sdk.serial.api.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZKTECOSIMPLEPROTOCOLService extends BaseKeyLinkReaderService {

    private static final String TAG = "ZKTecoSimpleProtocolService";

    /**
     * Held by write and readEx so one write and one response read each run without interleaving
     * with another.
     */
    private final Object LOCK = new Object();
    /**
     * Reused by every readEx call, which resets it before and after reading.
     */
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private M356Reader reader;
    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Inclusive type-code ranges: a selected code from 0x40 to 0x5A goes to the LF list, one from
     * 0x80 to 0x8B to the HF list, and anything else is only logged.
     */
    private static final int LF_TYPE_MIN = 0x40;
    private static final int LF_TYPE_MAX = 0x5A;
    private static final int HF_TYPE_MIN = 0x80;
    private static final int HF_TYPE_MAX = 0x8B;
    /**
     * Size of the PAC buffer handed to HIDiCLASS_getPACBits; handleSeos hex-encodes all of these
     * bytes.
     */
    private static final int MAXIDBYTES = 8;
    /**
     * Sent as text by sendCommandPublic, which appends a carriage return.
     */
    private static final String SELECT_PIV_7 = "12031000A404000BA000000308000010000100FF";
    private static final String GET_CHUID = "12030B00CB3FFF055C035FC10200FF";
    /**
     * Opened at 115200 baud by openSerialPort.
     */
    private static final String ZKTECO_PATH = "/dev/ttyHSL2";

    private Thread mReadThread;
    /**
     * Volatile so the flag set in onDestroy is seen by the read thread.
     */
    private volatile boolean mStopThread;
    /** Raw label strings from prefs. */
    private volatile Set<String> selectedTagTypes = Collections.emptySet();

    /**
     * Fires on every preference change but acts only on the tag-type key; it is registered only
     * while the serial port, and so reader, is open.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sharedPrefs, key) -> {
                if (!"KEY_ZKTECO_TAG_TYPES".equals(key)) return;
                // Read prefs, update in-memory set, persist back, build typeNum lists, apply.
                selectedTagTypes = sharedPrefs.getStringSet(
                        "KEY_ZKTECO_TAG_TYPES", Collections.emptySet());

                // Stores a fresh HashSet instead of the set returned by getStringSet.
                Set<String> copy = new HashSet<>(selectedTagTypes);
                prefs.edit().putStringSet("KEY_ZKTECO_TAG_TYPES", copy).apply();

                List<Integer> lfList = new ArrayList<>();
                List<Integer> hfList = new ArrayList<>();

                // Labels that fromLabel cannot map are skipped, and a code already in its list is
                // not added again.
                for (String label : selectedTagTypes) {
                    ZKTecoCardTypes type = ZKTecoCardTypes.fromLabel(label);
                    if (type == null) continue;

                    int code = type.getTypeNum();
                    if (code >= LF_TYPE_MIN && code <= LF_TYPE_MAX) {
                        if (!lfList.contains(code)) lfList.add(code);
                    } else if (code >= HF_TYPE_MIN && code <= HF_TYPE_MAX) {
                        if (!hfList.contains(code)) hfList.add(code);
                    } else {
                        Log.w(TAG, "Code out of range for " + label + ": 0x" + Integer.toHexString(code));
                    }
                }

                // An empty list becomes the single code 0x00; selecting only a label with code
                // 0x40 sends LF=[0x40] and HF=[0x00].
                int[] lfTypes = lfList.isEmpty()
                        ? new int[]{ 0x00 } // disable LF if nothing selected
                        : lfList.stream().mapToInt(i -> i).toArray();

                int[] hfTypes = hfList.isEmpty()
                        ? new int[]{ 0x00 } // disable HF if nothing selected
                        : hfList.stream().mapToInt(i -> i).toArray();

                Log.d(TAG, "applyTagTypes LF=" + Arrays.toString(lfTypes)
                        + " HF=" + Arrays.toString(hfTypes));

                // A result of 0 counts as success; any other value is logged and shown in the
                // failure toast.
                int result = reader.setTagTypes(lfTypes, hfTypes);
                if (result == 0){
                    Toast.makeText(getApplicationContext(), "SUCESS - Tag types updated", Toast.LENGTH_SHORT).show();
                }else{
                    Log.e(TAG, "setTagTypes failed: " + result);
                    Toast.makeText(getApplicationContext(),
                            "FAILED - Failed to update tag types (" + result + ")",
                            Toast.LENGTH_SHORT).show();
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        createMediaPlayers();

        // Must be set before openSerialPort, which writes the active service, device and reader
        // keys into it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Restore last known selection.
        selectedTagTypes = prefs.getStringSet("KEY_ZKTECO_TAG_TYPES", Collections.emptySet());
        // Registered before the port opens; the failure branch unregisters it so setTagTypes is
        // never called with no reader.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        if (openSerialPort()) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.zktecos_simpleprotocol_success"));
            startReadThread();
        } else {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
            publishFailure();
        }
    }

    private boolean openSerialPort() {
        try {
            // Any exception here, including from the reader constructor, is written to the crash
            // file and reported as a failed open.
            mSerialPort = new SerialPort(new File(ZKTECO_PATH), 115200, 0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();

            reader = new M356Reader(mInputStream, mOutputStream, new ZKTecoCardDecoder());

            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_ZKTECO_SIMPLEPROTOCOl_SRV").apply();
            prefs.edit().putInt("device", Device.ZKTECO.getValue()).apply();
            prefs.edit().putInt("rfid", Reader.SIMPLEPROTOCOL.getValue()).apply();

            return true;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    private void startReadThread() {
        mStopThread = false;
        // Each pass blocks for one read; an exception is logged and the loop goes on, so only
        // mStopThread or an interrupt ends it.
        mReadThread = new Thread(() -> {
            while (!mStopThread && !Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks until a tag is presented.
                    RFIDInfo info = reader.readPackageFromReader();
                    if (info == null) continue;

                    // Example: raw "81-20-0A1B2C3D" gives type "81", bit count "20" and UID
                    // "0A1B2C3D"; without a dash all three get the whole string.
                    String rawRfid = info.getRfid();
                    String typeHex = getCardType(rawRfid);
                    String tagBits = getBitCount(rawRfid);
                    String tagId   = getUID(rawRfid);

                    // A read whose type hex fromHex cannot map is dropped.
                    ZKTecoCardTypes card = ZKTecoCardTypes.fromHex(typeHex);
                    if (card == null) continue;

                    // Cases fall through on purpose: a MIFARE read tries TWIC, then MIFARE UID,
                    // then SEOS, then the LF logic; an iCLASS read tries SEOS, then the LF logic.
                    switch (card.sdkType) {

                        case HFTAG_MIFARE:
                            if (selectedTagTypes.contains(ZKTecoCardTypes.TWIC.label)) {
                                if (performChuidSequence()) break; // success — done
                                Log.w(TAG, "TWIC failed");
                                // failed — fall through to try MIFARE UID
                            }
                            if (selectedTagTypes.contains(ZKTecoCardTypes.MIFARE_UID.label)) {
                                handleUID(tagBits, tagId);
                                break;
                            }
                            // Fall through to SEOS / LF logic.

                        case HFTAG_HIDICLASS:
                            if (selectedTagTypes.contains(ZKTecoCardTypes.SEOS.label)) {
                                if (!handleSeos(tagBits)) {
                                    Log.w(TAG, "SEOS failed");
                                }
                                break;
                            }
                            // Fall through to LF logic.

                        case LFTAG_EM4102:
                            // With CASI_NO_CONVERT selected the UID goes out unchanged; otherwise
                            // it is sent as CASIConvert's hex value with a "0x" prefix.
                            if (selectedTagTypes.contains(ZKTecoCardTypes.CASI_NO_CONVERT.label)) {
                                handleUID(tagBits, tagId);
                            } else {
                                // Default: CASI-convert UID.
                                String val = "0x" + CASIConvert.toSpecial66606Hex(tagId);
                                onDataReceived(val.getBytes(StandardCharsets.UTF_8), val.length());
                            }
                            break;

                        // Every other card type sends the bit count and UID directly.
                        default:
                            handleUID(tagBits, tagId);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in read thread", e);
                }
            }
        }, "ZKTecoReadThread");
        mReadThread.start();
    }

    /**
     * Keeps what follows the last dash; a null, empty or dashless string, or one ending in a dash,
     * is returned as given.
     */
    private String getUID(String rawRfid) {
        if (rawRfid != null && !rawRfid.isEmpty()) {
            int idx = rawRfid.lastIndexOf('-');
            if (idx >= 0 && idx < rawRfid.length() - 1) {
                rawRfid = rawRfid.substring(idx + 1);
            }
        }
        return rawRfid;
    }

    /**
     * Takes the second dash-separated field when there are at least two fields, else returns the
     * input.
     */
    private String getBitCount(String rawRfid) {
        if (rawRfid != null && !rawRfid.isEmpty()) {
            String[] splitArray = rawRfid.split("-");
            if (splitArray.length >= 2) rawRfid = splitArray[1];
        }
        return rawRfid;
    }

    /**
     * Takes the first field only when the split gives two or more fields, so a dashless read
     * reaches fromHex whole.
     */
    private String getCardType(String rawRfid) {
        if (rawRfid != null && !rawRfid.isEmpty()) {
            String[] splitArray = rawRfid.split("-");
            if (splitArray.length >= 2) rawRfid = splitArray[0];
        }
        return rawRfid;
    }

    /**
     * CHUID fetch (with PIV application select on a short answer) → TwicCardOperator.parseChuid → fire intent.
     * Only called when the TWIC tag type is selected.
     * Returns false if no usable CHUID was read; false falls through to caller policy.
     */
    private boolean performChuidSequence() {
        // Clears stale bytes so the first response read belongs to this command.
        drainInputStream();

        String chuidHex = sendCommandPublic(GET_CHUID);
        if (chuidHex == null) {
            Log.w(TAG, "GET CHUID returned null");
            return false;
        }

        // Keeps only hex digits, so spaces or line endings in the reply do not count toward its
        // length.
        chuidHex = chuidHex.replaceAll("[^0-9A-Fa-f]", "");

        // Ten or fewer hex digits counts as no CHUID; the PIV application is selected and the
        // CHUID read retried exactly once.
        if (chuidHex.length() <= 10) {
            Log.w(TAG, "CHUID too short: " + chuidHex);

            String selectResp = sendCommandPublic(SELECT_PIV_7);
            if (selectResp == null) {
                Log.w(TAG, "SELECT APP returned null");
                return false;
            }
            //  retry GET CHUID after successful selection.
            String retryResp = sendCommandPublic(GET_CHUID);
            if (retryResp == null) {
                Log.w(TAG, "GET CHUID returned null");
                return false;
            }
            chuidHex = retryResp.replaceAll("[^0-9A-Fa-f]", "");
        }

        if (chuidHex.length() <= 10) {
            Log.w(TAG, "CHUID too short after App Select: " + chuidHex);
            return false;
        }

        // Skips the first six hex digits, three bytes, before parsing.
        String chuidBody = chuidHex.substring(6);
        try {
            String parsedChuid = TwicCardOperator.parseChuid(chuidBody);
            onDataReceived(parsedChuid.getBytes(), parsedChuid.length());
            // Holds the read thread for a second after a TWIC read before the next tag is read.
            sleep(1000);
        } catch (Exception e) {
            Log.e(TAG, "Error in TWIC Parsing", e);
            return false;
        }
        return true;
    }

    private void handleUID(String rawRfid, String tagId) {
        // Example: bit count "20" and UID "0A1B" give "0x200A1B".
        String val = "0x" + rawRfid + tagId;
        onDataReceived(val.getBytes(), val.length());


    }

    /**
     * Returns true only when HIDiCLASS_getPACBits returns 0; the value sent is "0x", the bit count
     * and the hex of the full PAC buffer.
     */
    private boolean handleSeos(String rawRfid) {
        byte[] pacBits = new byte[MAXIDBYTES];
        int[] pacBitLen = new int[1];
        int[] pacFmt = new int[1];

        if (reader.HIDiCLASS_getPACBits(MAXIDBYTES, pacBits, pacBitLen, pacFmt) == 0) {
            String val = "0x" + rawRfid + RFIDUtils.bytes2HexString(pacBits);
            onDataReceived(val.getBytes(StandardCharsets.UTF_8), val.length());

            return true;
        }
        return false;
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size) {

        try {
            // NORMAL results are always sent; INVALID and IGNORE results are sent only when
            // chk_only_send_card_data is false, and it defaults to true; other actions are
            // dropped.
            cXPressProxHelper.XPPProcessResult result = cXPressProxHelper.ProcessXPPBytes(buffer, prefs);


            String dataStr = result.processedData;
            switch (result.action) {
                case NORMAL:
                    fireScanDataIntent(dataStr, "RFID");
                    break;
                case INVALID:
                case IGNORE:
                    if (!prefs.getBoolean("chk_only_send_card_data", true)) {
                        fireScanDataIntent(dataStr, "RFID");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Failures in processing or sending are written to the crash file, and the read is
            // lost.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }


    @Override
    public void onDestroy() {
        // The flag and the interrupt both end the loop; join waits for the thread before the
        // streams close under it.
        mStopThread = true;
        if (mReadThread != null) {
            mReadThread.interrupt();
            try { mReadThread.join(); } catch (InterruptedException ignored) { }
        }
        safeClose();
        // Stops tag-type changes from reaching the reader once the port is closed.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    /**
     * Closes the streams and the port, then marks the service closed and broadcasts it, all in one
     * try block.
     */
    private void safeClose() {
        try {
            if (mInputStream != null) mInputStream.close();
            if (mOutputStream != null) mOutputStream.close();
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }

            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.melbevio.keylink.action.zktecos_simpleprotocol_close"));
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    /**
     * Marks the service failed in prefs and broadcasts the failure for listeners of that action.
     */
    private void publishFailure() {
        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.melbevio.keylink.action.zktecos_simpleprotocol_failure"));
    }

    private void sleep(int ms) {
        // Catching the InterruptedException clears the interrupted status, so after an interrupted
        // sleep the read loop relies on mStopThread to stop.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    // ---- raw stream helpers (used for APDU-based commands) ----

    private void drainInputStream() {
        try {
            while (mInputStream != null && mInputStream.available() > 0) mInputStream.read();
        } catch (IOException ignored) { }
    }

    /**
     * Returns false when the stream is missing or the write throws; the hex dump is logged only
     * with the debug flag on.
     */
    protected boolean write(byte[] buffer) {
        synchronized (LOCK) {
            try {
                if (com.uhf.api.cls.Reader.isDebug)
                    Log.i(TAG, "write: " + RFIDUtils.bytes2HexString(buffer));
                if (mOutputStream == null) return false;
                mOutputStream.write(buffer);
                mOutputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Polls available every 5 ms and stops when a chunk ends with the terminator or the stream
     * ends. timeoutCount grows only on empty polls, so a timeout of 2000 allows about 400 idle
     * polls, and incoming bytes without a terminator keep it reading. On timeout it returns
     * whatever was gathered, possibly an empty array.
     */
    protected byte[] readEx(int timeoutDelay, byte terminator) {
        synchronized (LOCK) {
            if (bos == null || mInputStream == null) return null;
            bos.reset();
            int timeoutCount = 0;
            try {
                while (true) {
                    int nRead = mInputStream.available();
                    if (nRead > 0) {
                        byte[] buffer = new byte[nRead];
                        int len = mInputStream.read(buffer);
                        if (len == -1) break;
                        bos.write(buffer, 0, len);
                        if (com.uhf.api.cls.Reader.isDebug)
                            Log.i(TAG, "read: " + RFIDUtils.bytes2HexString(buffer));
                        if (len > 0 && buffer[len - 1] == terminator) break;
                    } else {
                        timeoutCount += 5;
                    }
                    sleep(5);
                    if (timeoutCount >= timeoutDelay) break;
                }
                return bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The result has already been copied out by toByteArray, so resetting here leaves
                // it intact.
                bos.reset();
            }
        }
    }

    /**
     * Appends a carriage return, waits 100 ms, then reads up to the next carriage return for up to
     * 2000 ms of idle polling; returns null if the write fails or nothing arrives.
     */
    private String sendCommandPublic(String cmd) {
        drainInputStream();
        boolean wrote = write((cmd + "\r").getBytes(StandardCharsets.UTF_8));
        byte[] response = null;
        if (wrote) {
            sleep(100);
            response = readEx(2000, (byte) 0x0D);
        }
        String result = null;
        if (response != null && response.length > 0) {
            String hex = RFIDUtils.bytes2HexString(response);
            if (hex != null) result = RFIDUtils.convertHexToString(hex);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs when started.
        return null;
    }
}
