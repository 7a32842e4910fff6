/*
 * Connects a serial RFID reader when the service is created and streams its card reads into the
 * rest of the app. onCreate starts a background task that opens the port and probes the reader.
 * Only a successful probe starts ReadThread, which gathers each burst of bytes and hands it to
 * onDataReceived for classification and forwarding. The port fields and the mDestroyed flag are
 * shared between these threads, and the flag is guarded by the service's own monitor. onDestroy
 * picks its failure or close broadcast from the KEY_CURRENT_SERVICE preference, which the
 * connection task writes.
 */
package com.melbevio.keylink.services;

import android.app.Service;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Charsets;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cXPressProxHelper;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import fr.norvodor.sdk.serial.api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class EmdoorTabletService extends BaseKeyLinkReaderService {
    private static final String TAG = "EmdoorTabletService";
    /**
     * Device path that the connection task opens; it is public and static, so it can be changed
     * before the service is created.
     */
    public static String sEmdoorPort = "/dev/ttyS1";
    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    String sBaud = "19200";
    /**
     * Baud rate passed to ConnectXPPSerialPort when the port is opened.
     */
    int iBaud = 19200;
    private SmdtManager smdt;
    /**
     * Written by onDestroy and read by the connection task, both under the service monitor. Either
     * the task sees the flag and closes the port, or it has already started the reader before
     * onDestroy interrupts it.
     */
    private boolean mDestroyed = false;

    public EmdoorTabletService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createMediaPlayers();
        Log.v(TAG, "EMDOOR XPressProxService Created");
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The probe sleeps for seconds at a time, so it runs off the main thread.
        EmdoorTabletService.EmdoorConnectionAsync connectionAsync = new EmdoorTabletService.EmdoorConnectionAsync(this);
        connectionAsync.execute();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: emdoor Service started");
        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "emdoorService onDestroy");

        // The flag is raised before the reader is interrupted and the port closed, so a connection
        // task that finishes later will not start a new reader.
        synchronized (this) {
            mDestroyed = true;
        }
        if(mReadThread != null)
            mReadThread.interrupt();
        closeSerialPort();
        // Any value other than these two keys, including the default empty string, sends no
        // broadcast.
        String currentService = prefs.getString("KEY_CURRENT_SERVICE", "");
        if(currentService.equals("KEY_SERVICE_FAILED")) {
            LocalBroadcastManager.getInstance(EmdoorTabletService.this).sendBroadcast(new Intent("com.melbevio.keylink.action.emdoor_failure"));
        } else if (currentService.equals("KEY_SERVICE_CLOSED")) {
            LocalBroadcastManager.getInstance(EmdoorTabletService.this).sendBroadcast(new Intent("com.melbevio.keylink.action.emdoor_close"));
        }
    }

    @Override
    protected void onDataReceived(byte[] buffer, final int size) {
        try {
            cXPressProxHelper.XPPProcessResult result = cXPressProxHelper.ProcessXPPBytes(buffer, prefs);
            String data = result.processedData;
            switch (result.action){
                // These cases deliberately fall through. When the preference is true (its
                // default), ignored and invalid reads are dropped. When it is false, they reach
                // NORMAL and are forwarded like card data.
                case IGNORE:
                case INVALID:
                    if(prefs.getBoolean("chk_only_send_card_data", true)) {
                        break;
                    }
                case NORMAL:
                    Log.e(TAG,"Data from Reader: " + data);
                    fireScanDataIntent(data, "RFID");
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in onDataReceived");
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only as a started service.
        return null;

    }

    /**
     * Streams are closed before the port. Nulling mSerialPort makes a later ConnectXPPSerialPort
     * open a new port instead of reusing this one.
     */
    private void closeSerialPort() {
        try {
            if(mInputStream != null) mInputStream.close();
            if(mOutputStream != null) mOutputStream.close();
            if(mSerialPort != null){
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "closeSerialPort: ", ex);
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }
    /**
     * Polls the input stream every 10 ms. It stops on interrupt, on the global shutdown flag, when
     * the stream is null, or on any exception.
     */
    public class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while(!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    int size;
                    // A new buffer holds each burst. A burst over 4096 bytes makes arraycopy
                    // throw, and the catch below then ends the thread.
                    byte[] totalBuffer = new byte[4096];
                    if (mInputStream == null) return;
                    if(mInputStream.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    // Collect bytes until the stream has been found empty three times
                    int totalNoDataCount = 0;
                    int read=0;
                    // The empty count is reset after data arrives, and each empty check sleeps,
                    // so three consecutive spaced empty checks end the burst.
                    while(totalNoDataCount < 3) {
                        if (mInputStream.available() == 0) {
                            totalNoDataCount++;
                            Log.v(TAG, "emdoor data was emtpy "  + totalNoDataCount);
                            Thread.sleep(10);
                            continue;
                        } else {
                            totalNoDataCount = 0;
                            byte[] buffer = new byte[4096];
                            size = mInputStream.read(buffer);
                            System.arraycopy(buffer, 0, totalBuffer, read, size);
                            read += size;
                            Log.v(TAG, "emdoor Data received");
                            Thread.sleep(10);
                        }
                    }


                    // Bursts of two bytes or fewer are dropped; for example, a 3-byte burst is
                    // processed and a 2-byte one is not.
                    if (read > 2) {
                        Log.v(TAG, "emdoor Data processing");
                        onDataReceived(totalBuffer, read);
                    }
                }
                catch(InterruptedException ex)
                {
                    Log.e(TAG, "run: ",ex );
                    // Restores the interrupt status that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                    return;
                }
                catch (Exception e)
                {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    Log.e(TAG, "run: ", e);
                    return;
                }
            }
            Log.w(TAG, "run: ended");
        }
    }

    /**
     * Lights the named LED for two seconds and then turns it off, blocking the calling thread for
     * that time. It does nothing while smdt is null.
     */
    private void ToggleLED(String sLEDName)
    {
        if (smdt == null) return;
        try {
            smdt.setLedLighted(sLEDName, true);
            Thread.sleep(2000);
            smdt.setLedLighted(sLEDName, false);
        } catch (Exception ex){
            Log.e(TAG, "ToggleLED: ",ex );
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }

    /**
     * Switches off the green, red and white LEDs; the first failure skips the rest and is logged.
     */
    private void ToggleLEDsOff()
    {
        if (smdt == null) return;
        try {
            smdt.setLedLighted("LED_GREEN", false);
            smdt.setLedLighted("LED_RED", false);
            smdt.setLedLighted("LED_WHITE", false);
        } catch (Exception ex) {
            Log.e(TAG, "ToggleLEDsOff: ", ex);
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }

    private class EmdoorConnectionAsync extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private EmdoorConnectionAsync(Context context){
            this.context = context;
        }
        @Override
        protected Void doInBackground(Void... params) {
            boolean connected = ConnectXPPSerialPort(sEmdoorPort, iBaud);
            synchronized (EmdoorTabletService.this) {
                // A service destroyed during the probe releases the port and starts no reader.
                if (mDestroyed) {
                    closeSerialPort();
                    return null;
                }
                if (connected) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
            }
            // On success, the task broadcasts success, plays the start sound if one exists, and
            // records in preferences which service, device and reader are active.
            if(connected) {
                Log.v(TAG, "XPressProx Connected");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.emdoor_success"));

                if(mpOn != null)
                {
                    mpOn.start();
                }
                // With this value stored, onDestroy sends neither the failure nor the close
                // broadcast unless the key is changed first.
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_EMDOOR_XPRESSPROX_SRV").apply();

                prefs.edit().putInt("device", Device.EMDOOR.getValue()).apply();
                prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
            }else{
                Log.v(TAG, "emdoor Connection Failure");
                // After this, stopSelf() leads to onDestroy, which reads this value and sends the
                // emdoor_failure broadcast.
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();
                stopSelf();
            }
            return null;
        }
        /**
         * Reuses an open port if there is one, then probes it up to seven times. An attempt with
         * no reply takes 0.5 s and one with a non-matching reply takes 1.5 s, so a failed probe
         * lasts 3.5 to 10.5 s. It returns false if anything throws.
         */
        private boolean ConnectXPPSerialPort(String sDEV, int iBaud) {
            Log.d(TAG, "ConnectXPPSerialPort: " +sDEV+" "+iBaud );
            boolean test = false;
            try {
                if(mSerialPort == null)
                {
                    Log.d(TAG, "doInBackground: EMDOOR mSerial is null. Creating!");
                    mSerialPort = null;
                    mInputStream = null;
                    mOutputStream = null;
                    File device = new File(sDEV);
                    mSerialPort = new SerialPort(device, iBaud, 0);
                }
                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();
                // Probe the reader with "a" until it answers with "alive"
                int a=0;
               while(a!=7) {
                   Log.d(TAG, "Test send a attempt " +a);
                   byte[] buf = "a".getBytes(Charsets.US_ASCII);
                   mOutputStream.write(buf, 0, buf.length);
                   Thread.sleep(500);
                   byte[] b = new byte[128];
                   if(mInputStream.available() != 0) {
                   mInputStream.read(b);
                   // All 128 bytes are decoded, including unused zero bytes. A reply split across
                   // two reads can miss "alive" on that attempt.
                   String output = new String(b, Charsets.US_ASCII);
                   if (output.toLowerCase().contains("alive")) {
                       test = true;
                       Log.d(TAG, "Contains alive " + output);
                       break;
                   }
                   Thread.sleep(1000);
                   }

                    // The counter advances only when no "alive" reply was found, since a match
                    // breaks out of the loop first.
                    a++;
               }
            } catch (Exception ex) {
                Log.e(TAG, "doInBackground: ", ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
            return test;
        }

    }

}
