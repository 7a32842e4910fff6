/*
 * An Android screen that works as a serial terminal. The user picks a port and baud rate, and
 * openSerial opens a SerialPort and runs a power-on sequence. A TerminalThread then polls the
 * input stream and publishes each chunk it reads as a local broadcast in both ASCII and hex form.
 * cTerminalBroadcastReceiver, registered in onResume, appends those chunks to two log views and
 * reflects open, close and failure broadcasts in the button, spinners and status text. Sending
 * converts the edit-text contents from hex or ASCII, and export writes both logs to a timestamped
 * file. The config button closes the port, lets the user choose a file, and runs cBixAsyncTask to
 * parse it with cBixParser behind a progress dialog, reopening the port on success.
 */
package com.melbevio.keylink;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is its own listener for button clicks, spinner selection and the hex checkbox, and
 * each callback dispatches on the view id.
 */
public class TerminalActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Passed to the file chooser in pickBixFile and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE = 1;
    public static final boolean bTerminalOpen = false;
    /**
     * Created in openSerial and set back to null in closeSerial and in openSerial's failure path.
     */
    protected SerialPort mSerialPort;
    /**
     * Written by sendData on the UI thread, while mInputStream is polled by TerminalThread.
     */
    protected OutputStream mOutputStream;
    protected InputStream mInputStream;
    /* Thread reading from the serial port */
    protected TerminalThread mReadThread;
    protected Spinner spPort;
    protected Spinner spBaud;
    Button btnTerminalConnect;
    Button btnClearAscii;
    Button btnClearHex;
    Button btnSendData;
    Button btnClearData;
    Button btnExport;
    Button btnConfig;
    protected int bufferSize = 20;
    LinearLayout llAscii;
    LinearLayout llHex;
    TextView tvAsciiDataOutput;
    TextView tvHexDataOutput;
    TextView tvPath;
    /**
     * Set true only after the whole power-on sequence succeeds, so openSerial's catch can tell a
     * half-opened port from an open one. The connect button toggles on this flag.
     */
    protected Boolean bSerialPortOpen = false;
    EditText etDataToSend;
    CheckBox chkHex;
    TextView tvStatus;
    TextView textBaud;
    public TextView textPort;
    private cTerminalBroadcastReceiver TerminalBroadcastReceiver;
    /**
     * Released and recreated each time a TerminalThread starts running.
     */
    protected MediaPlayer mp;
    boolean bBixFinished = false;

    public TerminalActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        btnTerminalConnect = findViewById(R.id.btn_terminalConnect);
        btnTerminalConnect.setOnClickListener(this);
        btnClearAscii = findViewById(R.id.btn_clear_ascii);
        btnClearAscii.setOnClickListener(this);
        btnClearHex = findViewById(R.id.btn_clear_hex);
        btnClearHex.setOnClickListener(this);
        btnSendData = findViewById(R.id.btn_sendData);
        btnSendData.setOnClickListener(this);
        btnClearData = findViewById(R.id.btn_clearData);
        btnClearData.setOnClickListener(this);
        btnExport = findViewById(R.id.btn_export);
        btnExport.setOnClickListener(this);

        llAscii = findViewById(R.id.ll_ascii);
        // The ASCII panel starts visible and the hex panel hidden, matching the unchecked hex box.
        llAscii.setVisibility(View.VISIBLE);
        llHex = findViewById(R.id.ll_hex);
        llHex.setVisibility(View.GONE);
        chkHex = findViewById(R.id.chk_hex);
        chkHex.setOnCheckedChangeListener(this);
        // CompoundButton calls the listener only when the state actually changes, so this does not
        // trigger a conversion if the box is already unchecked.
        chkHex.setChecked(false);

        spPort = findViewById(R.id.sp_terminalPort);
        spBaud = findViewById(R.id.sp_terminalBaudrate);
        etDataToSend = findViewById(R.id.et_dataToSend);

        tvAsciiDataOutput = findViewById(R.id.tv_asciiOutput);
        tvAsciiDataOutput.setMovementMethod(new ScrollingMovementMethod());
        tvHexDataOutput = findViewById(R.id.tv_hexOutput);
        tvHexDataOutput.setMovementMethod(new ScrollingMovementMethod());
        tvStatus = findViewById(R.id.tv_terminalStatus);

        llAscii = findViewById(R.id.ll_ascii);
        llHex = findViewById(R.id.ll_hex);

        btnConfig = findViewById(R.id.btn_config);
        btnConfig.setOnClickListener(this);
        tvPath = findViewById(R.id.tv_displaypath);

        // Default selections are positions in the spinners' entry arrays, so they depend on the
        // order of those resources.
        spPort.setSelection(13);
        spBaud.setSelection(5);
        tvStatus.setText("Serial Not Connected!");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case (R.id.btn_terminalConnect):
                // The connect button toggles: it opens when the port is closed and closes when it
                // is open.
                if (!bSerialPortOpen) {
                    openSerial();
                } else if (bSerialPortOpen) {
                    closeSerial();
                }
                break;
            case (R.id.btn_clear_ascii):
            // Both clear buttons wipe both logs, because the ASCII and hex views record the same
            // traffic.
            case (R.id.btn_clear_hex):
                tvAsciiDataOutput.setText("");
                tvHexDataOutput.setText("");
                break;
            case (R.id.btn_sendData):
                sendData();
                break;
            case (R.id.btn_clearData):
                etDataToSend.setText("");
                break;
            case R.id.btn_export:
                // The export text is the ASCII log under one heading followed by the hex log under
                // another.
                String strToWrite = "ASCII OUTPUT\n" + tvAsciiDataOutput.getText() + "\n\nHEX OUTPUT\n" + tvHexDataOutput.getText();
                WriteToFile(strToWrite, this.getApplicationContext());
                break;
            case (R.id.btn_config):
                // The port is closed before the chooser opens. After a successful programming run,
                // onPostExecute reopens it with the current spinner settings.
                if (bSerialPortOpen)
                    closeSerial();
                tvHexDataOutput.setText("");
                tvAsciiDataOutput.setText("");
                pickBixFile();
                break;
            default:
                break;
        }

    }

    /**
     * Open the connection with Serial Port
     */
    public void openSerial(){
        String strBaud = spBaud.getSelectedItem().toString();

        // Drops the first three characters of the selected port label and parses the rest, so a
        // label such as "abc4" would give port 4.
        Integer iPortNumber = Integer.valueOf(spPort.getSelectedItem().toString().substring(3));
        Integer iBaud = Integer.valueOf(strBaud);


        try {
            // The third argument is a flags value of 0 passed to the serial library.
            mSerialPort = new SerialPort(iPortNumber,iBaud,0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            // The power steps run on the UI thread with a 1000 ms pause after each, so opening
            // blocks the screen for about two seconds.
            mSerialPort.power_5Von();
            Thread.sleep(1000);
            mSerialPort.rfid_poweron();
            Thread.sleep(1000);
            bSerialPortOpen = true;
            // The UI is not changed here; the receiver reacts to this broadcast by disabling the
            // spinners and relabelling the button.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.terminal_success"));
            mReadThread = new TerminalThread();
            mReadThread.start();
        } catch (Exception e) {
            CrashReporter.logException(e);
            // Cleanup happens only if the port object was created but the open sequence did not
            // finish.
            if (mSerialPort != null && !bSerialPortOpen) {
                try {
                    mSerialPort.close(iPortNumber);
                } catch (Exception ignored) {
                }
                mSerialPort = null;
            }
            // The failure broadcast re-enables the spinners and shows "Serial Failed".
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.terminal_failure"));
        }

    }

    /**
     * Send data via the serial port
     */
    public void sendData() {
        String dataToSend = etDataToSend.getText().toString();

        // Nothing is sent while the port is closed; a notice is prepended to both logs instead.
        if (bSerialPortOpen){

            try {
                byte[] bufToSend ;
                // In hex mode the text is parsed by Tools.HexString2Bytes. If parsing throws,
                // control jumps to the outer catch, which prepends the hex error notice to both
                // logs.
                if (chkHex.isChecked())
                    bufToSend = Tools.HexString2Bytes(dataToSend);
                else
                    bufToSend = dataToSend.getBytes(Charsets.US_ASCII);


                // The sent data is echoed with a ">>" prefix. In hex mode the typed hex goes to
                // the hex log and the decoded bytes go to the ASCII log as UTF-8; in ASCII mode
                // the roles are reversed. Echo errors are ignored so the write below still runs.
                try {
                    if(chkHex.isChecked()) {
                        tvHexDataOutput.append(">>    " + dataToSend + "\n");
                        String sConverted = new String(bufToSend,"UTF-8");
                        tvAsciiDataOutput.append(">>    " + sConverted + "\n");
                    }
                    else{
                        tvAsciiDataOutput.append(">>    " + dataToSend+"\n");
                        String strHex = Tools.Bytes2HexString(bufToSend,bufToSend.length);
                        tvHexDataOutput.append(">>    " + strHex + "\n");
                    }
                }catch(Exception e){
                }

                try{
                    // Write errors are caught and logged here, so they never reach the outer catch
                    // with its hex-error message.
                    mOutputStream.write(bufToSend,0,bufToSend.length);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

            }catch(Exception ex){

                tvHexDataOutput.setText("Must send hex character!!!\n" + tvHexDataOutput.getText());
                tvAsciiDataOutput.setText("Must send hex character!!!\n" + tvAsciiDataOutput.getText());
            }
        } else{
            tvAsciiDataOutput.setText("Connect Serial Port First!!\n" + tvAsciiDataOutput.getText());
            tvHexDataOutput.setText("Connect Serial Port First!!\n" + tvHexDataOutput.getText());
        }



    }

    /**
     * Close the connection with Serial Port
     */
    public void closeSerial(){

        // While the port is open the spinners are disabled, so this parse yields the same port
        // number that openSerial used.
        Integer iPortNumber = Integer.valueOf(spPort.getSelectedItem().toString().substring(3));
        try {
            // Power is switched off in the reverse order of openSerial, with 100 ms pauses.
            mSerialPort.power_5Voff();
            Thread.sleep(100);
            mSerialPort.rfid_poweroff();
            Thread.sleep(100);
            mSerialPort.close(iPortNumber);
            mSerialPort = null;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.terminal_close"));
            // If any step throws, the catch swallows it and the flag and button labels stay as
            // they were.
            bSerialPortOpen = false;
        }
        catch(Exception e)
        {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void WriteToFile(String data, Context context) {
        try {

            // The file name is day-month-year-hour-minute-second, so two exports in the same
            // second target the same file and the later one overwrites it.
            String timeStamp = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());

            // The exports folder lies under the external storage root and is created on first use.
            String directory = Environment.getExternalStorageDirectory() + "/KeyLink/Keylink_Exports";
            File dir = new File(directory);
            if (!dir.exists())
                dir.mkdirs();

            File file = new File(dir, timeStamp + ".txt");

            FileOutputStream stream = new FileOutputStream(file);
            try {
                // String.getBytes() with no argument encodes with the platform default charset.
                stream.write(data.getBytes());
            } finally {
                // The stream is flushed and closed even if the write fails. That IOException then
                // reaches the outer catch, which only logs it and shows no toast.
                stream.flush();
                stream.close();
            }
            Toast.makeText(context,"File Exported!",Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Allows the user to browse storage files/folders
     **/
    public void pickBixFile() {
        // Accepts any MIME type. The chosen content is delivered to onActivityResult under
        // REQUEST_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Open with ..."), REQUEST_CODE);
    }

    /**
     * After the user selects a file from pickBixFile() the selected file is opened
     * and handed to the BIX programming task.
     *
     * @param requestCode int to decide which action to take
     * @param resultCode  Depending on resultCode we define what happens
     * @param intent      Data returned from pickBixFile()
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // Cancelled picks and other request codes are ignored.
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                Uri selectedImage = intent.getData();
                // This stream is closed in the finally block of doInBackground, not here.
                InputStream is = getContentResolver().openInputStream(selectedImage);
                // A new task is created for each selection, since an AsyncTask instance can be
                // executed only once.
                cBixAsyncTask task = new cBixAsyncTask(this);
                task.execute(is);

            }
        } catch (Exception ex) {
            // Any failure while resolving or opening the chosen content is reported in the hex
            // log.
            tvHexDataOutput.setText("File Select Failed!");
        }
    }

    /**
     * Left empty: the spinner values are read directly whenever the port is opened or closed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Toggle between ascii and hex view for editText field
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the box converts the edit text to the other form. For example, "AB" becomes the
        // bytes 0x41 0x42 rendered by Tools.Bytes2HexString, and unchecking parses that hex back
        // and decodes it as UTF-8.
        switch (buttonView.getId()) {
            case (R.id.chk_hex):
                String sInput = etDataToSend.getText().toString();
                try {
                    if (chkHex.isChecked()) {
                        // The panels are swapped before the conversion, so if the conversion
                        // throws the other panel is shown but the text stays unchanged.
                        llAscii.setVisibility(View.GONE);
                        llHex.setVisibility(View.VISIBLE);
                        byte[] bufToSend = sInput.getBytes(Charsets.US_ASCII);
                        String strHex = Tools.Bytes2HexString(bufToSend, bufToSend.length);
                        etDataToSend.setText(strHex);
                    } else {
                        llHex.setVisibility(View.GONE);
                        llAscii.setVisibility(View.VISIBLE);
                        byte[] bufToSend = Tools.HexString2Bytes(sInput);
                        String sConverted = new String(bufToSend,"UTF-8");
                        etDataToSend.setText(sConverted);
                    }
                    // Replacing the text resets the cursor, so it is moved back to the end.
                    etDataToSend.setSelection(etDataToSend.getText().length());
                }
                catch (Exception ex)
                {
                }

        }
    }

        /**
         * This inner class reads the outer activity's mInputStream and mp directly.
         */
        public class TerminalThread extends Thread {

        @Override
        public void run() {
            super.run();
            if (mp != null)
                mp.release();
            mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
            // The loop stops on interrupt or when the global shutdown flag becomes true.
            while(!isInterrupted() && Global.g_bShutdownReceived == false) {

                    try {
                        byte[] buffer = new byte[1024];

                        // If the stream is gone, the thread ends.
                        if (mInputStream == null) return;

                        // The stream is polled through available(), with a 10 ms sleep when it is
                        // empty so the loop does not spin. An interrupt during that sleep throws
                        // into the outer catch and ends the thread.
                        int size = mInputStream.available();
                        if (size == 0){
                            sleep(10);
                        } else {
                            try {
                                // A read returns at most 1024 bytes and may return fewer than
                                // available() reported. A count of -1 at end of stream is clamped
                                // to 0 for the String constructor.
                                int count = mInputStream.read(buffer);
                                String sHex = Tools.Bytes2HexString(buffer, count);
                                String sAscii = new String(buffer, 0, Math.max(count, 0), "UTF-8");
                                // Data is handed over by local broadcast, which
                                // LocalBroadcastManager delivers on the main thread, so the
                                // receiver can update the views directly.
                                Intent intent = new Intent("com.melbevio.keylink.action.terminal_data_received");
                                intent.putExtra("sasciidata", sAscii);
                                intent.putExtra("shexdata", sHex);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            } catch (Exception e) {
                                // Errors during a single read are logged and polling continues;
                                // errors outside this inner try end the loop.
                                CrashReporter.logException(e);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
            }
        }
    }

    /**
     * Checks to see if BIX file is valid
     */
    private class cBixAsyncTask extends AsyncTask<InputStream, String, String> {

        /**
         * Every progress message is shown after this fixed text.
         */
        String sDefaultMessage = "Programming, please wait...\nThis operation will take about 15 seconds.\nDO NOT TURN OFF DEVICE!\n";
        private ProgressDialog dialog;
        /**
         * This handler is given to cBixParser. Each message's obj is cast to String and shown in
         * the dialog. The task is built on the main thread, so the handler uses the main looper.
         */
        private Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate((String) message.obj);
                    }
                });
                // Returning false also lets Handler's own handleMessage run after this callback.
                return false;
            }
        });


        public cBixAsyncTask(TerminalActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(sDefaultMessage);
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }


        @Override
        protected String doInBackground(InputStream... inputStreams) {
            InputStream is = inputStreams[0];

            try {
                // The whole file is loaded into memory, and the parser's isValid and sError fields
                // are read right after construction.
                byte[] buffer = ByteStreams.toByteArray(is);
                cBixParser bixParser = new cBixParser(buffer, progressHandler);
                if (bixParser.isValid) {
                    // onPostExecute looks for "Successfully" in this text to decide whether to
                    // reopen the port, so the wording must stay in step.
                    return "Firmware and App Successfully Programmed!\n";
                }
                return "File Failed!\n" + bixParser.sError;
            } catch (Exception e) {
                Log.e("cBixParser", "doInBackground: ", e);
                // Any read or parse exception ends up here.
                return "File Read Failed!\n";

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }


            // The result replaces the hex log contents rather than being appended.
            tvHexDataOutput.setText(s);
            if (s.contains("Successfully")) {
                openSerial();
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first value is used, shown below the default text.
            String sMessage = sDefaultMessage + values[0];
            dialog.setMessage(sMessage);
        }

        /**
         * This variant reads a file by path with a single read sized to the file length, parses it
         * the same way, and writes the result to tvPath and the hex log. It touches views, so it
         * must run on the UI thread.
         */
        protected boolean checkBix(String filePath) {
            boolean isValid = false;
            File file = new File(filePath);
            try {
                byte[] buffer = new byte[(int) file.length()];
                InputStream ios = new FileInputStream(file);
                ios.read(buffer);
                ios.close();
                cBixParser bixParser = new cBixParser(buffer, progressHandler);
                if (bixParser.isValid) {
                    tvPath.setText("Firmware and App Successfully Programmed!\n");
                    isValid = true;
                } else {
                    tvHexDataOutput.setText(bixParser.sError);
                    isValid = false;
                    tvPath.setText("File Failed!\n");
                }
            } catch (Exception e) {
                tvPath.setText("File Read Failed!\n");
            }
            return isValid;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The shutdown receiver service is started again on every resume.
        startService(new Intent(this, ShutDownReceiverService.class));

        // BroadcastReceiver for Terminal results
        if(TerminalBroadcastReceiver==null)
            TerminalBroadcastReceiver = new cTerminalBroadcastReceiver();
        IntentFilter TerminalResultsFilter = new IntentFilter();
        TerminalResultsFilter.addAction("com.melbevio.keylink.action.terminal_success");
        TerminalResultsFilter.addAction("com.melbevio.keylink.action.terminal_failure");
        TerminalResultsFilter.addAction("com.melbevio.keylink.action.terminal_close");
        TerminalResultsFilter.addAction("com.melbevio.keylink.action.terminal_data_received");
        TerminalResultsFilter.addAction("com.melbevio.keylink.action.terminal_bix_selected");
        LocalBroadcastManager.getInstance(this).registerReceiver(TerminalBroadcastReceiver, TerminalResultsFilter);

        // BroadcastReceiver for Scans
        IntentFilter scanResultsFilter = new IntentFilter();
        scanResultsFilter.addAction("com.melbevio.keylink.action.keylink_scan_data");

    }

    /**
     * Custom BroadcastReceiver that updates the terminal UI from the terminal broadcasts
     * */
    class cTerminalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)  {
            // Actions are matched by substring, and each branch handles one terminal broadcast;
            // any other action is ignored.
            if(intent.getAction()!=null)
            {
                if(intent.getAction().contains("terminal_success"))
                {
                    // Disabling the spinners while the port is open keeps closeSerial's port
                    // number consistent with the one that was opened.
                    spPort.setEnabled(false);
                    spBaud.setEnabled(false);
                    btnTerminalConnect.setText("Close");
                    tvStatus.setText("Serial Connected");

                }
                else if(intent.getAction().contains("terminal_failure"))
                {
                    spPort.setEnabled(true);
                    spBaud.setEnabled(true);
                    btnTerminalConnect.setText("Open");
                    tvStatus.setText("Serial Failed");
                }
                else if(intent.getAction().contains("terminal_close"))
                {
                    spPort.setEnabled(true);
                    spBaud.setEnabled(true);
                    btnTerminalConnect.setText("Open");
                    tvStatus.setText("Serial Closed");
                }
                else if(intent.getAction().contains("terminal_data_received"))
                {
                    try {

                        String sAscii = intent.getStringExtra("sasciidata");
                        String sHex = intent.getStringExtra("shexdata");
                        // Received data is logged with a "<<" prefix, while sendData uses ">>".
                        tvAsciiDataOutput.append("<<    " + sAscii + "\n");
                        tvHexDataOutput.append("<<    " + sHex + "\n");
                    }
                    catch(Exception e)
                    {
                    }

                }
            }
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        //disable receivers
        if(TerminalBroadcastReceiver !=null) {
            // While paused, data broadcasts have no receiver and are dropped, but TerminalThread
            // keeps reading.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TerminalBroadcastReceiver);
            TerminalBroadcastReceiver =null;
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // If the port was never opened, mSerialPort is null and the resulting exception is
        // swallowed inside closeSerial.
        closeSerial();
        //Disable Receivers
        if(TerminalBroadcastReceiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TerminalBroadcastReceiver);
            TerminalBroadcastReceiver = null;
        }
    }
}
