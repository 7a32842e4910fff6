/*
 * Lets the user pick a device and a barcode reader, turn scanning on or off, and set multi-scan,
 * the F1 to F7 key options, and a prefix and postfix for scans. Spinner choices, text fields and
 * the multi-scan flag go to default SharedPreferences. The switch and key flags go through
 * ScanConfig. Turning scanning on either starts XPIDBarcodeService or calls
 * DeviceHelper.openBarcode. Turning it off stops whichever service Global.g_BarcodeService names.
 * String events from EventBus arrive only between onStart and onStop; they show a result toast and
 * close the loading dialog. Status changes are pushed to a hosting MainActivity.
 */
package com.melbevio.keylink.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.barcode.ScanConfig;
import com.melbevio.keylink.services.barcode.ScanUtil;
import com.melbevio.keylink.services.xpid.XPIDBarcodeService;
import com.melbevio.keylink.services.xpid.XPIDHWBarcodeService;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.DeviceHelper;
import com.melbevio.keylink.utils.objects.BarcodeReader;
import com.melbevio.keylink.utils.objects.Device;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BarcodeFragment extends Fragment implements AdapterView.OnItemSelectedListener, Switch.OnCheckedChangeListener {
    public static final String TAG = "BarcodeFragment";
    public static final String FLAG_OPEN_SUCCESS = "open_success";
    public static final String FLAG_OPEN_FAIL = "open_fail";
    private Spinner deviceSpinner;
    private Spinner barcodeSpinner;
    private String deviceName;
    private Switch barcodeSwitch;
    private CheckBox chkMultiScan, checkF1, checkF2, checkF3, checkF4, checkF5, checkF6, checkF7;

    private EditText etPrefix, etPostfix;
    private ScanUtil scanUtil;

    private ScanConfig scanConfig;

    /**
     * Default shared preferences, assigned at the start of onCreateView; every listener in this
     * class reads or writes through it.
     */
    SharedPreferences prefs;
    private Dialog dialogLoading;
    private Toast mToast;

    private boolean multiOn;
    /**
     * Last value the scan switch reported; it is written back to ScanConfig as the open flag.
     */
    private boolean m_bBarcodeOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.fragment_barcode, container, false);
        deviceSpinner = (Spinner) view.findViewById(R.id.device_spinner2);
        barcodeSpinner = (Spinner) view.findViewById(R.id.barcode_spinner);
        deviceSpinner.setOnItemSelectedListener(this);
        barcodeSpinner.setOnItemSelectedListener(this);

        // populateSpinners must run after both spinners exist. It returns the stored reader value
        // as saved, not a spinner position.
        int barcodeConfiguredDevice = this.populateSpinners();
        // Defaults apply only when no barcode service has been recorded and the stored reader
        // value is -1. On SDK levels other than 24 and 29, the spinners keep whatever
        // populateSpinners selected.
        if ((Global.g_BarcodeService == null || Global.g_BarcodeService.equals("")) && barcodeConfiguredDevice ==-1) {
            if(Build.VERSION.SDK_INT  == 24)
            {
                Log.d(TAG, "onCreateView: By Default XPIDNEWLAND is selected ");
                // setSelection takes a spinner position; the reader spinner lists
                // BarcodeReader.values() in declaration order, so the reader goes by ordinal.
                deviceSpinner.setSelection(Device.XPID.getValue());
                barcodeSpinner.setSelection(BarcodeReader.XPIDNEWLAND.ordinal());
            }
            else  if(Build.VERSION.SDK_INT  == 29) {
                deviceSpinner.setSelection(Device.XPID.getValue());
                barcodeSpinner.setSelection(BarcodeReader.XPIDHONEYWELL.ordinal());
                Log.d(TAG, "onCreateView: By Default XPIDHONEYWELL is selected ");
            }
        }
        // Both helpers must exist before initCheckBoxes and setAllChecked run, since the key-box
        // listeners call them.
        scanConfig = new ScanConfig(getActivity());
        scanUtil=new ScanUtil(getActivity());
        barcodeSwitch = view.findViewById(R.id.barcodeSwitch);
        this.chkMultiScan = view.findViewById(R.id.chk_barcode_multi);
        checkF1 = (CheckBox) view.findViewById(R.id.F1Box);
        checkF2 = (CheckBox) view.findViewById(R.id.F2Box);
        checkF3 = (CheckBox) view.findViewById(R.id.F3Box);
        checkF4 = (CheckBox) view.findViewById(R.id.F4Box);
        checkF5 = (CheckBox) view.findViewById(R.id.F5Box);
        checkF6 = (CheckBox) view.findViewById(R.id.F6Box);
        checkF7 = (CheckBox) view.findViewById(R.id.F7Box);
        etPrefix = view.findViewById(R.id.etPrefix);
        etPostfix = view.findViewById(R.id.etPostfix);

        // Listeners are attached before setAllChecked. A restored state that differs from the
        // inflated one therefore fires them: a saved open state re-runs the enable path, and each
        // changed F box rewrites its flag and reapplies the key mapping.
        barcodeSwitch.setOnCheckedChangeListener(this);
        chkMultiScan.setOnCheckedChangeListener(this);
        initCheckBoxes();
        setAllChecked();
        etPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is saved at once under its own key, so the prefix stays in preferences
                // without a separate save step.
                prefs.edit().putString("barcode_prefix_data", editable.toString()).apply();
            }
        });

        etPostfix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                prefs.edit().putString("barcode_postfix_data", editable.toString()).apply();
            }
        });

        // The watchers are already registered, so restoring the text fires afterTextChanged and
        // stores the same string again.
        etPrefix.setText(prefs.getString("barcode_prefix_data", ""));
        etPostfix.setText(prefs.getString("barcode_postfix_data", ""));

        return view;
    }


    /**
     * Rebuilds ScanConfig so the open flag is read fresh, replacing the field the listeners use.
     * Any stored reader other than XPIDNEWLAND gets the Honeywell message, including an unset one.
     */
    public void checkAndUpdateRunningBarcodeStatus() {
        scanConfig = new ScanConfig(getActivity());
        if(scanConfig.isOpen()) {
            updateStatusBar(true, prefs.getInt("barcodeDevices", -1) == BarcodeReader.XPIDNEWLAND.getValue() ? getString(R.string.newland_barcode_enabled) : getString(R.string.honeywell_barcode_enabled));
        }
        else {
            updateStatusBar(false, getString(R.string.barcode_disabled));
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume - Barcode Fragment ");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart - BarcodeFragment");
        // EventBus rejects a second registration of the same subscriber, so the check keeps
        // repeated starts from failing. Registration lasts until onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause - BarcodeFragment");
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves both the scan switch and the multi-scan box, told apart by view id.
        if(buttonView.getId() == R.id.barcodeSwitch){
            m_bBarcodeOn = isChecked;
            if (isChecked) {
                // The Newland service is started directly only if ScanConfig already records the
                // scanner as open. The early return skips scanConfig.setOpen, which already holds
                // true. Every other case goes through DeviceHelper.openBarcode.
                if (prefs.getInt("barcodeDevices", -1) ==
                        BarcodeReader.XPIDNEWLAND.getValue() && scanConfig.isOpen()) {
                    // Spinners are locked while scanning is on, so the reader cannot change under
                    // a running service.
                    deviceSpinner.setEnabled(false);
                    barcodeSpinner.setEnabled(false);
                    Intent intent = new Intent(getActivity(), XPIDBarcodeService.class);
                    intent.addFlags(1693);
                    getActivity().startService(intent);

                    updateStatusBar(true, getString(R.string.newland_barcode_enabled));
                    return;
                } else {
                    // The barcodeInit flag is set before openBarcode so that code reading
                    // preferences sees scanning as requested.
                    prefs.edit().putBoolean("barcodeInit", true).apply();
                    deviceSpinner.setEnabled(false);
                    barcodeSpinner.setEnabled(false);

                    DeviceHelper.openBarcode(prefs, getActivity());

                    updateStatusBar(true, getString(R.string.honeywell_barcode_enabled));
                }
            }else{
                Toast.makeText(getActivity(), "BarCode is Disabled", Toast.LENGTH_SHORT).show();
                prefs.edit().putBoolean("barcodeInit", false).apply();
                deviceSpinner.setEnabled(true);
                barcodeSpinner.setEnabled(true);

                // closeBarcode picks the service to stop from Global.g_BarcodeService, so it must
                // run before the name is replaced with "close". Reversing the two lines would stop
                // no service.
                closeBarcode();
                Global.g_BarcodeService = "close";

                updateStatusBar(false, getString(R.string.barcode_disabled));
            }
            // Both the enable and disable paths reach here; only the Newland early return skips
            // it.
            scanConfig.setOpen(m_bBarcodeOn);
        }else if(buttonView.getId() == R.id.chk_barcode_multi){
            // Both branches store isChecked; only the toast text differs.
            if(isChecked){
                prefs.edit().putBoolean("barcodemultiscan", isChecked).apply();
                Toast.makeText(getActivity(), "Multi-Scan Enabled", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), "Multi-Scan Disabled", Toast.LENGTH_SHORT).show();
                prefs.edit().putBoolean("barcodemultiscan", isChecked).apply();
            }

            //refresh multi-scan
            if(barcodeSwitch.isChecked()){
                // With scanning already on, the barcode is reopened so the new multi-scan setting
                // takes effect now; with scanning off, it is only stored.
                DeviceHelper.openBarcode(prefs, getActivity());
            }
        }

    }

    /**
     * Does nothing unless hosted by MainActivity. On shows green with black text; off shows red
     * with white text.
     */
    private void updateStatusBar(boolean status, String message) {
        if (getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).updateTvOutput(message, status ? R.color.green : R.color.red, status ? Color.BLACK : Color.WHITE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        switch (adapterView.getId()) {
            case R.id.barcode_spinner:
                // Position i indexes BarcodeReader.values() directly. This holds because
                // populateSpinners fills this spinner from values() in declaration order.
                BarcodeReader brSelected = BarcodeReader.values()[i];
                // The preference stores the reader's getValue(), not its position;
                // populateSpinners maps it back with integerToMode(...).ordinal().
                prefs.edit().putInt("barcodeDevices", brSelected.getValue()).apply();
                // Multi-scan can be changed only while the Honeywell reader is selected; any other
                // choice greys the box out.
                chkMultiScan.setEnabled(brSelected == BarcodeReader.XPIDHONEYWELL);
                break;
            case R.id.device_spinner2:
                // The device preference holds the spinner position itself. populateSpinners reads
                // it back through Device.integerToMode.
                prefs.edit().putInt("device", adapterView.getSelectedItemPosition()).apply();
                break;
        }

    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private void showToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
    /**
     * Spinner labels are the enum constant names, so each position matches the constant's ordinal.
     */
    private int populateSpinners(){
        //PopulateDevice spinner from values in Device class
        ArrayAdapter<String> adaptDevice =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                        Arrays.stream(Device.values()).map(d -> d.name()).toArray(String[]::new));
        adaptDevice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(adaptDevice);

        //PopulateBarcodereader spinner from values in BarcodeReader class
        ArrayAdapter<String> adaptBarcode =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                        Arrays.stream(BarcodeReader.values()).map(r -> r.name()).toArray(String[]::new));
        adaptBarcode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barcodeSpinner.setAdapter(adaptBarcode);

        //set selections
        int device = prefs.getInt("device", Device.NONE.getValue());
        // Stored values are turned into spinner positions through integerToMode(...).ordinal(),
        // because setSelection takes a position.
        deviceSpinner.setSelection(Device.integerToMode(device).ordinal());

        // With no saved reader, the value falls back to READER_NOTSET's value, and that is what
        // gets returned to onCreateView.
        int barcode = prefs.getInt("barcodeDevices", BarcodeReader.READER_NOTSET.getValue());
        barcodeSpinner.setSelection(BarcodeReader.integerToMode(barcode).ordinal());
        return barcode;
    }

    private void createLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A throwaway LinearLayout is passed as parent only so the dialog layout's params resolve;
        // attachToRoot is false, so the view is not added to it.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, new LinearLayout(getActivity()), false);
        builder.setView(dialogView);
        dialogLoading = builder.create();
        // The dialog cannot be dismissed by the user; it stays until onMessageEvent cancels it.
        dialogLoading.setCancelable(false);
        dialogLoading.show();
    }

    /**
     * Runs on the main thread for any String posted to EventBus while this fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event){
        try {
            // Waits 200 ms before reacting. An interrupt is logged and written to the crash file,
            // and handling then continues.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
        // Only the two open flags produce a toast. Any other string still cancels the loading
        // dialog below.
        if (FLAG_OPEN_SUCCESS.equals(event)){
            showToast(getString(R.string.init_success));
        } else if (FLAG_OPEN_FAIL.equals(event)){
            showToast("Barcode initialisation failed");
        }
        // The dialog exists only after createLoadingDialog has run at least once, so it may be
        // null here.
        if (null != dialogLoading){
            dialogLoading.cancel();
        }
    }

    /**
     * Shows the loading dialog, then starts the Newland service. The dialog closes when the next
     * String event reaches onMessageEvent, which needs the fragment to be started.
     */
    public void openBarcode() {
        createLoadingDialog();
        Intent intent = new Intent(getActivity(), XPIDBarcodeService.class);
        intent.addFlags(1693);
        getActivity().startService(intent);
    }

    /**
     * The name is matched case-insensitively; any value other than newland or honeywell, such as
     * "close", stops no service.
     */
    public void closeBarcode() {
       if (Global.g_BarcodeService.equalsIgnoreCase("newland")) {
            Intent intent = new Intent(getActivity(), XPIDBarcodeService.class);
            getActivity().stopService(intent);
       }
       else  if (Global.g_BarcodeService.equalsIgnoreCase("honeywell")) {
           Intent intent = new Intent(getActivity(), XPIDHWBarcodeService.class);
           getActivity().stopService(intent);
       }
    }

    /**
     * Each F box writes its flag to ScanConfig, then reapplies the key mapping when the fragment
     * is attached and scanUtil exists. All seven listeners differ only in which flag they set.
     */
    public void initCheckBoxes() {
        checkF1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF1(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });
        checkF2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF2(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });

        checkF3.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF3(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });

        checkF4.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF4(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });

        checkF5.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF5(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });

        checkF6.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF6(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });

        checkF7.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF7(isChecked);
                if (getActivity() != null && scanUtil!=null) {
                    scanUtil.applyAndroid15KeyMapping(); // Apply changes immediately
                }
            }
        });
    }


    /**
     * Copies stored ScanConfig state onto the switch and key boxes. The multi-scan box and the
     * text fields are restored elsewhere or not at all.
     */
    public void setAllChecked() {
        barcodeSwitch.setChecked(scanConfig.isOpen());
        checkF1.setChecked(scanConfig.isF1());
        checkF2.setChecked(scanConfig.isF2());
        checkF3.setChecked(scanConfig.isF3());
        checkF4.setChecked(scanConfig.isF4());
        checkF5.setChecked(scanConfig.isF5());
        checkF6.setChecked(scanConfig.isF6());
        checkF7.setChecked(scanConfig.isF7());
    }

}
