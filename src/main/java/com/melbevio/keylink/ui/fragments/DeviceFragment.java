/*
 * Backs the screen where the user picks a host device and an attached reader, connects or
 * disconnects the matching background service, edits output and UHF options, and loads reader
 * configuration files. Every setting is kept in the default SharedPreferences, and most edits are
 * also announced on a local "parameter_changed" broadcast so a running service can pick them up.
 * The preference "KEY_CURRENT_SERVICE" is the main shared state: it sets the connect button label,
 * which service closeRFID stops, and which configuration flow the config button starts. A
 * configuration runs chooser or download, then onActivityResult stops the service and starts an
 * async task, which reports to the asyncTaskFinished handler; on success the handler reselects the
 * spinners and reconnects through openRFID. UHF tags arrive through a receiver that is registered
 * only between onResume and onPause, and they are listed newest first.
 */
package com.melbevio.keylink.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.R;
import com.melbevio.keylink.readerconfig.cReaderConfigAsyncTask;
import com.melbevio.keylink.services.XPIK100M356SIMPLEPROTOCOLService;
import com.melbevio.keylink.services.XPIRXPPService;
import com.melbevio.keylink.services.XPITXPPService;
import com.melbevio.keylink.services.ZEBRAMC3300RService;
import com.melbevio.keylink.services.norvodor.NorvodorAutonomousIClassSEService;
import com.melbevio.keylink.services.pritanex.PritanexService;
import com.melbevio.keylink.services.pritanex.cPritanex;
import com.melbevio.keylink.services.xpid.CustomService;
import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;
import com.melbevio.keylink.services.xpid.XPIDFarPointeService;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDOmniKeyService;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.ui.activities.IClassSequenceActivity;
import com.melbevio.keylink.ui.activities.TerminalActivity;
import com.melbevio.keylink.ui.activities.XPPTracerActivity;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.Util;
import com.melbevio.keylink.utils.helpers.DeviceHelper;
import com.melbevio.keylink.utils.helpers.DownloadHelper;
import com.melbevio.keylink.utils.helpers.XPIKM356;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.KeylinkNotification;
import com.melbevio.keylink.utils.objects.Reader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;


public class DeviceFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "DeviceFragment";
    /**
     * The power SeekBar starts at 0, but the power level is progress plus this offset. A stored
     * level of 21 shows as progress 16. With the R2000 maximum of 33 - 5 = 28 the level runs from
     * 5 to 33, and with the ZEBRA_UHF maximum of 30 it runs from 5 to 35.
     */
    private static final int iUHF_OFFSET = 5;
    private static cPritanex pritanex;
    /**
     * Request codes given to startActivityForResult. onActivityResult uses them to pick the device
     * and the kind of configuration task for the returned file. REQUEST_CODE_TRACER marks the
     * return from the tracer activity, and no file comes back with it.
     */
    private static final int REQUEST_CODE_XPID_XPP = 1;
    private static final int REQUEST_CODE_XPID_ICLASS = 2;
    private static final int REQUEST_CODE_TRACER = 3;

    private static final int REQUEST_CODE_XPIRXPP = 4;

    private static final int REQUEST_CODE_XPIT_XPP = 5;

    private static final int REQUEST_CODE_CPC_ICLASS = 6;

    /**
     * View references are bound once in onCreateView. Click, spinner and checkbox handlers read
     * them afterwards, so they assume the view hierarchy from that call is still alive.
     */
    Button btnOpen, btnConfigReader, btnTerminal, btnXPPCardTracer, btnReaderInfo, btnExportUHFTags, btnClearUHFTags, btnLoadIClassSESequence, btnSetTagTypes;
    Spinner deviceSpinner, rfidSpinner, spinnerPrefix, spinnerPostfix, spinnerOutputMode, portSpinner, baudSpinner, spUHFMemBank, spUHFParsing;
    TextView textPort, textBaud, tvCustomURL;
    TextView lastTagBox, tvUHFPower, tvUHFTagCount;
    SeekBar sbUHFPower;
    CheckBox chkBeep, chkOnlySendCardData, chkLength, chkReverse, chkReverseBits, chkInverseBits, chkFormat, chkScreenOnOff, chkReadAllEPCBox, chkShowPCword, chkUseSequence;
    CheckBox chkUHFTrimTrailingZeros, chkUHFTrimLeadingZeros, chkUHFLength, chkUHFRevUID, chkUHFContinuousMode, chkUHFBeep;
    CheckBox chkTryFasterReader, chkEnablePritanexContinuousScan;

    LinearLayout llLastTag, llCustomURL, llIClassSequence, llXPPSettings, llPritanexSettings, llUHFTags, llUHFMemParams;
    RelativeLayout rlSettings, rlUHF;
    /**
     * Default shared preferences. Besides saving UI choices, this store carries the "device",
     * "rfid", "KEY_CURRENT_SERVICE" and "KEY_SET_SERVICE" values that DeviceHelper and the config
     * flows read back.
     */
    SharedPreferences prefs;
    /**
     * Set in onCreateView by casting the host activity, so a host that does not implement
     * TvOutputProvider fails with ClassCastException there. Its TextView is handed to each
     * configuration task.
     */
    private TvOutputProvider tvOutput;
    /**
     * Built in onCreateView. It receives the String result of configuration tasks and of the
     * online download helper, and turns it into spinner updates, a reconnect, or a retry dialog.
     */
    private Handler asyncTaskFinished;
    public static final boolean bOpen = false;
    /**
     * Holds the most recently started XPressProx configuration task so onDestroy can call
     * onCancelled on it. The iCLASS SE tasks started in onActivityResult are not stored here.
     */
    private cReaderConfigAsyncTask.cConfigXPressProxAsyncTask ConfigXPressProxAsyncTask;
    /**
     * Service key that the running configuration flow targets. It is set just before a chooser or
     * dialog opens, and the success handler switches on it to choose the reader and device to
     * restore. It is static, so all instances of the fragment share it.
     */
    public static String serviceSetAtConfig;
    /**
     * Tag receiver. onResume creates it when null and registers it with the activity, and onPause
     * unregisters it and sets it back to null.
     */
    private cDevicesRecvr DevicesRecvr;

    /**
     * Backing list for UHFListAdapter. The receiver removes any earlier copy of a tag before
     * inserting it at index 0, so the list keeps the newest first with no repeats, and the clear
     * button empties it.
     */
    private List<String> UHFTagListItems = new ArrayList<>();
    ListView UHFTagList;
    EditText etUHFWordLen;
    private ArrayAdapter<String> UHFListAdapter;
    KeylinkNotification keylinkNotification;

    /**
     * Saves the UHF word length as the user types. It acts only while the field has focus, so text
     * set from code in onCreateView is not written back or broadcast.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (etUHFWordLen.hasFocus()) {
                String sNum = editable.toString();
                // A cleared field is treated as "0" so parseInt does not throw on an empty string.
                if (editable.length() == 0)
                    sNum = "0";

                int iRead = Integer.parseInt(sNum);
                // Values above 25 are clamped. Typing "30" resets the field to "25", shows a toast
                // and stores "25". The setText call re-enters this method with "25", so that value
                // is stored and announced twice, and both writes agree.
                if (iRead > 25) {
                    etUHFWordLen.setText("25");
                    Toast.makeText(getActivity(), "Word length max is 25!", Toast.LENGTH_LONG).show();
                    sNum = "25";
                }
                Log.d(TAG, "afterTextChanged: changing words read");
                // Stored as a String, to match the getString read with default "2" in
                // onCreateView.
                prefs.edit().putString("et_uhfwordlen", sNum).apply();
                AlertParameterChanged("et_uhfwordlen");
            }
        }
    };

    /**
     * The label follows the drag on every change. The preference write and broadcast wait until
     * the thumb is released, so one drag sends one "iuhfpowerlvl" notice.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            tvUHFPower.setText("Power: " + convertPowerSeekBarValueForXPIDR2000(i));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int i = seekBar.getProgress();
            // Turns progress back into a power level before storing it. Progress 16 becomes 21,
            // the same value onCreateView subtracts 5 from when it restores the bar.
            i = convertPowerSeekBarValueForXPIDR2000(i);
            prefs.edit().putInt("iuhfpowerlvl", i).apply();
            AlertParameterChanged("iuhfpowerlvl");
        }
    };

    /**
     * Writes to the shared status bar only when the host is MainActivity; otherwise the call does
     * nothing. A connected state shows green with black text, and anything else shows red with
     * white text.
     */
    private void updateStatusBar(boolean connected, String s) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).updateTvOutput(s, connected ? R.color.green : R.color.red, connected ? Color.BLACK : Color.WHITE);
    }

    /**
     * Binds every view, wires listeners, restores saved values, reflects any running service,
     * auto-selects a device on first run, and builds the configuration result handler. Listeners
     * are attached before the saved values are applied, so restoring a checkbox that differs from
     * its layout state runs onCheckedChanged, which rewrites the same key and broadcasts it.
     * Spinner selections reach onItemSelected through the normal spinner callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tvOutput = (TvOutputProvider) getActivity();
        View view = inflater.inflate(R.layout.fragment_device, container, false);

        btnOpen = view.findViewById(R.id.btn_open_close_rfid);
        btnConfigReader = view.findViewById(R.id.btn_config_reader);
        deviceSpinner = (Spinner) view.findViewById(R.id.device_spinner);
        rfidSpinner = (Spinner) view.findViewById(R.id.rfid_spinner);
        textPort = (TextView) view.findViewById(R.id.textViewPort);
        textBaud = (TextView) view.findViewById(R.id.textViewBaud);
        portSpinner = (Spinner) view.findViewById(R.id.port_spinner);
        baudSpinner = (Spinner) view.findViewById(R.id.baudrate_spinner);
        btnTerminal = view.findViewById(R.id.btn_terminal);
        llLastTag = view.findViewById(R.id.ll_last_tag);
        lastTagBox = (TextView) view.findViewById(R.id.tv_last_tag);
        llCustomURL = view.findViewById(R.id.ll_custom_url);
        tvCustomURL = (TextView) view.findViewById(R.id.tv_custom_url);
        btnSetTagTypes = view.findViewById(R.id.btn_tagtypes);

        // Port and baud controls start hidden. Only the CUSTOM reader branch of onItemSelected
        // shows them.
        btnConfigReader.setOnClickListener(this);
        btnOpen.setOnClickListener(this);
        textPort.setVisibility(View.GONE);
        portSpinner.setVisibility(View.GONE);
        textBaud.setVisibility(View.GONE);
        baudSpinner.setVisibility(View.GONE);
        deviceSpinner.setOnItemSelectedListener(this);
        rfidSpinner.setOnItemSelectedListener(this);
        btnTerminal.setOnClickListener(this);
        tvCustomURL.setOnClickListener(this);

        //init the notification
        keylinkNotification = new KeylinkNotification(getActivity());
        // A notification is created every time the view is built, whether or not a reader is
        // connected. Disconnecting clears it through closeRFID.
        keylinkNotification.createNotification();
        //check tagtypes button for XPIK100
        btnSetTagTypes.setOnClickListener(this);

        rlSettings = view.findViewById(R.id.rl_settings);
        chkBeep = (CheckBox) view.findViewById(R.id.chkBeep);
        chkOnlySendCardData = (CheckBox) view.findViewById(R.id.chkOnlySendCardData);
        chkLength = (CheckBox) view.findViewById(R.id.chkLength);
        chkReverse = (CheckBox) view.findViewById(R.id.chkReverse);
        chkReverseBits = (CheckBox) view.findViewById(R.id.chkReverseBits);
        chkInverseBits = (CheckBox) view.findViewById(R.id.chkInverseBits);
        chkFormat = (CheckBox) view.findViewById(R.id.chkFormat);
        chkScreenOnOff = (CheckBox) view.findViewById(R.id.chkScreenOnOff);
        chkTryFasterReader = (CheckBox) view.findViewById(R.id.chkTryFasterReader);
        spinnerPrefix = (Spinner) view.findViewById(R.id.prefix_spinner);
        spinnerPostfix = (Spinner) view.findViewById(R.id.postfix_spinner);
        spinnerOutputMode = (Spinner) view.findViewById(R.id.output_mode_spinner);
        btnLoadIClassSESequence = (Button) view.findViewById(R.id.btn_open_sequence);
        chkUseSequence = (CheckBox) view.findViewById(R.id.chk_iclassse_use_sequence);
        llIClassSequence = view.findViewById(R.id.ll_iclass_sequence);
        llXPPSettings = view.findViewById(R.id.ll_xpressprox_settings);
        btnXPPCardTracer = (Button) view.findViewById(R.id.btn_xpp_tracer);
        llPritanexSettings = view.findViewById(R.id.setting_options_pritanex);
        chkEnablePritanexContinuousScan = view.findViewById(R.id.chkPritanexContinuousScan);


        chkBeep.setOnCheckedChangeListener(this);
        chkOnlySendCardData.setOnCheckedChangeListener(this);
        chkLength.setOnCheckedChangeListener(this);
        chkReverse.setOnCheckedChangeListener(this);
        chkReverseBits.setOnCheckedChangeListener(this);
        chkInverseBits.setOnCheckedChangeListener(this);
        chkFormat.setOnCheckedChangeListener(this);
        chkScreenOnOff.setOnCheckedChangeListener(this);
        chkTryFasterReader.setOnCheckedChangeListener(this);
        spinnerPrefix.setOnItemSelectedListener(this);
        spinnerPostfix.setOnItemSelectedListener(this);
        spinnerOutputMode.setOnItemSelectedListener(this);
        btnLoadIClassSESequence.setOnClickListener(this);
        btnXPPCardTracer.setOnClickListener(this);
        chkUseSequence.setOnCheckedChangeListener(this);
        chkEnablePritanexContinuousScan.setOnCheckedChangeListener(this);

        // Beep, send-only-card-data, length and screen on/off default to checked. The bit and
        // format options default to unchecked.
        chkBeep.setChecked(prefs.getBoolean("chk_beep", true));
        chkOnlySendCardData.setChecked(prefs.getBoolean("chk_only_send_card_data", true));
        chkLength.setChecked(prefs.getBoolean("chk_length", true));
        chkReverse.setChecked(prefs.getBoolean("chk_reverse", false));
        chkReverseBits.setChecked(prefs.getBoolean("chk_reverse_bits", false));
        chkInverseBits.setChecked(prefs.getBoolean("chk_inverse_bits", false));
        chkFormat.setChecked(prefs.getBoolean("chk_format", false));
        chkScreenOnOff.setChecked(prefs.getBoolean("chk_screen_onoff", true));
        chkTryFasterReader.setChecked(prefs.getBoolean("chk_faster_enabled", false));
        // Spinner positions are restored by index, so they must match the order of the entries in
        // the layout's arrays.
        spinnerOutputMode.setSelection(prefs.getInt("iOutputMode", 0));
        spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
        spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
        chkUseSequence.setChecked(prefs.getBoolean("iclassse_use_sequence", false));
        chkEnablePritanexContinuousScan.setChecked(prefs.getBoolean("enable_pritanex_continuous_scan", false));

        // Falls back to the default URL string resource until the user saves one through the
        // tv_custom_url dialog.
        tvCustomURL.setText(prefs.getString("sCustomURL", getString(R.string.custom_browser_search_default)));

        //UHF Controls
        rlUHF = view.findViewById(R.id.rl_uhf);
        llUHFTags = view.findViewById(R.id.ll_UHF_tags);
        spUHFMemBank = view.findViewById(R.id.uhf_mem_bank_spinner);
        spUHFParsing = view.findViewById(R.id.uhf_parsing_method_spinner);

        chkUHFTrimLeadingZeros = (CheckBox) view.findViewById(R.id.chkUHFTrimLeadingZeros);
        chkUHFTrimTrailingZeros = (CheckBox) view.findViewById(R.id.chkUHFTrimTrailingZeros);
        chkReadAllEPCBox = (CheckBox) view.findViewById(R.id.chkreadAllEPC);
        chkShowPCword = (CheckBox) view.findViewById(R.id.chkUHFShowPCWord);
        // The PC word checkbox is always hidden, yet it is still wired and restored, so its stored
        // value keeps being read and written.
        chkShowPCword.setVisibility(View.GONE);
        chkUHFLength = (CheckBox) view.findViewById(R.id.chkUHFLength);
        chkUHFRevUID = (CheckBox) view.findViewById(R.id.chkUHFReverseBytes);
        chkUHFContinuousMode = (CheckBox) view.findViewById(R.id.chkUHFContinuousMode);
        chkUHFBeep = (CheckBox) view.findViewById(R.id.chkUHFBeep);

        sbUHFPower = (SeekBar) view.findViewById(R.id.seekbar_uhf_power);
        tvUHFPower = (TextView) view.findViewById(R.id.tv_UHF_power);
        tvUHFTagCount = (TextView) view.findViewById(R.id.tv_UHF_Tag_Count);

        UHFTagList = (ListView) view.findViewById(R.id.UHF_tag_list);
        // The adapter wraps UHFTagListItems directly. Code that changes the list must call
        // notifyDataSetChanged afterwards, as the receiver and the clear button do.
        UHFListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, UHFTagListItems);
        UHFTagList.setAdapter(UHFListAdapter);

        etUHFWordLen = view.findViewById(R.id.et_uhf_word_length);
        llUHFMemParams = view.findViewById(R.id.mem_params);

        btnClearUHFTags = view.findViewById(R.id.btn_clear_UHF_tags);
        btnExportUHFTags = view.findViewById(R.id.btn_export_uhf_tags);
        btnReaderInfo = (Button) view.findViewById(R.id.btn_reader_info);

        spUHFMemBank.setOnItemSelectedListener(this);
        spUHFParsing.setOnItemSelectedListener(this);
        sbUHFPower.setOnSeekBarChangeListener(seekBarChangeListener);
        chkUHFTrimTrailingZeros.setOnCheckedChangeListener(this);
        chkUHFTrimLeadingZeros.setOnCheckedChangeListener(this);
        chkReadAllEPCBox.setOnCheckedChangeListener(this);
        chkShowPCword.setOnCheckedChangeListener(this);
        chkUHFLength.setOnCheckedChangeListener(this);
        chkUHFRevUID.setOnCheckedChangeListener(this);
        chkUHFContinuousMode.setOnCheckedChangeListener(this);
        chkUHFBeep.setOnCheckedChangeListener(this);

        etUHFWordLen.addTextChangedListener(textWatcher);
        // Selecting all on focus lets a new number replace the old one instead of being appended
        // to it, which would trip the limit of 25.
        etUHFWordLen.setSelectAllOnFocus(true);

        btnClearUHFTags.setOnClickListener(this);
        btnExportUHFTags.setOnClickListener(this);
        btnReaderInfo.setOnClickListener(this);

        spUHFMemBank.setSelection(prefs.getInt("sp_iuhfmembank", 0));
        spUHFParsing.setSelection(prefs.getInt("sp_iuhfparsing", 0));
        // Restores progress as stored power minus the offset. The default 21 gives progress 16.
        // The two-argument setProgress animates the move and needs API level 24 or higher.
        sbUHFPower.setProgress(prefs.getInt("iuhfpowerlvl", 21) - iUHF_OFFSET, true);
        chkUHFTrimTrailingZeros.setChecked(prefs.getBoolean("chk_buhftrimtrailzeros", false));
        chkUHFTrimLeadingZeros.setChecked(prefs.getBoolean("chk_buhftrimleadzeros", false));
        chkReadAllEPCBox.setChecked(prefs.getBoolean("chk_buhfreadallepc", false));
        chkShowPCword.setChecked(prefs.getBoolean("chk_buhfshowpcword", false));
        chkUHFLength.setChecked(prefs.getBoolean("key_chk_buhflen", false));
        chkUHFRevUID.setChecked(prefs.getBoolean("chk_buhfrev", false));
        chkUHFContinuousMode.setChecked(prefs.getBoolean("chk_buhfcontinuous", true));
        chkUHFBeep.setChecked(prefs.getBoolean("chk_buhfbeep", true));
        // Word length defaults to "2". The focus check keeps a value the user is typing from being
        // overwritten.
        if (!etUHFWordLen.hasFocus())
            etUHFWordLen.setText(prefs.getString("et_uhfwordlen", "2"));

        // The UHF panel starts hidden. The reader spinner handler shows it when a UHF reader is
        // selected.
        rlUHF.setVisibility(View.GONE);

        // Lists every Device in enum order. Elsewhere the code treats spinner position, array
        // index and Device.getValue() as the same number, for example
        // setSelection(Device.XPID.getValue()) and Device.values()[position].
        ArrayAdapter<Device> deviceAdapter = new ArrayAdapter<Device>(getActivity(), android.R.layout.simple_spinner_item, Device.values());
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(deviceAdapter);
        setVersion((TextView) view.findViewById(R.id.tvVersion));
        // -1 means no device was ever stored. That case is one of the conditions for the automatic
        // detection below.
        int deviceSpinnerValue = prefs.getInt("device", -1);
        if (deviceSpinnerValue != -1)
            deviceSpinner.setSelection(deviceSpinnerValue);
        final String currentService = prefs.getString("KEY_CURRENT_SERVICE", "");
        // Empty, KEY_SERVICE_CLOSED and KEY_SERVICE_FAILED all mean disconnected. A stored key
        // whose service is not running matches neither branch, so the button keeps its layout text
        // and the status bar is not updated here.
        if (currentService == null || currentService.equals("KEY_SERVICE_CLOSED") || currentService.equals("KEY_SERVICE_FAILED") || currentService.equals("") ) {
            btnOpen.setText(R.string.connect);
            setTVOutput("");
        } else {
            // With a live service both spinners are locked, so the reader cannot be changed under
            // it until disconnect unlocks them.
            if (Util.isMyServiceRunning(currentService,getActivity())) {
                btnOpen.setText(R.string.disconnect);
                setTVOutput(currentService);
                rfidSpinner.setEnabled(false);
                deviceSpinner.setEnabled(false);
            }
        }

        String setService = prefs.getString("KEY_SET_SERVICE", "");
        // Runs only on first use: no set service and no stored device. It picks a device from
        // Build.VERSION.SDK_INT and Build.MODEL. Each branch writes "rfid" before selecting the
        // device, so that when the device spinner's handler rebuilds the reader list it selects
        // that reader.
        if ((setService == null || setService.equals("")) && deviceSpinnerValue == -1) {
            btnReaderInfo.setVisibility(View.GONE);
            //detect build version 24 and check to see if its an XPID100
            if (Build.VERSION.SDK_INT == 24 && Build.MODEL.contains("XPID")) {
                Log.d(TAG, "onCreateView: XPID 100");
                // SDK 24 with "XPID" in the model picks the XPID device with the XPRESSPROX
                // reader.
                prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                deviceSpinner.setSelection(Device.XPID.getValue());
            }
            else if (Build.VERSION.SDK_INT == 25 || Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                // On SDK 25 to 27, a model containing "rk3288" picks XPIR with XPRESSPROX. Any
                // other model in that range picks NORVODOR with ICLASSSE.
                if (Build.MODEL.contains("rk3288")) {
                    Log.d(TAG, "onCreateView: XPIR");
                    prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                    deviceSpinner.setSelection(Device.XPIR.getValue());
                } else {
                    Log.d(TAG, "onCreateView: Norvodor");
                    prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
                    deviceSpinner.setSelection(Device.NORVODOR.getValue());
                }
            }
            else if (Build.VERSION.SDK_INT >= 29 && Build.MODEL.contains("C6")) {
                // On SDK 29 and above, "C6" in the model is checked first and also picks XPID.
                // Only models without it reach the Global.MODEL_XPIT test.
                Log.d(TAG, "onCreateView: XPID 200");
                prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                deviceSpinner.setSelection(Device.XPID.getValue());
            }
            else if (Build.VERSION.SDK_INT >= 29 && Util.checkBuildModelContains(Global.MODEL_XPIT)) {
                Log.d(TAG, "onCreateView: XPIT");
                prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                deviceSpinner.setSelection(Device.XPIT.getValue());
            }
        }

        // The config button is disabled for ZEBRA_UHF, NONE and CUSTOM. onItemSelected applies the
        // same rule when the device spinner changes.
        if (Device.ZEBRA_UHF.getValue() == deviceSpinnerValue ||
                deviceSpinnerValue == Device.NONE.getValue() ||
                deviceSpinnerValue == Device.CUSTOM.getValue())
            btnConfigReader.setEnabled(false);
        else
            btnConfigReader.setEnabled(true);

        // Receives the String a configuration task or the download helper posts when it finishes.
        // "Successful" restores the spinners, reconnects and confirms. A message beginning
        // "XPressProx," offers a retry. Any other text is ignored. Returning false lets the
        // Handler run its own handleMessage too.
        asyncTaskFinished = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                String sMessage = (String) message.obj;

                if (sMessage != null && sMessage.equals("Successful")) {
                    Log.d(TAG, "handleMessage: " + serviceSetAtConfig);
                    // Each case writes "rfid" first and then calls setRFIDSpinner directly. That
                    // way the reader spinner already holds the right reader when openRFID reads
                    // the selections a few lines later, without waiting for a spinner callback. A
                    // key not listed leaves the spinners as they are.
                    switch (serviceSetAtConfig) {
                        case "KEY_XPID_ICLASSSE_SRV":
                            prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
                            deviceSpinner.setSelection(Device.XPID.getValue());
                            setRFIDSpinner(Device.XPID);
                            break;

                        case "KEY_XPID_XPRESSPROX_SRV":
                            prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                            deviceSpinner.setSelection(Device.XPID.getValue());
                            setRFIDSpinner(Device.XPID);
                            break;

                        case "KEY_XPIT_XPRESSPROX_SRV":
                            prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                            deviceSpinner.setSelection(Device.XPIT.getValue());
                            setRFIDSpinner(Device.XPIT);
                            break;

                        case "KEY_XPIR_XPRESSPROX_SRV":
                            prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                            deviceSpinner.setSelection(Device.XPIR.getValue());
                            setRFIDSpinner(Device.XPIR);
                            break;

                        case "KEY_CPC_AUTOICLASSSE_SRV":
                            prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
                            deviceSpinner.setSelection(Device.NORVODOR.getValue());
                            setRFIDSpinner(Device.NORVODOR);
                            break;
                    }
                    // Saves the device position so DeviceHelper and the next onCreateView read the
                    // device just configured.
                    prefs.edit().putInt("device", deviceSpinner.getSelectedItemPosition()).apply();

                    // openRFID reads the spinner selections made above and the stored prefs, then
                    // starts the matching service through DeviceHelper.
                    openRFID();
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Success!")
                            .setMessage("Your device is ready to use.")
                            .setPositiveButton("OK", null)
                            .show();
                } else if (sMessage.startsWith("XPressProx,")) {
                    // Removes the "XPressProx," marker so the dialog shows only the error text
                    // that follows it.
                    sMessage = sMessage.replaceFirst("XPressProx,", "");
                    // Yes opens a file chooser under REQUEST_CODE_XPID_XPP, so the chosen file
                    // goes through the XPID XPressProx branch of onActivityResult. No only closes
                    // the dialog.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("*/*");
                                    startActivityForResult(Intent.createChooser(intent, "Open with ..."), REQUEST_CODE_XPID_XPP);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Failed! Would you like to try again?");
                    builder.setMessage(sMessage);
                    builder.setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Fills the reader spinner with the readers DeviceHelper allows for the device and selects the
     * stored "rfid". Reader.values()[stored] expects the stored number to be a valid ordinal, with
     * 0 when none was stored. getRFIDSpinnerPosition maps that reader to its index in the narrower
     * array.
     */
    private void setRFIDSpinner(Device selectedDevice) {
        Reader[] rfids = DeviceHelper.buildRFIDSpinnerArray(selectedDevice);
        ArrayAdapter<Reader> rfidAdapter = new ArrayAdapter<Reader>(getActivity(), android.R.layout.simple_spinner_item, rfids);
        rfidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rfidSpinner.setAdapter(rfidAdapter);
        Reader selectedRfid = Reader.values()[prefs.getInt("rfid", 0)];
        rfidSpinner.setSelection(DeviceHelper.getRFIDSpinnerPosition(rfids, selectedRfid));
    }

    /**
     * Maps a service key to its "connected" status text. Any other string, including empty and
     * KEY_SERVICE_CLOSED, shows the red "not connected" message. Only the XPID XPressProx key also
     * reveals the reader info button.
     */
    private void setTVOutput(String currentService) {
        switch (currentService) {
            case "KEY_XPID_XPRESSPROX_SRV":
                btnReaderInfo.setVisibility(View.VISIBLE);
                updateStatusBar(true, getString(R.string.xpressprox_connected));
                break;
            case "KEY_XPID_ICLASSSE_SRV":
                updateStatusBar(true, getString(R.string.iclassse_connected));
                break;
            case "KEY_XPID_FARPOINTE_SRV":
                updateStatusBar(true, getString(R.string.farpointe_connected));
                break;
            case "KEY_XPIT_XPRESSPROX_SRV":
                updateStatusBar(true, getString(R.string.xpit_connected));
                break;
            case "KEY_XPIR_XPRESSPROX_SRV":
                updateStatusBar(true, getString(R.string.xpirxpp_connected));
                break;
            case "KEY_CPC_AUTOICLASSSE_SRV":
                updateStatusBar(true, getString(R.string.cpc_iclassse_connected));
                break;
            case "KEY_PRITANEX_SRV":
                updateStatusBar(true, getString(R.string.pritanex_connected));
                break;
            case "KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV":
                updateStatusBar(true, getString(R.string.xpik100_m356simpleprotocol_connected));
                break;
            case "KEY_XPID_CUSTOM_SRV":
                updateStatusBar(true, getString(R.string.custom_connected));
                break;
            case "KEY_XPID_AND10UHF_SRV":
                updateStatusBar(true, getString(R.string.uhfreader_connected));
                break;
            case "KEY_ZEBRA_MC3300R_SRV":
                updateStatusBar(true, getString(R.string.zebra_uhf_connected));
                break;
            case "KEY_XPID_OMNIKEY_SRV":
                updateStatusBar(true, getString(R.string.omnikey_connected));
                break;
            default:
                updateStatusBar(false, getString(R.string.reader_not_connected));
                break;
        }
    }

    /**
     * Registers both receivers each time the fragment resumes, and onPause undoes both. Tag
     * broadcasts go through the activity's system-wide registration, while reader info replies
     * come through LocalBroadcastManager. The tag types button appears only while the M356 service
     * key is current.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onPause sets the receiver to null, so a fresh instance is made on each resume, and
        // registration and unregistration stay paired.
        if (DevicesRecvr == null) {
            DevicesRecvr = new cDevicesRecvr();
        }
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.melbevio.keylink.action.uhf_tag_found");
        getActivity().registerReceiver(DevicesRecvr, intentFilter);
        Log.d(TAG, "onResume: receiver registered");

        intentFilter = new IntentFilter("com.melbevio.keylink.action.xpp_recv");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(xppResponseReceiver, intentFilter);


        String currentService = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (currentService.equals("KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV"))
            btnSetTagTypes.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the status bar from the stored service key alone, without checking whether that
     * service is actually running.
     */
    public void initStatusBar() {
        String currentService = prefs.getString("KEY_CURRENT_SERVICE", "");
        setTVOutput(currentService);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DevicesRecvr != null) {
            // Unregisters with the same activity that registered it in onResume. Setting the field
            // to null lets the next onResume tell that registration is needed again.
            getActivity().unregisterReceiver(DevicesRecvr);
            DevicesRecvr = null;
            Log.d(TAG, "onPause: receiver unregistered");
        }
        if (xppResponseReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(xppResponseReceiver);
    }

    /**
     * One handler serves every spinner and dispatches on the view id. parameterChanged stays empty
     * for the device spinner, the reader spinner, the output mode spinner and the non-UHF prefix
     * and postfix, so AlertParameterChanged broadcasts only UHF-related changes.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // View.findViewById returns the view itself when its own id matches. For the reader
        // spinner this is that spinner, and for the other spinners it is null, but it is used only
        // in the rfid_spinner case.
        Spinner spinner2 = adapterView.findViewById(R.id.rfid_spinner);

        String parameterChanged = "";
        int id = adapterView.getId();
        switch (id) {
            case R.id.device_spinner:
                // Store the selected Device to shared prefs so this will be remembered
                prefs.edit().putInt("device", adapterView.getSelectedItemPosition()).apply();
                // The selected position doubles as an index into Device.values(), so the spinner
                // adapter must keep enum order.
                Device selectedDevice = Device.values()[adapterView.getSelectedItemPosition()];
                //Set the rfid spinner items based on selected device using builder
                Reader[] rfids = DeviceHelper.buildRFIDSpinnerArray(selectedDevice);
                ArrayAdapter<Reader> rfidAdapter = new ArrayAdapter<Reader>(getActivity(), android.R.layout.simple_spinner_item, rfids);
                rfidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                rfidSpinner.setAdapter(rfidAdapter);
                Reader selectedRfid = Reader.values()[prefs.getInt("rfid", 0)];
                rfidSpinner.setSelection(DeviceHelper.getRFIDSpinnerPosition(rfids, selectedRfid));

                // Same rule as onCreateView: ZEBRA_UHF, NONE and CUSTOM cannot be configured from
                // this screen.
                if (Device.ZEBRA_UHF.getValue() == adapterView.getSelectedItemPosition())
                    btnConfigReader.setEnabled(false);
                else if (adapterView.getSelectedItemPosition() == Device.NONE.getValue())
                    btnConfigReader.setEnabled(false);
                else if (adapterView.getSelectedItemPosition() == Device.CUSTOM.getValue())
                    btnConfigReader.setEnabled(false);
                else
                    btnConfigReader.setEnabled(true);
                break;

            // Matches the selected reader by its display text against string resources, ignoring
            // case. It then sets which panels are visible, restores the prefix and postfix
            // positions from the matching key pair, and stores "rfid". The connect button is
            // re-enabled here for every reader except None.
            case R.id.rfid_spinner:
                String item = spinner2.getSelectedItem().toString();
                btnOpen.setEnabled(true);
                // The prefix and postfix handlers choose which preference pair to write from panel
                // visibility. Hiding rlSettings and showing rlUHF before restoring their positions
                // makes their callbacks store into the UHF keys.
                if (item.equalsIgnoreCase(getString(R.string.R2000UHF))) {
                    rlSettings.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.GONE);
                    rlUHF.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams scrollParams = llUHFTags.getLayoutParams();
                    // Layout heights are in pixels, so the tag list is 300 px tall for this reader
                    // and 150 px for the ZEBRA_UHF reader below.
                    scrollParams.height = 300;
                    llUHFTags.setLayoutParams(scrollParams);
                    // Maximum progress 28 plus the offset of 5 limits this reader to power levels
                    // 5 to 33.
                    sbUHFPower.setMax(33-iUHF_OFFSET);
                    spinnerPrefix.setSelection(prefs.getInt("sp_iuhfprefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("sp_iuhfpostfix", 0));
                    prefs.edit().putInt("rfid", Reader.R2000UHF.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.ZebraUHF))) {
                    rlSettings.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.GONE);
                    rlUHF.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams scrollParams = llUHFTags.getLayoutParams();
                    scrollParams.height = 150;
                    llUHFTags.setLayoutParams(scrollParams);
                    sbUHFPower.setMax(30);
                    spinnerPrefix.setSelection(prefs.getInt("sp_iuhfprefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("sp_iuhfpostfix", 0));
                    prefs.edit().putInt("rfid", Reader.ZEBRAUHF.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.CUSTOM))) {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.VISIBLE);
                    llXPPSettings.setVisibility(View.VISIBLE);
                    textPort.setVisibility(View.VISIBLE);
                    portSpinner.setVisibility(View.VISIBLE);
                    textBaud.setVisibility(View.VISIBLE);
                    baudSpinner.setVisibility(View.VISIBLE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.CUSTOM.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.ICLASSSE))) {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.VISIBLE);
                    llXPPSettings.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.OMNIKEY))) {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.GONE);
                    llXPPSettings.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.OMNIKEY.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.Farpointe))) {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.GONE);
                    llXPPSettings.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.FARPOINTE.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.Pritanex))) {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.GONE);
                    llXPPSettings.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.VISIBLE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.PRITANEX.getValue()).apply();
                } else if (item.equalsIgnoreCase(getString(R.string.None))) {
                    rlSettings.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlUHF.setVisibility(View.GONE);
                    llIClassSequence.setVisibility(View.GONE);
                    llXPPSettings.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.NONE.getValue()).apply();
                    btnOpen.setEnabled(false);
                } else if (item.equalsIgnoreCase(getString(R.string.M356SIMPLEPROTOCOL))) {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llXPPSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.M356SIMPLEPROTOCOL.getValue()).apply();
                } else {
                    rlUHF.setVisibility(View.GONE);
                    llLastTag.setVisibility(View.VISIBLE);
                    rlSettings.setVisibility(View.VISIBLE);
                    llXPPSettings.setVisibility(View.VISIBLE);
                    llIClassSequence.setVisibility(View.GONE);
                    textPort.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.GONE);
                    textBaud.setVisibility(View.GONE);
                    baudSpinner.setVisibility(View.GONE);
                    llPritanexSettings.setVisibility(View.GONE);
                    spinnerPrefix.setSelection(prefs.getInt("iPrefix", 0));
                    spinnerPostfix.setSelection(prefs.getInt("iPostfix", 0));
                    prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                }
                break;

            // Stores both the label and its position. Only the custom browser intent mode shows
            // the URL row.
            case R.id.output_mode_spinner:
                String sOutputMode = adapterView.getSelectedItem().toString();
                prefs.edit().putString("sOutputMode", sOutputMode).apply();
                prefs.edit().putInt("iOutputMode", adapterView.getSelectedItemPosition()).apply();
                if (sOutputMode.equalsIgnoreCase(getString(R.string.custom_browser_intent))) {
                    llCustomURL.setVisibility(View.VISIBLE);
                }
                else
                    llCustomURL.setVisibility(View.GONE);
                break;

            case R.id.prefix_spinner:
                // Maps a label to the text to emit: "Tab" gives "\t", "CrLf" gives "\r\n", "0x"
                // gives itself. A label not listed keeps the empty string.
                int iPrefixPos = adapterView.getSelectedItemPosition();
                String sPrefix = "";
                String s = adapterView.getSelectedItem().toString();
                switch (s) {
                    case "0x":
                        sPrefix = "0x";
                        break;
                    case "Tab":
                        sPrefix = "\t";
                        break;
                    case "Cr":
                        sPrefix = "\r";
                        break;
                    case "Lf":
                        sPrefix = "\n";
                        break;
                    case "None":
                        sPrefix = "";
                        break;
                    case "CrLf":
                        sPrefix = "\r\n";
                        break;
                }

                // Writes the normal pair when the settings panel is visible and the UHF pair when
                // the UHF panel is visible. With both hidden, as for the None reader, nothing is
                // stored. Only the UHF case is broadcast.
                if (rlSettings.getVisibility() == View.VISIBLE) {
                    prefs.edit().putString("sPrefix", sPrefix).apply();
                    prefs.edit().putInt("iPrefix", iPrefixPos).apply();
                } else if (rlUHF.getVisibility() == View.VISIBLE) {
                    prefs.edit().putString("uhfprefix", sPrefix).apply();
                    prefs.edit().putInt("sp_iuhfprefix", iPrefixPos).apply();
                    parameterChanged = "uhfprefix";
                }
                break;

            case R.id.postfix_spinner:
                String sPostfix = "";
                String spPos = adapterView.getSelectedItem().toString();
                switch (spPos) {
                    case "0x":
                        sPostfix = "0x";
                        break;
                    case "Tab":
                        sPostfix = "\t";
                        break;
                    case "Cr":
                        sPostfix = "\r";
                        break;
                    case "Lf":
                        sPostfix = "\n";
                        break;
                    case "None":
                        sPostfix = "";
                        break;
                    case "CrLf":
                        sPostfix = "\r\n";
                        break;
                }

                // Same visibility rule as the prefix. Stored positions let onItemSelected restore
                // the matching selection when the reader changes.
                if (rlSettings.getVisibility() == View.VISIBLE) {
                    prefs.edit().putString("sPostfix", sPostfix).apply();
                    prefs.edit().putInt("iPostfix", adapterView.getSelectedItemPosition()).apply();
                } else if (rlUHF.getVisibility() == View.VISIBLE) {
                    prefs.edit().putString("uhfpostfix", sPostfix).apply();
                    prefs.edit().putInt("sp_iuhfpostfix", adapterView.getSelectedItemPosition()).apply();
                    parameterChanged = "uhfpostfix";
                }
                break;

            case R.id.uhf_mem_bank_spinner:
                // EPC hides the word length and memory options, and TID, EPC+TID and USER show
                // them. Any other label leaves their visibility unchanged.
                if (spUHFMemBank.getSelectedItem().toString().equals("EPC"))
                    llUHFMemParams.setVisibility(View.GONE);
                else if (spUHFMemBank.getSelectedItem().toString().equals("TID"))
                    llUHFMemParams.setVisibility(View.VISIBLE);
                else if (spUHFMemBank.getSelectedItem().toString().equals("EPC+TID"))
                    llUHFMemParams.setVisibility(View.VISIBLE);
                else if (spUHFMemBank.getSelectedItem().toString().equals("USER"))
                    llUHFMemParams.setVisibility(View.VISIBLE);

                // Keeps both the bank label, which services can read, and the spinner position
                // used to restore the selection.
                prefs.edit().putString("uhfmembank", adapterView.getSelectedItem().toString()).apply();
                prefs.edit().putInt("sp_iuhfmembank", adapterView.getSelectedItemPosition()).apply();
                parameterChanged = "uhfmembank";
                break;

            case R.id.uhf_parsing_method_spinner:
                prefs.edit().putString("uhfparsing", adapterView.getSelectedItem().toString()).apply();
                prefs.edit().putInt("sp_iuhfparsing", adapterView.getSelectedItemPosition()).apply();
                parameterChanged = "uhfparsing";
                break;

        }
        // Empty means nothing relevant changed, and AlertParameterChanged then skips the
        // broadcast.
        AlertParameterChanged(parameterChanged);

    }

    /**
     * Reads the current service key once, and every branch below decides with that value.
     */
    @Override
    public void onClick(View view) {
        String currentService = prefs.getString("KEY_CURRENT_SERVICE", "");
        switch (view.getId()) {

            case R.id.btn_terminal:
                Intent intent;
                // For the listed service keys the live reader is closed and the spinners unlocked
                // before the terminal opens. The terminal activity starts in every case, whether
                // or not anything was closed.
                if (currentService.equals("KEY_XPID_ICLASSSE_SRV") || currentService.equals("KEY_CPC_AUTOICLASSSE_SRV")
                        || currentService.equals("KEY_XPID_XPRESSPROX_SRV") || currentService.equals("KEY_XPID_AND10UHF_SRV")
                        || currentService.equals("KEY_ZEBRA_MC3300R_SRV") || currentService.equals("KEY_XPID_CUSTOM_SRV")
                        || currentService.equals("KEY_PRITANEX_SRV") || currentService.equals("TERMINAL_ACT_SRV")
                        || currentService.equals("KEY_XPIR_XPRESSPROX_SRV") || currentService.equals("KEY_XPIT_XPRESSPROX_SRV")
                        || currentService.equals("KEY_XPID_FARPOINTE_SRV") || currentService.equals("KEY_XPID_OMNIKEY_SRV"))
                {
                    btnOpen.setText(R.string.connect);
                    updateStatusBar(false, "Disconnected");
                    closeRFID(currentService);
                    rfidSpinner.setEnabled(true);
                    deviceSpinner.setEnabled(true);
                }
                intent = new Intent(getActivity(), TerminalActivity.class);
                startActivity(intent);
                break;

            // Edits the custom browser URL. The box is prefilled with the stored value, which is
            // empty until one was saved even though the label shows the default. OK saves the text
            // as typed and updates the label.
            case R.id.tv_custom_url:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Custom URL");

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                builder.setView(input);

                String sCustomURL = prefs.getString("sCustomURL", "");
                input.setText(sCustomURL);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String m_Text = input.getText().toString();
                        prefs.edit().putString("sCustomURL", m_Text).apply();
                        tvCustomURL.setText(m_Text);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                builder.show();
                break;

            case R.id.btn_reader_info:
                // Asks the running service for reader info over a local broadcast. The reply
                // arrives in xppResponseReceiver and is shown in a dialog.
                Log.d(TAG, "Reader Config Button Clicked");
                intent = new Intent("com.melbevio.keylink.action.xpp_send");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                break;

            case R.id.btn_xpp_tracer:
                //close the service
                if(currentService.equals("KEY_XPID_ICLASSSE_SRV") || currentService.equals("KEY_CPC_AUTOICLASSSE_SRV")
                        || currentService.equals("KEY_XPID_XPRESSPROX_SRV") || currentService.equals("KEY_XPID_AND10UHF_SRV")
                        || currentService.equals("KEY_XPID_CUSTOM_SRV") || currentService.equals("TERMINAL_ACT_SRV")
                        || currentService.equals("KEY_XPIR_XPRESSPROX_SRV"))
                {
                    // Closes the listed services so the tracer can use the reader, but leaves the
                    // spinners locked and the status bar unchanged. The REQUEST_CODE_TRACER result
                    // later marks the status disconnected.
                    btnOpen.setText(R.string.connect);
                    closeRFID(currentService);
                }
                intent = new Intent(getActivity(), XPPTracerActivity.class);
                // Passes the device only for XPID and XPIR. For any other device the tracer starts
                // without a "Tracer_Device" extra.
                if(deviceSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.XPID)))
                    intent.putExtra("Tracer_Device", Device.XPID);
                else if (deviceSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.XPIR)))
                    intent.putExtra("Tracer_Device", Device.XPIR);

                startActivityForResult(intent, REQUEST_CODE_TRACER);
                break;

            case R.id.btn_open_sequence:
                startActivity(new Intent(getActivity(), IClassSequenceActivity.class));
                break;

            case R.id.btn_config_reader:
                Intent getConfigFile = new Intent(Intent.ACTION_GET_CONTENT);
                getConfigFile.setType("*/*");
                Log.e(TAG, "Current Service running is: " + currentService);
                // With a known service running, the flow follows that service. XPressProx keys ask
                // between local and online sources, and the two iCLASS SE keys open the file
                // chooser directly. serviceSetAtConfig is set first in each branch so the result
                // handler knows what to restore.
                if (currentService.equals("KEY_XPID_XPRESSPROX_SRV")) {
                    serviceSetAtConfig = "KEY_XPID_XPRESSPROX_SRV";
                    showConfigSourceDialog("XPressProx", getConfigFile, REQUEST_CODE_XPID_XPP,
                            "KEY_XPID_XPRESSPROX_SRV", Device.XPID);
                } else if (currentService.equals("KEY_XPID_ICLASSSE_SRV")) {
                    serviceSetAtConfig = "KEY_XPID_ICLASSSE_SRV";
                    startActivityForResult(Intent.createChooser(getConfigFile, "Open with ..."), REQUEST_CODE_XPID_ICLASS);
                } else if (currentService.equals("KEY_XPIR_XPRESSPROX_SRV")) {
                    serviceSetAtConfig = "KEY_XPIR_XPRESSPROX_SRV";
                    showConfigSourceDialog("XPressProx", getConfigFile, REQUEST_CODE_XPIRXPP,
                            "KEY_XPIR_XPRESSPROX_SRV", Device.XPIR);
                }else if(currentService.equals("KEY_XPIT_XPRESSPROX_SRV")) {
                    serviceSetAtConfig = "KEY_XPIT_XPRESSPROX_SRV";
                    showConfigSourceDialog("XPressProx", getConfigFile, REQUEST_CODE_XPIT_XPP,
                            "KEY_XPIT_XPRESSPROX_SRV", Device.XPIT);
                } else if (currentService.equals("KEY_CPC_AUTOICLASSSE_SRV")) {
                    serviceSetAtConfig = "KEY_CPC_AUTOICLASSSE_SRV";
                    startActivityForResult(Intent.createChooser(getConfigFile, "Open with ..."), REQUEST_CODE_CPC_ICLASS);
                } else {
                    // With no matching service running, the device is guessed from Build.MODEL and
                    // a dialog lets the user choose XPressProx or iCLASS SE for it.
                    AlertDialog.Builder choicebuilder = new AlertDialog.Builder(getActivity());
                    choicebuilder.setTitle("Choose RFID to Program");

                    // Lambdas can capture only effectively final locals. These holders let the
                    // "Yes" handler below fill in the NORVODOR values after the outer method has
                    // returned.
                    AtomicInteger intent_requestCode = new AtomicInteger(0);
                    AtomicReference<String> serviceKey = new AtomicReference<>("");
                    AtomicReference<Device> nextDevice = new AtomicReference<>(null);

                    // "rk3288" is checked before the XPIT model test and before "C6" or "XPID", so
                    // a model matching more than one test takes the first match.
                    if (Build.MODEL.contains("rk3288")) {
                        choicebuilder.setMessage(R.string.model_xpir);
                        intent_requestCode.set(REQUEST_CODE_XPIRXPP);
                        serviceKey.set("KEY_XPIR_XPRESSPROX_SRV");
                        nextDevice.set(Device.XPIR);
                    } else if (Util.checkBuildModelContains(Global.MODEL_XPIT)) {
                        choicebuilder.setMessage(R.string.model_xpit);
                        intent_requestCode.set(REQUEST_CODE_XPIT_XPP);
                        serviceKey.set("KEY_XPIT_XPRESSPROX_SRV");
                        nextDevice.set(Device.XPIT);
                    } else if (Build.MODEL.contains("C6") || Build.MODEL.contains("XPID")) {

                        choicebuilder.setMessage(R.string.model_xpid);
                        intent_requestCode.set(REQUEST_CODE_XPID_XPP);
                        serviceKey.set("KEY_XPID_XPRESSPROX_SRV");
                        nextDevice.set(Device.XPID);
                    } else {
                        // For an unknown model the user is asked whether the device is a Norvodor.
                        // Yes fills the holders with the NORVODOR request code, key and device,
                        // then shows the choice dialog. Cancel ends the flow.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Unrecognized Device")
                                .setMessage("Device not recognized. Is your device a Norvodor?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", (dialog, id) -> {
                                    intent_requestCode.set(REQUEST_CODE_CPC_ICLASS);
                                    serviceKey.set("KEY_CPC_AUTOICLASSSE_SRV");
                                    nextDevice.set( Device.NORVODOR);
                                    dialog.dismiss();

                                    showConfigurationDialog(choicebuilder, getConfigFile, intent_requestCode.get(),
                                            serviceKey.get(), nextDevice.get()
                                    );
                                })
                                .setNegativeButton("Cancel", (dialog, i) -> dialog.dismiss())
                                .show();
                        // Returns so the choice dialog is not shown now with its empty holders. It
                        // opens only from the "Yes" handler above.
                        return;
                    }

                    showConfigurationDialog(choicebuilder,getConfigFile,intent_requestCode.get(),serviceKey.get(),nextDevice.get());

                }
                break;

            case R.id.btn_open_close_rfid:
                Log.e(TAG, "Current Service running is: " + currentService);
                // A known service key means connected, so the click disconnects. Anything else,
                // including KEY_SERVICE_FAILED or an unlisted key, is treated as disconnected and
                // the click connects.
                if (!currentService.equals("") && !currentService.equals("KEY_SERVICE_CLOSED") && (currentService.equals("KEY_XPID_ICLASSSE_SRV") || currentService.equals("KEY_CPC_AUTOICLASSSE_SRV")
                        || currentService.equals("KEY_XPID_XPRESSPROX_SRV") || currentService.equals("KEY_XPID_AND10UHF_SRV")
                        || currentService.equals("KEY_ZEBRA_MC3300R_SRV") || currentService.equals("KEY_XPID_CUSTOM_SRV")
                        || currentService.equals("KEY_PRITANEX_SRV") || currentService.equals("TERMINAL_ACT_SRV")
                        || currentService.equals("KEY_XPIR_XPRESSPROX_SRV")|| currentService.equals("KEY_XPIT_XPRESSPROX_SRV")
                        || currentService.equals("KEY_XPID_FARPOINTE_SRV") || currentService.equals("KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV")
                        || currentService.equals("KEY_XPID_OMNIKEY_SRV")))
                {
                    Log.e(TAG, "Current Service running is: " + currentService);
                    // Re-enables the config button for every device except ZEBRA_UHF. NONE and
                    // CUSTOM are not checked on this path.
                    if(Device.ZEBRA_UHF.getValue() == deviceSpinner.getSelectedItemPosition())
                        btnConfigReader.setEnabled(false);
                    else
                        btnConfigReader.setEnabled(true);
                    btnOpen.setText(R.string.connect);
                    rfidSpinner.setEnabled(true);
                    deviceSpinner.setEnabled(true);
                    // The connect button is disabled on both paths. Within this class only the
                    // reader spinner's handler calls setEnabled(true) on it again.
                    btnOpen.setEnabled(false);
                    keylinkNotification.clearNotification();
                    closeRFID(currentService);

                    btnReaderInfo.setVisibility(View.GONE);
                    btnSetTagTypes.setVisibility(View.GONE);
                } else {
                    btnOpen.setText(R.string.disconnect);
                    keylinkNotification.createNotification();
                    // Stores the device before openRFID, because DeviceHelper picks the service
                    // from the stored prefs rather than from the spinners.
                    prefs.edit().putInt("device", deviceSpinner.getSelectedItemPosition()).apply();
                    btnOpen.setEnabled(false);
                    openRFID();
                }
                break;

            case R.id.btn_export_uhf_tags:
                exportCSV();
                break;

            case R.id.btn_clear_UHF_tags:
                // Empties the list, refreshes the adapter and resets the counter to "Received Tag:
                // 0".
                UHFTagListItems.clear();
                UHFListAdapter.notifyDataSetChanged();
                tvUHFTagCount.setText(String.format("Received Tag: %d", UHFTagListItems.size()));
                break;
            case R.id.btn_tagtypes:
                final String[] items = new String[] {
                        XPIKM356.MIFARE_UID.label,
                        XPIKM356.TWIC.label,
                        XPIKM356.DESFIRE.label,
                        XPIKM356.MIFARE_CLASSIC.label,
                        XPIKM356.SEOS.label,
                        XPIKM356.SEOS_UID.label,
                        XPIKM356.CASI.label,
                        XPIKM356.CASI_NO_CONVERT.label,
                        XPIKM356.INDALA.label,
                        XPIKM356.HID_PROX.label
                };
                // Copies the stored set, because a set returned by getStringSet must not be
                // changed in place. The checked array is built from which labels that copy
                // contains.
                final Set<String> selectedItems = new HashSet<>(prefs.getStringSet("KEY_XPIK100_M356_TAG_TYPES", Collections.emptySet()));
                final boolean[] checked = new boolean[items.length];
                for (int i = 0; i < items.length; i++) {
                    checked[i] = selectedItems.contains(items[i]);
                }
                // Ticks change only the working copy. OK stores a new set and Cancel discards the
                // edits, so the stored set changes only on OK.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Select Tag Types")
                        .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> {
                            if (isChecked) {
                                selectedItems.add(items[which]);
                            } else {
                                selectedItems.remove(items[which]);
                            }
                        })
                        .setPositiveButton("OK", (dialog, which) ->{
                            prefs.edit().putStringSet("KEY_XPIK100_M356_TAG_TYPES", new HashSet<>(selectedItems)).apply();
                            Log.d(TAG, "Wrote new tag types: " + selectedItems);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

                break;
        }
    }

    /**
     * serviceSetAtConfig is set before any button is pressed, so the completion handler knows the
     * target. XPressProx goes through the source dialog, while the ICLASSSE button opens the file
     * chooser directly: on XPID as the iCLASS SE flow (REQUEST_CODE_XPID_ICLASS, KEY_XPID_ICLASSSE_SRV),
     * elsewhere with the same request code.
     */
    private void showConfigurationDialog(AlertDialog.Builder builder, Intent getConfigFile, int requestCode, String service, Device device) {
        serviceSetAtConfig = service;
        Log.d(TAG, "serviceSetAtConfig : "+serviceSetAtConfig);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.XPressProx, (dialog, id) -> {
                dialog.dismiss();
                showConfigSourceDialog("XPressProx", getConfigFile, requestCode, service, device);
        });
        builder.setNegativeButton(R.string.ICLASSSE, (dialog, id) -> {
            dialog.dismiss();
            int iclassRequestCode = requestCode;
            if (device == Device.XPID) {
                serviceSetAtConfig = "KEY_XPID_ICLASSSE_SRV";
                iclassRequestCode = REQUEST_CODE_XPID_ICLASS;
            }
            startActivityForResult(Intent.createChooser(getConfigFile, "Open with ..."), iclassRequestCode);
        });
        builder.show();
    }

    /**
     * Offers two sources for an XPressProx configuration. Online stops the service, marks both
     * keys closed and hands the download helper the completion handler and the device, so a
     * download finishes through asyncTaskFinished like a local file does. Local opens the file
     * chooser under the given request code.
     */
    private void showConfigSourceDialog(String rfidType, Intent getConfigFile, int requestCode, String service, Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Configuration Source");

        builder.setMessage("Do you want to configure " + rfidType + " from Local or Online?");
        builder.setPositiveButton("Online", (dialog, which) -> {
            dialog.dismiss();
            Log.d(TAG, "User selected Online configuration.");
           // The service is stopped and both keys are marked closed before the download starts,
           // the same steps onActivityResult takes before a local file is sent.
           closeRFID(service);
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
            prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            DownloadHelper.fetchAndDisplayFileListFromJson(getActivity(),
                    "https://ota.vendor.example/api/v1/downloads/builds?productId=YOUR_PRODUCT_ID&visibility=public&includeDeleted=false&includeDisabled=false&includeExpired=false&includeUploads=true",
                    asyncTaskFinished,
                    device);
        });
        builder.setNegativeButton("Local", (dialog, which) -> {
            dialog.dismiss();
            Log.d(TAG, "User selected Local configuration.");
            startActivityForResult(Intent.createChooser(getConfigFile, "Open with ..."), requestCode);
        });
        builder.show();
    }

    /**
     * Each checkbox writes its own boolean key and broadcasts that same key name. An id not listed
     * leaves parameterChanged empty, so nothing is sent.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        String parameterChanged = "";
        switch (compoundButton.getId()) {
            case R.id.chkBeep:
                prefs.edit().putBoolean("chk_beep", b).apply();
                parameterChanged = "chk_beep";
                break;

            case R.id.chkOnlySendCardData:
                prefs.edit().putBoolean("chk_only_send_card_data", b).apply();
                parameterChanged = "chk_only_send_card_data";
                break;

            case R.id.chkLength:
                prefs.edit().putBoolean("chk_length", b).apply();
                parameterChanged = "chk_length";
                break;

            case R.id.chkReverse:
                prefs.edit().putBoolean("chk_reverse", b).apply();
                parameterChanged = "chk_reverse";
                break;

            case R.id.chkReverseBits:
                prefs.edit().putBoolean("chk_reverse_bits", b).apply();
                parameterChanged = "chk_reverse_bits";
                break;

            case R.id.chkInverseBits:
                prefs.edit().putBoolean("chk_inverse_bits", b).apply();
                parameterChanged = "chk_inverse_bits";
                break;

            case R.id.chkFormat:
                prefs.edit().putBoolean("chk_format", b).apply();
                parameterChanged = "chk_format";
                break;

            case R.id.chkScreenOnOff:
                prefs.edit().putBoolean("chk_screen_onoff", b).apply();
                parameterChanged = "chk_screen_onoff";
                break;

            case R.id.chkTryFasterReader:
                prefs.edit().putBoolean("chk_faster_enabled", b).apply();
                parameterChanged = "chk_faster_enabled";
                break;

            case R.id.chk_iclassse_use_sequence:
                prefs.edit().putBoolean("iclassse_use_sequence", b).apply();
                parameterChanged = "iclassse_use_sequence";
                // Mirrors the choice into a global flag as well as the preference. At this point
                // isChecked() equals b.
                Global.g_bUseIClassSequence = chkUseSequence.isChecked();
                break;

            case R.id.chkUHFTrimLeadingZeros:
                prefs.edit().putBoolean("chk_buhftrimleadzeros", b).apply();
                parameterChanged = "chk_buhftrimleadzeros";
                break;

            case R.id.chkUHFTrimTrailingZeros:
                prefs.edit().putBoolean("chk_buhftrimtrailzeros", b).apply();
                parameterChanged = "chk_buhftrimtrailzeros";
                break;

            case R.id.chkreadAllEPC:
                prefs.edit().putBoolean("chk_buhfreadallepc", b).apply();
                parameterChanged = "chk_buhfreadallepc";
                break;

            case R.id.chkUHFShowPCWord:
                prefs.edit().putBoolean("chk_buhfshowpcword", b).apply();
                parameterChanged = "chk_buhfshowpcword";
                break;

            case R.id.chkUHFLength:
                prefs.edit().putBoolean("key_chk_buhflen", b).apply();
                parameterChanged = "key_chk_buhflen";
                break;

            case R.id.chkUHFReverseBytes:
                prefs.edit().putBoolean("chk_buhfrev", b).apply();
                parameterChanged = "chk_buhfrev";
                break;

            case R.id.chkUHFContinuousMode:
                prefs.edit().putBoolean("chk_buhfcontinuous", b).apply();
                parameterChanged = "chk_buhfcontinuous";
                break;

            case R.id.chkUHFBeep:
                prefs.edit().putBoolean("chk_buhfbeep", b).apply();
                parameterChanged = "chk_buhfbeep";
                break;

            case R.id.chkPritanexContinuousScan:
                prefs.edit().putBoolean("enable_pritanex_continuous_scan", b).apply();
                parameterChanged = "enable_pritanex_continuous_scan";
                break;

        }
        AlertParameterChanged(parameterChanged);
    }

    /**
     * Builds a CSV with the header "tag_list" followed by one tag per line. Without storage
     * permission it only requests it and returns, so nothing is written until export is pressed
     * again after permission is granted.
     */
    private void exportCSV() {
        String column = "tag_list\r\n";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(column);

        for (String s : UHFTagListItems) {
            stringBuilder.append(s);
            stringBuilder.append("\n");
        }

        if (!checkStoragePermission()) {
            requestStoragePermission();
        } else {
            String fileName = "uhf-tag-list-";
            WriteToFile(stringBuilder.toString(), getActivity().getApplicationContext(), fileName);
        }
    }

    /**
     * Reports whether WRITE_EXTERNAL_STORAGE is granted right now.
     */
    private boolean checkStoragePermission() {
        int result = ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks through the activity with request code 200.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                200);
    }

    /**
     * Writes to a KeyLink folder under the external storage root, creating it when missing. The
     * file name is the given prefix, then a timestamp in "dd-MM-yyyy-hh-mm-ss" form, then ".csv".
     * The data is encoded with the platform default charset. On IOException the error is only
     * logged and no toast is shown.
     */
    private void WriteToFile(String data, Context context, String filename) {
        try {
            String timePrefix = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss").format(new Date());

            String folderName = "/KeyLink";
            String sFileName = filename + timePrefix;
            File file = new File(Environment.getExternalStorageDirectory() + folderName);
            if (!file.exists()) {
                file.mkdirs(); //create directory
            }

            file = new File(file, sFileName + ".csv");
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            // The finally block flushes and closes the stream even when write throws, and the
            // outer catch then logs the error.
            try {
                fileOutputStream.write(data.getBytes());
            } finally {
                fileOutputStream.flush();
                fileOutputStream.close();
            }

            Toast.makeText(context, "File Exported!", Toast.LENGTH_SHORT).show();
        } catch (IOException iOEx) {
            Log.e("Exception", "File write failed: " + iOEx.toString());
        }
    }

    /**
     * Does nothing when the view is gone. Otherwise it shows a "connecting" status for the chosen
     * device and reader pair and lets DeviceHelper start the service from the stored prefs. The
     * stored "device" and "rfid" must match the spinners before this is called, which the handler
     * and the connect click ensure.
     */
    public void openRFID() {
        View view = getView();
        if (view != null) {
            String selectedDevice = ((Device) deviceSpinner.getSelectedItem()).toString();
            String selectedRFID = ((Reader) rfidSpinner.getSelectedItem()).toString();
            Log.d(TAG, "Selected Device: " + selectedDevice);
            Log.d(TAG, "Selected RFID: " + selectedRFID);
            // The XPID check compares exactly, while the other device checks ignore case.
            if (selectedDevice.equals(getString(R.string.XPID))) {
                if (selectedRFID.equalsIgnoreCase(getString(R.string.XPressProx))) {
                    updateStatusBar(false, getString(R.string.xpp_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.ICLASSSE))) {
                    updateStatusBar(false, getString(R.string.iclassse_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.OMNIKEY))) {
                    updateStatusBar(false, getString(R.string.Omnikey_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.Farpointe))) {
                    updateStatusBar(false, getString(R.string.Farpointe_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.R2000UHF))) {
                    // For the UHF and Pritanex readers the button label switches to disconnect
                    // here as well.
                    updateStatusBar(false, getString(R.string.r_uhf_connecting));
                    btnOpen.setText(R.string.disconnect);
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.ZebraUHF))) {
                    btnOpen.setText(R.string.disconnect);
                    updateStatusBar(false, getString(R.string.zebra_uhf_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.Pritanex))) {
                    btnOpen.setText(R.string.disconnect);
                    updateStatusBar(false, getString(R.string.pritanex_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.CUSTOM))) {
                    // CUSTOM starts CustomService directly, passing the port and baud as integers.
                    // The port drops its first three characters before parsing, so a label that is
                    // not numeric after them throws NumberFormatException.
                    String baud = baudSpinner.getSelectedItem().toString();
                    String port = portSpinner.getSelectedItem().toString();
                    Intent intent = new Intent(getActivity(), CustomService.class);
                    intent.putExtra("port", Integer.valueOf(port.substring(3)));
                    intent.putExtra("baudRate", Integer.valueOf(baud));
                    getActivity().startService(intent);
                    updateStatusBar(false, getString(R.string.attemp_connecting));
                }
            } else if (selectedDevice.equalsIgnoreCase(getString(R.string.XPIK100))) {
                if (selectedRFID.equalsIgnoreCase(getString(R.string.M356SIMPLEPROTOCOL))) {
                    updateStatusBar(false, getString(R.string.xpik100_m356simpleprotocol_connecting));
                }
            } else if (selectedDevice.equalsIgnoreCase(getString(R.string.norvodor))) {
                if (selectedRFID.equalsIgnoreCase(getString(R.string.iclassse))) {
                    updateStatusBar(false, getString(R.string.cpc_iclassse_connecting));
                }
            } else if (selectedDevice.equalsIgnoreCase(getString(R.string.xpir))) {
                if (selectedRFID.equalsIgnoreCase(getString(R.string.xpressprox))) {
                    updateStatusBar(false, getString(R.string.xpirxpp_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.omnikey))) {
                    updateStatusBar(false, getString(R.string.omnikeyxprox_connecting));
                }
            }else if (selectedDevice.equalsIgnoreCase(getString(R.string.xpit))) {
                if (selectedRFID.equalsIgnoreCase(getString(R.string.xpressprox))) {
                    updateStatusBar(false, getString(R.string.xpit_xpressprox_connecting));
                } else if (selectedRFID.equalsIgnoreCase(getString(R.string.omnikey))) {
                    updateStatusBar(false, getString(R.string.omnikeyxprox_connecting));
                }
            } else if (selectedDevice.equalsIgnoreCase(getString(R.string.custom))) {
                if (selectedRFID.equalsIgnoreCase(getString(R.string.pritanex)))
                    updateStatusBar(false, getString(R.string.pritanex_connecting));
            }

            // setRFIDService is called before openRFID, and both take only prefs, so the stored
            // selections decide which service opens.
            DeviceHelper.setRFIDService(prefs);
            DeviceHelper.openRFID(prefs, getActivity());
        }
    }

    /**
     * Stops the service class matching the key and marks both keys KEY_SERVICE_CLOSED. An unknown
     * key only clears the notification. With no view it does nothing at all, and the prefs stay as
     * they were.
     */
    public void closeRFID(String service) {
        View view = getView();
        if (view != null) {
            keylinkNotification.clearNotification();
            if (service.equals("KEY_XPID_ICLASSSE_SRV")) {
                Intent intent = new Intent(getActivity(), XPIDIClassSEService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPID_XPRESSPROX_SRV")) {
                Intent intent = new Intent(getActivity(), XPIDXPressProxService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPID_AND10UHF_SRV")) {
                Intent intent = new Intent(getActivity(), XPIDAND10R2000Service.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equalsIgnoreCase("KEY_ZEBRA_MC3300R_SRV")) {
                // This key is compared ignoring case, and the prefs are marked closed before
                // stopService, the reverse of the other branches.
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
                Intent intent = new Intent(getActivity(), ZEBRAMC3300RService.class);
                getActivity().stopService(intent);
            } else if (service.equals("KEY_CPC_AUTOICLASSSE_SRV")) {
                Intent intent = new Intent(getActivity(), NorvodorAutonomousIClassSEService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPID_OMNIKEY_SRV")) {
                Intent intent = new Intent(getActivity(), XPIDOmniKeyService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPID_CUSTOM_SRV")) {
                Intent intent = new Intent(getActivity(), CustomService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_PRITANEX_SRV")) {
                Intent intent = new Intent(getActivity(), PritanexService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPIR_XPRESSPROX_SRV")) {
                Intent intent = new Intent(getActivity(), XPIRXPPService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            }   else if (service.equals("KEY_XPIT_XPRESSPROX_SRV")) {
                Intent intent = new Intent(getActivity(), XPITXPPService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            }  else if (service.equals("KEY_XPID_FARPOINTE_SRV")) {
                Intent intent = new Intent(getActivity(), XPIDFarPointeService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPIT_XPRESSPROX_SRV")) {
                Intent intent = new Intent(getActivity(), XPITXPPService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            } else if (service.equals("KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV")) {
                Intent intent = new Intent(getActivity(), XPIK100M356SIMPLEPROTOCOLService.class);
                getActivity().stopService(intent);
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
            }
        }
    }



    /**
     * Stops the stored XPressProx task by calling its onCancelled directly when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ConfigXPressProxAsyncTask != null) {
            ConfigXPressProxAsyncTask.onCancelled();
        }
    }

    /**
     * Handles each chooser result: it opens the chosen Uri as a stream, stops the device's
     * service, marks the service keys closed and starts the matching configuration task. The task
     * reports to asyncTaskFinished. Results other than RESULT_OK are ignored. Any exception, such
     * as missing data or a stream that fails to open, is shown on the status bar instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            InputStream inputStream;
            Log.d(TAG, "onActivityResult, RequestCode : "+requestCode);
            if (requestCode == REQUEST_CODE_XPID_XPP) {
                // XPressProx tasks take the stream in their constructor and are stored for
                // cancelling in onDestroy.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedFileUri = data.getData();
                    inputStream = getActivity().getContentResolver().openInputStream(selectedFileUri);
                    Intent intent = new Intent(getActivity(), XPIDXPressProxService.class);
                    getActivity().stopService(intent);
                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                    prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();

                    ConfigXPressProxAsyncTask = new cReaderConfigAsyncTask.cConfigXPressProxAsyncTask(getActivity(), tvOutput.getTvOutput(), asyncTaskFinished, Device.XPID, inputStream);
                    ConfigXPressProxAsyncTask.execute();
                }
            }if (requestCode == REQUEST_CODE_XPIRXPP) {
                // Same steps as the XPID branch, but stops the XPIR service and configures
                // Device.XPIR.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedFileUri = data.getData();
                    inputStream = getActivity().getContentResolver().openInputStream(selectedFileUri);
                    Intent intent = new Intent(getActivity(), XPIRXPPService.class);
                    getActivity().stopService(intent);
                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                    prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();

                    ConfigXPressProxAsyncTask = new cReaderConfigAsyncTask.cConfigXPressProxAsyncTask(getActivity(), tvOutput.getTvOutput(), asyncTaskFinished, Device.XPIR, inputStream);
                    ConfigXPressProxAsyncTask.execute();
                }
            }if (requestCode == REQUEST_CODE_XPIT_XPP) {
                // Same steps again, for the XPIT service and Device.XPIT.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedFileUri = data.getData();
                    inputStream = getActivity().getContentResolver().openInputStream(selectedFileUri);
                    Intent intent = new Intent(getActivity(), XPITXPPService.class);
                    getActivity().stopService(intent);
                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                    prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();

                    ConfigXPressProxAsyncTask = new cReaderConfigAsyncTask.cConfigXPressProxAsyncTask(getActivity(), tvOutput.getTvOutput(), asyncTaskFinished, Device.XPIT, inputStream);
                    ConfigXPressProxAsyncTask.execute();
                }
            } else if (requestCode == REQUEST_CODE_XPID_ICLASS) {
                // Stops the iCLASS SE service only when it is the current one. The stream goes to
                // execute rather than the constructor, and the task is not kept for cancelling.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedFileUri = data.getData();
                    inputStream = getActivity().getContentResolver().openInputStream(selectedFileUri);
                    String service = prefs.getString("KEY_CURRENT_SERVICE", "");
                    if (service.equals("KEY_XPID_ICLASSSE_SRV")) {
                        Intent intent = new Intent(getActivity(), XPIDIClassSEService.class);
                        getActivity().stopService(intent);
                        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                        prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
                    }
                    new cReaderConfigAsyncTask.cConfigIClassSEAsyncTask(getActivity(), tvOutput.getTvOutput(), asyncTaskFinished, Device.XPID).execute(inputStream);
                }
            }  else if (requestCode == REQUEST_CODE_CPC_ICLASS) {
                // Same as the XPID iCLASS branch, but for the Norvodor service and
                // Device.NORVODOR.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedFileUri = data.getData();
                    inputStream = getActivity().getContentResolver().openInputStream(selectedFileUri);
                    String service = prefs.getString("KEY_CURRENT_SERVICE", "");
                    if (service.equals("KEY_CPC_AUTOICLASSSE_SRV")) {
                        Intent intent = new Intent(getActivity(), NorvodorAutonomousIClassSEService.class);
                        getActivity().stopService(intent);
                        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
                        prefs.edit().putString("KEY_SET_SERVICE", "KEY_SERVICE_CLOSED").apply();
                    }
                    new cReaderConfigAsyncTask.cConfigIClassSEAsyncTask(getActivity(), tvOutput.getTvOutput(), asyncTaskFinished, Device.NORVODOR).execute(inputStream);
                }
            }if (requestCode == REQUEST_CODE_TRACER) {
                // Any return from the tracer, whatever its result code, marks the reader
                // disconnected, because the tracer click closed the service first.
                updateStatusBar(false, "XPressProx Disconnected");
            }
        } catch (Exception e) {
            updateStatusBar(false, "File Select Failed! " + e.getMessage());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Sends the changed preference key as the "Parameter" extra of a local broadcast. An empty key
     * means nothing changed and no broadcast is sent.
     */
    private void AlertParameterChanged(String param) {
        if (!param.equals("")) {
            Intent intent = new Intent("com.melbevio.keylink.action.parameter_changed");
            intent.putExtra("Parameter", param);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Shows a fixed version label that is set in code, not read from the package.
     */
    private void setVersion(TextView tvVersion) {
        tvVersion.setText("1.1.242");
    }

    /**
     * Adds the offset of 5, so progress 0 is power 5 and progress 28 is power 33.
     */
    private int convertPowerSeekBarValueForXPIDR2000(int seekbarVal) {
        return seekbarVal + iUHF_OFFSET;
    }

    // Shows the reader info received from the XPressProx service in a dialog
    private BroadcastReceiver xppResponseReceiver = new BroadcastReceiver() {
        // Acts only on the xpp_recv action and shows the "xpp_send_data" text in a dialog. It runs
        // only while registered, between onResume and onPause.
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.melbevio.keylink.action.xpp_recv".equals(intent.getAction())) {
                // Extract the message from the bundle
                String msg = intent.getStringExtra("xpp_send_data");

                new AlertDialog.Builder(getActivity())
                        .setTitle("Reader Info")
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .show();

            }
        }
    };


    /**
     * An inner class, so it can reach the fragment's list, adapter and counter. A tag already
     * listed is moved to the top rather than added again: with [B, A] and A arriving, index 1 is
     * removed and A is inserted at 0, giving [A, B] and a count of 2.
     */
    class cDevicesRecvr extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d(TAG, "onReceive: DeviceFrag " + intent.getAction());
                // A broadcast without an action makes equals throw here, and the outer catch logs
                // the error and writes a crash report.
                if (intent.getAction().equals("com.melbevio.keylink.action.uhf_tag_found")) {
                    String sTaginfo = intent.getStringExtra("data");
                    if (sTaginfo != null) {
                        try {
                            Log.d(TAG, "onReceive: uhf tag found" + sTaginfo);
                            // lastIndexOf finds the earlier copy. Since every insert removes a
                            // copy first, the list holds at most one copy of each tag.
                            int tagFound = UHFTagListItems.lastIndexOf(sTaginfo);
                            if (tagFound != -1) {
                                UHFTagListItems.remove(tagFound);
                            }

                            UHFTagListItems.add(0, sTaginfo);

                            UHFListAdapter.notifyDataSetChanged();
                            tvUHFTagCount.setText(String.format("Received Tag: %d", UHFTagListItems.size()));
                        } catch (Exception ex) {
                            Log.e(TAG, "onReceive: ", ex);
                            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onReceive: ", ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
        }
    }

    /**
     * Must be implemented by the host activity. onCreateView casts the activity to it, and its
     * TextView receives configuration task progress.
     */
    public interface TvOutputProvider {
        TextView getTvOutput();
    }
}
