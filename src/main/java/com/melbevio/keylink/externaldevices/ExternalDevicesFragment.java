/*
 * Provides the settings screen for two external devices, an RFID reader driven through
 * ATRfidManager/ATRfidReader and a BLE thermometer found with BleScanner, and shows one panel or
 * the other based on the device spinner. Every widget change is saved to the default
 * SharedPreferences, and most are then announced as a local "parameter_changed" broadcast that
 * carries the preference key. A reader connection starts in ConnectRFBlaster, either through
 * DeviceListActivity or through the most recent device. onStateChanged then syncs the widgets,
 * starts RFBlasterService and records the service in a comma-separated start-up list that is also
 * kept in preferences. A receiver that is registered in onResume and removed in onPause turns
 * service broadcasts (tags, temperatures, connection events) into list rows and log text. BLE scan
 * results fill BLEListAdapter; clicking a row enables the test-connect button, which saves the
 * device and starts ComperThermometerService.
 */
package com.melbevio.keylink.externaldevices;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.ATRfidReader;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.dialog.DeviceListActivity;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.BuzzerState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;
import com.melbevio.keylink.Global;
import com.melbevio.keylink.R;
import com.melbevio.keylink.externaldevices.bluetooth.BleScanner;
import com.melbevio.keylink.externaldevices.bluetooth.ScanResultsConsumer;
import com.melbevio.keylink.type.MaskType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment is itself the listener for every spinner, button, checkbox, seek bar, list row, BLE
 * scan and reader event it uses. Each shared callback (onItemSelected, onClick, onCheckedChanged)
 * therefore branches on the view id, and a new widget needs its own case in the matching switch.
 */
public class ExternalDevicesFragment extends Fragment implements ScanResultsConsumer, AdapterView.OnItemSelectedListener, View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, ATRfidEventListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ExternalDevicesFragment";
    /**
     * Assigned first in onCreateView, before any listener is attached, because every handler below
     * writes through it and GetDevicesList reads from it.
     */
    SharedPreferences prefs;
    /**
     * Non-null only between onResume and onPause; onPause unregisters it and clears the field, so
     * each resume registers a fresh instance exactly once.
     */
    private cExtDevicesRecvr extDevicesRecvr;
    /**
     * Key of the comma-terminated list of external service names kept by AddStartUpExtService and
     * RemoveStartUpExtService.
     */
    public final static String EXTERNALDEVICESSTRING = "external_devices";
    /**
     * Written with COMPERLASTDEVICEADDR by ConnectComperBleDevice, removed together by
     * ClearComperDevice, and read back for display by ComperGetprefs.
     */
    public static final String COMPERLASTDEVICENAME = "comper_last_device_name";
    public static final String COMPERLASTDEVICEADDR = "comper_last_device_addr";
    private static final String RFBLASTERPOWERLEVEL = "rfblaster_powerlevel";
    /**
     * Holds the reader address saved on connection; initATRfidReader reads it and passes a
     * non-empty value to setAddress before connecting.
     */
    private static final String LASTRFBLASTERCONNECTED = "last_rfblaster_connected";
    /**
     * The values of these RF blaster keys also serve as the "Parameter" extra in
     * AlertParameterChanged, so renaming a value changes both the stored setting and what
     * listeners of the broadcast receive.
     */
    private static final String RFBLASTERCONTINUOUSMODE = "rfblaster_continuous_mode";
    private static final String RFBLASTERKEYLINKBEEP = "rfblaster_keylink_beep";
    private static final String RFBLASTERTRIMLEADINGZEROS = "rfblaster_trim_leading_zeros";
    private static final String RFBLASTERTRIMTRAILINGZEROS = "rfblaster_trim_trailing_zeros";
    private static final String RFBLASTERREVERSEBYTES = "rfblaster_rev_bytes";
    private static final String RFBLASTERLENGTHBYTE = "rfblaster_length_byte";
    private static final String RFBLASTERSHOWPCWORD = "rfblaster_show_pc_word";
    /**
     * onItemSelected writes the prefix and postfix under the literal strings "rfblaster_prefix"
     * and "rfblaster_postfix", which equal these constants' values, and keeps the spinner
     * positions under the separate keys "iRFBlasterPrefix" and "iRFBlasterPostfix".
     */
    private static final String RFBLASTERPREFIX = "rfblaster_prefix";
    private static final String RFBLASTERPOSTFIX = "rfblaster_postfix";
    /**
     * The parsing method and the memory bank are each stored twice: the display text under the
     * plain key and the spinner position under the POSITION key, which is the one
     * RFBlasterGetPrefs uses to restore the spinner.
     */
    private static final String RFBLASTERPARSINGMETHOD = "rfblaster_parsing_method";
    private static final String RFBLASTERPARSINGMETHODPOSITION = "rfblaster_parsing_method_position";
    private static final String RFBLASTERMEMBANK = "rfblaster_mem_bank";
    private static final String RFBLASTERMEMBANKPOSITION = "rfblaster_mem_bank_position";
    private static final String RFBLASTERWORDLENGTH = "rfblaster_word_length";
    private static final String RFBLASTERBEEP = "rfblaster_device_beep";
    /**
     * Stores the position of the temperature units spinner, with 1 as the default in
     * ComperGetprefs; COMPERUNITS holds the matching display text.
     */
    private static final String COMPERUNITID = "comper_temp_id";
    private static final String COMPERUNITS = "comper_temp_units";

    LinearLayout llRFBlasterSettings;
    LinearLayout llComperSettings;
    LinearLayout llRFBlasterMemParams;
    CheckBox chkRFBlasterTrimTrailingZeros;
    CheckBox chkRFBlasterKeylinkBeep;
    CheckBox chkRFBlasterTrimLeadingZeros;
    CheckBox chkRFBlasterShowPCWord;
    CheckBox chkRFBlasterRevBytes;
    CheckBox chkRFBlasterLength;
    CheckBox chkRFBlasterDeviceBeep;
    CheckBox chkRFBlasterContinuousMode;
    SeekBar seekbarRFBlasterPower;
    Spinner spRFBlasterPrefix;
    Spinner spRFBlasterPostfix;
    Spinner spRFBlasterParsingMethod;
    Spinner spRFBlasterMemBank;
    Spinner spComperUnits;
    EditText etRFBlasterWordLength;
    Spinner spExtDevice;
    TextView tvExtLastTag;
    TextView tvLastTemp;
    TextView tvLastComperDevice;
    TextView tvComperEvents;
    Button btnConnNewRFBlaster;
    Button btnConnLastRFBlaster;
    Button btnClearRFBlasterTags;
    Button btnComperBLEScan;
    Button btnComperTestConnect;
    Button btnComperClear;
    TextView tvStatus;
    /**
     * Row view currently highlighted in the BLE list; onItemClick paints it back to white before
     * highlighting the next one.
     */
    View selectedItem;
    /**
     * Set only in onItemClick. ConnectComperBleDevice dereferences it, which is safe because the
     * test-connect button starts disabled, is disabled again by the scan button, and is enabled
     * only in onItemClick together with this assignment.
     */
    private BluetoothDevice ComperDevice;
    ListView lvComperBLEDevices;
    private boolean m_RFBlasterKeyAction;
    /**
     * The shared reader returned by ATRfidManager.getInstance(). It stays null until
     * initATRfidReader or a disconnect click fetches it, so most uses check for null first.
     */
    private ATRfidReader m_RfBlaster = null;
    private int m_iRFBlasterDeviceAddress;
    /**
     * Loaded from LASTRFBLASTERCONNECTED in initATRfidReader and replaced with the reader's own
     * address in onStateChanged once connected.
     */
    private String m_sRFBlasterDeviceAddress;
    private boolean m_bRFBlasterContinuousMode;
    private int m_iRFBlasterBatteryInterval;
    private int m_RfBlasterOperationTime;
    private MaskType m_RfBlasterMaskType;

    /**
     * Tags received through the rf_blaster_tag_found broadcast, newest first and without
     * duplicates. The same list instance backs RFBlasterListAdapter, so it is changed in place and
     * then followed by notifyDataSetChanged.
     */
    private List<String> RFBlasterListItems = new ArrayList<>();
    private ArrayAdapter<String> RFBlasterListAdapter;
    private ListView RFBlasterScanList;
    /**
     * In-memory copy of the EXTERNALDEVICESSTRING preference. It is created and filled by
     * GetDevicesList in onCreateView before any Add/Remove call rewrites the preference from it.
     */
    private List<String> DevicesList;
    private BLEListAdapter BleDeviceListAdapter;
    /**
     * 10 * 1000 = 10000, passed to BleScanner.startScanning as the scan limit in startBLEScanning.
     */
    private static final long SCAN_TIMEOUT = 10 * 1000L; // Scan time;
    private boolean bBleScanning = false;
    /**
     * Built in onCreateView on the application context; isScanning() on it decides whether the
     * scan button starts or stops a scan.
     */
    private BleScanner blescanner;

    /**
     * Hands request codes 1 to 3 to ATRfidManager and ignores all others. Code 2 is the one
     * ConnectRFBlaster uses when it opens DeviceListActivity, so the device picked there reaches
     * the library through this path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                ATRfidManager.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Inflates the layout, wires every widget to this fragment, then picks the visible panel and
     * restores the saved settings. Listeners are attached before the saved values are applied, so
     * any widget whose state changes during the restore fires its handler, which writes the same
     * value back and may send a parameter_changed broadcast.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View root = inflater.inflate(R.layout.fragment_external_devices, container, false);
        // DevicesList has to exist before GetDevicesList, because GetDevicesList appends to it
        // rather than creating it.
        DevicesList = new ArrayList<String>();
        GetDevicesList();

        spExtDevice = (Spinner) root.findViewById(R.id.spinner_external_device);
        spExtDevice.setOnItemSelectedListener(this);
        tvExtLastTag = (TextView)root.findViewById(R.id.tv_ext_last_tag);

        btnConnNewRFBlaster = (Button) root.findViewById(R.id.btn_open_close_rfBlaster);
        btnConnNewRFBlaster.setOnClickListener(this);
        btnConnLastRFBlaster = (Button) root.findViewById(R.id.btn_open_last_rfblaster);
        btnConnLastRFBlaster.setOnClickListener(this);
        btnClearRFBlasterTags = (Button) root.findViewById(R.id.btn_clear_rfblaster_tags);
        btnClearRFBlasterTags.setOnClickListener(this);

        llRFBlasterSettings = (LinearLayout) root.findViewById(R.id.ll_rfblaster_settings);
        spRFBlasterMemBank = (Spinner) root.findViewById(R.id.rfBlaster_mode);
        spRFBlasterMemBank.setOnItemSelectedListener(this);
        llRFBlasterMemParams = (LinearLayout) root.findViewById((R.id.mem_params));
        etRFBlasterWordLength = (EditText) root.findViewById(R.id.et_rfblaster_word_length);
        // textWatcher is a field initialised at construction, so it already exists when
        // onCreateView attaches it here.
        etRFBlasterWordLength.addTextChangedListener(textWatcher);
        seekbarRFBlasterPower = (SeekBar) root.findViewById(R.id.seekbar_rfblaster_powerGain);
        seekbarRFBlasterPower.setOnSeekBarChangeListener(this);
        spRFBlasterPrefix = (Spinner) root.findViewById(R.id.rfBlaster_prefix_spinner);
        spRFBlasterPrefix.setOnItemSelectedListener(this);
        spRFBlasterPostfix = (Spinner) root.findViewById(R.id.rfBlaster_postfix_spinner);
        spRFBlasterPostfix.setOnItemSelectedListener(this);
        spRFBlasterParsingMethod = (Spinner) root.findViewById(R.id.rfBlaster_parsing_method_spinner);
        spRFBlasterParsingMethod.setOnItemSelectedListener(this);
        chkRFBlasterShowPCWord = (CheckBox) root.findViewById(R.id.chkRFBlasterShowPCWord);
        chkRFBlasterShowPCWord.setOnCheckedChangeListener(this);
        chkRFBlasterTrimLeadingZeros = (CheckBox) root.findViewById(R.id.chkRFBlasterTrimLeadingZeros);
        chkRFBlasterTrimLeadingZeros.setOnCheckedChangeListener(this);
        chkRFBlasterTrimTrailingZeros = (CheckBox) root.findViewById(R.id.chkRFBlasterTrimTrailingZeros);
        chkRFBlasterTrimTrailingZeros.setOnCheckedChangeListener(this);
        chkRFBlasterLength = (CheckBox) root.findViewById(R.id.chkRFBlasterLength);
        chkRFBlasterLength.setOnCheckedChangeListener(this);
        chkRFBlasterRevBytes = (CheckBox) root.findViewById(R.id.chkRFBlasterReverseBytes);
        chkRFBlasterRevBytes.setOnCheckedChangeListener(this);
        chkRFBlasterKeylinkBeep = (CheckBox) root.findViewById(R.id.chkRFBlasterKeylinkBeep);
        chkRFBlasterKeylinkBeep.setOnCheckedChangeListener(this);
        chkRFBlasterDeviceBeep = (CheckBox) root.findViewById(R.id.chkRFBlasterBeep);
        chkRFBlasterDeviceBeep.setOnCheckedChangeListener(this);
        chkRFBlasterContinuousMode = (CheckBox) root.findViewById(R.id.chkRFBlasterContinuousMode);
        chkRFBlasterContinuousMode.setOnCheckedChangeListener(this);
        RFBlasterScanList = (ListView) root.findViewById(R.id.rfBlaster_tag_list);
        // The adapter wraps RFBlasterListItems itself, not a copy, which is why the receiver and
        // the clear button change that list and then only call notifyDataSetChanged.
        RFBlasterListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, RFBlasterListItems);
        RFBlasterScanList.setAdapter(RFBlasterListAdapter);

        blescanner = new BleScanner(getActivity().getApplicationContext());
        llComperSettings = (LinearLayout) root.findViewById(R.id.ll_comper_thermometer);
        btnComperBLEScan = (Button) root.findViewById(R.id.btn_comper_scan);
        btnComperBLEScan.setOnClickListener(this);
        btnComperTestConnect = (Button) root.findViewById(R.id.btn_comper_test_connect);
        btnComperTestConnect.setOnClickListener(this);
        // Stays disabled until a row is clicked in the BLE list, because ConnectComperBleDevice
        // needs ComperDevice.
        btnComperTestConnect.setEnabled(false);
        BleDeviceListAdapter = new BLEListAdapter();
        lvComperBLEDevices = (ListView) root.findViewById(R.id.lv_comper_ble_devices);
        lvComperBLEDevices.setAdapter(BleDeviceListAdapter);
        lvComperBLEDevices.setOnItemClickListener(this);

        tvLastTemp = (TextView) root.findViewById(R.id.tv_comper_test_temp);
        tvLastComperDevice = (TextView) root.findViewById(R.id.tv_selected_comper_device);
        tvComperEvents = (TextView) root.findViewById(R.id.tv_comper_events);
        spComperUnits = (Spinner) root.findViewById(R.id.spinner_temp_units);
        spComperUnits.setOnItemSelectedListener(this);
        btnComperClear = (Button) root.findViewById(R.id.btn_comper_clear);
        btnComperClear.setOnClickListener(this);

        // Positions 2 and 1 must stay in step with the spinner's entries, which onItemSelected
        // matches by the texts "Comper Thermometer" and "RF Blaster". If both services are flagged
        // as running, the thermometer panel wins.
        if (Global.g_comperServiceRunning) {
            spExtDevice.setSelection(2);
        }
        else if (Global.g_rfBlasterServiceRunning)
            spExtDevice.setSelection(1);
        else
            spExtDevice.setSelection(0);

        // Restores the saved options into the widgets after all listeners are set; see the note on
        // onCreateView about the handlers this can fire.
        RFBlasterGetPrefs();
        ComperGetprefs();

        return root;
    }

    /**
     * Re-attaches to a running RF blaster service each time the screen returns and registers the
     * broadcast receiver. Values are read from the hardware only when the reader reports
     * Connected. When the service flag is off, the RF blaster controls are disabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Global.g_rfBlasterServiceRunning) {
            initATRfidReader();
            spExtDevice.setSelection(1);
            // RFBlasterReadValues accepts any state other than Disconnected, but this check limits
            // the sync and the enabling of the controls to a fully connected reader.
            if ((m_RfBlaster != null) && (m_RfBlaster.getState() == ConnectionState.Connected)) {
                RFBlasterReadValues();
                RFBlasterGetPrefs();
                RFBlasterEnableViews(true);
            }
        }
        else
            RFBlasterEnableViews(false);
        // Only the Comper preferences are reloaded here; the BLE device list and the event log
        // keep whatever the current view already holds.
        if (Global.g_comperServiceRunning) {
            ComperGetprefs();
        }
        // A new receiver is needed after each pause because onPause clears the field after
        // unregistering it.
        if (extDevicesRecvr == null) {
            extDevicesRecvr = new cExtDevicesRecvr();
        }
        // These actions arrive through the Activity's registerReceiver, not through
        // LocalBroadcastManager, so a sender must use a regular context broadcast; an intent sent
        // with LocalBroadcastManager will not reach this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.rfblaster_disconnected");
        filter.addAction("com.melbevio.keylink.action.rf_blaster_tag_found");
        filter.addAction("com.melbevio.keylink.action.comper_connected");
        filter.addAction("com.melbevio.keylink.action.comper_disconnected");
        filter.addAction("com.melbevio.keylink.action.health_device_data");
        filter.addAction("com.melbevio.keylink.action.comper_error");
        getActivity().registerReceiver(extDevicesRecvr, filter);
    }

    /**
     * Unregisters while the field is non-null and then clears it, so a second onPause cannot
     * unregister twice and onResume always registers a fresh receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (extDevicesRecvr != null) {
            getActivity().unregisterReceiver(extDevicesRecvr);
            extDevicesRecvr = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * One handler for all five spinners, chosen by view id. Each case saves its choice; the RF
     * blaster cases also set ParamName, so only they trigger a parameter_changed broadcast, while
     * the device and unit spinners leave it empty and send nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String ParamName = "";
        switch (adapterView.getId()) {
            case R.id.spinner_external_device:
                // Saved under "ExtDevice" with a capital E; onClick writes "extDevice", and since
                // preference keys are case-sensitive these are two separate entries.
                prefs.edit().putInt("ExtDevice", adapterView.getSelectedItemPosition()).apply();
                // Panels are chosen by display text. An entry that matches neither string, such as
                // position 0, leaves both panels as they were.
                if ((spExtDevice.getSelectedItem().toString().equals("RF Blaster"))) {
                    llComperSettings.setVisibility(View.GONE);
                    llRFBlasterSettings.setVisibility(View.VISIBLE);
                } else if (spExtDevice.getSelectedItem().toString().equals("Comper Thermometer")) {
                    llRFBlasterSettings.setVisibility(View.GONE);
                    llComperSettings.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rfBlaster_parsing_method_spinner:
                // The text is saved for readers of the setting and the position for
                // RFBlasterGetPrefs, which restores the spinner by index.
                prefs.edit().putString(RFBLASTERPARSINGMETHOD, adapterView.getSelectedItem().toString()).apply();
                prefs.edit().putInt(RFBLASTERPARSINGMETHODPOSITION, adapterView.getSelectedItemPosition()).apply();
                ParamName = RFBLASTERPARSINGMETHOD;
                break;
            case R.id.rfBlaster_mode:
                // "EPC" hides the memory parameters (the word length field), while "TID",
                // "EPC+TID" and "USER" show them. Any other label leaves the visibility as it was.
                if (spRFBlasterMemBank.getSelectedItem().toString().equals("EPC"))
                    llRFBlasterMemParams.setVisibility(View.GONE);
                else if (spRFBlasterMemBank.getSelectedItem().toString().equals("TID"))
                    llRFBlasterMemParams.setVisibility(View.VISIBLE);
                else if (spRFBlasterMemBank.getSelectedItem().toString().equals("EPC+TID"))
                    llRFBlasterMemParams.setVisibility(View.VISIBLE);
                else if (spRFBlasterMemBank.getSelectedItem().toString().equals("USER"))
                    llRFBlasterMemParams.setVisibility(View.VISIBLE);
                prefs.edit().putString(RFBLASTERMEMBANK, adapterView.getSelectedItem().toString()).apply();
                prefs.edit().putInt(RFBLASTERMEMBANKPOSITION, adapterView.getSelectedItemPosition()).apply();
                ParamName = RFBLASTERMEMBANK;
                break;
            case R.id.rfBlaster_prefix_spinner:
                // Maps the label to the text actually stored, for example "CrLf" becomes "\r\n"
                // and "Tab" becomes "\t". A label outside this switch keeps the empty default, the
                // same as "None".
                String Prefix = "";
                int iSelected = adapterView.getSelectedItemPosition();
                switch(adapterView.getSelectedItem().toString()) {
                    case "None":
                        Prefix = "";
                        break;
                    case "0x":
                        Prefix = "0x";
                        break;
                    case "Lf":
                        Prefix = "\n";
                        break;
                    case "Cr":
                        Prefix = "\r";
                        break;
                    case "CrLf":
                        Prefix = "\r\n";
                        break;
                    case "Tab":
                        Prefix = "\t";
                        break;
                }
                // The literal key equals RFBLASTERPREFIX's value, so readers of that constant see
                // this string. The index goes under "iRFBlasterPrefix" so RFBlasterGetPrefs can
                // reselect the spinner.
                prefs.edit().putString("rfblaster_prefix", Prefix).apply();
                prefs.edit().putInt("iRFBlasterPrefix", adapterView.getSelectedItemPosition()).apply();
                ParamName = RFBLASTERPREFIX;
                break;
            case R.id.rfBlaster_postfix_spinner:
                String Postfix = "";
                switch(adapterView.getSelectedItem().toString()) {
                    case "None":
                        Postfix = "";
                        break;
                    case "0x":
                        Postfix = "0x";
                        break;
                    case "Lf":
                        Postfix = "\n";
                        break;
                    case "Cr":
                        Postfix = "\r";
                        break;
                    case "CrLf":
                        Postfix = "\r\n";
                        break;
                    case "Tab":
                        Postfix = "\t";
                        break;
                }
                // Same scheme as the prefix: the mapped text under the RFBLASTERPOSTFIX value and
                // the position under "iRFBlasterPostfix".
                prefs.edit().putString("rfblaster_postfix", Postfix).apply();
                prefs.edit().putInt("iRFBlasterPostfix", adapterView.getSelectedItemPosition()).apply();
                ParamName = RFBLASTERPOSTFIX;
                break;
            // The units choice is only saved; ParamName stays empty, so no parameter_changed
            // broadcast follows.
            case R.id.spinner_temp_units:
                prefs.edit().putString(COMPERUNITS, adapterView.getSelectedItem().toString()).apply();
                prefs.edit().putInt(COMPERUNITID, adapterView.getSelectedItemPosition()).apply();
        }
        // Runs for every spinner; AlertParameterChanged drops the call when ParamName is still
        // empty.
        AlertParameterChanged(ParamName);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Picking a row stops any running scan so the list no longer grows under the selection, moves
     * the highlight from the old row view to the clicked one, and takes the device at that same
     * position from the adapter. That position indexes BLEListAdapter's device list directly.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (blescanner.isScanning()) {
            blescanner.stopScanning();
        }
        // clear last item
        if (selectedItem != null)
            selectedItem.setBackgroundColor(getResources().getColor(R.color.white));

        // The clicked View is remembered so the next click can reset its background.
        selectedItem = view;
        selectedItem.setBackgroundColor(getResources().getColor(R.color.selected));
        btnComperTestConnect.setEnabled(true);
        ComperDevice = BleDeviceListAdapter.getDevice(i);
    }

    /**
     * Dispatches button clicks by view id: the two connect buttons, clearing the tag list,
     * starting or stopping a BLE scan, clearing the saved thermometer, and test-connecting the
     * selected thermometer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_open_close_rfBlaster:
                // While the RF blaster service flag is off this button connects, and while it is
                // on it disconnects; its label is switched between these two roles by
                // onStateChanged and the receiver.
                if (!Global.g_rfBlasterServiceRunning) {
                    // true means the device picker is always shown rather than first trying the
                    // most recent device.
                    boolean bShowList = true;
                    // On API 23+ without coarse location permission, only the permission request
                    // is made and no connection is attempted; the user has to tap again after
                    // granting. Below API 23 the connection goes ahead directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            blescanner.setbPermissionsGranted(false);
                            Global.g_bReturnFromActivity = true;
                            blescanner.requestLocationPermission(getActivity());
                        } else {
                            Log.i(TAG, "Location permission has already been granted. Starting scanning.");
                            blescanner.setbPermissionsGranted(true);
                            // Saved under "extDevice" in lower case, separate from the "ExtDevice"
                            // key that onItemSelected writes.
                            prefs.edit().putInt("extDevice", spExtDevice.getSelectedItemPosition()).apply();
                            // The connection starts only while the spinner shows "RF Blaster"; on
                            // the other panels the click does nothing beyond the permission
                            // bookkeeping.
                            if (spExtDevice.getSelectedItem().toString().equals("RF Blaster")) {
                                ConnectRFBlaster(bShowList);
                            }
                        }
                    } else if (spExtDevice.getSelectedItem().toString().equals("RF Blaster")) {
                        ConnectRFBlaster(bShowList);
                    }
                } else {
                    // The button texts are reset right away, before the reader confirms the
                    // disconnect.
                    btnConnNewRFBlaster.setText("Connect Devices");
                    btnConnLastRFBlaster.setVisibility(View.VISIBLE);
                    // If the fragment was recreated while the service kept running, m_RfBlaster
                    // can still be null here, so the shared instance is fetched before
                    // disconnecting.
                    if (Global.g_rfBlasterServiceRunning) {
                        if (m_RfBlaster == null)
                            m_RfBlaster = ATRfidManager.getInstance();
                        DisconnectRFBlaster();
                    }
                }
                break;
            // Same flow as the button above, but with bShowList false: ConnectRFBlaster first
            // tries connectMostRecentDevice and opens the picker only when that call returns
            // false.
            case R.id.btn_open_last_rfblaster:
                if (!Global.g_rfBlasterServiceRunning) {
                    boolean bShowList = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            blescanner.setbPermissionsGranted(false);
                            Global.g_bReturnFromActivity = true;
                            blescanner.requestLocationPermission(getActivity());
                        } else {
                            Log.i(TAG, "Location permission has already been granted. Starting scanning.");
                            blescanner.setbPermissionsGranted(true);
                            prefs.edit().putInt("extDevice", spExtDevice.getSelectedItemPosition()).apply();
                            if (spExtDevice.getSelectedItem().toString().equals("RF Blaster")) {
                                ConnectRFBlaster(bShowList);
                            }
                        }
                    } else if (spExtDevice.getSelectedItem().toString().equals("RF Blaster")) {
                        ConnectRFBlaster(bShowList);
                    }
                } else {
                    btnConnNewRFBlaster.setText("Connect Devices");
                    btnConnLastRFBlaster.setVisibility(View.VISIBLE);
                    if (Global.g_rfBlasterServiceRunning) {
                        if (m_RfBlaster == null)
                            m_RfBlaster = ATRfidManager.getInstance();
                        DisconnectRFBlaster();
                    }
                }
                break;
            // Empties the shared backing list and refreshes the view; tags are added again only as
            // new broadcasts arrive.
            case R.id.btn_clear_rfblaster_tags:
                RFBlasterListItems.clear();
                RFBlasterListAdapter.notifyDataSetChanged();
                break;
            // Toggles scanning. Without permission on API 23+ the flag is set to false before
            // startBLEScanning runs, so that call only logs and returns; below API 23 the flag is
            // set to true and scanning starts at once.
            case R.id.btn_comper_scan:
                if (!blescanner.isScanning()) {
                    Log.d(TAG, "Not currently scanning");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            blescanner.setbPermissionsGranted(false);
                            Global.g_bReturnFromActivity = true;
                            blescanner.requestLocationPermission(getActivity());
                        } else {
                            Log.i(TAG, "Location permission has already been granted. Starting scanning.");
                            blescanner.setbPermissionsGranted(true);
                        }
                    } else {
                        blescanner.setbPermissionsGranted(true);
                    }
                    startBLEScanning();
                } else {
                    Log.d(TAG, "Already scanning");
                    blescanner.stopScanning();
                }
                // Disabled in both directions: a fresh scan clears the list, and a stopped scan
                // leaves no row freshly picked, so a new click is needed before connecting.
                btnComperTestConnect.setEnabled(false);
                break;
            case R.id.btn_comper_clear:
                ClearComperDevice();
                break;
            case R.id.btn_comper_test_connect:
                ConnectComperBleDevice();
                break;
        }
    }

    /**
     * Sends a local broadcast whose "Parameter" extra is the preference key that just changed; an
     * empty key sends nothing. For example, ticking the reverse-bytes box sends
     * "rfblaster_rev_bytes".
     */
    private void AlertParameterChanged(String Parameter) {
        if (!Parameter.equals("")) {
            Intent intent = new Intent("com.melbevio.keylink.action.parameter_changed");
            intent.putExtra("Parameter", Parameter);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Left empty so that dragging does not send a gain to the reader at every step; the gain is
     * applied once, on release, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Call a function to adjust the device gain
        switch (seekBar.getId()) {
            case R.id.seekbar_rfblaster_powerGain:
                // Progress is offset by 5 to give the level, and setRFBlasterPowerGain multiplies
                // by 10: progress 10 gives level 15 and gain 150. RFBlasterReadValues reverses
                // this, mapping 150 to 150/10 - 5 = 10.
                setRFBlasterPowerGain(seekBar.getProgress() + 5);
                break;
        }
    }

    /**
     * Saves the word length as text after every edit and broadcasts RFBLASTERWORDLENGTH each time.
     * EditText.setText also runs this watcher, so the restore in RFBlasterGetPrefs rewrites the
     * value and sends a broadcast too.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            // An empty field is stored as "0", so readers never get an empty string; the field
            // itself stays blank.
            if (s.length() == 0) {
                s = "0";
            }
            prefs.edit().putString(RFBLASTERWORDLENGTH, s).apply();
            AlertParameterChanged(RFBLASTERWORDLENGTH);
        }
    };

    /**
     * One handler for all eight checkboxes, chosen by view id. Most cases save the flag and set
     * ParamName for the broadcast. The device beep case sends no broadcast, and continuous mode is
     * broadcast only when the reader accepts the change. Both of these also push the new value to
     * the reader whenever it is not Disconnected.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        String ParamName = "";
        switch(compoundButton.getId()) {
            case R.id.chkRFBlasterBeep:
                // The preference is written even when no reader is available, so the choice still
                // applies after a later connection.
                prefs.edit().putBoolean(RFBLASTERBEEP, b).apply();
                if (m_RfBlaster != null) {
                    if (m_RfBlaster.getState() != ConnectionState.Disconnected) {
                        // Set the beeper on/off
                        if (chkRFBlasterDeviceBeep.isChecked()) {
                            // "On" is sent as BuzzerState.Low. On failure the checkbox keeps its
                            // new state and only a toast reports it.
                            BuzzerState bStateOn = BuzzerState.Low;
                            try {
                                m_RfBlaster.setBuzzer(bStateOn);
                            } catch (ATRfidReaderException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Could not set Beep!", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            BuzzerState bStateOff = BuzzerState.Off;
                            try {
                                m_RfBlaster.setBuzzer(bStateOff);
                            } catch (ATRfidReaderException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Could not set Beep!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case R.id.chkRFBlasterTrimLeadingZeros:
                prefs.edit().putBoolean(RFBLASTERTRIMLEADINGZEROS, b).apply();
                ParamName = RFBLASTERTRIMLEADINGZEROS;
                break;
            case R.id.chkRFBlasterTrimTrailingZeros:
                prefs.edit().putBoolean(RFBLASTERTRIMTRAILINGZEROS, b).apply();
                ParamName = RFBLASTERTRIMTRAILINGZEROS;
                break;
            case R.id.chkRFBlasterKeylinkBeep:
                prefs.edit().putBoolean(RFBLASTERKEYLINKBEEP, b).apply();
                ParamName = RFBLASTERKEYLINKBEEP;
                break;
            case R.id.chkRFBlasterContinuousMode:
                // Saved before the device call, so the preference holds the new value even if the
                // reader then rejects it.
                prefs.edit().putBoolean(RFBLASTERCONTINUOUSMODE, b).apply();
                if (m_RfBlaster != null) {
                    if (m_RfBlaster.getState() != ConnectionState.Disconnected) {
                        // Set continuous mode on/off
                        try {
                            // ParamName is set only after setContinuousMode succeeds, so a failed
                            // call saves the preference but sends no broadcast.
                            m_RfBlaster.setContinuousMode(chkRFBlasterContinuousMode.isChecked());
                            ParamName = RFBLASTERCONTINUOUSMODE;
                        } catch (ATRfidReaderException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Could not set Continuous Mode", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.chkRFBlasterLength:
                prefs.edit().putBoolean(RFBLASTERLENGTHBYTE, b).apply();
                ParamName = RFBLASTERLENGTHBYTE;
                break;
            case R.id.chkRFBlasterReverseBytes:
                prefs.edit().putBoolean(RFBLASTERREVERSEBYTES, b).apply();
                ParamName = RFBLASTERREVERSEBYTES;
                break;
            case R.id.chkRFBlasterShowPCWord:
                prefs.edit().putBoolean(RFBLASTERSHOWPCWORD, b).apply();
                ParamName = RFBLASTERSHOWPCWORD;
                break;
        }
        AlertParameterChanged(ParamName);
    }

    /**
     * Prepares the shared reader: it supplies a context if the library has none, checks Bluetooth
     * support, loads the last address, asks for Bluetooth to be enabled and fetches the instance.
     * It then either saves the address when already connected or presets it for the next
     * connection. The fragment becomes the event listener only when the service flag is off;
     * otherwise the current listener is left in place, and connection changes reach the screen
     * through the receiver's broadcasts instead.
     */
    private void initATRfidReader() {

        if (ATRfidManager.getContext() == null)
            ATRfidManager.setContext(getContext());

        // check bluetooth support status
        if (!ATRfidManager.isBluetoothSupported()) {

            // show error for bluetooth support and exit
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Without Bluetooth support a dialog is shown and the method returns before
            // m_RfBlaster is assigned, so the field keeps its previous value, possibly null.
            builder.setTitle(R.string.system_error);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.bluetooth_not_supported_message);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // do nothing
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // do nothing
                }
            });
            builder.show();
            return;
        }

        // An empty string stands for no previously connected reader and skips setAddress below.
        m_sRFBlasterDeviceAddress = prefs.getString(LASTRFBLASTERCONNECTED, "");
        // request enable bluetooth
        ATRfidManager.checkEnableBluetooth(getContext());

        // get the ATRfidReader instance
        m_RfBlaster = ATRfidManager.getInstance();

        // When already connected, the value saved back is m_sRFBlasterDeviceAddress as just read
        // from the same key.
        if (m_RfBlaster.getState() == ConnectionState.Connected) {
            // update connected device address
            prefs.edit().putString(LASTRFBLASTERCONNECTED, m_sRFBlasterDeviceAddress).apply();
        }
        // set selected device address
        else if (!m_sRFBlasterDeviceAddress.equals("")) {
            m_RfBlaster.setAddress(m_sRFBlasterDeviceAddress);
        }

        // add listener for application events
        if (!Global.g_rfBlasterServiceRunning)
        m_RfBlaster.setEventListener(this);

        Log.d(TAG, "initATRfidReader: initiated");
    }

    /**
     * Connects the reader in one of two ways. With bShowDeviceList true it always opens
     * DeviceListActivity with request code 2, which onActivityResult passes to ATRfidManager.
     * Otherwise it first tries connectMostRecentDevice and falls back to the same picker when that
     * returns false. The outcome is reported later through onStateChanged, not by this method.
     */
    private void ConnectRFBlaster(boolean bShowDeviceList) {
        initATRfidReader();

        if (bShowDeviceList) {
            Global.g_bReturnFromActivity = true;
            Intent intentDeviceSelect = new Intent(getContext(), DeviceListActivity.class);
            intentDeviceSelect.putExtra("device_id", 0);
            startActivityForResult(intentDeviceSelect, 2);
        }
        else {
            if (!ATRfidManager.connectMostRecentDevice()) {
                Global.g_bReturnFromActivity = true;
                Intent intentDeviceSelect = new Intent(getContext(), DeviceListActivity.class);
                intentDeviceSelect.putExtra("device_id", 0);
                startActivityForResult(intentDeviceSelect, 2);
                return;
            }
        }
    }

    /**
     * Acts only on a Connected reader; in any other state, including Connecting, nothing is sent.
     * The screen is reset later by onStateChanged or by the rfblaster_disconnected broadcast.
     */
    private void DisconnectRFBlaster() {
        if (m_RfBlaster != null) {
            if (m_RfBlaster.getState() == ConnectionState.Connected) {
                m_RfBlaster.disconnectDevice();
                Log.d(TAG, "DisconnectRFBlaster: ");
            }
        }
    }

    /**
     * Copies the buzzer, continuous-mode and gain values from a reader that is not Disconnected
     * into the widgets. All three reads come before any widget update, so one failure leaves every
     * widget unchanged. A setChecked that flips a box fires onCheckedChanged, which saves the
     * value and sends the same setting back to the reader.
     */
    private void RFBlasterReadValues() {
        if (m_RfBlaster != null) {
            if (m_RfBlaster.getState() != ConnectionState.Disconnected) {
                // Get the beep, continuous mode and power gain from the device
                try {
                    BuzzerState bBuzzer = m_RfBlaster.getBuzzer();
                    boolean bContinuousMode = m_RfBlaster.getContinuousMode();
                    int iPowerGain = m_RfBlaster.getPowerGain();

                    // Any buzzer state other than Off counts as beep on, matching
                    // onCheckedChanged, which sends Low for on.
                    if (bBuzzer != BuzzerState.Off)
                        chkRFBlasterDeviceBeep.setChecked(true);
                    else
                        chkRFBlasterDeviceBeep.setChecked(false);
                    chkRFBlasterContinuousMode.setChecked(bContinuousMode);
                    // setProgress with an animate flag exists only from API 24 (N). The integer
                    // division drops a gain's last digit: 155 becomes 15 - 5 = 10.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        seekbarRFBlasterPower.setProgress((iPowerGain/10) - 5, true);
                    else
                        seekbarRFBlasterPower.setProgress((iPowerGain/10) - 5);
                } catch (ATRfidReaderException e) {
                    e.printStackTrace();
                    Log.e(TAG, "RFBlasterReadValues: ", e);
                }
            }
        }
    }

    /**
     * Applies the saved RF blaster options to the widgets, using false, position 0 and a word
     * length of "2" when nothing is stored. The spinners are restored by their saved positions,
     * not their saved texts. Because the listeners are already attached, changed widgets fire
     * their handlers and can send broadcasts.
     */
    private void RFBlasterGetPrefs() {
        Log.d(TAG, "RFBlasterGetPrefs");
        chkRFBlasterTrimTrailingZeros.setChecked(prefs.getBoolean(RFBLASTERTRIMTRAILINGZEROS, false));
        chkRFBlasterTrimLeadingZeros.setChecked(prefs.getBoolean(RFBLASTERTRIMLEADINGZEROS, false));
        chkRFBlasterKeylinkBeep.setChecked(prefs.getBoolean(RFBLASTERKEYLINKBEEP, false));
        chkRFBlasterRevBytes.setChecked(prefs.getBoolean(RFBLASTERREVERSEBYTES, false));
        chkRFBlasterLength.setChecked(prefs.getBoolean(RFBLASTERLENGTHBYTE, false));
        chkRFBlasterShowPCWord.setChecked(prefs.getBoolean(RFBLASTERSHOWPCWORD, false));
        spRFBlasterPostfix.setSelection(prefs.getInt("iRFBlasterPostfix", 0));
        spRFBlasterPrefix.setSelection(prefs.getInt("iRFBlasterPrefix", 0));
        spRFBlasterParsingMethod.setSelection(prefs.getInt(RFBLASTERPARSINGMETHODPOSITION, 0));
        spRFBlasterMemBank.setSelection(prefs.getInt(RFBLASTERMEMBANKPOSITION, 0));
        etRFBlasterWordLength.setText(prefs.getString(RFBLASTERWORDLENGTH, "2"));
    }

    /**
     * Enables or disables every RF blaster option widget together. The connect buttons and the tag
     * list are not affected, so tags stay visible and clearable while the reader is disconnected.
     */
    private void RFBlasterEnableViews(boolean bEnable) {
        Log.d(TAG, "RFBlasterEnableViews: " + bEnable);
        if (bEnable) {
            chkRFBlasterTrimTrailingZeros.setEnabled(true);
            chkRFBlasterTrimLeadingZeros.setEnabled(true);
            chkRFBlasterKeylinkBeep.setEnabled(true);
            chkRFBlasterRevBytes.setEnabled(true);
            chkRFBlasterLength.setEnabled(true);
            chkRFBlasterShowPCWord.setEnabled(true);

            chkRFBlasterDeviceBeep.setEnabled(true);
            chkRFBlasterContinuousMode.setEnabled(true);
            seekbarRFBlasterPower.setEnabled(true);

            spRFBlasterPostfix.setEnabled(true);
            spRFBlasterPrefix.setEnabled(true);
            spRFBlasterParsingMethod.setEnabled(true);
            spRFBlasterMemBank.setEnabled(true);
            etRFBlasterWordLength.setEnabled(true);
        }
        else {
            chkRFBlasterTrimTrailingZeros.setEnabled(false);
            chkRFBlasterTrimLeadingZeros.setEnabled(false);
            chkRFBlasterKeylinkBeep.setEnabled(false);
            chkRFBlasterRevBytes.setEnabled(false);
            chkRFBlasterLength.setEnabled(false);
            chkRFBlasterShowPCWord.setEnabled(false);

            chkRFBlasterDeviceBeep.setEnabled(false);
            chkRFBlasterContinuousMode.setEnabled(false);
            seekbarRFBlasterPower.setEnabled(false);

            spRFBlasterPostfix.setEnabled(false);
            spRFBlasterPrefix.setEnabled(false);
            spRFBlasterParsingMethod.setEnabled(false);
            spRFBlasterMemBank.setEnabled(false);
            etRFBlasterWordLength.setEnabled(false);
        }
    }

    /**
     * Converts a level to the reader's gain by multiplying by 10, for example level 20 gives 200.
     * It dereferences m_RfBlaster without a null check, so callers must ensure the reader was
     * obtained first. On failure it shows a toast and re-reads the device values, so the seek bar
     * returns to the gain the reader actually holds.
     */
    private void setRFBlasterPowerGain(int nLevel) {
        int nPowerGain = nLevel*10;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // Only API 24+ moves the seek bar here; on older versions it keeps the position
                // the user released it at.
                seekbarRFBlasterPower.setProgress(nLevel - 5, true);
        }
        try {
            m_RfBlaster.setPowerGain(nPowerGain);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, "ERROR. setPowerGain(%d) - Failed to set power gain", nPowerGain);
            Toast.makeText(getActivity(), "Could not set Power Gain", Toast.LENGTH_LONG).show();
            RFBlasterReadValues();
            return;
        }
        ATLog.i(TAG, "INFO. setPowerGain(%d)", nLevel);
        return;
    }

    /**
     * Handles connection changes reported by the reader. Connecting only relabels the button.
     * Connected saves the reader's address, switches the buttons to disconnect mode, syncs the
     * widgets from the device and from preferences, starts RFBlasterService with extra_new_conn
     * set and adds "RFBlaster" to the start-up list. Disconnected relabels the button and disables
     * the options.
     */
    @Override
    public void onStateChanged(ATRfidReader atRfidReader, ConnectionState connectionState) {
        if (connectionState == ConnectionState.Connecting) {
            btnConnNewRFBlaster.setText("Connecting...");
            Log.d(TAG, "onStateChanged: RFBlaster Connecting");
        }
        else if (connectionState == ConnectionState.Connected)
        {
            // The service is started on the Activity context, captured before the toast and widget
            // updates that follow.
            Context context = getActivity();
            Toast.makeText(getContext(), "RFBLASTER Initiated", Toast.LENGTH_SHORT).show();
            m_sRFBlasterDeviceAddress = m_RfBlaster.getAddress();
            // save connected device address
            prefs.edit().putString(LASTRFBLASTERCONNECTED, m_sRFBlasterDeviceAddress).apply();
            btnConnNewRFBlaster.setText("Disconnect Device");
            btnConnLastRFBlaster.setVisibility(View.INVISIBLE);
            // Device values are read before the preferences are applied, so the reader-side
            // settings (beep, continuous mode, gain) come from the hardware, while formatting
            // options such as the prefix and trim flags come from preferences.
            RFBlasterReadValues();
            RFBlasterGetPrefs();
            RFBlasterEnableViews(true);
            Intent RFBlasterStart = new Intent(context, RFBlasterService.class);
            RFBlasterStart.putExtra("extra_new_conn", true);
            // From API 26 (O) a background start must use startForegroundService, which in turn
            // requires the service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(RFBlasterStart);
            } else {
                context.startService(RFBlasterStart);
            }
            AddStartUpExtService("RFBlaster");
            Log.d(TAG, "onStateChanged: RFBlaster Connected");
        }
        else if (connectionState == ConnectionState.Disconnected) {
            btnConnNewRFBlaster.setText("Connect Device");
            RFBlasterEnableViews(false);
            Log.d(TAG, "onStateChanged: RFBlaster Disconnected");
        }
    }

    /**
     * The remaining ATRfidEventListener callbacks are required by the interface and do nothing
     * here. Tag data reaches this screen through the rf_blaster_tag_found broadcast handled by
     * cExtDevicesRecvr.
     */
    @Override
    public void onCommandComplete(ATRfidReader atRfidReader, CommandType commandType) {

    }

    @Override
    public void onActionChanged(ATRfidReader atRfidReader, ActionState actionState) {

    }

    @Override
    public void onReadedTag(ATRfidReader atRfidReader, ActionState actionState, String s, float v, float v1) {

    }

    @Override
    public void onRemoteKeyStateChanged(ATRfidReader atRfidReader, RemoteKeyState remoteKeyState) {

    }

    @Override
    public void onDetactBarcode(ATRfidReader atRfidReader, BarcodeType barcodeType, String s, String s1) {

    }

    @Override
    public void onAccessResult(ATRfidReader atRfidReader, ResultCode resultCode, ActionState actionState, String s, String s1, float v, float v1) {

    }

    @Override
    public void onLoadTag(ATRfidReader atRfidReader, String s) {

    }

    @Override
    public void onDebugMessage(ATRfidReader atRfidReader, String s) {

    }

    //============================================================================================================
    //----------------Receiver for RF Blaster and Comper service broadcasts------------
    //------------------------------------------------------------------------------------------------------------
    class cExtDevicesRecvr extends BroadcastReceiver {
        public cExtDevicesRecvr() {}

        /**
         * Turns service broadcasts into screen updates. A reader disconnect restores both connect
         * buttons and disables the options. Thermometer connect, disconnect and error events are
         * added to the event log, temperature readings update the last-value label, and reader
         * tags are added to the top of the tag list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.melbevio.keylink.action.rfblaster_disconnected")) {
                    btnConnNewRFBlaster.setText("Connect Device");
                    btnConnLastRFBlaster.setVisibility(View.VISIBLE);
                    RFBlasterEnableViews(false);
                } else if (intent.getAction().equals("com.melbevio.keylink.action.comper_connected")) {
                    ReportComperEvents("Device Connected");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.comper_disconnected")) {
                    ReportComperEvents("Device Disconnected");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.health_device_data")) {
                    String sTemp = intent.getStringExtra("temperature");
                    String sUnits = intent.getStringExtra("units");
                    // Plain string joining is used, so a missing extra shows up as the text
                    // "null", for example "null°C" when no temperature is sent.
                    tvLastTemp.setText(sTemp + sUnits);
                    ReportComperEvents("On Notify Received - " + sTemp + sUnits);
                } else if (intent.getAction().equals("com.melbevio.keylink.action.comper_error")) {
                    ReportComperEvents("Error in communication");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.rf_blaster_tag_found")) {
                    // A tag already in the list is dropped and a new one goes to the top. Starting
                    // from [A, B], receiving B changes nothing and skips the refresh; receiving C
                    // gives [C, A, B] and refreshes. contains is a linear scan over the whole
                    // list.
                    String sTemp = intent.getStringExtra("data");
                    if (sTemp != null) {
                        int nSize = RFBlasterListItems.size();
                        if (!RFBlasterListItems.contains(sTemp))
                            RFBlasterListItems.add(0, sTemp);
                        if (RFBlasterListItems.size() > nSize) {
                            RFBlasterListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    //=====================================================================================
    //---------Bluetooth scan functions---------------------------------
    //=====================================================================================
    private void startBLEScanning() {
        // Each scan starts from an empty device list. Without the permission flag it only logs and
        // returns, so the button label stays unchanged because scanningStarted never fires. The
        // fragment passes itself as the consumer of the results.
        if (blescanner.isPermissionsGranted()) {
            BleDeviceListAdapter.clear();
            BleDeviceListAdapter.notifyDataSetChanged();
            blescanner.startScanning(this, SCAN_TIMEOUT);
        } else {
            Log.i(TAG, "Permission to perform Bluetooth scanning was not yet granted");
        }
    }

    @Override
    public void candidateBleDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        // Called for each scan result; addDevice drops repeat sightings, but the list view is
        // refreshed every time.
        BleDeviceListAdapter.addDevice(device, rssi);
        BleDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void scanningStarted() {
        setBLEScanState(true);
    }

    @Override
    public void scanningStopped() {
        setBLEScanState(false);
    }

    /**
     * Switches the scan button label between start and stop and adds a start or stop marker to the
     * event log. It is driven only by the scanner's started and stopped callbacks, so the label
     * follows the scanner's real state.
     */
    private void setBLEScanState(boolean bScanState) {
        Log.d(TAG, "Setting scan state to " + bScanState);

        // Update the GUI components based on the scanning state
        if (bScanState) {
            btnComperBLEScan.setText("STOP DISCOVER");
            ReportComperEvents("----BLE Discovery Started----");
        }
        else {
            btnComperBLEScan.setText("DISCOVER BLE DEVICES");
            ReportComperEvents("----BLE Discovery Stopped----");
        }
    }

    /**
     * Keeps the found devices and their signal strengths in two parallel lists that share an
     * index. Only the first RSSI seen for a device is kept, and clear empties both lists together
     * so the indices stay aligned.
     */
    private class BLEListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> ble_devices;
        private ArrayList<Integer> ble_rssi;

        public BLEListAdapter() {
            super();
            ble_devices = new ArrayList<>();
            ble_rssi = new ArrayList<>();
        }

        /**
         * Duplicates are found with BluetoothDevice.equals, which compares addresses, so a device
         * seen again by the same scan is neither re-added nor logged again.
         */
        public void addDevice(BluetoothDevice device, int rssi) {
            if (!ble_devices.contains(device)) {
                ble_devices.add(device);
                ble_rssi.add(rssi);
                ReportComperEvents("Found Device - " + device.getName());

            }
        }

        public boolean contains(BluetoothDevice device) {
            return ble_devices.contains(device);

        }

        /**
         * position must be within the current list; onItemClick passes the clicked row's position,
         * which comes from this same list.
         */
        public BluetoothDevice getDevice(int position) {
            return ble_devices.get(position);
        }

        public void clear() {
            ble_devices.clear();
            ble_rssi.clear();
        }

        @Override
        public int getCount() {
            return ble_devices.size();
        }

        @Override
        public Object getItem(int position) {
            return ble_devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, because the list has no other stable key.
            return position;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BLEDeviceViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Rows are inflated only when there is no view to reuse; a reused row gets its
                // TextViews from the holder stored in its tag.
                view = getActivity().getLayoutInflater().inflate(R.layout.ble_list_row, null);
                viewHolder = new BLEDeviceViewHolder();
                viewHolder.BLEName = (TextView) view.findViewById(R.id.tv_ble_name);
                viewHolder.BLEAddr = (TextView) view.findViewById(R.id.tv_ble_addr);
                viewHolder.BLERssi = (TextView) view.findViewById(R.id.tv_ble_rssi);
                view.setTag(viewHolder);
            } else {
                viewHolder = (BLEDeviceViewHolder) view.getTag();
            }

            BluetoothDevice device = ble_devices.get(i);
            String rssi = ble_rssi.get(i).toString();
            final String deviceName = device.getName();
            // A null or empty name is shown as "unknown device"; the address is always shown.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.BLEName.setText(deviceName);
            else
                viewHolder.BLEName.setText("unknown device");
            viewHolder.BLEAddr.setText(device.getAddress());
            viewHolder.BLERssi.setText(rssi + " dbm");
            return view;
        }
    }

    /**
     * Saves the selected device's name and address to preferences, starts ComperThermometerService
     * with test_connect set (as a foreground service from API 26), adds "Comper Thermometer" to
     * the start-up list and shows the device. The intent carries no device details; the selection
     * is recorded only in the two preference keys. A device without a name is saved and shown as
     * null.
     */
    private void ConnectComperBleDevice() {
        Context context = getActivity();
        String deviceName = ComperDevice.getName();
        String deviceAddr = ComperDevice.getAddress();
        // Store the selected device in preferences
        prefs.edit().putString(COMPERLASTDEVICENAME, deviceName).apply();
        prefs.edit().putString(COMPERLASTDEVICEADDR, deviceAddr).apply();
        Intent ComperFoundIntent = new Intent(context, ComperThermometerService.class);
        ComperFoundIntent.putExtra("test_connect", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(ComperFoundIntent);
        } else {
            context.startService(ComperFoundIntent);
        }
        AddStartUpExtService("Comper Thermometer");
        String sDevice = deviceName + "\n" + deviceAddr;
        tvLastComperDevice.setText(sDevice);
    }

    /**
     * Stops the thermometer service if it is flagged as running, removes it from the start-up
     * list, deletes both saved device keys in one edit, logs the action and restores the
     * placeholder label.
     */
    private void ClearComperDevice() {

        if (Global.g_comperServiceRunning) {
            Context context = getActivity();
            Intent BleStopIntent = new Intent(context, ComperThermometerService.class);
            context.stopService(BleStopIntent);
        }
        RemoveStartUpExtService("Comper Thermometer");
        prefs.edit().remove(COMPERLASTDEVICENAME).remove(COMPERLASTDEVICEADDR).apply();
        ReportComperEvents("Cleared Comper Device");
        tvLastComperDevice.setText(getResources().getString(R.string.DISCOVER_AND_SELECT));
    }

    /**
     * Caches a row's three TextViews so that getView avoids findViewById on reused rows.
     */
    static class BLEDeviceViewHolder {
        public TextView BLEName;
        public TextView BLEAddr;
        public TextView BLERssi;
    }

    // ------------------------------------------------------------
    //  Support for displaying events
    // ------------------------------------------------------------
    private void ReportComperEvents(String eventlog) {
        // Update the text box with events as they occur
        String eventtxt = tvComperEvents.getText().toString();
        eventtxt =  eventlog + "\n" + eventtxt;
        tvComperEvents.setText(eventtxt);
    }

    //=====================================================================================================================
    //---------Preferences Functions---------------------------------
    //=====================================================================================================================
    private void ComperGetprefs() {
        String sDevice = prefs.getString(COMPERLASTDEVICENAME, "");
        String sDeviceAddr = prefs.getString(COMPERLASTDEVICEADDR,"");
        int iUnitId = prefs.getInt(COMPERUNITID, 1);
        String sTempDetails = sDevice + "\n" + sDeviceAddr;
        tvLastComperDevice.setText(sTempDetails);
        spComperUnits.setSelection(iUnitId);
    }

    // Update Lists
    private void AddStartUpExtService(String SvcName) {
        if (!DevicesList.contains(SvcName))
            DevicesList.add(SvcName);
        SetExternalDevicesString();
    }

    /**
     * remove(Object) deletes the first matching entry; the preference is rewritten whether or not
     * anything was removed.
     */
    private void RemoveStartUpExtService(String SvcName) {

        if (DevicesList.contains(SvcName))
            DevicesList.remove(SvcName);
        SetExternalDevicesString();
    }

    /**
     * Ends every name with a comma: ["RFBlaster", "Comper Thermometer"] becomes "RFBlaster,Comper
     * Thermometer," and an empty list becomes "". GetDevicesList reads this format back.
     */
    private void SetExternalDevicesString() {
        StringBuilder SBExtDevices = new StringBuilder();
        for (String SvcName : DevicesList) {
            SBExtDevices.append(SvcName);
            SBExtDevices.append(",");
        }
        String sExtDevices = SBExtDevices.toString();
        Log.d(TAG, "SetExternalDevicesString: " + sExtDevices);
        prefs.edit().putString(EXTERNALDEVICESSTRING,sExtDevices).apply();
    }

    /**
     * Rebuilds DevicesList from the stored string by appending, without clearing it first, so it
     * must be called once on a new list. Java's split drops trailing empty strings, so
     * "RFBlaster,Comper Thermometer," gives exactly two entries.
     */
    private void GetDevicesList() {
        String sDeviceString = "";

        sDeviceString = prefs.getString(EXTERNALDEVICESSTRING, "");
        // An empty stored value splits into one empty string, which is skipped rather than added
        // to DevicesList as an entry.
        String[] items = sDeviceString.split(",");
        for (String item : items) {
            if (!item.isEmpty())
                DevicesList.add(item);
        }
    }

}
