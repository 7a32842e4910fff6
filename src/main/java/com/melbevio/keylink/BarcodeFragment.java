/*
 * Settings screen that turns the barcode scanner service on and off and keeps its options. Spinner
 * positions, prefix and postfix text and the multi-scan flag go straight into default shared
 * preferences, while the switch and the seven F boxes are mirrored into a ScanConfig. Turning the
 * switch on starts XPIDBarcodeService behind a blocking loading dialog, and the dialog is closed
 * when a String event reaches onMessageEvent over EventBus, which is subscribed only between
 * onStart and onStop. Turning it off stops the service and clears the barcodeInit preference.
 */
package com.melbevio.keylink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.balsikandar.crashreporter.CrashReporter;
import com.google.android.material.textfield.TextInputEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BarcodeFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "BarcodeFragment";

    private Spinner deviceSpinner;
    private Spinner barcodeSpinner;
    /**
     * Last state of the barcode switch; copied into scanConfig at the end of the switch branch.
     */
    private boolean m_bBarcodeOn;
    private Toast mToast;
    private Dialog dialogLoading;

    private Switch barcodeSwitch;
    private CheckBox checkF1;
    private CheckBox checkF2;
    private CheckBox checkF3;
    private CheckBox checkF4;
    private CheckBox checkF5;
    private CheckBox checkF6;
    private CheckBox checkF7;
    private CheckBox modeCheckBox;
    private EditText etPrefix, etPostfix;

    /**
     * Label of the device spinner entry chosen when the scanner was last opened.
     */
    private String deviceName;
    private boolean multiOn;
    private ScanConfig scanConfig;

    /**
     * Event strings compared in onMessageEvent; each one picks a different toast.
     */
    public static final String FLAG_OPEN_SUCCESS = "open_success";
    public static final String FLAG_OPEN_FAIL = "open_fail";
    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View rootView = layoutInflater.inflate(R.layout.fragment_barcode, container, false);
        deviceSpinner = (Spinner) rootView.findViewById(R.id.device_spinner2);
        barcodeSpinner = (Spinner) rootView.findViewById(R.id.barcode_spinner);

        deviceSpinner.setOnItemSelectedListener(this);
        barcodeSpinner.setOnItemSelectedListener(this);

        // A value of -1 means no position was saved yet, so the spinner keeps its default entry.
        // The listeners are already attached, so any later selection callback stores the position
        // under the same key.
        int barcodeDeviceIndex = prefs.getInt("device", -1);

        if (barcodeDeviceIndex != -1)
            deviceSpinner.setSelection(barcodeDeviceIndex);

        barcodeDeviceIndex = prefs.getInt("barcodeDevices", -1);
        if (barcodeDeviceIndex != -1)
            barcodeSpinner.setSelection(barcodeDeviceIndex);

        // Built before setAllChecked runs, which reads the saved open state and the F flags from
        // it.
        scanConfig = new ScanConfig(getActivity());
        barcodeSwitch =  (Switch) rootView.findViewById(R.id.barcodeSwitch);
        modeCheckBox =  (CheckBox) rootView.findViewById(R.id.mode_checkBox);
        checkF1 =  (CheckBox) rootView.findViewById(R.id.F1Box);
        checkF2 =  (CheckBox) rootView.findViewById(R.id.F2Box);
        checkF3 =  (CheckBox) rootView.findViewById(R.id.F3Box);
        checkF4 =  (CheckBox) rootView.findViewById(R.id.F4Box);
        checkF5 =  (CheckBox) rootView.findViewById(R.id.F5Box);
        checkF6 =  (CheckBox) rootView.findViewById(R.id.F6Box);
        checkF7 =  (CheckBox) rootView.findViewById(R.id.F7Box);
        etPrefix =  (TextInputEditText) rootView.findViewById(R.id.etPrefix);
        etPostfix =  (TextInputEditText) rootView.findViewById(R.id.etPostfix);

        barcodeSwitch.setOnCheckedChangeListener(this);
        modeCheckBox.setOnCheckedChangeListener(this);
        // Listeners are attached before setAllChecked, so restoring a checked state fires them.
        // Each F box writes the same value back to scanConfig. A switch restored to on runs
        // onCheckedChanged, which starts the service again because scanConfig already reports it
        // open.
        initCheckBoxes();
        setAllChecked();

        etPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saves on every edit, so the stored prefix always matches the field.
                prefs.edit().putString("prefix_data", editable.toString()).apply();
            }
        });


        etPostfix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                prefs.edit().putString("postfix_data", editable.toString()).apply();
            }
        });

        // The watchers are already in place, so filling the fields here writes the saved values
        // back unchanged.
        etPrefix.setText(prefs.getString("prefix_data", ""));
        etPostfix.setText(prefs.getString("postfix_data", ""));

        return rootView;
    }


    @Override
    public void onStart() {
        // The isRegistered checks keep the bus from registering or unregistering this fragment
        // twice. Events arrive only while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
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

        switch (buttonView.getId()) {
            case R.id.barcodeSwitch:
                m_bBarcodeOn = isChecked;
                if (isChecked) {
                    // The service is already marked open, as when the switch is restored in
                    // onCreateView. The service is restarted without the loading dialog, and the
                    // early return skips setOpen because the value is already true.
                    if (scanConfig.isOpen()) {
                        deviceSpinner.setEnabled(false);
                        barcodeSpinner.setEnabled(false);
                        Intent serviceIntent = new Intent(getActivity(), XPIDBarcodeService.class);
                        serviceIntent.addFlags(1693);
                        getActivity().startService(serviceIntent);
                        return;
                    } else {
                        // XPID Service
                        prefs.edit().putBoolean("barcodeInit", true).apply();
                        deviceSpinner.setEnabled(false);
                        barcodeSpinner.setEnabled(false);

                        // Shows the loading dialog and starts the service; the dialog stays until
                        // a String event arrives on the bus.
                        openBarcode();
                    }
                } else {
                    // Turning off unlocks both spinners so a different device can be picked before
                    // the next open.
                    Toast.makeText(getActivity(), "BarCode is Disabled", Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean("barcodeInit", false).apply();
                    deviceSpinner.setEnabled(true);
                    barcodeSpinner.setEnabled(true);
                    closeBarcode();
                    Global.g_BarcodeService = "close";
                }

                // Reached only when the scanner was not already open or the switch went off;
                // records the new state for the next onCreateView.
                scanConfig.setOpen(m_bBarcodeOn);
                break;
            case R.id.mode_checkBox:
                // Stores the multi-scan choice under modeOn for true and false alike; only the
                // toast text differs.
                if (isChecked) {
                    prefs.edit().putBoolean("modeOn", isChecked).apply();
                    Toast.makeText(getActivity(), "Multi-Scan Enabled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Multi-Scan Disabled", Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean("modeOn", isChecked).apply();
                }
                break;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions are stored under the keys that onCreateView reads back: device for the device
        // spinner and barcodeDevices for the reader spinner.
        switch (parent.getId()) {
            case R.id.device_spinner2:
                prefs.edit().putInt("device", parent.getSelectedItemPosition()).apply();
                break;
            case R.id.barcode_spinner:
                prefs.edit().putInt("barcodeDevices", parent.getSelectedItemPosition()).apply();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Reuses one Toast, so a new message replaces the text on screen rather than queueing behind
     * the last one; it is shown centred.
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
     * The dialog is not cancelable, so back does not dismiss it. The reference is kept so
     * onMessageEvent can close it.
     */
    private void createLoaddingDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The throwaway LinearLayout lets the inflater resolve layout params without attaching the
        // view, since attach is false.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, new LinearLayout(getActivity()), false);
        dialogBuilder.setView(dialogView);
        dialogLoading = dialogBuilder.create();
        dialogLoading.setCancelable(false);
        dialogLoading.show();
    }

    /**
     * Runs on the main thread for every String posted on the default bus while the fragment is
     * registered. It waits 200 ms and shows a toast only for the two open flags. It cancels the
     * loading dialog for any string, so an unknown event also clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
            CrashReporter.logException(e);

        }

        if (FLAG_OPEN_SUCCESS.equals(event)) {
            showToast(getString(R.string.init_success));
        } else if (FLAG_OPEN_FAIL.equals(event)) {
            showToast("BarCode initialisation failed");
        }

        if (dialogLoading != null)
            dialogLoading.cancel();
    }

    /**
     * deviceName is read from the current device spinner entry before the service is started.
     */
    public void openBarcode() {
        deviceName = deviceSpinner.getSelectedItem().toString();

        createLoaddingDialog();

        Intent serviceIntent = new Intent(getActivity(), XPIDBarcodeService.class);
        serviceIntent.addFlags(1693);

        getActivity().startService(serviceIntent);
    }

    /**
     * Stops the service by class; the switch handler then marks Global.g_BarcodeService as close.
     */
    public void closeBarcode() {
        Intent serviceIntent = new Intent(getActivity(), XPIDBarcodeService.class);
        getActivity().stopService(serviceIntent);
    }

    /**
     * Each F box writes its state straight into scanConfig on every change; unlike the text
     * fields, the F boxes go through scanConfig rather than prefs.
     */
    public void initCheckBoxes() {
        checkF1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF1(isChecked);
            }
        });

        checkF2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF2(isChecked);
            }
        });

        checkF3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF3(isChecked);
            }
        });

        checkF4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF4(isChecked);
            }
        });

        checkF5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF5(isChecked);
            }
        });

        checkF6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF6(isChecked);
            }
        });

        checkF7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanConfig.setF7(isChecked);
            }
        });
    }

    /**
     * Pushes the ScanConfig state into the widgets; each change it makes triggers the matching
     * listener.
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
