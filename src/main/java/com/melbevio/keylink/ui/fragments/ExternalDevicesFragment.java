/*
 * Shows and edits settings for three kinds of external device, an RF Blaster reader and two BLE
 * devices (a Comper thermometer and an XPP unit), and starts, stops and watches the services that
 * talk to them. Each control writes its value to the default SharedPreferences, and RF Blaster
 * settings also send a local parameter_changed broadcast naming the changed key. Status comes back
 * through cExtDevicesRecvr, registered in onResume and unregistered in onPause; it updates the tag
 * list, the BLE event log and whether the RF Blaster controls are enabled. An RF Blaster
 * connection runs through ConnectRFBlaster, a background task and extdevHandler, and
 * DeviceListActivity results return through onActivityResult. BLE devices are found with
 * BleScanner, picked from BLEListAdapter and then connected, and the labels of connected devices
 * are kept in a comma-joined preference.
 */
package com.melbevio.keylink.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.device.dialog.DeviceListActivity;
import com.melbevio.keylink.R;
import com.melbevio.keylink.services.bluetooth.BLEXPressProxService;
import com.melbevio.keylink.services.bluetooth.BleScanner;
import com.melbevio.keylink.services.bluetooth.ComperThermometerService;
import com.melbevio.keylink.services.bluetooth.ScanResultsConsumer;
import com.melbevio.keylink.services.rfblaster.RFBlasterService;
import com.melbevio.keylink.services.rfblaster.taglist.TagListAdapter;
import com.melbevio.keylink.services.rfblaster.taglist.ViewSizeModel;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for every spinner, button, checkbox, seekbar and BLE list row it binds,
 * and as the ScanResultsConsumer that BleScanner reports to, so each callback switches on the view
 * id or on the device spinner's current label to pick its work.
 */
public class ExternalDevicesFragment
        extends Fragment implements
        ScanResultsConsumer,
        AdapterView.OnItemSelectedListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    //UHF Parameter Strings
    private static final String RFBLASTERPOWERLEVEL = "rfblaster_powerlevel";

    /**
     * Preference keys for the last Comper device chosen in the BLE list; ConnectComperBleDevice
     * writes them, ComperGetprefs shows them and ClearBLEDevice removes them.
     */
    public static final String COMPERLASTDEVICENAME = "comper_last_device_name";
    public static final String COMPERLASTDEVICEADDR = "comper_last_device_addr";
    /**
     * Preference keys holding the name and address of the last XPP BLE device connected through
     * ConnectXPPBleDevice.
     */
    public static final String XPPBLELASTDEVICENAME = "xppble_last_device_name";
    public static final String XPPBLELASTDEVICEADDR = "xppble_last_device_addr";

    /**
     * COMPERUNITS stores the unit label shown by the temperature spinner and COMPERUNITID its
     * position; only the position is read back, in ComperGetprefs, where it defaults to 1.
     */
    private static final String COMPERUNITS = "comper_temp_units";
    private static final String COMPERUNITID = "comper_temp_id";

    /**
     * Passed to BleScanner.startScanning as the limit for each discovery run.
     */
    private static final long SCAN_TIMEOUT = 10000;

    private static final String RFBLASTERBEEP = "rfblaster_device_beep";

    private static final String LASTRFBLASTERCONNECTED = "last_rfblaster_connected";

    /**
     * Preference key for the comma-joined device labels kept in DevicesList, written with a comma
     * after every entry, so two labels A and B are stored as "A,B,".
     */
    public static final String EXTERNALDEVICESSTRING = "external_devices";
    /**
     * In-memory copy of that stored list, rebuilt from preferences in onCreateView and changed
     * only through AddStartUpExtService and RemoveStartUpExtService.
     */
    private List<String> DevicesList;
    public static final String TAG = "ExternalDevicesFragment";

    /**
     * Set by cExtDevicesRecvr from the rfblaster_connected and rfblaster_disconnected broadcasts.
     */
    private boolean m_RFBlasterConnected = false;

    /**
     * Drives the heartbeat below. The first post is made in onResume and onPause removes any
     * pending run, so heartbeats go out only while the fragment is resumed.
     */
    private Handler HandleCheckRfBlasterConnected = new Handler();

    /**
     * Sends a local rfblaster_alive broadcast and then re-posts itself, so once started it repeats
     * every five seconds until its callbacks are removed.
     */
    private Runnable m_RfBlasterStatusChecker = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: send RFBlaster connected heartbeat");

            //send message to show if connected
            Intent intentRFBlasterAlive = new Intent("com.melbevio.keylink.action.rfblaster_alive");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentRFBlasterAlive);

            // 5 second time
            HandleCheckRfBlasterConnected.postDelayed(m_RfBlasterStatusChecker, 1000 * 5);
        }
    };

    /**
     * Created in onResume when null and set back to null in onPause after unregistering, so each
     * resume registers a new instance with both the activity and LocalBroadcastManager.
     */
    private cExtDevicesRecvr extDevicesRecvr;
    /**
     * Activity captured in onCreateView and used afterwards for starting services, registering
     * receivers and checking permissions.
     */
    private Activity mActivity;
    SharedPreferences prefs;
    Spinner spExtDevice;
    LinearLayout llBLESettings;
    LinearLayout llBLEDataOutput;
    ListView lvBLEDevices;

    Button btnConnNewRFBlaster,btnConnLastRFBlaster, btnBLEScan, btnBLETestConnect, btnBLEClear;

    /**
     * Device picked in the BLE list while the Comper entry is selected; ConnectComperBleDevice
     * reads it.
     */
    private BluetoothDevice ComperDevice;
    private BluetoothDevice XPPDevice;
    /**
     * Row currently highlighted in the BLE list; onItemClick paints the previous row white before
     * marking the new one.
     */
    View selectedBLEItem;
    TextView tvExtLastTag, tvStatus;
    //RF Blaster Views
    RelativeLayout rlRFBlasterSettings;
    Spinner spRFBlasterMemBank;
    LinearLayout llRFBlasterMemParams;
    EditText etRFBlasterWordLength;
    SeekBar seekbarRFBlasterPower;
    TextView tvRFBlasterPower;
    Spinner spRFBlasterPostfix;
    Spinner spRFBlasterPrefix;
    Spinner spRFBlasterParsingMethod;
    CheckBox chkRFBlasterShowPCWord;
    CheckBox chkRFBlasterTrimLeadingZeros;
    CheckBox chkRFBlasterTrimTrailingZeros;
    CheckBox chkRFBlasterLength;
    CheckBox chkRFBlasterRevBytes;
    CheckBox chkRFBlasterKeylinkBeep;
    CheckBox chkRFBlasterDeviceBeep;
    CheckBox chkRFBlasterContinuousMode;
    Button btnClearRFBlasterTags;
    //Comper Views
    TextView tvLastBLEData,tvLastBLEDevice,tvBLEEvents, tvBLEDataLabel;
    Spinner spBLETempUnits;

    private ListView RFBlasterScanList;
    /**
     * Tag strings shown in the tag list, newest first; the same list object backs TagListAdapter,
     * so edits only need notifyDataSetChanged afterwards.
     */
    private List<String> RFBlasterListItems = new ArrayList<String>();
    private TagListAdapter RFBlasterListAdapter;

    /**
     * Holds the devices found by the current BLE scan; startBLEScanning empties it before each
     * scan.
     */
    private BLEListAdapter BleDeviceListAdapter;

    private BleScanner blescanner;
    private boolean bBleScanning = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 to 3 are passed on to ATRfidManager; this fragment launches
        // DeviceListActivity with code 2. The result is handled off the UI thread, and then, if a
        // device was chosen, the connecting dialog is shown.
        if (requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3) {
            new AsyncConnNewRFBlaster( requestCode, resultCode, data).execute();
        }
    }

    /**
     * Hands the DeviceListActivity result to ATRfidManager off the UI thread. On RESULT_OK it then
     * asks extdevHandler for the connecting dialog; a cancelled pick shows nothing.
     */
    class AsyncConnNewRFBlaster extends AsyncTask<Void, Void, Void> {
        int requestCode;
        int resultCode;
        Intent data;

        public AsyncConnNewRFBlaster(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The message only carries the string key that extdevHandler switches on.
                Message msg = Message.obtain();
                ATRfidManager.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK) {
                    msg.obj = "ConnectingNew";
                    // dispatchMessage runs the handler callback immediately on this background
                    // thread instead of queueing it, which is why each handler case moves its work
                    // to the UI thread itself.
                    extdevHandler.dispatchMessage(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "AsyncConnNewRFBlaster doInBackground: ", e);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
            return null;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Preferences are loaded first because GetDevicesList and the later refreshes read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View v = inflater.inflate(R.layout.fragment_external_devices, container, false);
        mActivity = getActivity();

        // DevicesList is rebuilt from the stored external_devices string each time the view is
        // created.
        DevicesList = new ArrayList<>();
        GetDevicesList();

        spExtDevice = (Spinner) v.findViewById(R.id.spinner_external_device);
        spExtDevice.setOnItemSelectedListener(this);

        tvExtLastTag = (TextView) v.findViewById(R.id.tv_ext_last_tag);

        btnConnNewRFBlaster = (Button) v.findViewById(R.id.btn_open_close_rfBlaster);
        btnConnNewRFBlaster.setOnClickListener(this);

        btnConnLastRFBlaster = v.findViewById(R.id.btn_open_last_rfblaster);
        btnConnLastRFBlaster.setOnClickListener(this);

        btnClearRFBlasterTags = v.findViewById(R.id.btn_clear_rfblaster_tags);
        btnClearRFBlasterTags.setOnClickListener(this);

        //rfblaster
        //Get relative layout of settings
        rlRFBlasterSettings = v.findViewById(R.id.ll_rfblaster_settings);
        //Get memory spinner
        spRFBlasterMemBank = v.findViewById(R.id.rfBlaster_mode);
        spRFBlasterMemBank.setOnItemSelectedListener(this);
        //Get memory params layout
        llRFBlasterMemParams = v.findViewById(R.id.mem_params);
        //Get length editbox
        etRFBlasterWordLength = v.findViewById(R.id.et_rfblaster_word_length);
        // Edits reach preferences through textWatcher, which acts only while this field has focus.
        etRFBlasterWordLength.addTextChangedListener(textWatcher);
        etRFBlasterWordLength.setSelectAllOnFocus(true);
        //Get Power Seekbar
        seekbarRFBlasterPower = (SeekBar) v.findViewById(R.id.seekbar_rfblaster_powerGain);
        seekbarRFBlasterPower.setOnSeekBarChangeListener(this);
        //Get Power Textview

        tvRFBlasterPower =  v.findViewById(R.id.tv_rfblaster_power);
        //Get prefixes
        spRFBlasterPrefix = (Spinner) v.findViewById(R.id.rfBlaster_prefix_spinner);
        spRFBlasterPrefix.setOnItemSelectedListener(this);
        //Get Postfixes
        spRFBlasterPostfix = (Spinner) v.findViewById(R.id.rfBlaster_postfix_spinner);
        spRFBlasterPostfix.setOnItemSelectedListener(this);
        //Get parsing method
        spRFBlasterParsingMethod = (Spinner) v.findViewById(R.id.rfBlaster_parsing_method_spinner);
        spRFBlasterParsingMethod.setOnItemSelectedListener(this);
        //Get show PC word
        chkRFBlasterShowPCWord = (CheckBox) v.findViewById(R.id.chkRFBlasterShowPCWord);
        chkRFBlasterShowPCWord.setOnCheckedChangeListener(this);
        //Get Trim Leading zeros
        chkRFBlasterTrimLeadingZeros = (CheckBox) v.findViewById(R.id.chkRFBlasterTrimLeadingZeros);
        chkRFBlasterTrimLeadingZeros.setOnCheckedChangeListener(this);
        //Get Trim Trailing Zeros
        chkRFBlasterTrimTrailingZeros = (CheckBox) v.findViewById(R.id.chkRFBlasterTrimTrailingZeros);
        chkRFBlasterTrimTrailingZeros.setOnCheckedChangeListener(this);
        //Get word length checkbox
        chkRFBlasterLength = (CheckBox) v.findViewById(R.id.chkRFBlasterLength);
        chkRFBlasterLength.setOnCheckedChangeListener(this);
        //Get reverse bytes checkbox
        chkRFBlasterRevBytes = (CheckBox) v.findViewById(R.id.chkRFBlasterReverseBytes);
        chkRFBlasterRevBytes.setOnCheckedChangeListener(this);
        //Get keylink device beep checkbox
        chkRFBlasterKeylinkBeep = (CheckBox) v.findViewById(R.id.chkRFBlasterKeylinkBeep);
        chkRFBlasterKeylinkBeep.setOnCheckedChangeListener(this);
        //Get rfblaster sounds beeps checkbox
        chkRFBlasterDeviceBeep = (CheckBox) v.findViewById(R.id.chkRFBlasterBeep);
        chkRFBlasterDeviceBeep.setOnCheckedChangeListener(this);
        //Get Continuous mode toggle
        chkRFBlasterContinuousMode = v.findViewById(R.id.chkRFBlasterContinuousMode);
        chkRFBlasterContinuousMode.setOnCheckedChangeListener(this);

        RFBlasterScanList = (ListView) v.findViewById(R.id.rfBlaster_tag_list);
        // The adapter wraps RFBlasterListItems itself, so the receiver and the clear button edit
        // that list and then notify the adapter.
        RFBlasterListAdapter = new TagListAdapter(getActivity(), RFBlasterListItems);
        RFBlasterScanList.setAdapter(RFBlasterListAdapter);

        // Plus and minus change the shared text size kept in ViewSizeModel and then refresh the
        // tag list; onDestroy resets that model.
        ImageButton plusButton = v.findViewById(R.id.ibPlus);
        ImageButton minusButton = v.findViewById(R.id.ibMinus);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        // The scanner gets the application context, while the enable and permission requests below
        // still pass mActivity.
        blescanner = new BleScanner(mActivity.getApplicationContext());

        llBLESettings = (LinearLayout) v.findViewById(R.id.ll_ble_devices);
        llBLEDataOutput = (LinearLayout) v.findViewById(R.id.ll_ble_data);
        btnBLEScan = (Button) v.findViewById(R.id.btn_ble_discovery_scan);
        btnBLEScan.setOnClickListener(this);
        btnBLETestConnect = (Button) v.findViewById(R.id.btn_ble_connect);
        btnBLETestConnect.setOnClickListener(this);
        // Connect stays disabled until a row in the BLE list is tapped.
        btnBLETestConnect.setEnabled(false);

        BleDeviceListAdapter = new BLEListAdapter();
        lvBLEDevices = (ListView) v.findViewById(R.id.lv_ble_devices);
        lvBLEDevices.setAdapter(BleDeviceListAdapter);
        lvBLEDevices.setOnItemClickListener(this);

        tvBLEDataLabel = v.findViewById(R.id.tv_lbl_ble_data);
        tvLastBLEData = v.findViewById(R.id.tv_ble_output_data);
        tvLastBLEDevice = v.findViewById(R.id.tv_selected_ble_device);
        tvBLEEvents = v.findViewById(R.id.tv_ble_events);
        spBLETempUnits = (Spinner) v.findViewById(R.id.spinner_temp_units);
        spBLETempUnits.setOnItemSelectedListener(this);

        btnBLEClear = v.findViewById(R.id.btn_ble_clear);
        btnBLEClear.setOnClickListener(this);

        // The starting device choice follows the running services, with Comper taking priority
        // over the RF Blaster when both flags are set; the chosen position decides which settings
        // panel onItemSelected shows.
        if (Global.g_comperServiceRunning) {
            spExtDevice.setSelection(2);
        } else if (Global.g_rfBlasterServiceRunning) {
            spExtDevice.setSelection(1);
        } else {
            spExtDevice.setSelection(0);
        }

        // Both refreshes run after all views are bound, since they set checkboxes, spinners and
        // the seekbar directly.
        RFBlasterGetPrefs();
        ComperGetprefs();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Button text and visibility follow the global service flag each time the fragment
        // returns. With no RF Blaster service running, its settings controls are disabled until an
        // rfblaster_connected broadcast enables them.
        if (Global.g_rfBlasterServiceRunning) {
            spExtDevice.setSelection(1);
            btnConnNewRFBlaster.setText("Disconnect Device");
            btnConnLastRFBlaster.setVisibility(View.INVISIBLE);
        } else {
            RFBlasterEnableViews(false);
            btnConnNewRFBlaster.setText("Connect Device");
            btnConnLastRFBlaster.setVisibility(View.VISIBLE);
        }

        // Starts the five-second heartbeat; the runnable keeps re-posting itself from then on.
        HandleCheckRfBlasterConnected.postDelayed(m_RfBlasterStatusChecker, 1000 * 5);

        //Refresh comper settings if the comper is connected
        if (Global.g_comperServiceRunning) {
            ComperGetprefs();
        }

        // onPause clears this field, so a new receiver is normally created here.
        if (extDevicesRecvr == null) {
            extDevicesRecvr = new cExtDevicesRecvr();
        }
        // One filter serves both registrations, so any of these actions reaches the receiver
        // whether it is sent globally or locally.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.rfblaster_disconnected");
        filter.addAction("com.melbevio.keylink.action.rfblaster_connected");
        filter.addAction("com.melbevio.keylink.action.rf_blaster_service_destroyed");
        filter.addAction("com.melbevio.keylink.action.rf_blaster_tag_found");
        filter.addAction("com.melbevio.keylink.action.comper_connected");
        filter.addAction("com.melbevio.keylink.action.comper_disconnected");
        filter.addAction("com.melbevio.keylink.action.health_device_data");
        filter.addAction("com.melbevio.keylink.action.comper_error");
        filter.addAction("com.melbevio.keylink.action.blexpp_error");
        filter.addAction("com.melbevio.keylink.action.xppble_connected");
        filter.addAction("com.melbevio.keylink.action.xppble_disconnected");
        // From Android 13, a context-registered receiver must say whether it is exported.
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. comper_error and
        // blexpp_error come through LocalBroadcastManager, so the receiver is registered there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(extDevicesRecvr, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(extDevicesRecvr, filter);
        }
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(extDevicesRecvr, filter);
        Log.d(TAG, "onResume: receivers registered");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the post in onResume; without it the runnable would keep broadcasting while
        // the fragment is paused.
        HandleCheckRfBlasterConnected.removeCallbacks(m_RfBlasterStatusChecker);
        if (extDevicesRecvr != null) {
            // Both registrations made in onResume are undone together, and clearing the field
            // makes a second onPause without a resume skip the unregister calls.
            mActivity.unregisterReceiver(extDevicesRecvr);
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(extDevicesRecvr);
            Log.d(TAG, "onPause: unregisterReceiver");
            extDevicesRecvr = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared ViewSizeModel state that the plus and minus buttons change.
        ViewSizeModel.reset();
    }

    /**
     * Writes one status line to MainActivity from the global flags. When both services run, the
     * Comper message is written second and is the one left showing; "No Devices Connected" is
     * written only when neither runs.
     */
    public void updateStatusForExternal() {
        if (Global.g_rfBlasterServiceRunning) {
            updateStatusBar(true,"RF Blaster Connected");
        }
        if (Global.g_comperServiceRunning) {
            updateStatusBar(true,"Comper Connected");
        }
        if (!Global.g_rfBlasterServiceRunning && !Global.g_comperServiceRunning) {
            updateStatusBar(false,"No Devices Connected");
        }
    }

    /**
     * Does nothing unless hosted by MainActivity; it passes green and black for a connected state
     * and red and white otherwise.
     */
    private void updateStatusBar(final boolean connected, final String message) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.updateTvOutput(message, connected ? R.color.green : R.color.red, connected ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Receives string keys from the two background connection tasks. Because those tasks call
     * dispatchMessage directly, this callback runs on their thread, and each case posts its UI
     * work to the activity's UI thread.
     */
    private Handler extdevHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            String dialogCheck = (String) msg.obj;
            switch (dialogCheck) {
                case "ConnectingNew":
                    // ConnectingNew shows a spinner dialog kept in mDialog; cExtDevicesRecvr
                    // dismisses it when rfblaster_connected arrives, and its Cancel button asks
                    // for a disconnect.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog = new ProgressDialog(getActivity());
                            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                            mDialog.setTitle("Connecting");
                            mDialog.setMessage("Connecting. Please wait...");
                            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DisconnectRFBlaster();
                                    dialog.dismiss();
                                }
                            });
                            // Taps outside the dialog are ignored, so it isn't closed by accident
                            // while the connection runs.
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        }
                    });
                    break;
                // ConnectLastFailed falls back to the device picker with request code 2, whose
                // result comes back through onActivityResult and AsyncConnNewRFBlaster.
                case "ConnectLastFailed":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.g_bReturnFromActivity = true;
                            //If this fails, go to connect the usual way
                            Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
                            serverIntent.putExtra("device_id", 0);
                            startActivityForResult(serverIntent, 2);
                        }
                    });
                    break;
            }
            return false;
        }
    });

    /**
     * Connecting dialog created in the ConnectingNew case; it is null until the first connect
     * attempt.
     */
    private ProgressDialog mDialog;

    // TextWatcher to change words read
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Acting only while focused means RFBlasterGetPrefs, which sets the text only when the
            // field is unfocused, can't write the value back as if the user had changed it.
            if (etRFBlasterWordLength.hasFocus()) {
                String newWord = s.toString();
                // An empty field is stored as "0" so parseInt has a number to read.
                if (s.length() == 0) {
                    newWord = "0";
                }
                int NumWords = Integer.parseInt(newWord);
                // Values above 25 are clamped: typing 30 resets the text to "25", stores "25" and
                // shows a toast. The setText call re-enters this watcher, which stores "25" once
                // more before the outer call finishes.
                if (NumWords > 25) {
                    etRFBlasterWordLength.setText("25");
                    newWord = "25";
                    Toast.makeText(getActivity(), "Word length max is 25!", Toast.LENGTH_LONG).show();
                }
                Log.d(TAG, "afterTextChanged: changing words read");
                // The word length is stored as a string under et_uhfwordlen and then announced
                // like the other RF Blaster settings.
                prefs.edit().putString("et_uhfwordlen", newWord).apply();
                AlertParameterChanged("et_uhfwordlen");
            }
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner saves its choice to preferences. Only the four RF Blaster spinners set
        // parameterChanged, so the device and temperature-unit spinners send no parameter_changed
        // broadcast.
        int id_parent = parent.getId();
        String parameterChanged = "";

        switch (id_parent) {
            case R.id.spinner_external_device:
                // The position is saved and the BLE connect button disabled before the panel is
                // chosen, because any earlier row pick belonged to the device type shown before.
                // The panel is then picked by comparing the selected label with the three device
                // strings.
                prefs.edit().putInt("ExtDevice", parent.getSelectedItemPosition()).apply();
                btnBLETestConnect.setEnabled(false);
                if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_rfblaster))) {
                    llBLESettings.setVisibility(View.GONE);
                    rlRFBlasterSettings.setVisibility(View.VISIBLE);
                } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))){
                    rlRFBlasterSettings.setVisibility(View.GONE);
                    llBLESettings.setVisibility(View.VISIBLE);
                    llBLEDataOutput.setVisibility(View.VISIBLE);
                    tvBLEDataLabel.setText("Temperature:");
                } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))){
                    rlRFBlasterSettings.setVisibility(View.GONE);
                    llBLESettings.setVisibility(View.VISIBLE);
                    llBLEDataOutput.setVisibility(View.GONE);
                }
                break;
            case R.id.spinner_temp_units:
                // Both the unit label and its position are saved; ComperGetprefs restores the
                // spinner from the position.
                prefs.edit().putString(COMPERUNITS, parent.getSelectedItem().toString()).apply();
                prefs.edit().putInt(COMPERUNITID, parent.getSelectedItemPosition()).apply();
                break;
            case R.id.rfBlaster_postfix_spinner:
                // Labels map to the characters added after each tag: "CrLf" becomes \r\n, "Cr" \r,
                // "Lf" \n, "Tab" a tab, "0x" stays literal, and any other label becomes an empty
                // string.
                String postfix = parent.getSelectedItem().toString();
                switch (postfix) {
                    case "CrLf":
                        postfix = "\r\n";
                        break;
                    case "Cr":
                        postfix = "\r";
                        break;
                    case "Lf":
                        postfix = "\n";
                        break;
                    case "Tab":
                        postfix = "\t";
                        break;
                    case "0x":
                        postfix = "0x";
                        break;
                    default:
                        postfix = "";
                        break;
                }
                // The mapped string is stored under uhfpostfix and the spinner position under
                // sp_iuhfpostfix, which RFBlasterGetPrefs reads to restore the selection.
                prefs.edit().putString("uhfpostfix", postfix).apply();
                prefs.edit().putInt("sp_iuhfpostfix", parent.getSelectedItemPosition()).apply();
                parameterChanged = "uhfpostfix";
                break;
            case R.id.rfBlaster_prefix_spinner:
                // Same label mapping as the postfix, stored under uhfprefix and sp_iuhfprefix.
                String prefix = parent.getSelectedItem().toString();
                switch (prefix) {
                    case "CrLf":
                        prefix = "\r\n";
                        break;
                    case "Cr":
                        prefix = "\r";
                        break;
                    case "Lf":
                        prefix = "\n";
                        break;
                    case "Tab":
                        prefix = "\t";
                        break;
                    case "0x":
                        prefix = "0x";
                        break;
                    default:
                        prefix = "";
                        break;
                }
                prefs.edit().putString("uhfprefix", prefix).apply();
                prefs.edit().putInt("sp_iuhfprefix", parent.getSelectedItemPosition()).apply();
                parameterChanged = "uhfprefix";
                break;
            case R.id.rfBlaster_mode:
                // EPC hides the memory parameter controls, while TID, EPC+TID and USER show them;
                // any other label leaves their visibility unchanged.
                if (spRFBlasterMemBank.getSelectedItem().toString().equals("EPC")) {
                    llRFBlasterMemParams.setVisibility(View.GONE);
                } else if (spRFBlasterMemBank.getSelectedItem().toString().equals("TID")){
                    llRFBlasterMemParams.setVisibility(View.VISIBLE);
                } else if (spRFBlasterMemBank.getSelectedItem().toString().equals("EPC+TID")){
                    llRFBlasterMemParams.setVisibility(View.VISIBLE);
                } else if (spRFBlasterMemBank.getSelectedItem().toString().equals("USER")){
                    llRFBlasterMemParams.setVisibility(View.VISIBLE);
                }
                // The bank is stored both by label and by position, like the other RF Blaster
                // spinners.
                prefs.edit().putString("uhfmembank",parent.getSelectedItem().toString()).apply();
                prefs.edit().putInt("sp_iuhfmembank",parent.getSelectedItemPosition()).apply();
                parameterChanged = "uhfmembank";
                break;
            case R.id.rfBlaster_parsing_method_spinner:
                prefs.edit().putString("uhfparsing",parent.getSelectedItem().toString()).apply();
                prefs.edit().putInt("sp_iuhfparsing",parent.getSelectedItemPosition()).apply();
                parameterChanged = "uhfparsing";
                break;
        }
        // Called for every spinner; an empty name makes AlertParameterChanged send nothing.
        AlertParameterChanged(parameterChanged);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (blescanner.isScanning()) {
            blescanner.stopScanning();
        }

        if (selectedBLEItem != null) {
            selectedBLEItem.setBackgroundColor(getResources().getColor(R.color.white));
        }
        selectedBLEItem = view;
        selectedBLEItem.setBackgroundColor(getResources().getColor(R.color.selected));

        btnBLETestConnect.setEnabled(true);

        if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))) {
            ComperDevice = BleDeviceListAdapter.getDevice(position);
        }else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))) {
                XPPDevice = BleDeviceListAdapter.getDevice(position);
        }
    }

    /**
     * Returns true only when location services are on, Bluetooth is on and ACCESS_FINE_LOCATION is
     * granted, and returns false as soon as any step fails. If the permission is missing it is
     * requested and false is returned, so the calling action doesn't run and the button has to be
     * pressed again after the user grants it.
     */
    private boolean CheckBluetoothEnableAndPermissions() {
        if (!blescanner.requestEnableLocation(mActivity, true)) {
            return false;
        } else {
            if (!blescanner.requestEnableBluetooth(mActivity, true)) {
                return false;
            } else {

                // Location Permissions are required to start scanning for BLE devices
                if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Keeps the scanner's permission flag in step with the check; startBLEScanning
                    // reads that flag before scanning.
                    blescanner.setbPermissionsGranted(false);
                    Global.g_bReturnFromActivity = true;
                    blescanner.requestLocationPermission(mActivity);
                } else {
                    blescanner.setbPermissionsGranted(true);
                    Log.i(TAG, "Location permission has already been granted. Starting scanning.");
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // StartConnectLast is the default. The connect-new button overwrites it and then falls
        // through into the shared branch below, so both buttons run the same connect and
        // disconnect code and differ only in startType.
        RFBlasterService.StartType startType = RFBlasterService.StartType.StartConnectLast;
        switch (v.getId()) {
            case R.id.btn_open_close_rfBlaster:
                startType = RFBlasterService.StartType.StartConnectNew;
            case R.id.btn_open_last_rfblaster:
                //Enable and disable to give quick feedback
                btnConnNewRFBlaster.setEnabled(false);
                btnConnLastRFBlaster.setEnabled(false);
                // With no RF Blaster service running, either button connects. With one running,
                // the connect-new button (then labelled Disconnect) asks for a disconnect and
                // drops the RF Blaster from the device list.
                if (Global.g_rfBlasterServiceRunning == false) {
                    //lets remember current status
                    prefs.edit().putInt("extDevice", spExtDevice.getSelectedItemPosition()).apply();
                    Log.i(TAG, "Location permission has already been granted. Starting scanning.");
                    // Text and visibility change only after the checks pass, so a failed Bluetooth
                    // or permission check leaves the button offering Connect.
                    if (CheckBluetoothEnableAndPermissions()) {
                        btnConnNewRFBlaster.setText("Disconnect Device");
                        btnConnLastRFBlaster.setVisibility(View.INVISIBLE);
                        ConnectRFBlaster(startType);
                    }
                } else {
                    btnConnNewRFBlaster.setText("Connect Device");
                    btnConnLastRFBlaster.setVisibility(View.VISIBLE);
                    DisconnectRFBlaster();
                    RemoveStartUpExtService("RFBlaster");
                }
                btnConnNewRFBlaster.setEnabled(true);
                btnConnLastRFBlaster.setEnabled(true);
                break;
            case R.id.btn_clear_rfblaster_tags:
                // Clearing the backing list and notifying is enough, because TagListAdapter wraps
                // RFBlasterListItems.
                RFBlasterListItems.clear();
                RFBlasterListAdapter.notifyDataSetChanged();
                break;
            case R.id.ibPlus:
                ViewSizeModel.changeTextSize(true);
                RFBlasterListAdapter.notifyDataSetChanged();
                break;
            case R.id.ibMinus:
                ViewSizeModel.changeTextSize(false);
                RFBlasterListAdapter.notifyDataSetChanged();
                break;
            //BLE items
            case R.id.btn_ble_discovery_scan:
                // The discovery button toggles. It starts a scan for the selected device's custom
                // service, or stops a scan that is already running, and either way Connect is
                // disabled until a new row is tapped.
                if (!blescanner.isScanning()) {
                    Log.d(TAG, "Not currently scanning");
                    if (CheckBluetoothEnableAndPermissions()) {
                        if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))) {
                            startBLEScanning(ComperThermometerService.COMPER_CUSTOM_SERVICE);
                        } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))) {
                            startBLEScanning(BLEXPressProxService.XPP_CUSTOM_SERVICE);
                        }
                    }
                } else {
                    Log.d(TAG, "Already scanning");
                    blescanner.stopScanning();
                }
                btnBLETestConnect.setEnabled(false);
                break;
            case R.id.btn_ble_connect:
                // Connect uses ComperDevice or XPPDevice as set in onItemClick, and the button is
                // only enabled after such a tap.
                if (CheckBluetoothEnableAndPermissions()) {
                    if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))) {
                        ConnectComperBleDevice();
                    } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))) {
                        ConnectXPPBleDevice();
                    }
                }
                break;
            case R.id.btn_ble_clear:
                ClearBLEDevice();
                break;
        }
    }

    /**
     * Maps seekbar progress to the stored power level in steps of 10 from a base of 50, so
     * progress 0 gives 50 and progress 25 gives 300. RFBlasterGetPrefs applies the inverse, level
     * / 10 - 5.
     */
    private int convertPowerSeekBarValueToRFBlasterValue(int value) {
        //turns seekbar progress into the stored RF Blaster power level
        return 50 + (value * 10);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label shows the level divided by ten, so progress 25 reads Power Gain = 30; nothing
        // is stored until the drag ends.
        tvRFBlasterPower.setText(String.format("Power Gain = %d", convertPowerSeekBarValueToRFBlasterValue(seekBar.getProgress()) / 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving and the parameter_changed broadcast wait until the user releases the thumb, so a
        // drag sends one broadcast rather than one for each step.
        String powerParam = "";
        switch (seekBar.getId()) {
            case R.id.seekbar_rfblaster_powerGain:
                int powerLevel = convertPowerSeekBarValueToRFBlasterValue(seekBar.getProgress());
                prefs.edit().putInt(RFBLASTERPOWERLEVEL, powerLevel).apply();
                Log.d(TAG, "onStopTrackingTouch: Put power level" + powerLevel);
                powerParam = RFBLASTERPOWERLEVEL;
                break;
        }
        AlertParameterChanged(powerParam);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each RF Blaster checkbox stores its state under its own key and announces that key; an
        // unknown id gives an empty name and no broadcast. The setChecked calls in
        // RFBlasterGetPrefs also reach this method whenever they change a box's state, storing the
        // same value again and broadcasting it.
        String prefName;
        switch (compoundButton.getId()) {
            case R.id.chkRFBlasterShowPCWord:
                prefs.edit().putBoolean("chk_buhfshowpcword", b).apply();
                prefName = "chk_buhfshowpcword";
                break;
            case R.id.chkRFBlasterTrimLeadingZeros:
                prefs.edit().putBoolean("chk_buhftrimleadzeros", b).apply();
                prefName = "chk_buhftrimleadzeros";
                break;
            case R.id.chkRFBlasterTrimTrailingZeros:
                prefs.edit().putBoolean("chk_buhftrimtrailzeros", b).apply();
                prefName = "chk_buhftrimtrailzeros";
                break;
            case R.id.chkRFBlasterLength:
                prefs.edit().putBoolean("key_chk_buhflen", b).apply();
                prefName = "key_chk_buhflen";
                break;
            case R.id.chkRFBlasterReverseBytes:
                prefs.edit().putBoolean("chk_buhfrev", b).apply();
                prefName = "chk_buhfrev";
                break;
            case R.id.chkRFBlasterKeylinkBeep:
                prefs.edit().putBoolean("chk_buhfbeep", b).apply();
                prefName = "chk_buhfbeep";
                break;
            case R.id.chkRFBlasterBeep:
                prefs.edit().putBoolean(RFBLASTERBEEP, b).apply();
                prefName = RFBLASTERBEEP;
                break;
            case R.id.chkRFBlasterContinuousMode:
                prefs.edit().putBoolean("chk_buhfcontinuous", b).apply();
                prefName = "chk_buhfcontinuous";
                break;
            default:
                prefName = "";
                break;
        }
        AlertParameterChanged(prefName);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //Receives RF Blaster, Comper and XPP BLE status broadcasts
    class cExtDevicesRecvr extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                Log.d(TAG, "onReceive: cExtDevicesRecvr " + intent.getAction());
                //receive message that rfblaster is disconnected
                if (intent.getAction().equals("com.melbevio.keylink.action.rfblaster_disconnected")) {
                    Log.d(TAG, "onReceive: fragment disconnected");
                    m_RFBlasterConnected = false;
                    RFBlasterEnableViews(false);

                } else if (intent.getAction().equals("com.melbevio.keylink.action.rfblaster_connected")) {
                    Log.d(TAG, "onReceive: fragment connected");
                    // A connected broadcast counts only while the global service flag is set. Then
                    // the connecting dialog is closed, settings are reloaded from preferences and
                    // the controls are enabled.
                    if (Global.g_rfBlasterServiceRunning) {
                        m_RFBlasterConnected = true;
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        RFBlasterGetPrefs();
                        RFBlasterEnableViews(true);
                    } else {
                        m_RFBlasterConnected = false;
                        RFBlasterEnableViews(false);
                    }
                }
                else if (intent.getAction().equals("com.melbevio.keylink.action.rf_blaster_service_destroyed")) {
                    btnConnNewRFBlaster.setText("Connect Device");
                    btnConnLastRFBlaster.setVisibility(View.VISIBLE);
                } else if (intent.getAction().equals("com.melbevio.keylink.action.comper_connected")) {
                    ReportBLEEvents("Comper","Device Connected");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.comper_disconnected")) {
                    ReportBLEEvents("Comper","Device Disconnected");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.health_device_data")) {
                    // The reading is shown as temperature followed by units, so "36.5" and "C"
                    // appear as 36.5C, and the same text is added to the event log.
                    String temp = intent.getStringExtra("temperature");
                    String units = intent.getStringExtra("units");
                    tvLastBLEData.setText(temp + units);
                    ReportBLEEvents("Comper","On Notify Received - " + temp + units);
                } else if (intent.getAction().equals("com.melbevio.keylink.action.comper_error")) {
                    ReportBLEEvents("Comper","Error in communication");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.blexpp_error")) {
                    ReportBLEEvents("XPP","Error in communication");
                }else if (intent.getAction().equals("com.melbevio.keylink.action.rf_blaster_tag_found")) {
                    // Tags stay unique and newest first. A tag already in the list is removed and
                    // put back at index 0, so reading A, then B, then A leaves [A, B].
                    String thistag = intent.getStringExtra("data");
                    if (thistag != null) {
                        try {
                            int index = RFBlasterListItems.lastIndexOf(thistag);
                            if (index != -1) {
                                RFBlasterListItems.remove(index);
                            }
                            RFBlasterListItems.add(0, thistag);
                            RFBlasterListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e(TAG, "onReceive: ", e);
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        }
                    }
                }else if (intent.getAction().equals("com.melbevio.keylink.action.xppble_connected")) {
                    ReportBLEEvents("XPP","Device Connected");
                } else if (intent.getAction().equals("com.melbevio.keylink.action.xppble_disconnected")) {
                    ReportBLEEvents("XPP","Device Disconnected");
                }
            }
        }
    }

    //Tries to reconnect to the most recent RF Blaster
    class AsyncConnLastRFBlaster extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Message msg = Message.obtain();
                // Runs connectMostRecentDevice off the UI thread. False sends ConnectLastFailed,
                // which opens the device picker, and true shows the connecting dialog.
                if (!ATRfidManager.connectMostRecentDevice()) {
                    msg.obj = "ConnectLastFailed";
                } else {
                    msg.obj = "ConnectingNew";
                }
                extdevHandler.dispatchMessage(msg);
            } catch (Exception e) {
                Log.e(TAG, "AsyncConnLastRFBlaster doInBackground: ", e);
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
            return null;
        }
    }

    /**
     * Starts RFBlasterService with the start type as an extra, as a foreground service from
     * Android O on, and adds the RF Blaster to the device list before the connection itself is
     * attempted.
     */
    private void ConnectRFBlaster(RFBlasterService.StartType connType) {

        //start the service
        Intent connectIntent = new Intent(mActivity, RFBlasterService.class);
        connectIntent.putExtra("extra_new_conn", connType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.startForegroundService(connectIntent);
        } else {
            // Pre-O behavior.
            mActivity.startService(connectIntent);
        }

        AddStartUpExtService(getString(R.string.ext_dev_rfblaster));
        //A new connection picks a device from the list, otherwise reconnect to the last one
        if (connType == RFBlasterService.StartType.StartConnectNew) {
            Global.g_bReturnFromActivity = true;
            //Launch device list scan activity
            Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
            serverIntent.putExtra("device_id", 0);
            // Request code 2 brings the picker's result back through onActivityResult.
            startActivityForResult(serverIntent, 2);
        } else {
            new AsyncConnLastRFBlaster().execute();
        }
    }

    /**
     * Asks for a disconnect by local broadcast rather than by stopping the service; the connecting
     * dialog's Cancel button takes the same path.
     */
    private void DisconnectRFBlaster() {
        Intent DisconnectRFBlasterService = new Intent("com.melbevio.keylink.action.disconnect_rfblaster");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(DisconnectRFBlasterService);
    }

    /**
     * Copies stored RF Blaster settings into the controls, using defaults when a key is missing:
     * boxes off except device beep and continuous mode, spinners at position 0, word length "2"
     * and power level 300.
     */
    private void RFBlasterGetPrefs() {
        Log.d(TAG, "RFBlasterGetPrefs");
        // Display/refresh settings
        chkRFBlasterTrimTrailingZeros.setChecked(prefs.getBoolean("chk_buhftrimtrailzeros", false));
        chkRFBlasterTrimLeadingZeros.setChecked(prefs.getBoolean("chk_buhftrimleadzeros", false));
        chkRFBlasterKeylinkBeep.setChecked(prefs.getBoolean("chk_buhfbeep", false));
        chkRFBlasterRevBytes.setChecked(prefs.getBoolean("chk_buhfrev", false));
        chkRFBlasterLength.setChecked(prefs.getBoolean("key_chk_buhflen", false));
        chkRFBlasterShowPCWord.setChecked(prefs.getBoolean("chk_buhfshowpcword", false));
        spRFBlasterPostfix.setSelection(prefs.getInt("sp_iuhfpostfix", 0));
        spRFBlasterPrefix.setSelection(prefs.getInt("sp_iuhfprefix",0));
        spRFBlasterParsingMethod.setSelection(prefs.getInt("sp_iuhfparsing", 0));
        spRFBlasterMemBank.setSelection(prefs.getInt("sp_iuhfmembank", 0));
        // The word length is left alone while the user is editing it, so a refresh doesn't
        // overwrite typing in progress.
        if (!etRFBlasterWordLength.hasFocus()) {
            etRFBlasterWordLength.setText(prefs.getString("et_uhfwordlen", "2"));
        }
        chkRFBlasterDeviceBeep.setChecked(prefs.getBoolean(RFBLASTERBEEP, true));
        chkRFBlasterContinuousMode.setChecked(prefs.getBoolean("chk_buhfcontinuous",true));

        //Get power level and update power seekbar
        int powerValue = prefs.getInt(RFBLASTERPOWERLEVEL, 300);
        seekbarRFBlasterPower.setProgress((powerValue / 10) - 5, true);
        tvRFBlasterPower.setText(String.format("Power Gain = %d", powerValue / 10));
    }

    /**
     * Enables or disables all RF Blaster setting controls together; the connect buttons, clear
     * button and tag list are not touched.
     */
    private void RFBlasterEnableViews(boolean bconnected) {
        Log.d(TAG, "RFBlasterEnableViews: " + bconnected);
        if (bconnected) {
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
        } else {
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

    // BLE Section
    private void startBLEScanning(String customService) {
        // Scanning only starts when BleScanner's permission flag, set by
        // CheckBluetoothEnableAndPermissions, is true; the adapter is emptied first so results
        // from an earlier scan don't remain.
        if (blescanner.isPermissionsGranted()) {
            // clear previous results
            BleDeviceListAdapter.clear();
            BleDeviceListAdapter.notifyDataSetChanged();

            // start scanning
            blescanner.startScanning(this, customService, SCAN_TIMEOUT);
        } else {
            Log.i(TAG, "Permission to perform Bluetooth scanning was not yet granted");
        }
    }

    @Override
    public void candidateBleDevice(BluetoothDevice device, byte[] scan_record, int rssi) {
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
     * Switches the discovery button between its start and stop labels and logs the change under
     * the selected device type.
     */
    private void setBLEScanState(boolean isScanning) {
        Log.d(TAG, "Setting scan state to " + isScanning);
        if (isScanning) {
            btnBLEScan.setText("STOP DISCOVER");
            if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))) {
                ReportBLEEvents("Comper", "----BLE Discovery Started----");
            } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))) {
                ReportBLEEvents("XPPBLE", "----BLE Discovery Started----");
            }
        } else {
            btnBLEScan.setText("DISCOVER BLE DEVICES");
            if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))) {
                ReportBLEEvents("Comper", "----BLE Discovery Stopped----");
            } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))) {
                ReportBLEEvents("XPPBLE", "----BLE Discovery Stopped----");
            }
        }
    }

    // device list adapter
    private class BLEListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> ble_devices;
        private ArrayList<Integer> ble_rssi;

        public BLEListAdapter() {
            super();
            ble_devices = new ArrayList<BluetoothDevice>();
            ble_rssi = new ArrayList<>();
        }

        public void addDevice(BluetoothDevice device, int rssi) {
            // Duplicates are judged with BluetoothDevice.equals. A new device is appended and
            // logged by name, and that name can be null.
            if (!ble_devices.contains(device)) {
                ble_devices.add(device);
                ble_rssi.add(rssi);
                ReportBLEEvents("","Found Device - " + device.getName());
            }
        }

        public boolean contains(BluetoothDevice device) {
            return ble_devices.contains(device);
        }

        /**
         * position comes straight from the ListView click, so it indexes the same list that
         * getView draws.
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
        public Object getItem(int i) {
            return ble_devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BLEDeviceViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mActivity.getLayoutInflater().inflate(R.layout.ble_list_row, null);
                viewHolder = new BLEDeviceViewHolder();
                viewHolder.BLEName = (TextView) view.findViewById(R.id.tv_ble_name);
                viewHolder.BLEAddr = (TextView) view.findViewById(R.id.tv_ble_addr);
                viewHolder.BLERssi = (TextView) view.findViewById(R.id.tv_ble_rssi);
                view.setTag(viewHolder);
            } else {
                viewHolder = (BLEDeviceViewHolder) view.getTag();
            }

            BluetoothDevice device = ble_devices.get(i);
            String rssi_dbm = ble_rssi.get(i).toString();
            final String devName = device.getName();
            // A null or empty name shows as "unknown device", and the RSSI gets a dbm suffix, so a
            // reading of -60 shows as "-60 dbm".
            if (devName != null && devName.length() > 0) {
                viewHolder.BLEName.setText(devName);
            } else {
                viewHolder.BLEName.setText("unknown device");
            }
            viewHolder.BLEAddr.setText(device.getAddress());
            viewHolder.BLERssi.setText(rssi_dbm + " dbm");

            return view;
        }
    }

    /**
     * Holds the three text views of a BLE list row so getView can reuse them.
     */
    static class BLEDeviceViewHolder {
        public TextView BLEName;
        public TextView BLEAddr;
        public TextView BLERssi;
    }

    /**
     * Saves the chosen Comper device's name and address, starts ComperThermometerService with
     * test_connect set, adds Comper to the device list and shows the device. ComperDevice has to
     * be set by a row tap first.
     */
    private void ConnectComperBleDevice() {
        String dev_name = ComperDevice.getName();
        String dev_addr = ComperDevice.getAddress();
        prefs.edit().putString(COMPERLASTDEVICENAME, dev_name).apply();
        prefs.edit().putString(COMPERLASTDEVICEADDR, dev_addr).apply();
        Intent keylinkService = new Intent(mActivity, ComperThermometerService.class);
        keylinkService.putExtra("test_connect", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.startForegroundService(keylinkService);
        } else {
            // Pre-O behavior.
            mActivity.startService(keylinkService);
        }
        AddStartUpExtService(getString(R.string.ext_dev_comper_therm));
        tvLastBLEDevice.setText(String.format("%s\n%s", dev_name,dev_addr));
    }

    /**
     * Same steps as the Comper version, for XPPDevice and BLEXPressProxService under the XPP
     * preference keys; XPPDevice has to be set by a row tap first.
     */
    private void ConnectXPPBleDevice() {
        String dev_name = XPPDevice.getName();
        String dev_addr = XPPDevice.getAddress();
        prefs.edit().putString(XPPBLELASTDEVICENAME, dev_name).apply();
        prefs.edit().putString(XPPBLELASTDEVICEADDR, dev_addr).apply();
        Intent keylinkService = new Intent(mActivity, BLEXPressProxService.class);
        keylinkService.putExtra("test_connect", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.startForegroundService(keylinkService);
        } else {
            mActivity.startService(keylinkService);
        }
        AddStartUpExtService(getString(R.string.ext_dev_xppble));
        tvLastBLEDevice.setText(String.format("%s\n%s", dev_name,dev_addr));
    }

    /**
     * For Comper it stops the service if it is running, drops Comper from the device list and
     * forgets the saved device; for XPP it drops XPP from the device list. Either way the device
     * label goes back to the discover-and-select prompt.
     */
    private void ClearBLEDevice(){
        if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_comper_therm))) {
            if (Global.g_comperServiceRunning) {
                Intent keylinkService = new Intent(mActivity, ComperThermometerService.class);
                mActivity.stopService(keylinkService);
            }
            RemoveStartUpExtService(getString(R.string.ext_dev_comper_therm));
            prefs.edit().remove(COMPERLASTDEVICENAME).remove(COMPERLASTDEVICEADDR).apply();
            ReportBLEEvents("Comper","Cleared Comper Device");
        } else if (spExtDevice.getSelectedItem().toString().equals(getString(R.string.ext_dev_xppble))) {
            RemoveStartUpExtService(getString(R.string.ext_dev_xppble));
            ReportBLEEvents("XPPBLE","Cleared XPP BLE Device");
        }
        tvLastBLEDevice.setText(getResources().getString(R.string.DISCOVER_AND_SELECT));
    }

    /**
     * Prepends the new line, so the event log reads newest first, with "Comper: Device Connected"
     * appearing above older entries; the text is never trimmed.
     */
    private void ReportBLEEvents(String device_name, String event) {
        tvBLEEvents.setText(String.format("%s: %s\n%s",device_name, event, tvBLEEvents.getText()));
    }

    /**
     * Shows the last saved Comper name and address on two lines and restores the unit spinner.
     * With nothing saved, both lines are blank and the unit position defaults to 1.
     */
    private void ComperGetprefs() {
        String dev_name = prefs.getString(COMPERLASTDEVICENAME, "");
        String dev_addr = prefs.getString(COMPERLASTDEVICEADDR, "");
        int units = prefs.getInt(COMPERUNITID, 1);
        tvLastBLEDevice.setText(String.format("%s\n%s",dev_name,dev_addr));
        spBLETempUnits.setSelection(units);
    }

    /**
     * Adds the label at most once, then rewrites the stored string even when nothing changed.
     */
    private void AddStartUpExtService(String device) {
        if (!DevicesList.contains(device)) {
            DevicesList.add(device);
        }
        SetExternalDevicesString();
    }

    /**
     * Removes the label if it is present and rewrites the stored string either way.
     */
    private void RemoveStartUpExtService(String device) {
        if (DevicesList.contains(device)) {
            DevicesList.remove(device);
        }
        SetExternalDevicesString();
    }

    /**
     * Joins DevicesList with a comma after every entry, so [A, B] is stored as "A,B,"; an empty
     * list stores an empty string.
     */
    private void SetExternalDevicesString() {
        StringBuilder sb = new StringBuilder();
        for (String s : DevicesList) {
            sb.append(s).append(",");
        }
        String devices = sb.toString();
        Log.d(TAG, "SetExternalDevicesString: " + devices);
        prefs.edit().putString(EXTERNALDEVICESSTRING, devices).apply();
    }

    private void GetDevicesList() {
        String deviceString = prefs.getString(EXTERNALDEVICESSTRING, "");
        // String.split drops trailing empty strings, so "A,B," comes back as [A, B]. An empty
        // stored value gives one empty entry, which is skipped.
        String[] deviceList = deviceString.split(",");
        for (String device : deviceList) {
            if (!device.isEmpty())
                DevicesList.add(device);
        }
    }

    /**
     * Sends a local parameter_changed broadcast carrying the preference key in the Parameter
     * extra; an empty key means there is nothing to announce.
     */
    private void AlertParameterChanged(String parameterChanged) {
        if (!parameterChanged.equals("")) {
            Intent intentParemeterChanged = new Intent("com.melbevio.keylink.action.parameter_changed");
            intentParemeterChanged.putExtra("Parameter",parameterChanged);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentParemeterChanged);
        }
    }
}
