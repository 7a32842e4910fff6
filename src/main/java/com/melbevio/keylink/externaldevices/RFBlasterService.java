/*
 * Runs an Android service that connects to an external RFID reader, receives tag reads through the
 * reader library's event callbacks, turns each new tag into output text and broadcasts it.
 * onStartCommand loads settings from shared preferences and either reconnects to the last saved
 * device address or sets up a reader that is already connected, depending on an intent extra.
 * Connection state callbacks configure the reader or tear the service down. Read callbacks drop
 * repeats through TagList, which a delayed runnable clears, and pass new values to onDataReceived.
 * There they go through the configured formatting steps before being broadcast and handed to the
 * base class.
 */
package com.melbevio.keylink.externaldevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.balsikandar.crashreporter.CrashReporter;
import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.ATRfidReader;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.OperationMode;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;
import com.melbevio.keylink.BaseKeyLinkReaderService;
import com.melbevio.keylink.Global;
import com.melbevio.keylink.type.MaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the event listener on the reader instance returned by
 * ATRfidManager.getInstance(), so every connection, read and action callback below arrives here.
 */
public class RFBlasterService extends BaseKeyLinkReaderService implements ATRfidEventListener {
    private static final String TAG = "RFBlasterService";
    private cRFBlasterServiceLocalBroadcastReceiver localBroadcastReceiver;

    /**
     * Boolean intent extra: true sends onStartCommand down the ConnectedNewDevice path, while
     * false or absent tries AutoConnectLastDevice.
     */
    public static final String EXTRA_NEW_CONN = "extra_new_conn";

    private static final String RFBLASTERPARSINGMETHOD = "rfblaster_parsing_method";
    private static final String RFBLASTERPARSINGMETHODPOSITION = "rfblaster_parsing_method_position";
    private static final String RFBLASTERPREFIX = "rfblaster_prefix";
    private static final String RFBLASTERPOSTFIX = "rfblaster_postfix";
    private static final String RFBLASTERLENGTHBYTE = "rfblaster_length_byte";
    private static final String RFBLASTEROPERATINGMODE = "rfblaster_operating_mode";
    private static final String RFBLASTERREVERSEBYTES = "rfblaster_rev_bytes";
    private static final String RFBLASTERMEMBANK = "rfblaster_mem_bank";
    private static final String RFBLASTERMEMBANKPOSITION = "rfblaster_mem_bank_position";
    private static final String RFBLASTERPOWERLEVEL = "rfblaster_powerlevel";
    private static final String RFBLASTERWORDLENGTH = "rfblaster_word_length";
    private static final String RFBLASTERSHOWPCWORD = "rfblaster_show_pc_word";
    private static final String RFBLASTERCONTINUOUSMODE = "rfblaster_continuous_mode";
    private static final String RFBLASTERTRIMLEADINGZEROS = "rfblaster_trim_leading_zeros";
    private static final String RFBLASTERTRIMTRAILINGZEROS = "rfblaster_trim_trailing_zeros";
    private static final String RFBLASTERBEEP = "rfblaster_device_beep";
    private static final String RFBLASTERKEYLINKBEEP = "rfblaster_keylink_beep";

    /**
     * Preference key for the last connected device address; initPreferences reads it into
     * m_sDeviceAddress with "" as default, and "" makes AutoConnectLastDevice give up.
     */
    private static final String LASTRFBLASTERCONNECTED = "last_rfblaster_connected";

    private static final String DEFAULT_TID_LENGTH = "2";

    private boolean bTime = false;
    private int m_iDeviceAddress;
    private int iWordLength;

    private String sOperatingMode;
    private String sMemBank;
    private String sPostfix;
    private String sPrefix;
    private String sParsingMethod;
    private String m_sDeviceAddress;

    private int m_iBatteryInterval;
    private MaskType m_MaskType;

    private boolean bLengthByte;
    private boolean bContinuousMode;
    private boolean bReverseBytes;
    private boolean bTrimLeadingZeros;
    private boolean bTrimTrailingZeros;
    private boolean bShowPCWord;

    private ATRfidReader mReader = null;

    /**
     * Values already reported during the current burst of reads, used to suppress duplicates until
     * ClearList empties it.
     */
    private List<String> TagList = new ArrayList<>();

    private boolean mKeyAction;

    private int mOperationTime;
    private cRFBlasterServiceLocalBroadcastReceiver RFBlasterServiceLocalBroadcastReceiver;

    /**
     * Static handlers post onto the looper of the thread that loads the class, and onDestroy
     * cancels both pending runnables.
     */
    private static Handler HandleStopService = new Handler();
    private static Handler HandleClearList = new Handler();
    /**
     * ClearList runs 5 s after the most recent read, and StopService runs 10 s after an
     * auto-connect attempt unless a Connected event cancels it first.
     */
    private static final int iCLEARLISTTIME = 5000;
    private static final int iSTOPSERVICETIME = 10000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v(TAG, "RFBlasterService Started");
        // Preferences are reloaded on every start command, including when the service is already
        // running, so a repeated start refreshes all formatting settings.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        initPreferences();


        boolean newConn = false;
        // Because the service returns START_STICKY, a restart can deliver a null intent, and that
        // case falls through to the auto-connect path.
        if (intent != null)
            newConn = intent.getBooleanExtra(EXTRA_NEW_CONN, false);

        // The global flag stops a second start command from registering the receiver again or
        // reconnecting while the service is alive; onDestroy sets it back to false.
        if (!Global.g_rfBlasterServiceRunning) {
            if (localBroadcastReceiver == null)
                localBroadcastReceiver = new cRFBlasterServiceLocalBroadcastReceiver();

            IntentFilter paramIntentFilter = new IntentFilter();
            paramIntentFilter.addAction("com.melbevio.keylink.action.parameter_changed");
            LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, paramIntentFilter);
            // The reader manager gets the application context only when it has none, so a context
            // set elsewhere is kept.
            if (ATRfidManager.getContext() == null) {
                ATRfidManager.setContext(RFBlasterService.this.getApplicationContext());
            }

            if (!newConn) {
                if (!AutoConnectLastDevice())
                    stopSelf();
            } else {
                if (!ConnectedNewDevice())
                    stopSelf();
            }
        }

        // The flag is set even when a connect attempt has just called stopSelf; the onDestroy that
        // follows clears it again.
        Global.g_rfBlasterServiceRunning = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }
        // Pending stop and clear callbacks are removed so they cannot run against a destroyed
        // service.
        HandleStopService.removeCallbacks(StopService);
        HandleClearList.removeCallbacks(ClearList);
        bTimerRunning = false;
        if (mReader != null) {
            mReader.removeEventListener(this);
        }
        Global.g_rfBlasterServiceRunning = false;
        super.onDestroy();
        Log.v(TAG, "RFBLASTER onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onDataReceived(byte[] data, int scanStatus, final String sData) {
        try {
            // The processed text is kept in the inherited sRawOutputData field, and the base call
            // at the end still receives the unmodified sData.
            sRawOutputData = sData;
            sRawOutputData = sRawOutputData.replace("\r\n", "");

            //Remove PC Bank Word
            if (sMemBank.equals("EPC") && !bShowPCWord) {
                sRawOutputData = sRawOutputData.substring(4, sRawOutputData.length()); //Remove the PC word (first 4 hex characters)
            }

            // Ascii mode reads the hex as byte pairs, for example "414200" gives "AB", because
            // zero bytes are skipped.
            if (sParsingMethod.equals("Ascii")) {
                String hexString = sRawOutputData;
                //make sure to use only even number of hex charactes
                if (hexString.length() % 2 != 0) {
                    // An odd-length string gets a leading "0" so that the pair loop never reads
                    // past the end. For example, "141" becomes "0141".
                    hexString = "0" + hexString;
                }

                StringBuilder buf = new StringBuilder();
                int stringToIntStart = 0;

                while (stringToIntStart < hexString.length()) {
                    // The substring call advances stringToIntStart by two inside the same
                    // expression, which is what moves the loop forward.
                    int i = Integer.valueOf(hexString.substring(stringToIntStart, stringToIntStart += 2), 16);
                    // disregard zero bytes
                    if (i != 0)
                        buf.append((char) i);
                }
                sRawOutputData = buf.toString();
            }

            if (bTrimLeadingZeros) {
                // The lookahead keeps one zero when the value is all zeros: "000A1" becomes "A1",
                // but "000" becomes "0".
                sRawOutputData = sRawOutputData.replaceFirst("^0+(?!$)", "");
            }

            if (bTrimTrailingZeros) {
                // Unlike the leading trim, this can empty the string. "A100" becomes "A1", while
                // "000" becomes "".
                sRawOutputData = sRawOutputData.replaceAll("0+$", "");

            }

            // Reverses the order of two-character groups, not individual characters. Tracing
            // "A1B2C3": start=6 appends "C3", start=4 appends "B2", start=2 appends "A1", then buf
            // reaches 0 and the loop stops, giving "C3B2A1". An odd "ABC" is first padded to
            // "0ABC" and becomes "BC0A".
            if (bReverseBytes) {
                //make sure its even length
                if (sRawOutputData.length() % 2 != 0) {
                    sRawOutputData = "0" + sRawOutputData;
                }

                StringBuilder reversedHex = new StringBuilder();
                int start = sRawOutputData.length();
                int buf = start;

                while (buf >= 2) {
                    buf = start - 2;
                    reversedHex.append(new StringBuilder(sRawOutputData.substring(buf, start)));
                    start = start - 2;
                }

                sRawOutputData = reversedHex.toString();
            }

            if (bLengthByte) {
                // Prepends the character count times four in hex. For example, "A1B2" has 4
                // characters, 4*4=16, giving "10A1B2". The count is taken after the trimming and
                // reversal steps above.
                sRawOutputData = Integer.toHexString(sRawOutputData.length() * 4) + sRawOutputData;
            }

            // Prefix and postfix are added before the emptiness check, so a non-empty prefix or
            // postfix lets an otherwise empty value still be broadcast.
            sRawOutputData = sPrefix + sRawOutputData + sPostfix;

            if (!TextUtils.isEmpty(sRawOutputData)) {
                Log.d(TAG, "Data from Reader: " + sRawOutputData);

                Intent intent = new Intent("com.melbevio.keylink.action.rf_blaster_tag_found");
                intent.putExtra("data", sRawOutputData);
                sendBroadcast(intent);
                // The broadcast goes out before the base handler is called. Any exception in the
                // steps above is logged and sent to the crash reporter, and then nothing is
                // emitted.
                super.onDataReceived(data, scanStatus, sData);
            } else {
                Log.e(TAG, "Empty Data from Reader");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in onDataReceived");
            CrashReporter.logException(ex);
        }
    }

    class cRFBlasterServiceLocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() != null) && (intent.getAction().equals("com.melbevio.keylink.action.parameter_changed"))) {
                // Only the preference named in the "Parameter" extra is re-read, using the same
                // defaults as initPreferences, so the two places must stay in step.
                switch (intent.getStringExtra("Parameter")) {
                    case RFBLASTERLENGTHBYTE:
                        bLengthByte = prefs.getBoolean(RFBLASTERLENGTHBYTE, false);
                        break;
                    case RFBLASTERPARSINGMETHOD:
                        sParsingMethod = prefs.getString(RFBLASTERPARSINGMETHOD, "Hex");
                        break;
                    case RFBLASTERCONTINUOUSMODE:
                        bContinuousMode = prefs.getBoolean(RFBLASTERCONTINUOUSMODE, true);
                        break;
                    case RFBLASTERPOSTFIX:
                        sPostfix = prefs.getString(RFBLASTERPOSTFIX, "");
                        break;
                    case RFBLASTERPREFIX:
                        sPrefix = prefs.getString(RFBLASTERPREFIX, "");
                        break;
                    case RFBLASTERREVERSEBYTES:
                        bReverseBytes = prefs.getBoolean(RFBLASTERREVERSEBYTES, false);
                        break;
                    case RFBLASTERSHOWPCWORD:
                        bShowPCWord = prefs.getBoolean(RFBLASTERSHOWPCWORD, false);
                        break;
                    case RFBLASTERTRIMLEADINGZEROS:
                        bTrimLeadingZeros = prefs.getBoolean(RFBLASTERTRIMLEADINGZEROS, false);
                        break;
                    case RFBLASTERTRIMTRAILINGZEROS:
                        bTrimTrailingZeros = prefs.getBoolean(RFBLASTERTRIMTRAILINGZEROS, false);
                        break;
                    case RFBLASTEROPERATINGMODE:
                        sOperatingMode = prefs.getString(RFBLASTEROPERATINGMODE, "");
                        break;
                    case RFBLASTERMEMBANK:
                        sMemBank = prefs.getString(RFBLASTERMEMBANK, "EPC");
                        break;
                    // Besides updating the field, a new word length is pushed straight to a live
                    // reader so later TID reads use it without reconnecting.
                    case RFBLASTERWORDLENGTH:
                        String wl = prefs.getString(RFBLASTERWORDLENGTH, "2");
                        iWordLength = Integer.parseInt(wl);
                        if (mReader != null){
                            try {
                                mReader.setActionTIDReadLength(iWordLength);
                            } catch (ATRfidReaderException e) {
                                Log.e(TAG, "onReceive: ",e );
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Loads every formatting and connection setting into fields. It must run after prefs is
     * assigned and before any connect attempt, since AutoConnectLastDevice reads m_sDeviceAddress.
     */
    private void initPreferences() {
        sParsingMethod = prefs.getString(RFBLASTERPARSINGMETHOD, "Hex");
        bLengthByte = prefs.getBoolean(RFBLASTERLENGTHBYTE, false);
        bReverseBytes = prefs.getBoolean(RFBLASTERREVERSEBYTES, false);
        sPrefix = prefs.getString(RFBLASTERPREFIX, "");
        sPostfix = prefs.getString(RFBLASTERPOSTFIX, "");
        bContinuousMode = prefs.getBoolean(RFBLASTERCONTINUOUSMODE, true);
        bTrimLeadingZeros = prefs.getBoolean(RFBLASTERTRIMLEADINGZEROS, false);
        bTrimTrailingZeros = prefs.getBoolean(RFBLASTERTRIMTRAILINGZEROS, false);
        bShowPCWord = prefs.getBoolean(RFBLASTERSHOWPCWORD, false);
        sOperatingMode = prefs.getString(RFBLASTEROPERATINGMODE, "");
        sMemBank = prefs.getString(RFBLASTERMEMBANK, "EPC");
        //Word length defaults to DEFAULT_TID_LENGTH ("2") when not set
        String wl = prefs.getString(RFBLASTERWORDLENGTH,DEFAULT_TID_LENGTH);
        iWordLength = Integer.parseInt(wl);
        m_sDeviceAddress = prefs.getString(LASTRFBLASTERCONNECTED, "");
    }

    @Override
    public void onStateChanged(ATRfidReader atRfidReader, ConnectionState connectionState) {
        // Connection states other than Connected and Disconnected are ignored.
        switch (connectionState) {
            case Connected: {
                // Cancelling StopService here is what keeps an auto-connect that succeeds within
                // 10 s from stopping the service.
                HandleStopService.removeCallbacks(StopService);
                this.mReader.getFirmwareVersion();
                this.mReader.getBleVersion();
                // The address reported by the reader replaces the value loaded from preferences
                // for this run.
                this.m_sDeviceAddress = this.mReader.getAddress();

                // If configuration fails, the device is disconnected and the service stops, rather
                // than running with a half-configured reader.
                if (!SetUpRfidReader()) {
                    setDisconnectedState();
                }

                break;
            }
            case Disconnected: {
                setDisconnectedState();
                break;
            }
        }
    }

    /**
     * Puts the reader into TID operation mode, clears selection and EPC masks, sets operation time
     * to 0, enables the key action and applies the configured TID word length. It returns false on
     * the first library exception.
     */
    private boolean SetUpRfidReader() {
        try {
            // The mode is written only when it differs from the current one.
            if (this.mReader.getOperationMode() != OperationMode.TID) {
                this.mReader.setOperationMode(OperationMode.TID);
            }

            this.mReader.clearSelectionMask();
            this.mReader.clearEpcMask();
            this.mReader.setOperationTime(0);
            this.mReader.setUseKeyAction(true);
            this.mReader.setActionTIDReadLength(iWordLength);

            return true;
        } catch (ATRfidReaderException ex) {
            ATLog.e(TAG, ex, "ERROR. startInventory() - Failed to set operation time(%d)", 0);
            return false;
        }
    }

    /**
     * The manager instance is assigned before the empty-address check, so mReader is non-null even
     * when this returns false.
     */
    private boolean AutoConnectLastDevice() {
        this.mReader = ATRfidManager.getInstance();

        if (m_sDeviceAddress.equals("")) {
            return false;
        }

        this.mReader.setAddress(m_sDeviceAddress);
        this.mReader.setEventListener(this);

        // A false result means the connection could not be started, and onStartCommand then stops
        // the service.
        if (!ATRfidManager.connectMostRecentDevice()) {
            return false;
        }

        // Gives the connection 10 s to report Connected before StopService shuts the service down.
        HandleStopService.postDelayed(StopService, iSTOPSERVICETIME);
        return true;
    }

    /**
     * Assumes the reader is already connected and configures it immediately, without arming the
     * StopService timeout.
     */
    private boolean ConnectedNewDevice() {
        this.mReader = ATRfidManager.getInstance();
        this.mReader.setEventListener(this);

        if (!SetUpRfidReader()) {
            return false;
        }

        return true;
    }

    /**
     * Shared teardown for a lost connection or failed setup: disconnect, broadcast the disconnect
     * action, then stop the service.
     */
    private void setDisconnectedState() {
        if (this.mReader != null) {
            this.mReader.disconnectDevice();
        }

        Intent intent = new Intent("com.melbevio.keylink.action.rfblaster_disconnected");
        sendBroadcast(intent);
        stopSelf();
    }

    @Override
    public void onAccessResult(ATRfidReader atRfidReader, ResultCode resultCode, ActionState actionState, String s, String s1, float v, float v1) {
        // Each access result restarts the 5 s timer, so TagList is cleared only after 5 s with no
        // reads at all.
        byte[] tmp = {0};
        if (bTimerRunning) {
            HandleClearList.removeCallbacks(ClearList);
        }

        HandleClearList.postDelayed(ClearList, iCLEARLISTTIME);
        bTimerRunning = true;

        // Picks the text to report from the memory bank: TID uses the second string, and any bank
        // other than EPC, TID or EPC+TID yields "".
        if (!sMemBank.equals("EPC")) {
            if (sMemBank.equals("TID")) {
                s = s1;
            } else if (sMemBank.equals("EPC+TID")) {
                // The first four characters of the EPC string are dropped here. Because sMemBank
                // is not "EPC", onDataReceived does not strip a PC word a second time.
                s = s.substring(4) + s1;
            } else {
                s = "";
            }
        }
        // A value already in TagList is skipped, so a tag read repeatedly inside one burst is
        // reported once.
        if (!TagList.contains(s)) {
            TagList.add(s);
            onDataReceived(tmp, 0, s);
        }
    }

    @Override
    public void onDetactBarcode(ATRfidReader atRfidReader, BarcodeType barcodeType, String s, String s1) {

    }

    @Override
    public void onReadedTag(ATRfidReader atRfidReader, ActionState actionState, String s, float v, float v1) {
        byte[] temp = {0};
        if (bTimerRunning) {
            HandleClearList.removeCallbacks(ClearList);
        }

        HandleClearList.postDelayed(ClearList, iCLEARLISTTIME);
        bTimerRunning = true;
        // Tag reads are reported only in Inventory mode, with the same duplicate filter and timer
        // restart as onAccessResult.
        if (sOperatingMode.equals("Inventory")) {
            if (!TagList.contains(s)) {
                TagList.add(s);
                onDataReceived(temp, 0, s);
            }
        } else if (sOperatingMode.equals("Read Memory")) {
            TagList.contains(s);
        }
    }

    @Override
    public void onLoadTag(ATRfidReader atRfidReader, String s) {

    }

    private boolean bScanning = false;

    @Override
    public void onActionChanged(ATRfidReader atRfidReader, ActionState actionState) {
        // In continuous mode, a Stop that follows an Inventory or ReadMemory action sends the
        // external submit broadcast exactly once. A Stop with no scan before it sends nothing.
        if (bContinuousMode) {
            if (actionState == ActionState.Inventory ||
                    actionState == ActionState.ReadMemory) {
                bScanning = true;
            } else if (actionState == ActionState.Stop) {
                if (bScanning)
                    sendBroadcast(new Intent("com.melbevio.keylink.action.keylink_external_submit"));

                bScanning = false;
            }
        }
    }

    @Override
    public void onRemoteKeyStateChanged(ATRfidReader atRfidReader, RemoteKeyState remoteKeyState) {

    }

    @Override
    public void onCommandComplete(ATRfidReader atRfidReader, CommandType commandType) {

    }

    @Override
    public void onDebugMessage(ATRfidReader atRfidReader, String s) {

    }

    /**
     * Runs 5 s after the last read; it forgets seen tags so they can be reported again and marks
     * the timer idle.
     */
    private Runnable ClearList = new Runnable() {
        @Override
        public void run() {
            TagList.clear();
            bTimerRunning = false;
        }
    };

    private boolean bTimerRunning = false;
    /**
     * Posted only by AutoConnectLastDevice and cancelled on Connected or in onDestroy.
     */
    private Runnable StopService = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    private boolean bSentStopCommand = false;
}
