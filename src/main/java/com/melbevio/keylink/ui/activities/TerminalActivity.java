/*
 * Serial terminal screen that opens the port chosen in two spinners, sends typed text or hex to
 * it, and shows received bytes as both text and hex. It can also export that log to a text file
 * and program a device from a picked file in the background. Ports whose name starts with "com" go
 * through cn.pda.serialport.SerialPort with power switching, while any other name is opened as a
 * device file through mBasicSerialPort; both paths set the shared mInputStream, mOutputStream and
 * bSerialPortOpen. A TerminalThread polls the input stream and passes each burst to the main
 * thread as a local broadcast, which cTerminalBroadcastReceiver appends to the two output views;
 * connect, failure and close results travel the same way to update the status and lock or unlock
 * the spinners. Programming closes the port, runs cBixAsyncTask behind a progress dialog, and
 * reopens the port when the result reports success.
 */
package com.melbevio.keylink.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.google.common.base.Charsets;
import com.melbevio.keylink.R;
import com.melbevio.keylink.readerconfig.xpp.cBixParser;
import com.melbevio.keylink.services.android.ShutDownReceiverService;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.Util;
import com.melbevio.keylink.utils.helpers.DownloadHelper;
import com.melbevio.keylink.utils.objects.Device;

import fr.norvodor.sdk.serial.api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Listens to its own buttons and the hex checkbox; views are looked up in onCreate and used by the
 * handlers afterwards.
 */
public class TerminalActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "TerminalActivity";

    /**
     * Assigned in onCreate; the click and broadcast handlers use them without null checks.
     */
    Button btnTerminalConnect, btnClearAscii, btnClearHex,
            btnSendData, btnClearData, btnExport, btnConfig, btnDownload;
    Spinner spPort, spBaud;
    EditText etDataToSend;
    CheckBox chkHex;
    TextView tvAsciiDataOutput, tvHexDataOutput, tvStatus, textBaud;
    LinearLayout llAscii, llHex;
    /**
     * Action strings for local broadcasts; each is sent by this class and also added to the filter
     * in onResume, so a new action must be added in both places.
     */
    private static final String ACTION_TERMINAL_SUCCESS = "com.melbevio.keylink.action.terminal_success";
    private static final String ACTION_TERMINAL_FAILED = "com.melbevio.keylink.action.terminal_failure";
    private static final String ACTION_TERMINAL_CLOSE = "com.melbevio.keylink.action.terminal_close";
    private static final String ACTION_TERMINAL_RECV_DATA = "com.melbevio.keylink.action.terminal_data_received";
    /**
     * Extra keys that carry one received burst from TerminalThread to the receiver, once as
     * decoded text and once as hex text.
     */
    private static final String EXTRA_ASCII_DATA = "sasciidata";
    private static final String EXTRA_HEX_DATA = "shexdata";

    /**
     * Set only for "com" ports; other ports use mBasicSerialPort. closeSerial picks which one to
     * close from the port spinner, not from which field is set.
     */
    protected cn.pda.serialport.SerialPort mSerialPort;
    /**
     * Streams of whichever port is open; TerminalThread reads mInputStream and sendData writes
     * mOutputStream. They are not cleared on close.
     */
    protected OutputStream mOutputStream;
    protected InputStream mInputStream;
    /**
     * Becomes true only after an open fully succeeds and false only when a close finishes without
     * throwing; the connect button toggles on it.
     */
    protected Boolean bSerialPortOpen = false;
    /**
     * Current reader; closeSerial interrupts and drops it so its loop ends at the next check.
     */
    protected TerminalThread mReadThread;
    /**
     * Created in onResume and registered with LocalBroadcastManager; unregistered and set to null
     * in onPause and onDestroy.
     */
    private cTerminalBroadcastReceiver TerminalBroadcastReceiver;
    public final static boolean bTerminalOpen = false;
    /**
     * Last programming task started from onActivityResult; onDestroy sets its parser's cancel
     * flag.
     */
    private cBixAsyncTask BixAsyncTask;
    public TextView textPort;
    /**
     * Built in onCreate on the main thread, so messages sent to it are handled there.
     */
    private Handler asyncTaskFinished;

    // Basic code
    private fr.norvodor.sdk.serial.api.SerialPort mBasicSerialPort;

    /**
     * Request code that ties the chooser in pickBixFile to the check in onActivityResult.
     */
    public final static int REQUEST_CODE_GET_BIX_PATH = 1;

    TextView tvPath;

    /**
     * Wires the button and checkbox listeners and sets the starting state: ASCII panel shown, hex
     * panel hidden, a default port picked by device model, baud spinner at position 5 and a status
     * text. No port is opened here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        //set serial connect button
        btnTerminalConnect = findViewById(R.id.btn_terminalConnect);
        btnTerminalConnect.setOnClickListener(this);

        //set clear ascii output button
        btnClearAscii = findViewById(R.id.btn_clear_ascii);
        btnClearAscii.setOnClickListener(this);

        //set clear hex output button
        btnClearHex = findViewById(R.id.btn_clear_hex);
        btnClearHex.setOnClickListener(this);

        //set send serial data button
        btnSendData = findViewById(R.id.btn_sendData);
        btnSendData.setOnClickListener(this);

        //set clear data field button
        btnClearData = findViewById(R.id.btn_clearData);
        btnClearData.setOnClickListener(this);

        //set export button
        btnExport = findViewById(R.id.btn_export);
        btnExport.setOnClickListener(this);
        btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);

        //set visibility of Ascii View
        llAscii  = findViewById(R.id.ll_ascii);
        llAscii.setVisibility(View.VISIBLE);

        //set visibility of Hex View
        llHex           = findViewById(R.id.ll_hex);
        llHex.setVisibility(View.GONE);

        // set hex checkbox listener
        chkHex = findViewById(R.id.chk_hex);
        chkHex.setOnCheckedChangeListener(this);

        chkHex.setChecked(false);


        //set serial port view
        spPort          = findViewById(R.id.sp_terminalPort);

        spBaud          = findViewById(R.id.sp_terminalBaudrate);

        etDataToSend    = findViewById(R.id.et_dataToSend);

        tvAsciiDataOutput = findViewById(R.id.tv_asciiOutput);
        tvAsciiDataOutput.setMovementMethod(new ScrollingMovementMethod());

        tvHexDataOutput = findViewById(R.id.tv_hexOutput);
        tvHexDataOutput.setMovementMethod(new ScrollingMovementMethod());

        //set tvStatus
        tvStatus = findViewById(R.id.tv_terminalStatus);

        //get ll_ascii and ll_hex
        llAscii = findViewById(R.id.ll_ascii);

        llHex = findViewById(R.id.ll_hex);

        btnConfig = findViewById(R.id.btn_config);
        btnConfig.setOnClickListener(this);

        tvPath = findViewById(R.id.tv_displaypath);

        /**
         * set default port depending on device model
         */
        if (Build.MODEL.contains("C6") || Build.MODEL.contains("XPID"))
            spPort.setSelection(13);
        else if (Build.MODEL.contains("rk3288")) {
            spPort.setSelection(0);
        }
        else {
            // Models that match neither check above are picked by Global.MODEL_XPIT: position 16
            // if it matches, else 18. These are positions in the spinner's entry list, so
            // reordering that list changes the defaults.
            if (Util.checkBuildModelContains(Global.MODEL_XPIT))
                spPort.setSelection(16);
            else
                spPort.setSelection(18);
        }

        //default baud
        spBaud.setSelection(5);

        // The receiver overwrites this on the first connect, failure or close broadcast.
        tvStatus.setText("Serial Not Connected!");

        // Download and program reports its result here ("Successful" or "XPressProx,<error>").
        asyncTaskFinished = new Handler(message -> {
            // Replaces both logs with the reported text rather than appending it; returning false
            // passes the message on to the Handler's own handleMessage.
            tvAsciiDataOutput.setText((String) message.obj);
            tvHexDataOutput.setText((String) message.obj);
            return false;
        });
    }

    /**
     * onclick listener
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            //handle serial connect button
            case R.id.btn_terminalConnect:
                // Toggles on bSerialPortOpen: when closed it opens with the current spinner
                // values, and when open it closes the port kind shown in the spinner.
                if (!bSerialPortOpen) {
                    openSerial();
                } else {
                    if (bSerialPortOpen)
                        closeSerial();
                }

                break;

            //handle clear ascii and hex data buttons
            case R.id.btn_clear_hex:
            // Both clear buttons share one branch, so clearing either view also clears the other.
            case R.id.btn_clear_ascii:
                //clear both outputs
                tvAsciiDataOutput.setText("");
                tvHexDataOutput.setText("");

                break;

            //handle send data button
            case R.id.btn_sendData:
                sendData();
                break;

            //handle clear data button
            case R.id.btn_clearData:

                etDataToSend.setText("");

                break;

            //handle export button
            case R.id.btn_export: {

                if (!checkStoragePermission()) {
                    requestStoragePermission();
                    // The export is dropped after the request, and onRequestPermissionsResult only
                    // shows a toast, so the user must tap Export again once permission is granted.
                    break;
                }

                String sAscii = tvAsciiDataOutput.getText().toString();
                String sHex = tvHexDataOutput.getText().toString();

                // The export is skipped only when both views are empty; if just one is empty, the
                // file is still written with an empty section.
                if (TextUtils.isEmpty(sAscii) && TextUtils.isEmpty(sHex)) {
                    Toast.makeText(this, "No data to export", Toast.LENGTH_SHORT).show();
                    CrashReport.writeToFile("No data to export");
                    break;
                }

                // File layout: an ASCII heading and its log, a blank line, then a hex heading and
                // its log.
                String data = "ASCII OUTPUT\n" + sAscii +
                        "\n\nHEX OUTPUT\n" + sHex;

                WriteToFile(data, getApplicationContext());

                break;
            }
            case R.id.btn_config:
                // The port is closed before the chooser opens; onActivityResult calls closeSerial
                // again once a file has been chosen.
                if (bSerialPortOpen) {
                    closeSerial();
                }

                tvHexDataOutput.setText("");
                tvAsciiDataOutput.setText("");
                pickBixFile();

                break;
            case R.id.btn_download:
                try {
                    // closeSerial runs whether or not a port is open; if no port was ever opened,
                    // the close helper's exception is caught and logged there, and bSerialPortOpen
                    // keeps its value.
                    closeSerial();

                    // Device.XPID is passed regardless of model; the result is posted to
                    // asyncTaskFinished, which writes it over both logs.
                    DownloadHelper.fetchAndDisplayFileListFromJson(
                            this, "https://ota.example/api/v1/downloads/builds?productId=PRODUCT_ID_PLACEHOLDER&visibility=public&includeDeleted=false&includeDisabled=false&includeExpired=false&includeUploads=true",
                            asyncTaskFinished, Device.XPID
                    );

                } catch (Exception e) {
                    // Only exceptions thrown synchronously by these calls land here.
                    CrashReport.writeToFile(e.toString());
                }
                break;
            default:
                break;

        }
    }

    /**
     * open serial communication
     */
    private void openSerial() {
        // Both spinners are read at tap time, so their current values decide the port and baud.
        int iBaud;

        String sBaudRate = spBaud.getSelectedItem().toString();
        String sPort = spPort.getSelectedItem().toString();

        // Integer.valueOf throws on a non-numeric entry, and nothing in this method catches it.
        iBaud = Integer.valueOf(sBaudRate);

        // Example: "com3" gives substring(3) = "3", so port number 3 is opened through the cn.pda
        // driver; any other entry, such as a device path, is opened as a file.
        if (sPort.startsWith("com")) {
            openXPIDSerialPort(Integer.valueOf(sPort.substring(3)), iBaud);
        } else {
            openGenericSerialPort(sPort, iBaud);
        }

    }

    /**
     * Open standard Serial port (not "com" port)
     * @param sPort
     * @param iBaud
     */
    private void openGenericSerialPort(String sPort, int iBaud) {
        // Any exception from the constructor or the stream getters skips the flag and the thread
        // start, and a failure broadcast is sent instead.
        try {
            File device = new File(sPort);

            mBasicSerialPort = new SerialPort(device, iBaud, 0);
            mInputStream = mBasicSerialPort.getInputStream();
            mOutputStream = mBasicSerialPort.getOutputStream();

            bSerialPortOpen = true;

            //send Update Serial Status
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TERMINAL_SUCCESS));

            // Each successful open starts a new reader, since closeSerial interrupts and drops the
            // previous one.
            mReadThread = new TerminalThread();
            mReadThread.start();

        } catch (Exception e) {
            CrashReport.writeToFile(e.toString());
            //send Update Serial Status
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TERMINAL_FAILED));

        }
    }

    /**
     * Open serial with "com" ports
     * @param iPort
     * @param iBaud
     */
    private void openXPIDSerialPort(int iPort, int iBaud) {
        try {
            mSerialPort = new cn.pda.serialport.SerialPort(iPort, iBaud, 0);

            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            // Power is switched on after the streams are taken, with one second between steps;
            // both sleeps run on the calling thread, which is the main thread when the call comes
            // from a click or onPostExecute.
            mSerialPort.power_5Von();
            Thread.sleep(1000);
            mSerialPort.rfid_poweron();
            Thread.sleep(1000);

            bSerialPortOpen = true;

            //send Update Serial Status
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TERMINAL_SUCCESS));

            mReadThread = new TerminalThread();
            mReadThread.start();

        } catch (Exception e) {
            CrashReport.writeToFile(e.toString());
            // If the failure happens before the flag is set, the half-opened port is closed and
            // cleared; any error from that close is ignored so the failure broadcast still goes
            // out.
            if (mSerialPort != null && !bSerialPortOpen) {
                try {
                    mSerialPort.close(iPort);
                } catch (Exception ignored) {
                }
                mSerialPort = null;
            }
            //send Update Serial Status
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TERMINAL_FAILED));
        }
    }

    /**
     * Write data to serial port
     */
    public void sendData() {

        // Echoes the outgoing data into both logs, then writes the bytes. With the hex box
        // checked, the field is parsed as hex; otherwise it is encoded as US-ASCII, where any
        // non-ASCII character becomes '?'.
        byte[] bWriteBytes;

        String sWriteData = etDataToSend.getText().toString();
        if (bSerialPortOpen) {
            /*
                - Try to convert characters to bytes and then print them to screen
                - Check if view is gonna print Ascii Data being Sent or Hex Data Being Sent
             */
            try {
                //check to see if sending hex or ascii character
                if (chkHex.isChecked())
                    bWriteBytes = Tools.HexString2Bytes(sWriteData);
                else
                {

                    bWriteBytes = sWriteData.getBytes(Charsets.US_ASCII);
                }

                // Echo comes first and the write second; an echo error is only logged, and the
                // write still happens.
                try {
                    // print hex sent
                    if (chkHex.isChecked()) {
                        tvHexDataOutput.append(">>    " + sWriteData + "\n");
                        // Hex input appears in the ASCII log as the UTF-8 decoding of the parsed
                        // bytes; invalid sequences show as replacement characters.
                        String add = new String(bWriteBytes, "UTF-8");
                        tvAsciiDataOutput.append(">>    " + add + "\n");
                    } else {
                        tvAsciiDataOutput.append(">>    " + sWriteData + "\n");
                        // Text input appears in the hex log as the hex of the encoded bytes, which
                        // are the same bytes that get written.
                        String converted = Tools.Bytes2HexString(bWriteBytes, bWriteBytes.length);
                        tvHexDataOutput.append(">>    " + converted + "\n");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendData: ", e);
                }

                try {
                    // A write failure is recorded only through CrashReport, so the user sees the
                    // echo but no error.
                    mOutputStream.write(bWriteBytes, 0, bWriteBytes.length);
                } catch (Exception ex) {
                    CrashReport.writeToFile(ex.toString());
                }

            } catch (Exception e) {
                // Only the conversion step can reach this catch, because the echo and the write
                // have their own try blocks; the notice is placed above the existing text in both
                // logs.
                tvHexDataOutput.setText("Must send hex character!!!\n" + tvHexDataOutput.getText());
                tvAsciiDataOutput.setText("Must send hex character!!!\n" + tvAsciiDataOutput.getText());
            }

        } else {
            // With no open port, nothing is converted or written, and the notice is placed above
            // the existing log text.
            tvAsciiDataOutput.setText("Connect Serial Port First!!\n" + tvAsciiDataOutput.getText());
            tvHexDataOutput.setText("Connect Serial Port First!!\n" + tvHexDataOutput.getText());

        }

    }

    /**
     * Append text to TextView and Scroll
     */
    private void appendTextandScroll(String text, TextView tv) {
        String add = tv.getText() + text;
        SpannableString string = new SpannableString(add);
        Selection.setSelection(string,string.length());
        tv.setText(string, TextView.BufferType.SPANNABLE);
    }

    /**
     * Close Serial Communication
     */
    private void closeSerial() {

        // Interrupting only sets the thread's flag, and the reader is not waited for; it ends at
        // its next loop check or when its sleep throws.
        if (mReadThread!=null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        // The port kind comes from the spinner, which the success broadcast disables while
        // connected, so it normally matches the port that was opened.
        String sPort = spPort.getSelectedItem().toString();

        if (sPort.startsWith("com")) {
            closeXPIDSerialPort(Integer.valueOf(sPort.substring(3)));
        } else {
            closeGenericSerialPort();
        }
    }

    /**
     * Close standard serial port (not "com" port)
     */
    private void closeGenericSerialPort() {
            // If close throws, both the close broadcast and the flag reset are skipped, so the
            // port still counts as open.
            try {
                mBasicSerialPort.close();

                //send Update Serial Status
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TERMINAL_CLOSE));

                bSerialPortOpen = false;

            } catch (Exception ex) {
                Log.e(TAG, "closeGenericSerialPort: ", ex);
            }


    }

    /**
     * Close Serial port (to be used with "com" port only)
     * @param iPort
     */
    private void closeXPIDSerialPort(int iPort) {

        try {
            // Reverses the open sequence: power off with 100 ms pauses, then close the port number
            // and drop the object. If mSerialPort is null, the first call throws and the exception
            // is only logged.
            mSerialPort.power_5Voff();
            Thread.sleep(100);
            mSerialPort.rfid_poweroff();
            Thread.sleep(100);

            mSerialPort.close(iPort);
            mSerialPort = null;

            //send Update Serial Status
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TERMINAL_CLOSE));

            bSerialPortOpen = false;

        } catch (Exception ex) {
            Log.e(TAG, "closeSerial: ", ex);
        }

    }

    /**
     * check android Permission to write to external storage
     * @return
     */
    private boolean checkStoragePermission() {

        // Android 11 (API 30) and later report the permission as granted without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG, "checkStoragePermission: Permission not required for Android 11+");
            return true;
        }


        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Log.d(TAG, "checkStoragePermission: Permission granted = " + (write == PackageManager.PERMISSION_GRANTED));

        return write == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * request android Permissions to write to external storage
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG, "requestStoragePermission: Permission not needed for Android 11+");
            return;
        }
        // Request code 200 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
    }

    /**
     * check android permission reponse
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the toast differs between outcomes; a grant does not resume the export that was
        // waiting.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: Permission granted");
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "onRequestPermissionsResult: Permission denied");
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * write data to an external file
     * @param data
     * @param context
     */

    private void WriteToFile(String data, Context context) {
        try {
            // The name pattern runs from day to second, so names are unique only to the second; on
            // the direct-file path, a second export in the same second overwrites the first.
            String fileName = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.getDefault())
                    .format(new Date()) + ".txt";

            OutputStream outputStream = null;

            // Android 10 (API 29) and later insert a MediaStore entry under
            // Documents/KeyLink/Terminal and write through the returned URI; older versions write
            // to the same folder directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 and above - use MediaStore
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOCUMENTS + "/KeyLink/Terminal");

                Uri uri = context.getContentResolver().insert(
                        MediaStore.Files.getContentUri("external"), contentValues);

                // A null URI means the insert failed; the method returns without writing anything.
                if (uri != null) {
                    outputStream = context.getContentResolver().openOutputStream(uri);
                } else {
                    Log.e(TAG, "Failed to create MediaStore entry");
                    Toast.makeText(context, "Failed to save file", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // Android 9 and below - direct file access
                File documentsDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS);
                File appDir = new File(documentsDir, "KeyLink/Terminal");

                // mkdirs also creates missing parent folders; if it fails, the export ends with a
                // toast.
                if (!appDir.exists()) {
                    if (!appDir.mkdirs()) {
                        Log.e(TAG, "Failed to create KeyLink directory");
                        Toast.makeText(context, "Failed to create directory", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                File file = new File(appDir, fileName);
                outputStream = new FileOutputStream(file);
            }

            if (outputStream != null) {
                // try-with-resources closes the writer, which also closes the underlying stream;
                // the writer uses the platform default charset.
                try (BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream))) {
                    bufferedWriter.write(data);
                }
                Toast.makeText(context, "File exported to Documents/KeyLink", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "File saved successfully");
            }

        } catch (IOException e) {
            // An IOException from opening or writing is logged, and no success toast is shown.
            CrashReport.writeToFile(e.toString());
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    /**
     * BiX configuration code
     */
    public void pickBixFile() {

        // Any MIME type is allowed; the chosen content URI comes back to onActivityResult with
        // REQUEST_CODE_GET_BIX_PATH.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        startActivityForResult(Intent.createChooser(intent, "Open with ..."), REQUEST_CODE_GET_BIX_PATH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Other request codes, or a cancelled chooser, do nothing here.
            if (requestCode == REQUEST_CODE_GET_BIX_PATH && resultCode == RESULT_OK) {
                // The port is closed before programming; onPostExecute reopens it only when the
                // result reports success.
                closeSerial();
                Uri uri = data.getData();
                InputStream stream;

                // The stream is handed to the task and not closed here. If cBixParser cannot be
                // built, the task constructor throws a RuntimeException that is caught below, and
                // the hex view shows "File Select Failed! java.lang.RuntimeException: Parsing
                // Error!".
                stream = getContentResolver().openInputStream(uri);
                BixAsyncTask = new cBixAsyncTask(TerminalActivity.this, stream);
                BixAsyncTask.execute();

            }
        } catch (Exception e) {
            tvHexDataOutput.setText(String.format("File Select Failed! %s", e.toString()));
        }

    }

    /**
     * on Checked Change logic
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Converts the text waiting in the input field to the newly chosen form and swaps which
        // output panel is visible.
        byte[] bConvert;
        switch (buttonView.getId()){

            //handle clicking of the hex checkbox
            case R.id.chk_hex:

                String sConvert = etDataToSend.getText().toString();

                try {
                    if (chkHex.isChecked()) {
                        llAscii.setVisibility(View.GONE);
                        llHex.setVisibility(View.VISIBLE);
                        // Example: "AB" is encoded to the bytes 0x41 0x42, and the field is
                        // replaced by their hex text.
                        bConvert = sConvert.getBytes(Charsets.US_ASCII);
                        sConvert = Tools.Bytes2HexString(bConvert, bConvert.length);
                        etDataToSend.setText(sConvert);

                    } else {
                        llHex.setVisibility(View.GONE);
                        llAscii.setVisibility(View.VISIBLE);
                        // The panels switch before the parse, so invalid hex leaves the ASCII
                        // panel showing with the field unchanged, because the exception is
                        // swallowed below.
                        bConvert = Tools.HexString2Bytes(sConvert);
                        sConvert = new String(bConvert, "UTF-8");
                        etDataToSend.setText(sConvert);
                    }

                    // Moves the cursor to the end of the replaced text; this is skipped when the
                    // conversion throws.
                    etDataToSend.setSelection(etDataToSend.getText().length());// set cursor position

                } catch (Exception e) {
                    // ignore invalid hex data
                }

                return;

        }
    }

    /**
        Thread to handle data received through serial port
     */
    public class TerminalThread extends Thread {

        /**
         * Polls instead of blocking: every 10 ms it checks available(), and when bytes are waiting
         * it gathers a burst of up to 8 KB and broadcasts it.
         */
        @Override
        public void run() {
            super.run();
            // The loop ends on interrupt, on the global shutdown flag, on a null stream, or on the
            // first exception.
            while(!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    // A new buffer is made on each pass, so one burst never mixes with the
                    // previous one.
                    byte[] bReceiveBuffer  = new byte[1024 * 8];

                    if (mInputStream == null) return;

                    int bytesToRead = mInputStream.available();

                    if (bytesToRead > 0) {
                        int readOverTimeCount = 0;
                        int byteCount = 0;

                        // keep reading until no data arrives three times in a row or the buffer is full
                        while (readOverTimeCount < 3 && byteCount < bReceiveBuffer.length) {
                            // readOverTimeCount is not reset after a successful read, and the
                            // empty branch does not sleep, so a burst ends at the third empty
                            // check in total. Example: 20 bytes are ready; 20 are read, then a 5
                            // ms sleep, then three empty checks end the burst with byteCount 20.
                            if (mInputStream.available() == 0) {
                                readOverTimeCount++;
                                Log.v(TAG, "XPID terminal data was emtpy " + readOverTimeCount);

                            } else {
                                byte[] tempBuffer = new byte[1024 * 8];
                                // Each read returns at most the space left in bReceiveBuffer, and
                                // the bytes are copied after the bytes already collected.
                                bytesToRead = mInputStream.read(tempBuffer, 0, bReceiveBuffer.length - byteCount);

                                // read may return fewer bytes than requested; only the returned
                                // count is copied and added to byteCount.
                                System.arraycopy(tempBuffer, 0, bReceiveBuffer, byteCount, bytesToRead);
                                byteCount += bytesToRead;

                                Log.v(TAG,"XPID terminal_data_received");
                                Thread.sleep(5);
                            }
                        }

                        Log.v(TAG,"terminal processes");
                        // The hex text is built from the first byteCount bytes only.
                        String sHexData = Tools.Bytes2HexString(bReceiveBuffer, byteCount);
                        // Decodes the whole buffer; the unfilled tail is zero bytes, which decode
                        // to U+0000, and trim() removes them together with any leading and
                        // trailing whitespace.
                        String sAsciiData = new String(bReceiveBuffer, StandardCharsets.UTF_8);
                        sAsciiData = sAsciiData.trim();

                        Intent intent = new Intent(ACTION_TERMINAL_RECV_DATA);
                        intent.putExtra(EXTRA_ASCII_DATA, sAsciiData);
                        intent.putExtra(EXTRA_HEX_DATA, sHexData);

                        // LocalBroadcastManager delivers on the main thread, so the views are
                        // updated there and never from this thread.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else {

                        // If closeSerial interrupts this sleep, the InterruptedException lands in
                        // the catch below and ends the loop.
                        Thread.sleep(10);

                    }
                } catch (Exception e) {
                    CrashReport.writeToFile(e.toString());
                    Log.e(TAG, "run: ", e);
                    // Any exception ends the thread, and no new reader starts until the next
                    // successful open.
                    break;
                }
            }
        }
    }

    /**
        Broadcast Receiver to handle Result of Serial Port Activity
    */
    class cTerminalBroadcastReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread. Success locks both spinners and sets the button to the
         * disconnect text; failure and close unlock them and restore the connect text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {

                if (intent.getAction().equals(ACTION_TERMINAL_SUCCESS)) {
                    spPort.setEnabled(false);
                    spBaud.setEnabled(false);
                    btnTerminalConnect.setText(R.string.disconnect);
                    tvStatus.setText("Serial Connected");

                } else if (intent.getAction().equals(ACTION_TERMINAL_FAILED)) {

                    spPort.setEnabled(true);
                    spBaud.setEnabled(true);
                    btnTerminalConnect.setText(R.string.connect);
                    tvStatus.setText("Serial Failed");

                } else if (intent.getAction().equals(ACTION_TERMINAL_CLOSE)) {
                    spPort.setEnabled(true);
                    spBaud.setEnabled(true);
                    btnTerminalConnect.setText(R.string.connect);
                    tvStatus.setText("Serial Closed");

                } else if (intent.getAction().equals(ACTION_TERMINAL_RECV_DATA)) {


                    try{
                        String sAsciiData = intent.getStringExtra(EXTRA_ASCII_DATA);
                        String sHexData = intent.getStringExtra(EXTRA_HEX_DATA);

                        // Each burst becomes one line in each log, marked "<<", while sends are
                        // marked ">>".
                        tvAsciiDataOutput.append("<<    " + sAsciiData + "\n");
                        tvHexDataOutput.append("<<    " + sHexData + "\n");


                    }catch (Exception ex) {
                        Log.e(TAG, "onReceive: ", ex);
                    }

                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Registers the receiver on each resume; onPause unregisters it, so it is never registered
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Started on every resume; starting a service that is already running only delivers
        // another start command.
        startService(new Intent(this, ShutDownReceiverService.class));

        //initialise the broadcast receiver
        if (TerminalBroadcastReceiver == null)
            TerminalBroadcastReceiver = new cTerminalBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TERMINAL_SUCCESS);
        filter.addAction(ACTION_TERMINAL_FAILED);
        filter.addAction(ACTION_TERMINAL_CLOSE);
        filter.addAction(ACTION_TERMINAL_RECV_DATA);

        //register the broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(TerminalBroadcastReceiver, filter);
    }

    /**
     * Until the next onResume, broadcasts from TerminalThread have no receiver and are dropped, so
     * data that arrives while paused never reaches the logs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //unregister the broadcast receiver
        if (TerminalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TerminalBroadcastReceiver);
            TerminalBroadcastReceiver = null;
        }
    }

    /**
     * Stops the task's parser first, then the reader, then the port.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (BixAsyncTask != null)
            BixAsyncTask.onCancelled();

        if (mReadThread!=null) {
            mReadThread.interrupt();
            mReadThread = null;
        }

        // Called even when no port is open; in that case the close helpers catch and log the
        // exception.
        closeSerial();

        //unregister the broadcast receiver
        if (TerminalBroadcastReceiver != null) {
            // Usually already null, since onPause runs before onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TerminalBroadcastReceiver);
            TerminalBroadcastReceiver = null;
        }
    }

    /**
     * Async Task, do in the background BIX parsing to program firmware
     */
    class cBixAsyncTask extends AsyncTask<Void, String, String> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog dialog;
        cBixParser BixParser;
        /**
         * Base dialog text; each progress report is appended after it, replacing the previous
         * report rather than adding to it.
         */
        String sDefaultMessage = "Programming, please wait...\n" +
                "This operation will take about 15 seconds.\n" +
                "DO NOT TURN OFF DEVICE!\n";
        /**
         * Created while the task is being built on the main thread, so it is bound to the main
         * looper. It is handed to cBixParser, and any message it receives must carry a String in
         * obj.
         */
        private Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // handleMessage already runs on the main thread, so runOnUiThread runs this at
                // once; onProgressUpdate is called directly rather than through publishProgress.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onProgressUpdate((String) message.obj); //update the progress dialog directly
                    }
                });

                return false;

            }
        });

        public cBixAsyncTask(TerminalActivity target, InputStream stream) {
            dialog = new ProgressDialog(target);

            try {
                // The device is chosen by model: rk3288 gives XPIR, a Global.MODEL_XPIT match
                // gives XPIT, and anything else gives XPID.
                Device device = Build.MODEL.contains("rk3288")
                        ? Device.XPIR :
                        Util.checkBuildModelContains(Global.MODEL_XPIT)
                                ? Device.XPIT : Device.XPID;
                BixParser = new cBixParser(stream, progressHandler, device);
            } catch (Exception e) {
                Log.e(TAG, "cBixAsyncTask: ", e);
                // The original exception is only logged; the caller receives a RuntimeException
                // with a fixed message.
                throw new RuntimeException("Parsing Error!");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(sDefaultMessage);

            // The dialog cannot be closed by the back key or by tapping outside it; only the
            // Cancel button closes it early.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls onCancelled directly, which sets the parser's cancel flag but does not
                    // cancel the AsyncTask, so doInBackground still returns and onPostExecute
                    // still runs.
                    onCancelled();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            // Whether start() stops early depends on cBixParser reading this flag.
            if (BixParser != null) BixParser.setCanceled(true);

            super.onCancelled();
        }

        @Override
        protected void onCancelled(String s) {
            if (BixParser != null) BixParser.setCanceled(true);

            super.onCancelled(s);
        }

        /**
         * Runs cBixParser.start() off the main thread and turns its outcome into the text shown
         * later: success, "Programming Failed!" plus sError, or a general failure message on any
         * exception.
         */
        @Override
        protected String doInBackground(Void... voids) {

            String sResult = "Firmware and App Successfully Programmed!\n";

            try{
                BixParser.start();

                if (BixParser.isValid)
                    sResult =  "Firmware and App Successfully Programmed!\n";
                else
                    sResult =  "Programming Failed!\n" + BixParser.sError;

            }
            catch (Exception e) {
                Log.e("cBixParser", "doInBackground: ", e);
                sResult = "Firmware Programming Failed!\n";
            }

            return sResult;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            try {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                tvHexDataOutput.setText(result);
                tvAsciiDataOutput.setText(result);
                // Reopening depends on the word "Successfully", which only the success text
                // contains among the fixed strings; openSerial uses the spinner values at that
                // moment.
                if (result.contains("Successfully"))
                    openSerial();

            } catch (Exception e) {
                Log.e(TAG, "We caught onPostExecute: ", e);
            }
        }

        /**
         * Each call shows values[0] after the default text, so only the latest progress line is
         * visible.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(sDefaultMessage + values[0]);
        }

    }


}
