/*
 * Runs a tracer session against a contactless reader over a serial port and lists each block of
 * text it reports. The device kind comes in as an intent extra. Pressing the button opens the
 * matching port on a background thread, sends "k" and checks the reply for "tracerstarted" before
 * starting a TracerThread. That thread polls the shared input stream, gathers each burst of bytes
 * and posts it as a local broadcast. cTracerBroadcastReceiver, registered only between onResume
 * and onPause, shows status toasts and appends the data to the list. onDestroy interrupts the
 * start thread, then powers down and closes the port for the device kind.
 */
package com.melbevio.keylink.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Charsets;
import com.melbevio.keylink.R;
import com.melbevio.keylink.services.android.ShutDownReceiverService;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.objects.Device;

import fr.norvodor.sdk.serial.api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class XPPTracerActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "XPPTracer";
    /**
     * Set from the launching intent; only XPID and XPIR have open and close paths, so any other
     * value leaves the button and onDestroy doing nothing with a port.
     */
    private Device mDevice;
    /**
     * Shared by whichever port is open and by TracerThread, which returns once it finds this null.
     */
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;

    private SerialPort mBasicSerialPort;
    private cn.pda.serialport.SerialPort mXPIDSerialPort;

    private ListView lvCardsRead;
    private ArrayList<String> listItems;
    private ArrayAdapter<String> adapter;

    private Button btnStartTracer;
    private Context mContext;
    private XPPTracerActivity.cTracerBroadcastReceiver TracerBroadcastReceiver;

    /**
     * The name of the Intent extra denoting the device into tracer session
     */
    public static final String EXTRA_TRACER_DEVICE = "Tracer_Device";

    /**
     * Matched case-insensitively against the reader's reply to the "k" command.
     */
    private static final String TRACER_STARTED_RESPONSE = "tracerstarted";

    /**
     * Tracer Action Intent Filters
     */
    private static final String ACTION_TRACER_INIT = "com.melbevio.keylink.action.tracer_initiated";
    private static final String ACTION_TRACER_FAILED = "com.melbevio.keylink.action.tracer_failure";
    private static final String ACTION_TRACER_CLOSE = "com.melbevio.keylink.action.tracer_close";
    private static final String ACTION_TRACER_RECV_DATA = "com.melbevio.keylink.action.tracer_data_received";
    private static final String EXTRA_ASCII_DATA = "sasciidata";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_listview);

        Intent intent = getIntent();
        // A missing extra leaves mDevice null, and then neither the button nor onDestroy touches a
        // port.
        mDevice = (Device) intent.getSerializableExtra(XPPTracerActivity.EXTRA_TRACER_DEVICE);

        btnStartTracer = (Button) findViewById(R.id.btn_button1);

        btnStartTracer.setText("StartTracer");
        btnStartTracer.setVisibility(View.VISIBLE);
        btnStartTracer.setOnClickListener(this);

        lvCardsRead = (ListView) findViewById(R.id.lv_generic);

        listItems = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, listItems);
        lvCardsRead.setAdapter(adapter);
    }

    /**
     * Each call first stops any earlier TracerThread and closes any earlier port, so a repeated
     * press restarts the session. Being synchronized on the activity, like OpenXPIRSerialPort,
     * makes overlapping presses run one after the other.
     */
    private synchronized void OpenXPIDSerialPort() {
        try {
            // Release a reader thread and port left over from an earlier start
            if (mReadThread != null) {
                mReadThread.interrupt();
                mReadThread = null;
            }
            if (mXPIDSerialPort != null) {
                closeXPIDSerial();
            }
            // This dark magic opens the chip to the serial port
            mXPIDSerialPort = new cn.pda.serialport.SerialPort(13, 19200, 0);
            mInputStream = mXPIDSerialPort.getInputStream();
            mOutputStream = mXPIDSerialPort.getOutputStream();

            // Both power calls come before the 2500 ms wait, so the reader is powered for the
            // whole wait before "k" is written.
            mXPIDSerialPort.power_5Von();
            mXPIDSerialPort.rfid_poweron();

            Thread.sleep(2500);

            // Let the UI thread know that the serial port opened successfully
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_serial_success"));
            Log.v(TAG, "Test start tracer");
            // Make the contactless chip go into tracer mode by writing a K to the serial port
            byte[] datas = "k".getBytes(Charsets.US_ASCII);
            mOutputStream.write(datas, 0, datas.length);
            Thread.sleep(2000);

            byte[] readBuffer = new byte[128];

            // Read the response from the contactless chip to see if it is in tracer mode
            mInputStream.read(readBuffer);
            String tpResponse = new String(readBuffer, Charsets.US_ASCII);

            if (tpResponse.toLowerCase().contains(TRACER_STARTED_RESPONSE)) {
                Log.v(TAG, "TracerStarted " + tpResponse);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_INIT));
                mReadThread = new XPPTracerActivity.TracerThread();
                mReadThread.start();
            } else {
                Log.v(TAG, "TracerStart failed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_FAILED));
            }
        } catch (Exception ex) {

            Log.e(TAG, "OpenXPIDSerialPort: serial failed", ex);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_FAILED));
        }
    }

    /**
     * Powers off in the order 5 V then RFID, with 100 ms between steps, then closes the port and
     * clears the field. When no port is open, the first call throws and the catch logs it, so
     * onDestroy can call this whether or not a session started.
     */
    public void closeXPIDSerial() {
        try {
            mXPIDSerialPort.power_5Voff();

            Thread.sleep(100);
            mXPIDSerialPort.rfid_poweroff();
            Thread.sleep(100);
            mXPIDSerialPort.close(13);

            mXPIDSerialPort = null;

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_CLOSE));
        } catch (Exception ex) {
            Log.e(TAG, "closeXPIDSerial: ", ex);
        }
    }

    /**
     * Follows the same steps as the XPID path, but over the port on /dev/ttyS1, with no power
     * calls and shorter waits: 500 ms after opening and 1000 ms after "k".
     */
    private synchronized void OpenXPIRSerialPort() {
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        if (mBasicSerialPort != null) {
            closeXPIRSerial();
        }
        // Clearing the streams before reopening makes any earlier TracerThread still running
        // return at its null check.
        mInputStream = null;
        mOutputStream = null;

        // initialise the contactless chip in tracer mode
        File ctlDevice = new File("/dev/ttyS1");
        try {
            mBasicSerialPort = new SerialPort(ctlDevice, 19200, 0);
            mInputStream = mBasicSerialPort.getInputStream();
            mOutputStream = mBasicSerialPort.getOutputStream();
            Thread.sleep(500);

            // Let the UI thread know that the serial port opened successfully
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_serial_success"));

            Log.v(TAG, "Test start tracer");

            // Start the chip in tracer mode
            byte[] tpCmds = "k".getBytes(Charsets.US_ASCII);
            mOutputStream.write(tpCmds, 0, tpCmds.length);
            Thread.sleep(1000);
            byte[] readBuffer = new byte[128];

            // read the serial response from the chip to see if it is running in tracer mode
            mInputStream.read(readBuffer);
            String tpResponse = new String(readBuffer, Charsets.US_ASCII);

            if (tpResponse.toLowerCase().contains(TRACER_STARTED_RESPONSE)) {
                Log.v(TAG, "TracerStarted " + tpResponse);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_INIT));
                mReadThread = new XPPTracerActivity.TracerThread();
                mReadThread.start();
            } else {
                Log.v(TAG, "TracerStart failed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_FAILED));
            }
        } catch (Exception ex) {

            Log.e(TAG, "OpenXPIRSerialPort: serial failed", ex);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_FAILED));
        }
    }

    /**
     * Drops the streams first so TracerThread sees null and returns, then closes the port. As with
     * closeXPIDSerial, a null port throws inside the try and is only logged.
     */
    public void closeXPIRSerial() {
        try {
            mInputStream = null;
            mOutputStream = null;

            mBasicSerialPort.close();
            mBasicSerialPort = null;

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRACER_CLOSE));
        } catch (Exception ex) {
            Log.e(TAG, "closeXPIRSerial: ", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start the keylink shutdown receiver
        startService(new Intent(this, ShutDownReceiverService.class));

        if (TracerBroadcastReceiver == null) {
            TracerBroadcastReceiver = new XPPTracerActivity.cTracerBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TRACER_INIT);
        filter.addAction(ACTION_TRACER_FAILED);
        filter.addAction(ACTION_TRACER_CLOSE);
        filter.addAction(ACTION_TRACER_RECV_DATA);

        // Registered here and unregistered in onPause, so broadcasts sent while paused, tracer
        // data included, reach no receiver and never reach the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(TracerBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (TracerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TracerBroadcastReceiver);
            // Nulling the field lets onResume build a fresh receiver and keeps onDestroy from
            // unregistering it a second time.
            TracerBroadcastReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the most recent start thread is held, so repeated presses leave earlier ones
        // uninterrupted.
        if (mStartThread != null) {
            mStartThread.interrupt();
        }
        // Which close runs is chosen by device kind, not by which port was actually opened.
        if (mDevice == Device.XPID) {
            closeXPIDSerial();
        } else if (mDevice == Device.XPIR) {
            closeXPIRSerial();
        }
        if (TracerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TracerBroadcastReceiver);
            TracerBroadcastReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_button1) {
            // The port is opened off the main thread, since it waits for the reader's reply.
            if (mDevice == Device.XPID) {
                (mStartThread = new Thread(this::OpenXPIDSerialPort)).start();
            } else if (mDevice == Device.XPIR) {
                (mStartThread = new Thread(this::OpenXPIRSerialPort)).start();
            }
        }
    }

    // Thread that reads tracer data from the RFID chip
    protected TracerThread mReadThread;
    // Thread that opens the port and starts the tracer, interrupted at destroy
    private Thread mStartThread;

    /**
     * Reads in bursts. It waits in 10 ms steps until bytes are available, then collects them into
     * one 2048-byte buffer and sends the whole burst as a single ACTION_TRACER_RECV_DATA
     * broadcast. So one list row may hold several reader messages, or only part of one.
     */
    public class TracerThread extends Thread {

        @Override
        public void run() {
            super.run();
            // keep doing the following as long as we haven't been interrupted
            while (!isInterrupted() && !Global.g_bShutdownReceived && mReadThread == this) {
                byte[] readData;
                int iEmptyCount;
                int iPos;
                try {
                    // A fresh zeroed buffer for each burst keeps bytes from the previous burst out
                    // of the next broadcast.
                    readData = new byte[2048];
                    if (mInputStream == null) {
                        return;
                    }

                    if (mInputStream.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    iEmptyCount = 0;
                    iPos = 0;
                } catch (Exception e) {
                    // Failing to poll the stream ends the tracer thread
                    e.printStackTrace();
                    break;
                }
                try {
                    //Wait for data until timeout count reaches 3
                    while (iEmptyCount < 3) {
                        if (mInputStream.available() == 0) {
                            iEmptyCount++;
                            Log.v(TAG, "XPID tracer data was emtpy " + iEmptyCount);
                            Thread.sleep(5);
                            continue;
                        }
                        byte[] localData = new byte[1024];
                        // The length cap keeps the copy inside readData. With iPos at 1536 the
                        // read asks for at most 512 bytes, and after two full 1024-byte reads iPos
                        // reaches 2048 and the loop breaks.
                        int len = mInputStream.read(localData, 0, Math.min(localData.length, readData.length - iPos));
                        if (len < 0) {
                            break;
                        }

                        System.arraycopy(localData, 0, readData, iPos, len);
                        iPos += len;
                        if (iPos == readData.length) {
                            break;
                        }
                        Log.d(TAG, "run: tracer data received");
                        Thread.sleep(5);
                    }

                    Log.v(TAG, "tracer processes");
                    // Process the response from the contactless chip as ASCII data
                    String asciiData = new String(readData, StandardCharsets.UTF_8).trim();

                    Intent intent = new Intent(ACTION_TRACER_RECV_DATA);
                    intent.putExtra(EXTRA_ASCII_DATA, asciiData);

                    // LocalBroadcastManager delivers onReceive on the main thread, which is where
                    // adapter.add has to run.
                    LocalBroadcastManager.getInstance(XPPTracerActivity.this.getApplicationContext())
                            .sendBroadcast(intent);
                } catch (Exception e) {
                    // A failure in one burst is written to the crash report and the loop carries
                    // on; only a failure to write that report ends the thread.
                    try {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    } catch (Exception ex) {
                        e = ex;
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. ACTION_TRACER_CLOSE is only logged, and the other status actions
     * show a toast.
     */
    class cTracerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {
                mContext = context;
                if (intent.getAction().equals(ACTION_TRACER_INIT)) {
                    Log.d(TAG, "onReceive: Tracer Initiated");
                    Toast.makeText(mContext, "Tracer Initiated", Toast.LENGTH_LONG).show();
                } else if (intent.getAction().equals(ACTION_TRACER_FAILED)) {
                    Log.d(TAG, "onReceive: tracer start failed");
                    Toast.makeText(mContext, "Tracer Failed to Start", Toast.LENGTH_SHORT).show();
                } else if (intent.getAction().equals(ACTION_TRACER_CLOSE)) {
                    Log.d(TAG, "onReceive: tracer closed");
                } else if (intent.getAction().equals(ACTION_TRACER_RECV_DATA)) {
                    try {
                        String sAsciiData = intent.getStringExtra(EXTRA_ASCII_DATA);
                        // Each data broadcast adds one row at the end of the list, in arrival
                        // order.
                        adapter.add(sAsciiData);
                    } catch (Exception ex) {
                        Log.e("DataError", "Error processing ASCII data: " + ex.getMessage());
                    }
                }
            }
        }
    }

    private void updateTextViewContent() {
        StringBuilder currentContent = new StringBuilder();
        for (String item : listItems) {
            currentContent.append(item).append("\n");
        }
    }
}
