/*
 * Starts a trace on an XPID reader and lists each chunk of text it sends. A button press (only
 * when the "device" extra contains "XPID") opens serial port 13 on a background thread, powers the
 * reader, sends "k" and, if the reply contains "tracerstarted", starts TracerThread. TracerThread
 * polls the port and posts each chunk as a local broadcast. cTracerBroadcastReceiver shows status
 * toasts and appends data rows, but it is registered only between onResume and onPause. onDestroy
 * interrupts the start thread and closes the port.
 */
package com.melbevio.keylink.config;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.balsikandar.crashreporter.CrashReporter;
import com.google.common.base.Charsets;
import com.melbevio.keylink.Global;
import com.melbevio.keylink.R;
import com.melbevio.keylink.ShutDownReceiverService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class XPPTracer extends AppCompatActivity implements View.OnClickListener{
    public static final String TAG = "XPPTracer";
    protected SerialPort mSerialPort;
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;
    private Boolean bSerialPortOpen=false;
    protected TracerThread mReadThread;
    /**
     * Runs OpenXPIDSerialPort; kept so onDestroy can interrupt it while it sleeps.
     */
    private Thread mStartThread;
    private cTracerBroadcastReceiver TracerBroadcastReceiver;
    private Button btnStartTracer;
    private ListView lvCardsRead;
    private ArrayList<String> listItems;
    private ArrayAdapter<String> adapter;
    private String sDevice="";
    /**
     * Context of the last broadcast received, used for the toasts.
     */
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_listview);

        sDevice = getIntent().getStringExtra("device");

        btnStartTracer = findViewById(R.id.btn_button1);
        btnStartTracer.setText("StartTracer");
        btnStartTracer.setVisibility(View.VISIBLE);
        btnStartTracer.setOnClickListener(this);

        lvCardsRead = findViewById(R.id.lv_generic);

        listItems = new ArrayList<>();
        // Each row holds one raw chunk posted by TracerThread.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, listItems);
        lvCardsRead.setAdapter(adapter);
    }

    /**
     * Synchronized because every press starts a new thread: a second press waits until the first
     * finishes (at least about 2 s of sleeps), then stops its TracerThread and closes the port
     * before reopening.
     */
    private synchronized void OpenXPIDSerialPort(){
        try {
            if (mReadThread != null) {
                // The old TracerThread ends at its next loop check, or when the interrupt breaks
                // its sleep.
                mReadThread.interrupt();
                mReadThread = null;
            }
            if (mSerialPort != null) {
                closeXPIDSerial();
            }
            // Port 13 at 19200 baud, the same settings the XPressProx service starts from.
            mSerialPort = new SerialPort(13, 19200, 0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            mSerialPort.power_5Von();
            mSerialPort.rfid_poweron();

            // Waits 1200 ms after power-on before the port is marked open and the first command is
            // written.
            Thread.sleep(1200);
            bSerialPortOpen = true;

            // tracer_serial_success is not among the actions registered in onResume, so this
            // activity's receiver never gets it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_serial_success"));

            Log.v(TAG,"Test start tracer");
            // Sends "k", waits 800 ms and reads once into 128 bytes; the read thread starts only
            // if the reply contains "tracerstarted" in any case.
            byte[] buffer = "k".getBytes(Charsets.US_ASCII);
            mOutputStream.write(buffer, 0, buffer.length);
            Thread.sleep(800);
            byte[] buffer2 = new byte[128];
            mInputStream.read(buffer2);
            String sTempAlive = new String(buffer2, Charsets.US_ASCII);
            if (sTempAlive.toLowerCase().contains("tracerstarted")) {
                Log.v(TAG,"TracerStarted " + sTempAlive);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_initiated"));

                mReadThread = new TracerThread();
                mReadThread.start();
            } else {
                Log.v(TAG,"TracerStart failed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_failure"));
            }
        }
        catch (Exception e)
        {
            // Any exception lands here, including an interrupt from onDestroy during one of the
            // sleeps, and is reported as tracer_failure.
            Log.e(TAG, "OpenXPIDSerialPort: serial failed", e);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_failure"));
        }
    }
    public void closeXPIDSerial(){
        try {
            // Powers off 5 V and then the RFID module, 100 ms apart, before closing port 13. When
            // mSerialPort is null the first call throws and the catch swallows it, so nothing is
            // closed, no tracer_close is sent and bSerialPortOpen is left as it was.
            mSerialPort.power_5Voff();
            Thread.sleep(100);
            mSerialPort.rfid_poweroff();
            Thread.sleep(100);
            mSerialPort.close(13);
            mSerialPort = null;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.tracer_close"));
            bSerialPortOpen=false;

        }
        catch (Exception ignored){
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ShutDownReceiverService is started on every resume; TracerThread returns once
        // Global.g_bShutdownReceived is set.
        startService(new Intent(this, ShutDownReceiverService.class));

        // The receiver is created when needed and registered on each resume. onPause unregisters
        // it and clears the field, so chunks broadcast while the screen is paused are not added to
        // the list.
        if (TracerBroadcastReceiver ==null) TracerBroadcastReceiver =new  cTracerBroadcastReceiver();
        IntentFilter xppFilter = new IntentFilter();
        xppFilter.addAction("com.melbevio.keylink.action.tracer_initiated");
        xppFilter.addAction("com.melbevio.keylink.action.tracer_failure");
        xppFilter.addAction("com.melbevio.keylink.action.tracer_close");
        xppFilter.addAction("com.melbevio.keylink.action.tracer_data_received");
        LocalBroadcastManager.getInstance(this).registerReceiver(TracerBroadcastReceiver, xppFilter);
        IntentFilter keylinkFilter = new IntentFilter();
        keylinkFilter.addAction("com.melbevio.keylink.action.keylink_scan_data");

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (TracerBroadcastReceiver !=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver( TracerBroadcastReceiver);
            TracerBroadcastReceiver =null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mStartThread != null) {
            mStartThread.interrupt();
        }
        // Called even when no port was ever opened, in which case it does nothing.
        closeXPIDSerial();

        if (TracerBroadcastReceiver !=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver( TracerBroadcastReceiver);
            TracerBroadcastReceiver =null;
        }
    }

    @Override
    public void onClick(View buttonView) {
        if (buttonView.getId() == R.id.btn_button1) {
            // Only a device extra containing "XPID" starts the tracer; for any other device the
            // button does nothing.
            if (sDevice.contains("XPID"))
            {
                // The port is opened off the main thread, since it waits for the reader's reply.
                (mStartThread = new Thread(this::OpenXPIDSerialPort)).start();
            }
        }
    }


    public class TracerThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Polls every 10 ms while nothing is available. It stops when interrupted, when the
            // shutdown flag is set, when mInputStream is null, or on any exception from
            // available() or the sleep.
            while(!isInterrupted()) {

                if (Global.g_bShutdownReceived) return;
                try {
                    // A fresh 1024-byte buffer on each pass, and all of it is decoded as UTF-8,
                    // not just the bytes read, so a short read yields text padded with NUL
                    // characters.
                    byte[] buffer = new byte[1024];
                    if (mInputStream == null) return;
                    if(mInputStream.available()==0) Thread.sleep(10);
                    else
                    {
                        try {
                            mInputStream.read(buffer);
                            String sTemp = new String(buffer, "UTF-8");
                            Intent intent = new Intent("com.melbevio.keylink.action.tracer_data_received");
                            Log.d(TAG, "run: tracer data received: "+sTemp);
                            intent.putExtra("sasciidata",sTemp);
                            // LocalBroadcastManager delivers on the main thread, so the receiver's
                            // adapter.add runs on the UI thread even though this call comes from
                            // the background thread.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        }
                        catch(Exception e)
                        {
                            // A failed read is logged and polling carries on.
                            CrashReporter.logException(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
    class cTracerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are told apart with contains on their suffix; tracer_close only logs.
            if(intent.getAction()==null) return;
            mContext =context;

            if (intent.getAction().contains("tracer_initiated")) {
                Log.d(TAG, "onReceive: Tracer Initiated");
                Toast.makeText(mContext, "Tracer Initiated", Toast.LENGTH_LONG).show();
            } else if (intent.getAction().contains("tracer_failure")) {
                Log.d(TAG, "onReceive: tracer start failed");

                Toast.makeText(mContext, "Tracer Failed to Start",Toast.LENGTH_SHORT).show();

            } else if (intent.getAction().contains("tracer_close")) {
                Log.d(TAG, "onReceive: tracer closed");

            } else if (intent.getAction().contains("tracer_data_received")){
                try {
                    // Each data extra becomes one row; any exception while adding it is swallowed.
                    String sScanData = intent.getStringExtra("sasciidata");
                    adapter.add(sScanData);

                }catch (Exception e){

                }

            }


        }
    }


}
