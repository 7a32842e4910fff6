/*
 * Builds the reader settings screen. It restores spinner and checkbox choices from default shared
 * preferences, shows the setting groups that fit the chosen reader type, and saves every later
 * change back under the same keys. The open/close, terminal and tracer buttons all read the shared
 * service id in Global.g_sService to decide whether a reader must be closed first. closeRFID stops
 * the matching service and sets that id to "close", while openRFID shows a connecting message and
 * passes the saved choices to DeviceHelper. Loading a config file runs from the config button
 * through a file chooser into onActivityResult, which stops the reader and starts a config task
 * whose Handler reopens it on success.
 */
package com.melbevio.keylink;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevio.keylink.config.IClassSequenceActivity;
import com.melbevio.keylink.config.XPPTracer;
import com.uhf.scanlable.UHfData;

import java.io.InputStream;

/**
 * Acts as the one listener for its buttons, spinners and checkboxes, so each callback below
 * dispatches on the id of the view that fired it.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private static final String KEY_ICLASSSE_SEQUENCE_FILE = "iclassse_sequence_file";
    /**
     * Preference key for the use-sequence checkbox. When the box changes, its value is also copied
     * into Global.g_bUseIClassSequence, so the saved value and the global stay equal.
     */
    private static final String KEY_USE_ICLASSSE_SEQUENCE = "iclassse_use_sequence";
    public static final String TAG = "DeviceFragment";

    private static cPritanex pritanex = null;
    EditText datatosend;
    CheckBox rssiBox, zeroBox, chkBeep, chkLength, chkReverse, chkFormat, chkScreenOnOff, chkTryFasterReader, chkUseSequence;
    public TextView textPort;
    TextView textBaud;
    TextView lastTag, lastTagBox, tvUhfPower, tvOutput;
    Spinner portSpinner, baudSpinner, deviceSpinner, rfidSpinner, scanSpinner, timeSpinner, spinnerPrefix, spinnerPostfix;
    TextView dataoutput, uhfList;
    Button senddata, btnLoadIClassSESequence, btnXPPCardTracer;
    private Button btnOpen;
    Button btnConfigReader;
    Button btnTerminal;
    ListView tagList;
    RelativeLayout rlUHF;
    CheckBox readAllEPCBox;
    SeekBar seekBarUHF;
    KeylinkNotification keylinkNotification;
    LinearLayout llIClassSequence, llXPPSettings;
    /**
     * These codes tell onActivityResult which launch a result belongs to: 1 and 2 are file picks
     * for the XPressProx and iClass config, and 3 is the tracer screen.
     */
    private static final int REQUEST_CODE_XPRESSPROX = 1;
    private static final int REQUEST_CODE_ICLASS = 2;
    private static final int REQUEST_CODE_TRACER = 3;

    /**
     * Passed to the config tasks, which report their status String through it; it is created in
     * onCreateView, so it is null until the view exists.
     */
    private Handler asyncTaskFinished;

    public static final boolean bOpen = false;
    /**
     * Set at the start of onCreateView; the seek bar listener and every selection and check
     * handler write through it, so none of them may run before that.
     */
    SharedPreferences prefs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This must come first, because the restore steps and the listeners attached below read or
        // write prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        View view = inflater.inflate(R.layout.fragment_device, container, false);

        //spinner code
        btnOpen = (Button) view.findViewById(R.id.btn_open_close_rfid);
        btnConfigReader = (Button) view.findViewById(R.id.btn_config_reader);
        btnOpen.setOnClickListener(this);


        deviceSpinner = (Spinner) view.findViewById(R.id.device_spinner);
        rfidSpinner = (Spinner) view.findViewById(R.id.rfid_spinner);
        scanSpinner = (Spinner) view.findViewById(R.id.scan_spinner);
        // At this point the spinner holds its first layout entry; the saved rfid position restored
        // further down can change the choice again through onItemSelected.
        if(rfidSpinner.getSelectedItem().toString().equals("UHF")) {
            scanSpinner.setVisibility(View.VISIBLE);
        }


        textPort = (TextView) view.findViewById(R.id.textViewPort);
        textBaud = (TextView) view.findViewById(R.id.textViewBaud);

        portSpinner = (Spinner) view.findViewById(R.id.port_spinner);
        baudSpinner = (Spinner) view.findViewById(R.id.baudrate_spinner);

        //terminal or app button
        btnTerminal = (Button) view.findViewById(R.id.btn_terminal);
        tvOutput = (TextView) view.findViewById(R.id.tv_output);

        //uhf list
        uhfList = (TextView) view.findViewById(R.id.uhf_text_title);
        tagList = (ListView) view.findViewById(R.id.scan_list);
        lastTag = (TextView) view.findViewById(R.id.tv_lbl_last_tag);
        lastTagBox = (TextView) view.findViewById(R.id.tv_last_tag);
        rlUHF = (RelativeLayout) view.findViewById(R.id.rl_uhf);

        //uhf reader controls
        zeroBox = (CheckBox) view.findViewById(R.id.zeroBox);
        readAllEPCBox = (CheckBox) view.findViewById(R.id.readAllEPCBox);
        // This box is restored before its listener is attached below. So this call writes nothing
        // back, and zeroBox and rssiBox are restored and enabled to match it here.
        boolean allEpcOn = prefs.getBoolean("allEPCOn", false);
        readAllEPCBox.setChecked(allEpcOn);
        rssiBox = (CheckBox) view.findViewById(R.id.rssiBox);
        // For example, with allEPCOn saved as true, both boxes end up unchecked and disabled
        // whatever zeroOn and rssiOn hold.
        zeroBox.setChecked(!allEpcOn && prefs.getBoolean("zeroOn", false));
        rssiBox.setChecked(!allEpcOn && prefs.getBoolean("rssiOn", false));
        zeroBox.setEnabled(!allEpcOn);
        rssiBox.setEnabled(!allEpcOn);

        //Hide uhf views
        rlUHF.setVisibility(View.GONE);
        //Hide terminal views
        textPort.setVisibility(View.GONE);
        portSpinner.setVisibility(View.GONE);
        textBaud.setVisibility(View.GONE);
        baudSpinner.setVisibility(View.GONE);

        deviceSpinner.setOnItemSelectedListener(this);
        rfidSpinner.setOnItemSelectedListener(this);
        scanSpinner.setOnItemSelectedListener(this);


        //TODO turn on and off and the status will be correct
        keylinkNotification = new KeylinkNotification(getActivity());

        //when setting the devices spinner, we need to do it after we create the spinner's itemselected listener
        int device = prefs.getInt("device", -1);
        // A value of -1 means nothing was saved, so the layout's first entry stays selected.
        if(device != -1){
            deviceSpinner.setSelection(device);
        }
        int rfid = prefs.getInt("rfid", -1);
        if(rfid != -1){
            rfidSpinner.setSelection(rfid);
        }

        int scan = prefs.getInt("scan", -1);
        if(scan != -1){
            scanSpinner.setSelection(scan);
        }

        //TODO need to fix UHF Power settings
        seekBarUHF = (SeekBar) view.findViewById(R.id.sb_uhf_power);
        // The listener object is a field built when the fragment is constructed, before this line
        // runs; it reads tvUhfPower and prefs only when a callback fires.
        seekBarUHF.setOnSeekBarChangeListener(seekBarChangeListener);
        tvUhfPower = (TextView) view.findViewById(R.id.tv_uhf_power);
        rssiBox.setOnCheckedChangeListener(this);
        zeroBox.setOnCheckedChangeListener(this);
        readAllEPCBox.setOnCheckedChangeListener(this);


        //for uhf
        MainActivity.scanList = (ListView) view.findViewById(R.id.scan_list);
        MainActivity.arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, MainActivity.epcList);
        MainActivity.scanList.setAdapter(MainActivity.arrayAdapter);

        btnTerminal.setOnClickListener(this);
        btnConfigReader.setOnClickListener(this);

        // A notification is created every time the view is built, whether or not a reader is open.
        keylinkNotification.createNotification();

        chkBeep = (CheckBox) view.findViewById(R.id.chkBeep);
        chkLength = (CheckBox) view.findViewById(R.id.chkLength);
        chkReverse = (CheckBox) view.findViewById(R.id.chkReverse);
        chkFormat = (CheckBox) view.findViewById(R.id.chkFormat);
        chkScreenOnOff = (CheckBox) view.findViewById(R.id.chkScreenOnOff);
        chkTryFasterReader = (CheckBox) view.findViewById(R.id.chkTryFasterReader);
        spinnerPrefix = (Spinner) view.findViewById(R.id.prefix_spinner);
        spinnerPostfix = (Spinner) view.findViewById(R.id.postfix_spinner);
        btnLoadIClassSESequence = (Button) view.findViewById(R.id.btn_open_sequence);
        chkUseSequence = (CheckBox) view.findViewById(R.id.chk_iclassse_use_sequence);
        llIClassSequence = (LinearLayout) view.findViewById(R.id.ll_iclass_sequence);
        llXPPSettings = (LinearLayout) view.findViewById(R.id.ll_xpressprox_settings);
        btnXPPCardTracer = (Button) view.findViewById(R.id.btn_xpp_tracer);

        chkBeep.setOnCheckedChangeListener(this);
        chkLength.setOnCheckedChangeListener(this);
        chkReverse.setOnCheckedChangeListener(this);
        chkFormat.setOnCheckedChangeListener(this);
        chkScreenOnOff.setOnCheckedChangeListener(this);
        chkTryFasterReader.setOnCheckedChangeListener(this);
        spinnerPrefix.setOnItemSelectedListener(this);
        spinnerPostfix.setOnItemSelectedListener(this);
        btnLoadIClassSESequence.setOnClickListener(this);
        btnXPPCardTracer.setOnClickListener(this);
        // These listeners are attached before the setChecked calls below. A restore that changes a
        // box's state therefore runs onCheckedChanged, which writes the same value back; for
        // chkUseSequence a saved true also sets Global.g_bUseIClassSequence. A restore that leaves
        // a box's state as it was fires nothing, so the global keeps its earlier value.
        chkUseSequence.setOnCheckedChangeListener(this);

        //get SP values for the checkboxes
        chkBeep.setChecked(prefs.getBoolean("chk_beep", true));
        chkLength.setChecked(prefs.getBoolean("chk_length", true));
        chkReverse.setChecked(prefs.getBoolean("chk_reverse", false));
        chkFormat.setChecked(prefs.getBoolean("chk_format", false));
        chkScreenOnOff.setChecked(prefs.getBoolean("chk_screen_onoff", true));
        chkTryFasterReader.setChecked(prefs.getBoolean("chk_faster_enabled", false));
        // The stored index restores the spinner. The mapped string itself lives under prefix and
        // postfix and is rewritten by onItemSelected when the selection is reported.
        spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
        spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
        chkUseSequence.setChecked(prefs.getBoolean(KEY_USE_ICLASSSE_SEQUENCE, false));

        //show the version number

        TextView tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        setVersion(tvVersion);

        //set text on open button
        if(Global.g_sService != null)
            if(!Global.g_sService.equals("close") && !Global.g_sService.equals("failure") && !Global.g_sService.equals("")){
                btnOpen.setText("Close");
            }

        //on first launch with no saved selection, preselect the default device and reader for this platform
        if((Global.g_sService == null || Global.g_sService.equals("")) && device == -1 && rfid == -1){
            if(Build.VERSION.SDK_INT == 24) {
                deviceSpinner.setSelection(Device.XPID.getValue());
                rfidSpinner.setSelection(Reader.XPRESSPROX.getValue());
            } else if (Build.VERSION.SDK_INT == 25){
                deviceSpinner.setSelection(Device.NORVODOR.getValue());
                rfidSpinner.setSelection(Reader.ICLASSSE.getValue());
            }
        }


        //reopen the reader once the config task reports success
        asyncTaskFinished = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The task must put a String in obj. Any text other than "Successful" leaves the
                // reader closed, since onActivityResult stopped it before starting the task.
                String message1 = (String) message.obj;
                if (message1.equals("Successful")) {
                    openRFID();
                }
                return false;
            }
        });


        return view;
    }

    /**
     * Shared by the UHF power seek bar: the label follows every step, but the reader and the saved
     * value change only when a drag ends.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int powervalue = seekBar.getProgress();

            //add to sp
            UHfData.UHfGetData.SetRfPower((byte) powervalue);
            prefs.edit().putInt("uhf_power", powervalue).apply();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // This runs on every change, including the setProgress call in onItemSelected, so the
            // label also follows a restored value.
            tvUhfPower.setText("Power: " + progress);
        }
    };

    /**
     * Every branch saves the selected position under its own key so that onCreateView can restore
     * it; the rfid branch also switches which setting groups are visible.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {

        // This is used only in the rfid branch. There parent is the rfid spinner, and findViewById
        // on a view matches the view itself.
        Spinner spinner = (Spinner) parent.findViewById(R.id.rfid_spinner);
        //todo: close previous device before opening a new device
        switch (parent.getId()) {
            case R.id.device_spinner:
                //put in preferences value for one item selected
                prefs.edit().putInt("device", parent.getSelectedItemPosition()).apply();

                break;
            case R.id.rfid_spinner:
                // The selected label picks the visible groups. UHF shows the UHF block and the
                // scan rate. Custom shows the serial port and baud plus both the iClass sequence
                // and XPressProx groups. iClassSE shows only the sequence group. OmniKey shows
                // none. Any other label shows only the XPressProx settings.
                String selectedRFID = spinner.getSelectedItem().toString();
                prefs.edit().putInt("rfid", parent.getSelectedItemPosition()).apply();

                if (selectedRFID.equals("UHF")) {
                    llIClassSequence.setVisibility(View.GONE);
                    llXPPSettings.setVisibility(View.GONE);
                    rlUHF.setVisibility(View.VISIBLE);
                    //Hide terminal views
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    prefs.edit().putString("uhf", selectedRFID).apply();
                    scanSpinner.setVisibility(View.VISIBLE);
                    lastTag.setVisibility(View.GONE);
                    lastTagBox.setVisibility(View.GONE);
                    // With no saved power, -1 is passed, and SeekBar keeps the progress inside its
                    // own range.
                    int uhf_power = prefs.getInt("uhf_power", -1);
                    seekBarUHF.setProgress(uhf_power);
                } else if (selectedRFID.equals("Custom")) {
                    llIClassSequence.setVisibility(View.VISIBLE);
                    llXPPSettings.setVisibility(View.VISIBLE);
                    //Hide uhf views
                    scanSpinner.setVisibility(View.GONE);
                    textPort.setVisibility(View.VISIBLE);
                    portSpinner.setVisibility(View.VISIBLE);
                    textBaud.setVisibility(View.VISIBLE);
                    baudSpinner.setVisibility(View.VISIBLE);
                    rlUHF.setVisibility(View.GONE);
                } else if (selectedRFID.equals("iClassSE")) {
                    llIClassSequence.setVisibility(View.VISIBLE);
                    llXPPSettings.setVisibility(View.GONE);
                    //Hide uhf views
                    scanSpinner.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    rlUHF.setVisibility(View.GONE);
                } else if (selectedRFID.equals("OmniKey")) {
                    llIClassSequence.setVisibility(View.GONE);
                    llXPPSettings.setVisibility(View.GONE);
                    //Hide uhf views
                    scanSpinner.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    rlUHF.setVisibility(View.GONE);
                } else {
                    //Show XPressProx settings only
                    llXPPSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.GONE);
                    scanSpinner.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    rlUHF.setVisibility(View.GONE);

                }
                break;
            case R.id.scan_spinner:
                String scanRate = scanSpinner.getSelectedItem().toString();

                //put in preferences value for one item selected
                prefs.edit().putInt("scan", parent.getSelectedItemPosition()).apply();
                // Both the position, used for restoring, and the shown label text are saved.
                prefs.edit().putString("scanRate", scanRate).apply();
                break;
            case R.id.prefix_spinner:
                int rate = parent.getSelectedItemPosition();
                String value = "";
                String prefix = parent.getSelectedItem().toString();
                // Maps the shown label to the string saved under prefix. For example, "CrLf" saves
                // "\r\n" and "None" saves an empty string; a label not listed also keeps the empty
                // string.
                switch (prefix) {
                    case "Cr":
                        value = "\r";
                        break;
                    case "CrLf":
                        value = "\r\n";
                        break;
                    case "Tab":
                        value = "\t";
                        break;
                    case "Lf":
                        value = "\n";
                        break;
                    case "0x":
                        value = "0x";
                        break;
                    case "None":
                        value = "";
                        break;
                }
                prefs.edit().putString("prefix", value).apply();
                prefs.edit().putInt("iPrefix", parent.getSelectedItemPosition()).apply();
                break;
            case R.id.postfix_spinner:
                // This reuses the value variable declared in the prefix case, since all cases of a
                // switch share one scope; it is reset to empty before the mapping.
                value = "";
                String postfix = parent.getSelectedItem().toString();
                switch (postfix) {
                    case "Cr":
                        value = "\r";
                        break;
                    case "CrLf":
                        value = "\r\n";
                        break;
                    case "Lf":
                        value = "\n";
                        break;
                    case "Tab":
                        value = "\t";
                        break;
                    case "0x":
                        value = "0x";
                        break;
                    case "None":
                        value = "";
                        break;
                }

                prefs.edit().putString("postfix", value).apply();
                prefs.edit().putInt("iPostfix", parent.getSelectedItemPosition()).apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_close_rfid:
                // Global.g_sService must be non-null here, because equals is called on it
                // directly. If it names one of the listed reader services the click closes that
                // reader; otherwise it opens one from the current spinner choices.
                if(!Global.g_sService.equals("") && !Global.g_sService.equals("close") &&
                        (Global.g_sService.equals("iclassse") ||
                        Global.g_sService.equals("cpciclassse") ||
                        Global.g_sService.equals("xpressprox") ||
                        Global.g_sService.equals("uhfr2000") ||
                        Global.g_sService.equals("custom") ||
                        Global.g_sService.equals("pritanex") ||
                        Global.g_sService.equals("terminal") ||
                        Global.g_sService.equals("omnikey"))){
                    //Close the service and reset the Global Service to 'close'
                    btnConfigReader.setEnabled(false);
                    btnOpen.setText("Open");
                    btnOpen.setEnabled(false);
                    keylinkNotification.clearNotification();

                    closeRFID(Global.g_sService);
                } else {
                    btnOpen.setText("Close");
                    keylinkNotification.createNotification();

                    // The current positions are saved before openRFID, which passes prefs on to
                    // DeviceHelper.openRFID.
                    prefs.edit().putInt("rfid", rfidSpinner.getSelectedItemPosition()).apply();
                    prefs.edit().putInt("device", deviceSpinner.getSelectedItemPosition()).apply();

                    btnOpen.setEnabled(false);
                    openRFID();
                }

                break;
            case R.id.btn_config_reader:
                // Any file type may be picked. The request code chosen by the running service
                // decides which config task onActivityResult starts; with any other service the
                // click does nothing.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");

                //XPressProx
                if(Global.g_sService.equals("xpressprox")){
                    startActivityForResult(Intent.createChooser(intent, "Open with ..."), REQUEST_CODE_XPRESSPROX);
                    break;

                    //XPID or Norvodor IClass
                } else if(Global.g_sService.equals("iclassse") || Global.g_sService.equals("cpciclassse")){
                    startActivityForResult(Intent.createChooser(intent, "Open with ..."), REQUEST_CODE_ICLASS);
                    break;
                }

                break;
            case R.id.btn_terminal:

                // Any listed reader is closed, and the button reset to "Open", before the terminal
                // screen starts.
                if(Global.g_sService.equals("iclassse") ||
                        Global.g_sService.equals("cpciclassse") ||
                        Global.g_sService.equals("xpressprox") ||
                        Global.g_sService.equals("uhfr2000") ||
                        Global.g_sService.equals("custom") ||
                        Global.g_sService.equals("pritanex") ||
                        Global.g_sService.equals("terminal") ||
                        Global.g_sService.equals("omnikey")){
                    btnOpen.setText("Open");
                    closeRFID(Global.g_sService);
                }
                startActivity(new Intent(getActivity(), TerminalActivity.class));
                break;
            case R.id.btn_open_sequence:
                startActivity(new Intent(getActivity(), IClassSequenceActivity.class));
                break;
            case R.id.btn_xpp_tracer:
                //Close any open reader before opening the tracer
                if(Global.g_sService.equals("iclassse") ||
                    Global.g_sService.equals("cpciclassse") ||
                    Global.g_sService.equals("xpressprox") ||
                    Global.g_sService.equals("uhfr2000") ||
                    Global.g_sService.equals("custom") ||
                    Global.g_sService.equals("terminal") ||
                    Global.g_sService.equals("pritanex") ||
                    Global.g_sService.equals("omnikey")){
                    btnOpen.setText("Open");
                    closeRFID(Global.g_sService);
                    }
                // The selected device label is sent as the "device" extra. The tracer's return is
                // handled under REQUEST_CODE_TRACER whatever its result code. With no break, this
                // case runs on into default, which only breaks.
                Intent tracerIntent = new Intent(getActivity(), XPPTracer.class);
                tracerIntent.putExtra("device", (String) deviceSpinner.getSelectedItem());
                startActivityForResult(tracerIntent, REQUEST_CODE_TRACER);

            default:
                break;

        }
    }



    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box writes its checked state under its own preference key; the sequence box and the
        // all-EPC box also update state beyond prefs.
        switch (buttonView.getId()) {
            case R.id.chkBeep:
                prefs.edit().putBoolean("chk_beep", isChecked).apply();
                break;
            case R.id.chkLength:
                prefs.edit().putBoolean("chk_length", isChecked).apply();
                break;
            case R.id.chkReverse:
                prefs.edit().putBoolean("chk_reverse", isChecked).apply();
                break;
            case R.id.chkFormat:
                prefs.edit().putBoolean("chk_format", isChecked).apply();
                break;
            case R.id.chkScreenOnOff:
                prefs.edit().putBoolean("chk_screen_onoff", isChecked).apply();
                break;
            case R.id.chkTryFasterReader:
                prefs.edit().putBoolean("chk_faster_enabled", isChecked).apply();
                break;
            case R.id.chk_iclassse_use_sequence:
                // This also keeps Global.g_bUseIClassSequence equal to the saved value, so code
                // that reads the global sees the change without rereading prefs.
                prefs.edit().putBoolean(KEY_USE_ICLASSSE_SEQUENCE, chkUseSequence.isChecked()).apply();
                Global.g_bUseIClassSequence = chkUseSequence.isChecked();
                break;
            case R.id.zeroBox:
                if (isChecked) {
                    prefs.edit().putBoolean("zeroOn", isChecked).apply();
                } else {
                    prefs.edit().putBoolean("zeroOn", isChecked).apply();
                }
                break;
            case R.id.readAllEPCBox:
                // Checking this box clears and locks the zero and RSSI boxes; their
                // setChecked(false) calls come back through this method and save zeroOn and rssiOn
                // as false. Unchecking only unlocks them and leaves them unchecked.
                if (isChecked) {
                    prefs.edit().putBoolean("allEPCOn", isChecked).apply();

                    zeroBox.setEnabled(false);
                    zeroBox.setChecked(false);
                    rssiBox.setEnabled(false);
                    rssiBox.setChecked(false);
                } else {
                    prefs.edit().putBoolean("allEPCOn", isChecked).apply();
                    zeroBox.setEnabled(true);
                    rssiBox.setEnabled(true);
                }

                break;
            case R.id.rssiBox:
                if (isChecked) {
                    prefs.edit().putBoolean("rssiOn", isChecked).apply();
                } else {
                    prefs.edit().putBoolean("rssiOn", isChecked).apply();
                }
                break;
            default:
                break;

        }


    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a connecting message for the chosen device and reader pair, then calls
     * DeviceHelper.openRFID with prefs. It is called from the open button and from the config
     * Handler once a config task succeeds.
     */
    public void openRFID() {
        //make sure that we didn't replace the fragment while trying to open the rfid
        if (getView() != null) {
            String device = deviceSpinner.getSelectedItem().toString();
            String rfid = rfidSpinner.getSelectedItem().toString();
            // Labels are compared with string resources or literals, so they must match the
            // spinner entries exactly. A pair with no match shows no message, but
            // DeviceHelper.openRFID still runs.
            if (device.equals("XPID")) {
                if (rfid.equals(getString(R.string.xpressprox))) {
                    tvOutput.setText("XPressProx " + "Connecting...");
                } else if (rfid.equals(getString(R.string.iclassse))) {
                    tvOutput.setText("iClassSE " + "Connecting...");
                } else if (rfid.equals(getString(R.string.omnikey))) {
                    tvOutput.setText("OmniKey " + "Connecting...");
                } else if (rfid.equals("UHF")) {
                    btnOpen.setText("Close");
                    tvOutput.setText("UHF " + "Connecting...");
                    // Adds a placeholder row to the shared tag list; closeRFID for uhfr2000 clears
                    // that list again.
                    MainActivity.arrayAdapter.add("No Tags Found");
                    MainActivity.arrayAdapter.notifyDataSetChanged();

                } else if (rfid.equals("Custom")) {
                    String baudrate = baudSpinner.getSelectedItem().toString();
                    String port = portSpinner.getSelectedItem().toString();
                    Intent intent = new Intent(getActivity(), CustomService.class);

                    // Drops the first three characters of the port label and parses the rest, so a
                    // label "abc2" gives port 2. A rest that is not numeric throws
                    // NumberFormatException, and the baud label must be a plain integer.
                    intent.putExtra("port", Integer.valueOf(port.substring(3)));
                    intent.putExtra("baudRate", Integer.valueOf(baudrate));

                    // For Custom, the service is started here, and DeviceHelper.openRFID is still
                    // called afterwards like every other pair.
                    getActivity().startService(intent);
                    tvOutput.setText("Connecting...");
                }
            } else if (device.equals(getString(R.string.norvodor))) {
                if (rfid.equals(getString(R.string.iclassse))) {
                    tvOutput.setText("Norvodor iClassSE " + "Connecting...");
                }
            } else if (device.equals(getString(R.string.custom))) {
                if (rfid.equals(getString(R.string.pritanex))) {
                    tvOutput.setText("Pritanex " + "Connecting...");
                }
            }

            //Open the RFID
            DeviceHelper.openRFID(prefs, getActivity());
        }

    }

    /**
     * Stops the service class that matches the given id and sets Global.g_sService to "close". An
     * id with no branch here, such as "terminal", only clears the notification and leaves the id
     * as it was.
     */
    public void closeRFID(String service) {

        // The whole step is skipped once the view is gone, so the service is not stopped and the
        // id stays unchanged.
        if (getView() != null) {
            String device = deviceSpinner.getSelectedItem().toString();
            String rfid = rfidSpinner.getSelectedItem().toString();
            keylinkNotification.clearNotification();


            if(service.equals("iclassse")) { //stop the service
                Intent intent = new Intent(getActivity(), XPIDIClassSEService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";
            } else if(service.equals("xpressprox")){
                Intent intent = new Intent(getActivity(), XPIDXPressProxService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";
            } else if(service.equals("uhfr2000")) {

                // For UHF the shared tag list is cleared as well, removing the placeholder row
                // that openRFID added.
                Toast.makeText(getActivity(), "UHF Closing", Toast.LENGTH_SHORT).show();
                MainActivity.arrayAdapter.clear();
                MainActivity.arrayAdapter.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), XPIDUHFR2000Service.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";
            } else if (service.equals("cpciclassse")) {
                Intent intent = new Intent(getActivity(), NorvodorAutonomousIClassSEService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";
            }

            else if (service.equals("omnikey")) {
                //closeOmniKey
                Intent intent = new Intent(getActivity(), XPIDOmniKeyService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";
            } else if (service.equals("pritanex")) {
                Intent intent = new Intent(getActivity(), PritanexService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";

            } else if (service.equals("custom")) {
                Intent intent = new Intent(getActivity(), CustomService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // The picked file is opened before the reader is stopped. If the open fails, the
            // reader keeps running and only the error text is shown.
            if (requestCode == REQUEST_CODE_XPRESSPROX && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                InputStream is;
                is = getActivity().getContentResolver().openInputStream(uri);

                //Close the Xpressprox
                Intent intent = new Intent(getActivity(), XPIDXPressProxService.class);
                getActivity().stopService(intent);
                Global.g_sService = "close";


                // The task receives the stream and reports to asyncTaskFinished, whose
                // "Successful" reply calls openRFID.
                new cReaderConfigAsyncTask.cConfigXPressProxAsyncTask(getActivity(), tvOutput, asyncTaskFinished).execute(is);
            }

            if (requestCode == REQUEST_CODE_ICLASS && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                InputStream is;
                is = getActivity().getContentResolver().openInputStream(uri);

                // The service id chooses both the service to stop and the tag passed to the task:
                // "XPID" for iclassse and "CPC" for cpciclassse.
                if (Global.g_sService.equals("iclassse")) {
                    Intent intent = new Intent(getActivity(), XPIDIClassSEService.class);
                    getActivity().stopService(intent);
                    Global.g_sService = "close";

                    new cReaderConfigAsyncTask.cConfigIClassSEAsyncTask(getActivity(), tvOutput, asyncTaskFinished, "XPID").execute(is);
                } else if (Global.g_sService.equals("cpciclassse")) {
                    Intent intent = new Intent(getActivity(), NorvodorAutonomousIClassSEService.class);
                    getActivity().stopService(intent);
                    Global.g_sService = "close";

                    new cReaderConfigAsyncTask.cConfigIClassSEAsyncTask(getActivity(), tvOutput, asyncTaskFinished, "CPC").execute(is);
                }

            }
            //The tracer was closed
            if (requestCode == REQUEST_CODE_TRACER) {
                tvOutput.setText("XPressProx Disconnected");
            }

        } catch (Exception e) {
            tvOutput.setText("File Select Failed! " + e.getMessage());
        }

    }

    /**
     * Shows fixed version text; nothing is read from the package.
     */
    private void setVersion(TextView tv) {
        tv.setText("1.1.124");
    }
}
