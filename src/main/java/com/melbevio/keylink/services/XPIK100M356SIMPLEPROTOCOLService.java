/*
 * Drives an XPIK100 board's M356 RFID reader over a serial port and turns each tag it reads into a
 * hex text scan. onCreate opens the port and pushes the selected tag types to the reader through
 * the preference listener, then starts a background read thread. For each tag, that thread builds
 * "0x" + bit count + ID from the packet, optionally running a TWIC CHUID or SEOS PAC read first.
 * Repeated output is suppressed until a 2-second timer clears the last-sent state, and new output
 * goes through onDataReceived to a scan intent. Command exchanges use write and readEx, which are
 * serialized on LOCK.
 */
package com.melbevio.keylink.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrevio.M355Decoder;
import com.valdavan.RFIDInfo;
import com.valdavan.constant.TagType;
import com.valdavan.reader.M356Reader;
import com.valdavan.utils.RFIDUtils;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.CASIConvert;
import com.melbevio.keylink.utils.helpers.TwicCardOperator;
import com.melbevio.keylink.utils.helpers.XPIKM356;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * RFID Service for the XPIK100 RFID module using the M356 reader
 */

public class XPIK100M356SIMPLEPROTOCOLService extends BaseKeyLinkReaderService {
    private static final String TAG = "XPIK100M356SIMPLEPROTOCOLService";
    /**
     * Guards write and readEx so that one caller's command bytes and reply are not interleaved
     * with another exchange on the same streams.
     */
    private final Object LOCK = new Object();
    private static final String XPIKM356_SERIAL_PORT = "/dev/ttyHSL2";
    private final ByteArrayOutputStream m_bos = new ByteArrayOutputStream();
    /**
     * Replaced as a whole by the preference listener and read by the read thread; volatile so the
     * thread sees the new set.
     */
    private volatile Set<String> selectedTagTypes = Collections.emptySet();
    private SerialPort m_SerialPort;
    private InputStream m_InputStream;
    private OutputStream m_OutputStream;
    private Thread m_ReadThread;
    private volatile boolean m_StopThread;
    private Timer m_timeoutTimer;
    private M356Reader reader;

    private static final int MAXIDBYTES = 8;
    /**
     * Inclusive code ranges that sort tag types into the two stacks: 64 to 90 goes to the LF
     * stack, 128 to 139 to the HF stack, and anything else is logged and dropped.
     */
    private static final int LF_TYPE_MIN = 64;
    private static final int LF_TYPE_MAX = 90;
    private static final int HF_TYPE_MIN = 128;
    private static final int HF_TYPE_MAX = 139;

    /**
     * Sent as text plus a carriage return through sendM356Command; SELECT_PIV_7 is only sent when
     * the first GET_CHUID reply is too short.
     */
    private static final String GET_CHUID = "12030B00CB3FFF055C035FC10200FF";
    private static final String SELECT_PIV_7 = "12031000A404000BA000000308000010000100FF";

    /**
     * m_Output and m_OutputUID hold the current packet's result. m_lastOutput and m_lastoutputUID
     * hold the last sent value and the last successful TWIC/SEOS UID. Both the read thread and the
     * timer thread write them.
     */
    private String m_Output = "";
    private String m_lastoutputUID = "";
    private String m_OutputUID = "";
    private String m_lastOutput = "";
    private volatile boolean timerExpired = true;



    // applies the selected tag types to the reader whenever that preference changes
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sp, key) -> {
        if (!"KEY_XPIK100_M356_TAG_TYPES".equals(key)) {
            return;
        }

        selectedTagTypes = sp.getStringSet("KEY_XPIK100_M356_TAG_TYPES", Collections.emptySet());

        prefs.edit()
                .putStringSet("KEY_XPIK100_M356_TAG_TYPES",
                        new HashSet<>(selectedTagTypes))
                .apply();


        List<Integer> lfTypes = new ArrayList<>();
        List<Integer> hfTypes = new ArrayList<>();

        // Labels map to TagType through getTagTypeFromLabel; unknown labels give null and are
        // skipped, and a code already in its list is not added twice.
        for (String tagName : selectedTagTypes) {
            TagType tagType = getTagTypeFromLabel(tagName);
            if (tagType == null){
                continue;
            }
            if (tagType.typeNum >= LF_TYPE_MIN && tagType.typeNum <= LF_TYPE_MAX) {
                if (!lfTypes.contains(tagType.typeNum)) {
                    lfTypes.add(tagType.typeNum);
                }
            } else if (tagType.typeNum >= HF_TYPE_MIN && tagType.typeNum <= HF_TYPE_MAX) {
                if (!hfTypes.contains(tagType.typeNum)) {
                    hfTypes.add(tagType.typeNum);
                }
            } else {
                Log.w(TAG, "Code out of range for " + tagName + ": 0x" + Integer.toHexString(tagType.typeNum));
            }
        }
        // An empty list becomes a single 0, so setTagTypes always receives a non-empty array; for
        // example, selecting only HF labels gives LF=[0].
        int[] lfStack = lfTypes.isEmpty() ? new int[] {0} : lfTypes.stream().mapToInt(i -> i).toArray();
        int[] hfStack = hfTypes.isEmpty() ? new int[] {0} : hfTypes.stream().mapToInt(i -> i).toArray();

        Log.d(TAG, "applyTagTypes LF=" + Arrays.toString(lfStack) +
                " HF=" + Arrays.toString(hfStack));

        // The read thread is interrupted and joined for up to one second before reconfiguring, so
        // setTagTypes does not run while that thread is reading packets from the same reader.
        if (m_ReadThread != null && m_ReadThread.isAlive()) {
            m_ReadThread.interrupt();
            Log.d(TAG, "SendRecv: Stopping read thread");

            try{
                m_ReadThread.join(1000);
            }catch (InterruptedException e){
            }
        }

        // reader is null when the port failed to open; onCreate only calls this listener after a
        // successful open.
        if (reader == null) {
            Log.w(TAG, "Reader not open; tag types not applied");
            return;
        }

        // A result of 0 counts as success; any other value is logged and shown with its code.
        int result = reader.setTagTypes(lfStack, hfStack);

        if (result == 0) {
            Toast.makeText(getApplicationContext(), "SUCCESS - Tag types updated", Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "setTagTypes failed: " + result);
            Toast.makeText(getApplicationContext(), "FAILED - Failed to update tag types (" + result + ")", Toast.LENGTH_SHORT).show();
        }

        // Restarts reading only if a thread existed and has finished. On the call from onCreate,
        // m_ReadThread is still null, so onCreate starts the thread itself. A thread still alive
        // after the one-second join keeps running, and no second thread is started.
        if (m_ReadThread != null && !m_ReadThread.isAlive()) {
            startReadThread();
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        createMediaPlayers();

        // prefs must be assigned before openSerialPort, which writes to it, and before the
        // listener is registered.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        selectedTagTypes = prefs.getStringSet("KEY_XPIK100_M356_TAG_TYPES", Collections.emptySet());
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        if (openSerialPort()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpik_m356simpleprotocol_success"));
            // Calling the listener directly pushes the stored tag types to the newly opened reader
            // before reading begins.
            prefListener.onSharedPreferenceChanged(prefs, "KEY_XPIK100_M356_TAG_TYPES");
            startReadThread();
        } else {
            publishFailure();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean openSerialPort() {
        try {
            // Closing first lets a repeated open replace any previous port rather than leaving it
            // open.
            safeClose();
            // Opens at 115200 baud. A failure anywhere in this block, including creating the
            // reader, is written to the crash file and returns false, which makes onCreate call
            // publishFailure.
            m_SerialPort = new SerialPort(new File(XPIKM356_SERIAL_PORT), 115200, 0);
            m_InputStream = m_SerialPort.getInputStream();
            m_OutputStream = m_SerialPort.getOutputStream();
            reader = new M356Reader(m_InputStream, m_OutputStream, new M355Decoder());
            // Records the active service, device and reader in preferences; onDestroy and
            // publishFailure later overwrite KEY_CURRENT_SERVICE.
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV").apply();
            prefs.edit().putInt("device", Device.XPIK100.getValue()).apply();
            prefs.edit().putInt("rfid", Reader.M356SIMPLEPROTOCOL.getValue()).apply();
            return true;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    /**
     * Keeps a single 2000 ms countdown that each valid packet pushes back. Only 2 s with no valid
     * packet clears the last output and last UID, after which the same card is reported again.
     */
    private void startTimer(){
        if (m_timeoutTimer != null) {
            m_timeoutTimer.cancel();
        }

        timerExpired = false;

        m_timeoutTimer = new Timer();
        m_timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "TestTimer Resetting");
                timerExpired = true;
                m_lastOutput = "";
                m_lastoutputUID = "";
            }
        },2000);

    }

    private void startReadThread() {
        m_StopThread = false;

        m_ReadThread = new Thread(() -> {
            // Runs until onDestroy sets m_StopThread or the thread is interrupted by onDestroy or
            // the preference listener; an exception from one packet is logged and the loop
            // continues.
            while (!m_StopThread && !Thread.currentThread().isInterrupted()) {
               try {
                   RFIDInfo info = reader.readPackageFromReader();
                   if (info == null) {
                       continue;
                   }

                   String uidStr = info.getRfid();

                   // For a packet string "40-26-1234ABCD", getTagType parses "40" as hex (64),
                   // getBitCount gives "26" and getUID gives "1234ABCD". The default output would
                   // then be "0x261234ABCD".
                   TagType type = getTagType(uidStr);
                   String bitCount = getBitCount(uidStr);
                   String uid = getUID(uidStr);

                   // Packets whose type field is not hex, or matches no TagType, are dropped here
                   // without restarting the timer.
                   if (type == null || bitCount == null || uid == null) {
                       continue;
                   }

                   m_Output = "";
                   m_OutputUID = uid;

                   // breaking out of this block skips sending the output
                   handleOutput:
                   {
                       // Inside the switch, a plain break keeps m_Output and goes on to the
                       // duplicate check and send; break handleOutput sends nothing.
                       switch (type) {
                           case HFTAG_MIFARE:
                               // Only a UID remembered after a successful TWIC read matches here,
                               // so that card is not queried again until the timer clears
                               // m_lastoutputUID.
                               if (m_OutputUID.equals(m_lastoutputUID)) {
                                   Log.d(TAG, "TWIC UID MATCH - SKIPPING CHUID READ");
                                   break handleOutput;
                               }

                               // performChuidSequence fills m_Output itself. If it fails,
                               // MIFARE_UID is tried next; with neither option selected, the card
                               // is ignored.
                               if (selectedTagTypes.contains(XPIKM356.TWIC.label)) {
                                   if (performChuidSequence()) {
                                       Log.d(TAG, "SUCCESS READING TWIC");
                                       // remember the UID so the same card is not read again until the timer resets
                                       m_lastoutputUID = m_OutputUID;
                                       break;
                                   } else {
                                       Log.w(TAG, "FAILURE READING TWIC");
                                   }
                               }

                               if (selectedTagTypes.contains(XPIKM356.MIFARE_UID.label)) {
                                   Log.d(TAG, "MIFARE_UID selected");
                                   m_Output = String.format("0x%s%s", bitCount, uid);
                                   break;
                               }

                               break handleOutput;


                           case HFTAG_HIDICLASS:
                               if (selectedTagTypes.contains(XPIKM356.SEOS.label)) {
                                   Log.d(TAG, "SEOS selected");

                                   // Mirrors the TWIC path: a remembered UID skips the card, and a
                                   // failed PAC read falls back to SEOS_UID if that option is
                                   // selected.
                                   if (m_OutputUID.equals(m_lastoutputUID)) {
                                       break handleOutput;
                                   }

                                   if (handleSeos(bitCount)) {
                                       // remember the UID so the same card is not read again until the timer resets
                                       m_lastoutputUID = m_OutputUID;
                                       break;
                                   }
                               }

                               if (selectedTagTypes.contains(XPIKM356.SEOS_UID.label)) {
                                   Log.d(TAG, "SEOS_UID selected");
                                   m_Output = String.format("0x%s%s", bitCount, uid);
                                   break;
                               }

                               break handleOutput;


                           case LFTAG_EM4102:
                               // EM4102 is always reported: raw with CASI_NO_CONVERT selected,
                               // otherwise after CASIConvert.toSpecial66606Hex, keeping the bit
                               // count prefix.
                               if (selectedTagTypes.contains(XPIKM356.CASI_NO_CONVERT.label)) {
                                   Log.d(TAG, "CASI_NO_CONVERT selected");
                                   m_Output = String.format("0x%s%s", bitCount, uid);
                               } else {
                                   Log.d(TAG, "CASI selected");
                                   m_Output = String.format("0x%s%s", bitCount, CASIConvert.toSpecial66606Hex(uid));
                               }
                               break;

                           default:
                               // Every other recognised type is reported as 0x, bit count and UID,
                               // with no option check.
                               m_Output = String.format("0x%s%s", bitCount, uid);
                               break;

                       }

                       // Output equal to the last sent value is suppressed until the timer clears
                       // m_lastOutput, so a card held on the reader is sent once.
                       if(!m_Output.equals(m_lastOutput)){
                           m_lastOutput = m_Output;
                           Log.d(TAG, "New data found: " + m_Output);
                           onDataReceived(m_Output.getBytes(StandardCharsets.UTF_8), m_Output.length());
                       }
                   }

                   // Reached for every parsed packet, including skipped ones, so a card held in
                   // the field keeps the duplicate state from expiring.
                   startTimer();

               }catch (Exception e) {
                   Log.e(TAG, "Error in read thread", e);
               }
            }
        }, "XPIK100M356ReadThread");
        m_ReadThread.start();

    }

    private String getUID(String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }

        // Returns the text after the last dash; with no dash, or a dash as the final character,
        // the whole input is returned.
        int lastDash = input.lastIndexOf('-');
        if (lastDash >= 0 && lastDash < input.length() - 1) {
            return input.substring(lastDash + 1);
        }

        return input;
    }

    private String getBitCount(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        // Takes the second dash-separated field; with fewer than two fields the whole string is
        // returned and becomes the prefix after 0x.
        String[] parts = uid.split("-");
        return parts.length >= 2 ? parts[1] : uid;
    }

    private TagType getTagType(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }

        String[] parts = uid.split("-");
        if (parts[0] == null || parts[0].isEmpty()) {
            Log.d(TAG, "Invalid card type data");
            return null;
        }

        try {
            // The first field is read as hex, so "40" is 64 and "8A" is 138; an unparseable field,
            // or a code no TagType carries, gives null.
            int typeNum = Integer.parseInt(parts[0], 16);

            for (TagType type : TagType.values()) {
                if (type.typeNum == typeNum) {
                    return type;
                }
            }

            return null;
        } catch (NumberFormatException e) {
            Log.d(TAG, "Invalid card type format: " + parts[0]);
            return null;
        }
    }

    private TagType getTagTypeFromLabel(String label) {
        if (label == null) {
            return null;
        }

        // Compares the preference label exactly and returns the first matching entry's
        // cardTechnology.
        for (XPIKM356 type : XPIKM356.values()) {
            if (type.label.equals(label)) {
                return type.cardTechnology;
            }
        }

        return null;
    }

    private boolean performChuidSequence() {
        drainInputStream();
        // Step 1: GET CHUID
        String resp = sendM356Command(GET_CHUID);

        if (resp == null) {
            Log.w(TAG, "GET CHUID returned null");
            return false;
        }else {
            // Non-hex characters are stripped before the length check. A reply of 10 or fewer hex
            // digits counts as no CHUID, and the PIV application is then selected once before a
            // single retry.
            String clean = resp.replaceAll("[^0-9A-Fa-f]", "");

            if (clean.length() <= 10) {
                Log.w(TAG, "CHUID too short: " + clean);
                resp = sendM356Command(SELECT_PIV_7);

                if (resp == null) {
                    Log.w(TAG, "SELECT APP returned null");
                    return false;
                } else {
                    resp = sendM356Command(GET_CHUID);
                    if (resp == null) {
                        Log.w(TAG, "GET CHUID returned null");
                        return false;
                    }
                    clean = resp.replaceAll("[^0-9A-Fa-f]", "");

                    if (clean.length() <= 10) {
                        Log.w(TAG, "CHUID too short after App Select: " + clean);
                        return false;
                    }
                }
            }

            // Drops the first six hex digits before TwicCardOperator.parseChuid, whose result
            // becomes m_Output; the 500 ms sleep only follows a successful parse.
            clean = clean.substring(6);

            try {
                m_Output = TwicCardOperator.parseChuid(clean);
                sleep(500);
            } catch (Exception e) {
                Log.e(TAG, "Error in TWIC Parsing", e);
                return false;
            }
            return true;
        }
    }

    private boolean handleSeos(String bitCount) {
        // Requests up to 8 bytes of PAC data. Only the result code is checked, and all 8 bytes of
        // pac are hex-encoded after the bit count; pacBits and pacOffset are not read.
        byte[] pac = new byte[8];
        int[] pacBits = new int[1];
        int[] pacOffset = new int[1];

        int result = reader.HIDiCLASS_getPACBits(8, pac, pacBits, pacOffset);
        if (result == 0) {
            m_Output = "0x" + bitCount + RFIDUtils.bytes2HexString(pac);
            return true;
        }

        return false;
    }

    @Override
    protected void onDataReceived(byte[] data, int length) {

        // Code to handle RFID Detection
        try {
            // The output bytes go through cXPressProxHelper with the current preferences. NORMAL
            // results are always sent as an RFID scan, while INVALID and IGNORE are sent only when
            // chk_only_send_card_data is false, which defaults to true; any other action sends
            // nothing.
            cXPressProxHelper.XPPProcessResult res = cXPressProxHelper.ProcessXPPBytes(data, prefs);
            String msg = res.processedData;

            switch (res.action) {
                case NORMAL:
                    fireScanDataIntent(msg, "RFID");
                    break;

                case INVALID:
                case IGNORE:
                    if (!prefs.getBoolean("chk_only_send_card_data", true)) {
                        fireScanDataIntent(msg, "RFID");
                    }
                    break;

            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }


    @Override
    public void onDestroy() {
        // The flag and interrupt end the loop, and the unbounded join waits for it before the
        // timer and streams are closed under it. The listener is then removed so a later
        // preference change cannot reach the closed reader.
        m_StopThread = true;

        if (m_ReadThread != null) {
            m_ReadThread.interrupt();
            try {
                m_ReadThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        if (m_timeoutTimer != null) {
            m_timeoutTimer.cancel();
            m_timeoutTimer = null;
        }

        safeClose();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpik_m356simpleprotocol_close"));
        super.onDestroy();
    }

    private void safeClose() {
        try {
            // Closes input, then output, then the port; an exception at any step is written to the
            // crash file and the remaining steps are skipped. Only the port reference is cleared.
            if (m_InputStream != null) {
                m_InputStream.close();
            }
            if (m_OutputStream != null) {
                m_OutputStream.close();
            }
            if (m_SerialPort != null) {
                m_SerialPort.close();
                m_SerialPort = null;
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    private void publishFailure() {
        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpik_m356simpleprotocol_failure"));
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // Restoring the interrupt flag lets the read loop's isInterrupted check still end the
            // thread after an interrupted sleep.
            Thread.currentThread().interrupt();
        }
    }

    private void drainInputStream() {
        try {
            // Discards bytes already waiting so that a command's reply is not mixed with earlier
            // packet data; an IO error just ends the drain.
            while (m_InputStream != null && m_InputStream.available() > 0) {
                m_InputStream.read();
            }
        } catch (IOException ignored) {
        }
    }

    protected boolean write(byte[] buff) {
        synchronized (LOCK) {
            try {
                Log.i(TAG, "write: " + RFIDUtils.bytes2HexString(buff));
                // Returns false when the port is not open or the write fails; sendM356Command then
                // skips reading.
                if (m_OutputStream == null) {
                    return false;
                }
                m_OutputStream.write(buff);
                m_OutputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    protected byte[] readEx(int timeout, byte stopChar) {
        synchronized (LOCK) {
            if (m_bos == null || m_InputStream == null) {
                return null;
            }
            m_bos.reset();
            try {
                int totalSleep = 0;
                int availableBytes;
                byte[] bufferData;

                // Polls every 5 ms, and totalSleep only grows while nothing is available, so
                // timeout measures idle time: 2000 allows 400 empty polls. Reading stops early
                // when a chunk ends with stopChar or the stream reports end. Whatever was
                // collected is returned even if stopChar never arrived.
                do {
                    availableBytes = m_InputStream.available();
                    if (availableBytes > 0) {
                        bufferData = new byte[availableBytes];
                        if (m_InputStream.read(bufferData) == -1) {
                            break;
                        }
                        m_bos.write(bufferData);
                        Log.i(TAG, "read: " + RFIDUtils.bytes2HexString(bufferData));
                        if (bufferData[availableBytes - 1] == stopChar) {
                            break;
                        }
                    } else {
                        totalSleep += 5;
                    }
                    sleep(5);
                } while (totalSleep < timeout);

                return m_bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after toByteArray has copied the data, leaving the shared buffer empty for
                // the next call.
                m_bos.reset();
            }
            return null;
        }
    }

    private String sendM356Command(String cmd) {
        byte[] raw = null;

        drainInputStream();

        // A command is its hex text followed by a carriage return. After 100 ms the reply is read
        // until a carriage return or 2000 ms of idle polling.
        boolean success = write((cmd + "\r").getBytes(StandardCharsets.UTF_8));

        if (success) {
            sleep(100); // give the reader time to respond
            raw = readEx(2000, (byte) 0x0D); // Read until CR
        }

        if (raw == null || raw.length <= 0) {
            return null;
        }

        // The reply bytes are hex-encoded and then passed through RFIDUtils.convertHexToString. A
        // missing or empty reply gives null, which performChuidSequence treats as failure.
        final String hex = RFIDUtils.bytes2HexString(raw);

        return hex != null ? RFIDUtils.convertHexToString(hex) : null;
    }

}
