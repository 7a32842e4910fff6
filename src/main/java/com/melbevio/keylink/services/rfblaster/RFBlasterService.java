/*
 * Runs a background Android service that keeps a Bluetooth UHF RFID reader connected through the
 * shared ATRfidReader instance and turns its callbacks into app broadcasts. onStartCommand loads
 * preferences, attaches this service as the reader's event listener, may start a reconnect to the
 * saved device address, and registers a local receiver for parameter changes, liveness checks and
 * disconnect requests. Reader callbacks drive the rest: a Connected state reads the device
 * settings into preferences and configures TID reading, a Disconnected state reconnects unless a
 * deliberate disconnect set m_bDisableAutoConnect, and each tag result is shaped by the chosen
 * memory bank before CreateAndAddTag. Device I/O runs in RFBlasterAsyncTasks so it stays off the
 * main thread.
 */
package com.melbevio.keylink.services.rfblaster;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.ATRfidReader;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.BuzzerState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.OperationMode;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;
import com.melbevio.keylink.services.BaseUHFReaderService;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;

public class RFBlasterService extends BaseUHFReaderService implements
	ATRfidEventListener {

    private static final String TAG = "RFBlasterService";

    private ATRfidReader m_Reader = null;

    /**
     * m_RFBlasterConnected follows the reader's Connected/Disconnected callbacks and decides which
     * branch localRecvr takes; m_bDisableAutoConnect is set by setDisconnectedState so the
     * Disconnected callback that follows does not reconnect.
     */
    private boolean m_RFBlasterConnected = false, m_bDisableAutoConnect = false;
    /**
     * Set when an Inventory or ReadMemory action starts, so that a Stop submits only after an
     * actual scan.
     */
    private boolean m_bScanning = false;

    /*
    StartBoot:          default when no intent is given; connects to the last saved device
     */
    public enum StartType {
        StartConnectNew, StartConnectLast, StartBoot
    }

    private static final String LASTRFBLASTERCONNECTED = "last_rfblaster_connected";
    private static final String RFBLASTERPOWERLEVEL = "rfblaster_powerlevel";
    private static final String RFBLASTERBEEP = "rfblaster_device_beep";
    /**
     * Kept as a string because the word length preference is stored as a string and parsed with
     * Integer.parseInt.
     */
    private static final String DEFAULT_TID_LENGTH = "2";
    private boolean m_bShowPCWord;
    private String m_sMemBank, m_sDeviceAddress;
    private int m_iBatteryInterval, m_iDeviceAddress;
    private int m_iWordLength;
    private localRecvr localBroadcastReceiver;

    /**
     * Intent extra key whose Serializable value is read as a StartType in onStartCommand.
     */
    public static final String EXTRA_NEW_CONN = "extra_new_conn";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMediaPlayers();

        Log.v(TAG, "RFBlasterService Started");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        initPreferences();

        // Runs on every start command, so the event listener is attached again after onDestroy
        // removed it.
        initATRfidReader();

        StartType startRFBlaster;
        startRFBlaster = StartType.StartBoot;

        if (intent != null){
            // An intent without this extra yields null here, which matches no StartType, so no
            // reconnect is started for it.
            startRFBlaster = (StartType) intent.getSerializableExtra(EXTRA_NEW_CONN);
        }

        // In case the service has already been started, we don't want to register again
        if (!Global.g_rfBlasterServiceRunning) {
            // Only StartBoot triggers a reconnect here; StartConnectNew and StartConnectLast start
            // nothing in this method.
            if (startRFBlaster == StartType.StartBoot) {
                // Uses the thread pool because ConnectLast can sleep in a loop waiting for
                // Bluetooth; the other tasks use execute(), which runs on AsyncTask's shared
                // serial executor and would queue behind a blocked task.
                new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.ConnectLast).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

           if (localBroadcastReceiver == null) {
                localBroadcastReceiver = new localRecvr();
            }

            // Setup the broadcast receiver for events from the application
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melbevio.keylink.action.parameter_changed");
            filter.addAction("com.melbevio.keylink.action.rfblaster_alive");
            filter.addAction("com.melbevio.keylink.action.disconnect_rfblaster");

            LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, filter);
        }

        // Set after the first registration so later start commands skip registering the receiver
        // again; onDestroy clears it.
        Global.g_rfBlasterServiceRunning = true;
        // With START_STICKY the system may restart the service with a null intent, which keeps
        // StartBoot and so reconnects to the saved device.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stop the broadcast receiver again. Clear the variable to allow GC to free it completely
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }

        // Send broadcast notifying that the service is destroyed.
        sendBroadcast(new Intent("com.melbevio.keylink.action.rf_blaster_service_destroyed"));

        // A later start sets the listener again in initATRfidReader.
        if (m_Reader != null) {
            m_Reader.removeEventListener(this);
        }

        Global.g_rfBlasterServiceRunning = false;
        super.onDestroy();
        Log.v(TAG, "RFBLASTER onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---------------------------------------------------------------------
    // Implementation Of RFID Reader
    // ---------------------------------------------------------------------
    private void initATRfidReader() {
        // Sets the library context only once; later starts reuse the context already stored in
        // ATRfidManager.
        if (ATRfidManager.getContext() == null) {
            ATRfidManager.setContext(getApplicationContext());
        }

        // getInstance returns the shared reader, so every task and callback in this service talks
        // to the same object.
        m_Reader = ATRfidManager.getInstance();
        m_Reader.setEventListener(this);
        Log.d(TAG, "initATRfidReader: initiated");
    }

    @Override
    public void onStateChanged(ATRfidReader sender,
                               ConnectionState connectionState) {
        switch (connectionState) {
            case Disconnected:
                Log.d(TAG, "onStateChanged: service disconnected");
                sendBroadcast(new Intent("com.melbevio.keylink.action.rfblaster_disconnected"));
                m_RFBlasterConnected = false;

                // Reconnects automatically after an unexpected link loss; a disconnect asked for
                // through setDisconnectedState has set the flag, so no reconnect follows.
                if (m_bDisableAutoConnect == false)
                    new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.ConnectLast).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;

            case Connected:
                Log.d(TAG, "onStateChanged: service connected");
                m_RFBlasterConnected = true;
                // Clearing the flag on connect lets a later unexpected drop reconnect again.
                m_bDisableAutoConnect = false;
                // Reads the device values and then configures the reader; either failure
                // disconnects and stops the service.
                new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.ReadValues).execute();
                sendBroadcast(new Intent("com.melbevio.keylink.action.rfblaster_connected"));
                break;

            default:
                break;
        }
    }

    @Override
    public void onActionChanged(ATRfidReader sender, ActionState actionState) {
        // Submission on Stop happens only in continuous mode, which defaults to true when the
        // preference is missing.
        if (prefs.getBoolean("chk_buhfcontinuous", true)) {
            if (actionState == ActionState.Inventory || actionState == ActionState.ReadMemory) {
                m_bScanning = true;
            } else if (actionState == ActionState.Stop) {
                // A scan just ended, submit what was collected
                if (m_bScanning) {
                    sendBroadcast(new Intent("com.melbevio.keylink.action.keylink_external_submit"));
                }
                m_bScanning = false;
            }
        }

        // Polls the battery after every stopped action, whatever the scan mode.
        if (actionState == ActionState.Stop) {
            new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.GetBattery).execute();
        }
    }

    @Override
    public void onDebugMessage(ATRfidReader sender, String debugMessage) {

    }

    @Override
    public void onDetactBarcode(ATRfidReader sender,
                                BarcodeType symbologyType,
                                String symbologyValue,
                                String symbologyName) {
    }

    @Override
    public void onAccessResult(ATRfidReader reader, ResultCode result,
                               ActionState actionState, String epc, String tid,
                               float temperature, float rssi) {

        // Removing the pending ClearList callback before posting it again leaves one pending
        // clear, delayed iCLEARLISTTIME after the most recent tag.
        if (bTimerRunning) HandleClearList.removeCallbacks(ClearList);
        HandleClearList.postDelayed(ClearList, iCLEARLISTTIME);
        bTimerRunning = true;

        String tagID = "";
        String tagEpc = "";
        String tagTid = "";

        // The first four hex characters of the EPC string are the 16-bit PC word; for example
        // "3000E2801160" keeps the full value as tagID in EPC mode but gives tagEpc "E2801160". A
        // membank value other than the three handled passes three empty strings on.
        if (m_sMemBank.equals("EPC")) {
            tagID = epc;
            tagEpc = epc.substring(4); // strip PC value - (PC is Protocol Control)
        } else if (m_sMemBank.equals("TID")) {
            tagTid = tid;
            tagID = tid;
        } else if (m_sMemBank.equals("EPC+TID")) {
            // In EPC+TID mode the ID is the stripped EPC followed directly by the TID, with no
            // separator.
            tagID = epc.substring(4) + tid; // strip PC value for display
            tagEpc = epc.substring(4); // strip PC value for display
            tagTid = tid;
        }
        Log.d(TAG, "onAccessResult: epc: " + epc + " tid: " + tid);

        CreateAndAddTag(tagID, tagEpc, tagTid, "rf_blaster_tag_found");

    }

    @Override
    public void onCommandComplete(ATRfidReader sender, CommandType commandType) {
    }

    @Override
    public void onRemoteKeyStateChanged(ATRfidReader sender,
                                        RemoteKeyState remoteKeyState) {
    }

    @Override
    public void onLoadTag(ATRfidReader sender, String tagValue) {

    }

    @Override
    public void onReadedTag(ATRfidReader sender, ActionState actionState,
                            String tagValue, float temperature, float rssi) {
    }

    /**
     *  Class used to communicate with the RFBlaster in background threads
     *
     *  ConnectLast: connects to the last device
     *  ReadValues: reads all of the values from the device and populates settings
     *  GetBattery: polls the endpoint for the battery
     *  Disconnect: in case of error or a signal we then want to disconnect
    */

    public enum RFBlasterAsyncTaskRequest {
        /**
         * Each value selects one branch of doInBackground; ConnectLast runs on the thread pool,
         * the others on the serial executor.
         */
        ConnectLast, ReadValues, GetBattery, Disconnect
    }

    private class RFBlasterAsyncTasks extends AsyncTask<Void, Void, Void> {
        private RFBlasterAsyncTaskRequest m_iTask;
        // Constructor class to get passed the required task
        // that this class runs in the background
        public RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest iTask) {
            m_iTask = iTask;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // msg.obj carries a status string that asyncTaskFinished inspects; GetBattery leaves
            // it empty, which the handler ignores.
            Message msg = Message.obtain();
            msg.obj = "";
            try {
                switch (m_iTask) {
                    case ConnectLast:
                        // AutoConnectLastDevice returns false only when no address is saved; a
                        // failed connection attempt is logged inside it and still counts as
                        // success here.
                        if (!AutoConnectLastDevice()) {
                            stopSelf(); // No saved BLE device
                        }
                        // This status is set even when stopSelf was just called, and the handler
                        // takes no action on it.
                        msg.obj = "ConnectLast Success";
                        break;

                    case ReadValues:
                        // Setup runs only after the values were read. Either failure calls
                        // setDisconnectedState, which disconnects and stops the service.
                        if (!RFBlasterReadValues() || !SetUpRfidReader()) {
                            setDisconnectedState();
                            msg.obj = "Setup Failed";
                        } else {
                            msg.obj = "Setup Success";
                        }
                        break;

                    case GetBattery:
                        getAndSendBattery();
                        break;

                    case Disconnect:
                        setDisconnectedState();
                        msg.obj = "Disconnect Success";
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + m_iTask.name(), e);
                msg.obj = "Failure";
                CrashReport.writeToFile(CrashReport.getStackTrace(e));

            }
            // dispatchMessage calls the handler callback at once on this worker thread, not
            // through the main looper's queue.
            asyncTaskFinished.dispatchMessage(msg);
            return null;
        }

        private boolean RFBlasterReadValues() {
            boolean success = false;
            // Skips all reads when the reader is missing or disconnected, returning false so the
            // caller disconnects.
            if ((m_Reader != null)
                    && (m_Reader.getState() != ConnectionState.Disconnected)) {
                try {
                    // The firmware and BLE version values are fetched but not kept.
                    m_Reader.getFirmwareVersion();
                    m_Reader.getBleVersion();
                    m_sDeviceAddress = m_Reader.getAddress();
                    // Saving the address lets a later ConnectLast or a sticky restart reconnect to
                    // this device.
                    prefs.edit().putString(LASTRFBLASTERCONNECTED, m_sDeviceAddress).apply();

                    // The device's own settings overwrite the app preferences here, so the
                    // settings screen mirrors the reader after each connect.
                    boolean bContinous = m_Reader.getContinuousMode();
                    prefs.edit().putBoolean("chk_buhfcontinuous", bContinous).apply();

                    // Any buzzer state other than Off is recorded as beep enabled.
                    if (m_Reader.getBuzzer() != BuzzerState.Off) {
                        prefs.edit().putBoolean(RFBLASTERBEEP, true).apply();
                    } else {
                        prefs.edit().putBoolean(RFBLASTERBEEP, false).apply();
                    }

                    prefs.edit().putInt(RFBLASTERPOWERLEVEL, m_Reader.getPowerGain()).apply();
                    success = true;
                }
                catch (ATRfidReaderException e) {
                    Log.e(TAG, "RFBlasterReadValues: ", e);
                    success = false;
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                }
            }
            return success;
        }

        private boolean SetUpRfidReader() {
            boolean success = true;
            try {
                // The reader is always put in TID mode; onAccessResult then picks what to report
                // from the EPC and TID it receives.
                if (m_Reader.getOperationMode() != OperationMode.TID) {
                    m_Reader.setOperationMode(OperationMode.TID);
                }

                m_Reader.clearSelectionMask();
                m_Reader.clearEpcMask();

                m_Reader.setOperationTime(0); // 0 will cause us to have to
                // stop the scan
                m_Reader.setUseKeyAction(true);

                // TID read length in words, taken from the et_uhfwordlen preference (default 2).
                m_Reader.setActionTIDReadLength(m_iWordLength);

                // Sends an initial battery level as soon as setup succeeds.
                getAndSendBattery();

            }
            catch (ATRfidReaderException e) {
                ATLog.e(TAG, e,
                        "ERROR. startInventory() - Failed to set operation time(%d)",
                        0);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                success = false;
            }
            return success;
        }

        private boolean AutoConnectLastDevice() {
            // An empty saved address means no device was ever stored, so the caller stops the
            // service.
            if (!m_sDeviceAddress.equals("")) {
                // When already connected nothing is done and the method still reports success.
                if (m_RFBlasterConnected == false) {
                    Log.d(TAG, "AutoConnectLastDevice: " + m_sDeviceAddress);
                    try {
                        m_Reader.setAddress(m_sDeviceAddress);

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        while (!bluetoothAdapter.isEnabled()) {
                            Log.d(TAG, "AutoConnectLastDevice: BlueTooth not turned on");
                            sendBroadcast(new Intent("com.melbevio.keylink.action.please_enable_bluetooth"));
                            // While Bluetooth stays off, this repeats every 6 seconds until it
                            // is enabled.
                            Thread.sleep(6000);
                        }
                        // A false return is turned into an exception so it is logged and written
                        // to the crash file like other connection errors.
                        if (!ATRfidManager.connectMostRecentDevice()) {
                            throw new Exception("MAC Address is not valid: " + m_sDeviceAddress);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "AutoConnectLastDevice: ", e);
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    }
                }
            } else {
                Log.d(TAG, "AutoConnectLastDevice: we don't have a MAC saved");
                return false;
            }

            return true;
        }

        // Disconnects RFBlaster BLE and kills the service
        private void setDisconnectedState() {
            // The flag is set before disconnecting so the Disconnected state callback that follows
            // does not start ConnectLast.
            m_bDisableAutoConnect = true;
            try {
                m_Reader.disconnectDevice();
            } catch (Exception e) {
                Log.e(TAG, "setDisconnectedState: ", e);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
            sendBroadcast(new Intent("com.melbevio.keylink.action.rfblaster_disconnected"));
            // Stops the service after the disconnect broadcast; onDestroy then unregisters the
            // receiver and detaches the listener.
            stopSelf();
        }
    }

    // Class that receives the events from the main application
    class localRecvr extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sError = "Outside switch";
            try {
                Log.d(TAG, "onReceive: localRecvrBlaster" + intent.getAction());
                // Replies and parameter changes depend on the link state; when disconnected,
                // parameter changes are ignored.
                if (m_RFBlasterConnected == true) {

                    if (intent.getAction().equals("com.melbevio.keylink.action.rfblaster_alive")) {
                        // Answers a liveness query with the current state, so the app can learn it
                        // without waiting for a state change.
                        sendBroadcast(new Intent("com.melbevio.keylink.action.rfblaster_connected"));
                    }

                    else if (intent.getAction().equals("com.melbevio.keylink.action.disconnect_rfblaster")) {
                        new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.Disconnect).execute();
                    }

                    else if (intent.getAction().equals("com.melbevio.keylink.action.parameter_changed")) {
                        if (m_Reader == null) { throw new Exception("We are connected but mReader is Null: " + intent.getAction()); }

                        // sError is reused to hold the parameter name so the catch block logs
                        // which change failed; a missing extra makes the String switch throw
                        // NullPointerException, which is caught below.
                        sError = intent.getStringExtra("Parameter");

                        switch (sError) {
                            case "uhfmembank":
                                // Only the field changes; the reader stays in TID mode and
                                // onAccessResult applies the new bank to later tags.
                                m_sMemBank = prefs.getString("uhfmembank", "EPC");
                                break;

                            case RFBLASTERBEEP:
                                if (prefs.getBoolean(RFBLASTERBEEP, true)) {
                                    m_Reader.setBuzzer(BuzzerState.Low);
                                } else {
                                    m_Reader.setBuzzer(BuzzerState.Off);
                                }
                                break;

                            case RFBLASTERPOWERLEVEL:
                                // Falls back to 300 when no power level has been saved.
                                int iPowerLevel = prefs.getInt(RFBLASTERPOWERLEVEL, 300);
                                Log.d(TAG, "onReceive: set Power Gain" + iPowerLevel);
                                m_Reader.setPowerGain(iPowerLevel);
                                break;

                            case "chk_buhfcontinuous":
                                //Continuous or one shot Scanning
                                boolean bContinuous = prefs.getBoolean("chk_buhfcontinuous", true);
                                m_Reader.setContinuousMode(bContinuous);
                                break;

                            case "et_uhfwordlen":
                                // A non-numeric value throws NumberFormatException, which the
                                // catch below turns into a disconnect.
                                int iWordLength = Integer.parseInt(prefs.getString("et_uhfwordlen", "2"));
                                // The reader is only written to when the length actually changed.
                                if (m_iWordLength != iWordLength) {
                                    m_iWordLength = iWordLength;
                                    m_Reader.setActionTIDReadLength(m_iWordLength);
                                }
                                break;

                        } // end switch
                    } // end parameter_changed
                }
                else {
                    if (intent.getAction().equals("com.melbevio.keylink.action.rfblaster_alive")) {
                        sendBroadcast(new Intent("com.melbevio.keylink.action.rfblaster_disconnected"));
                    }
                    else if (intent.getAction().equals("com.melbevio.keylink.action.disconnect_rfblaster")) {
                        new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.Disconnect).execute();
                    }
                }
            } // end try
            catch (Exception e) {
                Log.e(TAG, "onReceive: " + sError, e);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                // Any failure while applying a change disconnects the reader and stops the
                // service.
                new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.Disconnect).execute();
            }
        }
    }

    // Get an updated battery level and send it to KeyLink
    private void getAndSendBattery() {
        // -1 is broadcast when the battery read fails, so the receiver always gets a value.
        int iBatteryLevel = -1;
        try {
            iBatteryLevel = m_Reader.getBatteryStatus();
        } catch (ATRfidReaderException e) {

        }
        Log.d(TAG, "getAndSendBattery: battery level = " + iBatteryLevel);
        Intent intent = new Intent("com.melbevio.keylink.action.keylink_external_battery_status");
        intent.putExtra("battery_value", iBatteryLevel);
        sendBroadcast(intent);
    }

    /**
     * Receives the status string from each task; only "Failure" leads to action, a Disconnect task
     * that disconnects and stops the service.
     */
    Handler asyncTaskFinished = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.obj.toString()) {
                case "Failure":
                    new RFBlasterAsyncTasks(RFBlasterAsyncTaskRequest.Disconnect).execute();
                    break;

                case "Setup Success":
                    break;

                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run afterwards.
            return false;
        }
    });

    private void initPreferences() {
        m_bShowPCWord = prefs.getBoolean("chk_buhfshowpcword", false);
        m_sMemBank = prefs.getString("uhfmembank", "EPC");
        // Parsed once at start; later changes arrive through the et_uhfwordlen parameter
        // broadcast.
        m_iWordLength = Integer.parseInt(prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH));
        // An empty default means no saved device, which AutoConnectLastDevice treats as nothing to
        // reconnect.
        m_sDeviceAddress = prefs.getString(LASTRFBLASTERCONNECTED, "");
    }
}
