/*
 * Runs a Zebra RFID reader as a started Android service: it builds the SDK reader factory,
 * connects to one reader, configures it, and reports each successful tag read through
 * CreateAndAddTag. onStartCommand loads settings from shared preferences and calls InitSDK.
 * InitSDK chains CreateInstanceTask into ConnectionTask, which finds and connects the reader and
 * then broadcasts success or failure. After connection, handheld trigger events start and stop
 * read inventories, and the results arrive in eventReadNotify. The fields are shared by the main
 * thread, the AsyncTask background threads and the SDK callbacks; a local broadcast receiver keeps
 * the setting fields in step with preference changes.
 */
package com.melbevio.keylink.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;
import com.zebra.rfid.api3.ACCESS_OPERATION_CODE;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TriggerInfo;

import java.util.ArrayList;

/**
 * Implements both SDK callback interfaces, so the same instance is attached in GetAvailableReader
 * for reader arrival and removal and registered in ConfigureReader for read and status events.
 */
public class ZEBRAMC3300RService extends BaseUHFReaderService implements Readers.RFIDReaderEventHandler, RfidEventsListener {

    private static final String TAG = "ZEBRAMC3300RService";

    /**
     * Stays null until CreateInstanceTask runs; InitSDK uses null to choose between creating the
     * factory and only reconnecting.
     */
    private Readers readers;
    private ArrayList<ReaderDevice> availableRFIDReaderList;
    private ReaderDevice readerDevice;
    /**
     * Set by GetAvailableReader and used by every reader operation below, including those running
     * on background threads.
     */
    private RFIDReader ZebraReader;
    private lclRecvr lclBroadcastReceiver;
    /**
     * Used only when more than one reader is listed: the device whose name equals this value is
     * chosen.
     */
    private String readername = "";
    /**
     * Selects what eventReadNotify reports ("EPC", "TID", "USER" or "EPC+TID") and, through
     * handleTriggerPress, which bank the inventory reads.
     */
    private String sMemBank;
    private boolean bShowPCWord = false;
    private boolean bReadAllEPC = false;
    private boolean bContinuousMode = true;
    /**
     * Held as a string because the word-length preference is stored as text and parsed with
     * Integer.parseInt.
     */
    private static final String DEFAULT_TID_LENGTH = "2";
    /**
     * Number of 16-bit words read from the chosen bank, starting at offset 0.
     */
    private int iWordLength = Integer.parseInt(DEFAULT_TID_LENGTH);
    /**
     * Multiplied by 10 to give a transmit power index; initPreferences replaces this initial
     * value, with 16 as the default.
     */
    private int iPowerGain = 30;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMediaPlayers();
        Log.d(TAG, "onStartCommand: Begin");
        // prefs must be loaded before initPreferences and the receiver read from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        initPreferences();
        // Returns at once; connection completes later on AsyncTask threads, so reader fields may
        // still be null when this method returns.
        InitSDK();

        /* Create the broadcast listener and register it locally */
        if (lclBroadcastReceiver == null) {
            // Reusing the receiver across repeated start commands avoids creating a second
            // instance for the same service.
            lclBroadcastReceiver = new lclRecvr();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.parameter_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(lclBroadcastReceiver, filter);
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // setup again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components talk to this service through local broadcasts
        // and shared preferences.
        return null;
    }

    @Override
    public void onDestroy() {
        mpOff.start();
        super.onDestroy();
        try {
            // De-register the handlers
            if (ZebraReader != null) ZebraReader.Events.removeEventsListener(this);
            if (ZebraReader != null && ZebraReader.isConnected()) {
                ZebraReader.disconnect();
            }

            // Clean up
            readers.Dispose();
        } catch (Exception ex) {
            Log.e(TAG, "onDestroy: ", ex);
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
        // Nulling the field lets a later onStartCommand create and register a fresh receiver.
        if (lclBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lclBroadcastReceiver);
            lclBroadcastReceiver = null;
        }

        // ConnectionTask sets this preference to "KEY_ZEBRA_MC3300R_SRV" on a connect. The
        // close broadcast goes out once Disconnect has set it to "KEY_SERVICE_CLOSED".
        if (prefs.getString("KEY_CURRENT_SERVICE", "").equals("KEY_SERVICE_CLOSED")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.zebrauhf_close"));
        }
    }

    /**
     * The first start builds the Readers factory and then connects; later starts reuse the factory
     * and run only ConnectionTask.
     */
    private void InitSDK() {
        Log.d(TAG, "InitSDK");
        if (readers == null) {
            new CreateInstanceTask(this).execute();
        } else {
            new ConnectionTask(this).execute();
        }
    }

    /**
     * Handles parameter_changed broadcasts whose "Parameter" extra names the changed preference
     * key. The new value is read back from prefs, not from the intent. Most keys only update
     * fields used on the next trigger or read, while the power level needs SDK calls and so runs
     * in ParameterChangedTask.
     */
    class lclRecvr extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps a value for the error log if the exception happens before the extra is read.
            String action = "Outside switch";
            try {
                Log.d(TAG, "onReceive: lclRecvrZebra" + intent.getAction());
                if (intent.getAction().equals("com.melbevio.keylink.action.parameter_changed")){
                    action = intent.getStringExtra("Parameter");
                    // A missing "Parameter" extra makes the switch throw NullPointerException,
                    // which the catch below handles.
                    switch (action) {
                        case "uhfmembank":
                            sMemBank = prefs.getString("uhfmembank", "EPC");
                            break;
                        case "et_uhfwordlen":
                            String wordlength = prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH);
                            // A non-numeric word length throws NumberFormatException here and ends
                            // in stopSelf.
                            iWordLength = Integer.parseInt(wordlength);
                            break;
                        case "chk_buhfreadallepc":
                            bReadAllEPC = prefs.getBoolean("chk_buhfreadallepc", false);
                            break;
                        case "chk_buhfcontinuous":
                            bContinuousMode = prefs.getBoolean("chk_buhfcontinuous", true);
                            break;
                        case "iuhfpowerlvl":
                            // The default of 16 matches the one used by initPreferences.
                            new ParameterChangedTask("iuhfpowerlvl", prefs.getInt("iuhfpowerlvl", 16)).execute();
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onReceive: " + action, ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                // Any failure in the receiver stops the whole service, and onDestroy then removes
                // the listener and disconnects the reader.
                stopSelf();
            }
        }
    }

    /**
     * Builds the SDK factory off the main thread, then starts ConnectionTask from onPostExecute,
     * so a connection is attempted only after the factory exists.
     */
    private class CreateInstanceTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        CreateInstanceTask(Context c) {
            context = c;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "CreateInstanceTask");
            InvalidUsageException invalidUsageException = null;
            // Create the static factory Instance and Set Transport
            try {
                // Serial service transport is tried first; an InvalidUsageException from this
                // block triggers the Bluetooth fallback below.
                readers = new Readers(context, ENUM_TRANSPORT.SERVICE_SERIAL);
                availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
            } catch (InvalidUsageException e) {
                invalidUsageException = e;
                e.printStackTrace();
            }

            if (invalidUsageException != null) {
                // Disposing the current instance of Readers and creating another instance
                readers.Dispose();
                readers = null;
                if (readers == null) {
                    readers = new Readers(context, ENUM_TRANSPORT.BLUETOOTH);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so ConnectionTask is always started from
            // there, whichever transport was chosen.
            new ConnectionTask(context).execute();
        }
    }

    /**
     * Finds a reader and connects it. The result string is "Connected", a failure text, "Failed to
     * find or connect reader", or the value connect returns when it did not connect. onPostExecute
     * reports success while the reader is connected, failure otherwise.
     */
    private class ConnectionTask extends AsyncTask<Void, Void, String> {

        private Context context;

        ConnectionTask(Context c) {
            context = c;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.d(TAG, "ConnectionTask");
            // Can leave ZebraReader null when no reader is listed or none matches readername,
            // which gives the not-found text.
            GetAvailableReader();
            if (ZebraReader != null)
                return (connect());
            return "Failed to find or connect reader";
        }


        @Override
        protected void onPostExecute(String bConnection) {
            super.onPostExecute(bConnection);

            // The result string is not inspected; connection state alone decides, so a configure
            // failure that disconnected the reader is also reported as failure.
            if (ZebraReader == null || !ZebraReader.isConnected()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.zebrauhf_failure"));
                return;
            }
            // Notify UHFRecvr that connected
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.zebrauhf_success"));
            // Records the active device and reader types, and then the service key that onDestroy
            // checks before sending the close broadcast.
            prefs.edit().putInt("device", Device.ZEBRA_UHF.getValue()).apply();
            prefs.edit().putInt("rfid", Reader.ZEBRAUHF.getValue()).apply();
            mpOn.start();
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_ZEBRA_MC3300R_SRV").apply();
        }
    }

    /**
     * Loads every setting field from prefs with the same defaults the receiver uses, before any
     * connection is made.
     */
    private void initPreferences() {
        Log.d(TAG, "initPreferences: ");
        bShowPCWord = prefs.getBoolean("chk_buhfshowpcword", false);
        sMemBank = prefs.getString("uhfmembank", "EPC");
        iWordLength = Integer.parseInt(prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH));
        bReadAllEPC = prefs.getBoolean("chk_buhfreadallepc", false);
        bContinuousMode = prefs.getBoolean("chk_buhfcontinuous", true);
        iPowerGain = prefs.getInt("iuhfpowerlvl", 16);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  -----------------------------------------------------------------------
    //  Interface Methods
    //  -----------------------------------------------------------------------
    //  This is a list of all the required methods of the interfaces used in the class
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  -----------------------------------------------------------------------
    //  Interface Method:  Readers.RFIDReaderEventHandler
    //  -----------------------------------------------------------------------
    //  This interface is used to inform the application of Readers Arrival and Removal events
    //
    //  RFIDReaderAppeared (ReaderDevice readerDevice)
    //  RFIDReaderDisappeared (ReaderDevice readerDevice)
    //

    //
    //  -----------------------------------------------------------------------
    //  Interface Method:  Readers.RFIDReaderEventHandler
    //  -----------------------------------------------------------------------
    //
    //  RFIDReaderAppeared (ReaderDevice readerDevice)
    //
    //  This interface is used to inform the application of Reader's Arrival
    //

    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice) {
        Log.d(TAG, "RFIDReaderAppeared: " + readerDevice.getName());
    }

    //
    //  -----------------------------------------------------------------------
    //  Interface Method:  Readers.RFIDReaderEventHandler
    //  -----------------------------------------------------------------------
    //
    //  RFIDReaderDisappeared (ReaderDevice readerDevice)
    //
    //  This interface is used to inform the application of Reader's Removal
    //

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice) {
        Log.d(TAG, "RFIDReaderDisappeared: " + readerDevice.getName());
    }

    //
    //  -----------------------------------------------------------------------
    //  Interface Method:  RfidEventsListener
    //  -----------------------------------------------------------------------
    //
    //  eventReadNotify (RfidReadEvents rfidReadEvents)
    //
    //  This interface is used to Notify the tags read
    //

    @Override
    public void eventReadNotify(RfidReadEvents rfidReadEvents) {
        // Tag data is pulled here because ConfigureReader turns off attaching tag data to read
        // events; up to 30 buffered tags are fetched per call.
        Log.d(TAG, "eventReadNotify called");
        // Get read tags
        TagData[] myTags = ZebraReader.Actions.getReadTags(30);
        // Check the length of tags read
        if (myTags != null) {
            Log.d(TAG, "eventReadNotify: myTags Length:" + myTags.length);
            String UHFData = "";
            String MemBankData = "";
            for (int index = 0; index < myTags.length; index++) {
                String sEPC = myTags[index].getTagID();
                Log.d(TAG, "Tag ID " + sEPC);

                // Only results of a successful read-access operation are reported; tags with any
                // other operation code or status are skipped.
                if (myTags[index].getOpCode() == ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ) {
                    if (myTags[index].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
                        if (myTags[index].getMemoryBankData().length() > 0) {
                            MemBankData = myTags[index].getMemoryBankData();
                            Log.d(TAG, " Mem Bank Data " + MemBankData);
                        }

                        // For example, an EPC of "3000A1" with bank data "E280" gives "3000A1" for
                        // EPC, "E280" for TID or USER, and "3000A1E280" for EPC+TID.
                        if (sMemBank.equals("EPC")) {
                            Log.d(TAG, "ReadUHFMEM: " + "Bank:" + sMemBank + "After Read: " + sEPC);
                            UHFData = sEPC;
                        } else if (sMemBank.equals("TID") || sMemBank.equals("USER")) {
                            Log.d(TAG, "ReadUHFMEM: " + "Bank:" + sMemBank + "After Read: " + MemBankData);
                            UHFData = MemBankData;
                        } else if (sMemBank.equals("EPC+TID")) {
                            UHFData = sEPC + MemBankData;
                            Log.d(TAG, "ReadUHFMEM: " + "Bank:" + sMemBank + "After Read: " + UHFData);
                        }

                        // Passes the composed value together with the raw EPC and bank data, so
                        // the receiver of the tag has all three parts.
                        CreateAndAddTag(UHFData, sEPC, MemBankData, "uhf_tag_found");
                    }

                }
            }
        }
    }

    //
    //  -----------------------------------------------------------------------
    //  Interface Method:  RfidEventsListener
    //  -----------------------------------------------------------------------
    //
    //  eventStatusNotify (RfidStatusEvents rfidStatusEvents)
    //
    //  This interface is used to Notify the Status Events.
    //
    @Override
    public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
        // Trigger handling is moved onto AsyncTask threads so inventory start and stop calls do
        // not run on the SDK callback thread.
        Log.d(TAG, "Status Notification: " + rfidStatusEvents.StatusEventData.getStatusEventType());

        if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
            if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        handleTriggerPress(true);
                        return null;
                    }
                }.execute();
            }
            if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        handleTriggerPress(false);
                        return null;
                    }
                }.execute();
            }
        }

    }

    /**
     * Each press or release cancels any pending ClearList run and posts a new one, so the list
     * clears iCLEARLISTTIME after the most recent trigger change. A press starts a read inventory
     * of the USER bank when sMemBank is USER in any letter case, and of the TID bank otherwise;
     * EPC mode also reads TID, and its EPC comes from the tag ID. A release stops the inventory.
     */
    public void handleTriggerPress(boolean pressed) {
        //trigger or clear list timer
        if (bTimerRunning)
            HandleClearList.removeCallbacks(ClearList);
        HandleClearList.postDelayed(ClearList, iCLEARLISTTIME);
        bTimerRunning = true;

        if (pressed) {
            if (sMemBank.equalsIgnoreCase("USER")) {
                InventoryWithMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
            } else {
                InventoryWithMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
            }
        } else {
            try {
                ZebraReader.Actions.Inventory.stop();
            } catch (InvalidUsageException e) {
                Log.e(TAG, "handleTriggerPress: ", e);
            } catch (OperationFailureException e) {
                Log.e(TAG, "handleTriggerPress: ", e);
            }
        }
    }

    // Starts an inventory that reads the given memory bank of each tag
    public void InventoryWithMemoryBank(MEMORY_BANK aMemoryBank) {
        Log.d(TAG, "InventoryWithMemoryBank: Start Inventory");
        // Does nothing while no reader is connected, so a press before connection is ignored.
        if (ZebraReader != null && ZebraReader.isConnected()) {

            // Set Memory bank Parameters
            TagAccess tagAccess = new TagAccess();
            TagAccess.ReadAccessParams readAccessParams = tagAccess.new ReadAccessParams();
            // With the default word length of "2", two words are read starting at word 0.
            readAccessParams.setCount(iWordLength);
            readAccessParams.setOffset(0);

            // Only these four banks are copied into the parameters; any other value leaves the
            // bank unset.
            if (aMemoryBank == MEMORY_BANK.MEMORY_BANK_RESERVED)
                readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_RESERVED);
            if (aMemoryBank == MEMORY_BANK.MEMORY_BANK_EPC)
                readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
            if (aMemoryBank == MEMORY_BANK.MEMORY_BANK_TID)
                readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
            if (aMemoryBank == MEMORY_BANK.MEMORY_BANK_USER)
                readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);

            // Start an Inventory with Read operation
            try {
                // Null filters apply the read to every tag in the field; results arrive through
                // eventReadNotify, and the inventory runs until handleTriggerPress calls
                // Inventory.stop.
                ZebraReader.Actions.TagAccess.readEvent(readAccessParams, null, null);
            } catch (InvalidUsageException e) {
                Log.e(TAG, "InventoryWithMemoryBank: ", e);
                e.printStackTrace();
            } catch (OperationFailureException e) {
                Log.e(TAG, "InventoryWithMemoryBank: ", e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Synchronized with connect so selection and connection do not interleave. It attaches this
     * service for reader arrival and removal events. With one listed reader that reader is taken;
     * with several, the last one whose name matches readername is taken. An empty list leaves
     * ZebraReader unchanged.
     */
    private synchronized void GetAvailableReader() {
        Log.d(TAG, "GetAvailableReader");
        try {
            if (readers != null) {
                Readers.attach(this);
                if (readers.GetAvailableRFIDReaderList() != null) {
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                    if (availableRFIDReaderList.size() != 0) {
                        if (availableRFIDReaderList.size() == 1) {
                            readerDevice = availableRFIDReaderList.get(0);
                            ZebraReader = readerDevice.getRFIDReader();
                        } else {
                            for (ReaderDevice readerObj : availableRFIDReaderList) {
                                if (readerObj.getName().equals(readername)) {
                                    readerDevice = readerObj;
                                    ZebraReader = readerObj.getRFIDReader();
                                }
                            }
                        }
                    }
                }
            }
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "Connected" only after a fresh connect followed by ConfigureReader, and a failure
     * text on OperationFailureException. It returns an empty string when the reader was already
     * connected, on InvalidUsageException, or when ZebraReader is null.
     */
    private synchronized String connect() {
        if (ZebraReader != null) {
            Log.d(TAG, "connect " + ZebraReader.getHostName());
            try {
                if (!ZebraReader.isConnected()) {
                    // Establish connection to the RFID Reader
                    ZebraReader.connect();
                    // Configuration must follow connect because it needs a live session; a
                    // configuration failure disconnects inside ConfigureReader.
                    ConfigureReader();
                    return "Connected";
                }
            } catch (InvalidUsageException e) {
                e.printStackTrace();
            } catch (OperationFailureException e) {
                e.printStackTrace();
                Log.d(TAG, "OperationFailureException " + e.getVendorMessage());
                String des = e.getResults().toString();
                return "Connection failed" + e.getVendorMessage() + " " + des;
            }
        }

        return "";
    }

    /**
     * Registers this service for handheld and tag-read events, uses RFID trigger mode and
     * immediate start and stop triggers, then sets antenna 1 power and singulation and clears
     * prefilters. Any SDK exception stops the setup and disconnects the reader.
     */
    private void ConfigureReader() {
        Log.d(TAG, "ConfigureReader " + ZebraReader.getHostName());
        if (ZebraReader.isConnected()) {
            TriggerInfo triggerInfo = new TriggerInfo();
            triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
            triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);
            try {
                // receive events from reader
                ZebraReader.Events.addEventsListener(this);
                // HH event
                ZebraReader.Events.setHandheldEvent(true);
                // tag read events
                ZebraReader.Events.setTagReadEvent(true);
                // application will collect tag using getReadTags API
                ZebraReader.Events.setAttachTagDataWithReadEvent(false);
                // set trigger mode as rfid so scanner beam will not come
                ZebraReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true);
                // set start and stop triggers
                ZebraReader.Config.setStartTrigger(triggerInfo.StartTrigger);
                ZebraReader.Config.setStopTrigger(triggerInfo.StopTrigger);

                // Highest supported transmit power index
                int powerLevel = ZebraReader.ReaderCapabilities.getTransmitPowerLevelValues().length - 1;

                Antennas.AntennaRfConfig config = ZebraReader.Config.Antennas.getAntennaRfConfig(1);
                // Caps the index at the highest supported value. For example, with 271 table
                // entries the top index is 270: a gain of 30 asks for 300 and is capped to 270,
                // and iPowerGain becomes 27. A gain of 16 asks for index 160, which is used as is.
                if (powerLevel < (iPowerGain * 10)) {
                    iPowerGain = powerLevel / 10;
                    config.setTransmitPowerIndex(powerLevel);
                } else
                    config.setTransmitPowerIndex((iPowerGain * 10));

                // The same mode and Tari values are written again by SetPowerLevel, so power
                // changes keep these settings.
                config.setrfModeTableIndex(0);
                config.setTari(0);
                ZebraReader.Config.Antennas.setAntennaRfConfig(1, config);

                // Session S0, inventory state A and SL_ALL are set so the singulation rules do not
                // restrict which tags answer.
                Antennas.SingulationControl s1_singulationControl = ZebraReader.Config.Antennas.getSingulationControl(1);
                s1_singulationControl.setSession(SESSION.SESSION_S0);
                s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
                s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
                ZebraReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);

                // delete any prefilters
                ZebraReader.Actions.PreFilters.deleteAll();

            } catch (InvalidUsageException e) {
                e.printStackTrace();
                disconnectAfterConfigFailure();
            } catch (OperationFailureException e) {
                e.printStackTrace();
                disconnectAfterConfigFailure();
            }
        }
    }

    // Drops the connection when setup did not complete, so the connect is reported as failed.
    private void disconnectAfterConfigFailure() {
        try {
            ZebraReader.disconnect();
        } catch (InvalidUsageException | OperationFailureException e) {
            Log.e(TAG, "disconnectAfterConfigFailure: ", e);
        }
    }

    /**
     * Applies a changed setting to the connected reader off the main thread. Only "iuhfpowerlvl"
     * is handled, and any other parameter name does nothing.
     */
    private class ParameterChangedTask extends AsyncTask<Void, Void, Void> {
        String sParameter;
        int iVal;
        String sVal = "";

        public ParameterChangedTask(String param, int i) {
            sParameter = param;
            iVal = i;
        }
        public ParameterChangedTask(String param, String val) {
            sParameter = param;
            sVal = val;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            switch (sParameter) {
                case "iuhfpowerlvl":
                    SetPowerLevel(iVal);
                    break;
            }
            return null;
        }

        /**
         * Uses the same capping as ConfigureReader but does not update iPowerGain; with a top
         * index of 270, a level of 40 writes 270 and a level of 12 writes 120. It returns false
         * when no reader is connected or the SDK throws, and doInBackground ignores the result.
         */
        private boolean SetPowerLevel(int iPowerLevel) {
            Log.d(TAG, "SetPowerLevel: " + iPowerLevel);
            // The check runs on the background thread, so a change made before connection finishes
            // is not applied here; ConfigureReader still uses the iPowerGain that initPreferences
            // read earlier.
            if (ZebraReader == null || !ZebraReader.isConnected()) return false;
            try {
                int powerLevel = ZebraReader.ReaderCapabilities.getTransmitPowerLevelValues().length - 1;
                Antennas.AntennaRfConfig config = ZebraReader.Config.Antennas.getAntennaRfConfig(1);

                if (powerLevel < (iPowerLevel * 10)) {
                    config.setTransmitPowerIndex(powerLevel);
                } else
                    config.setTransmitPowerIndex((iPowerLevel * 10));

                config.setrfModeTableIndex(0);
                config.setTari(0);
                ZebraReader.Config.Antennas.setAntennaRfConfig(1, config);
                return true;
            } catch (InvalidUsageException e) {
                Log.e(TAG, "SetPowerLevel: ", e);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
                return false;
            } catch (OperationFailureException e) {
                Log.e(TAG, "SetPowerLevel: ", e);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }
            return false;
        }

    }
}
