/*
 * Runs a background Android service that connects to a card reader on a single serial port, keeps
 * reading its output and forwards processed scans. On creation an AsyncTask opens sXPITPort at
 * 19200 baud and performs an "a"/"alive" handshake. Success starts a ReadThread, broadcasts a
 * success action and records service, device and reader entries in shared preferences; failure
 * stores a failed status, broadcasts a failure action and stops the service. ReadThread collects
 * each burst of bytes and hands it to onDataReceived, which decodes it with cXPressProxHelper and
 * fires a scan intent, and onDestroy cancels the probe, stops the thread, closes the port and
 * broadcasts failure or closure from the stored status.
 */
package com.melbevio.keylink.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Charsets;
import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cXPressProxHelper;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import fr.norvodor.sdk.serial.api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class XPITXPPService extends BaseKeyLinkReaderService {

    /**
     * Public and static, so other code can set which port the next probe opens; it is read when
     * doInBackground runs.
     */
    public static String sXPITPort = "/dev/ttyS1";
    int iBaud = 19200;
    private static final String TAG = "XPITXPPService";
    /**
     * Set only after a successful handshake and null after a failed one, so onDestroy checks it
     * before interrupting.
     */
    private ReadThread mReadThread;
    /**
     * Port and streams are shared by the probe thread, ReadThread and onDestroy; ReadThread exits
     * when mInputStream is null.
     */
    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Kept so onDestroy can cancel a probe that is still running.
     */
    private XPITConnectionAsync mConnectionTask;

    public XPITXPPService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createMediaPlayers();

        Log.v(TAG, "XPIT XPressProxService Created");

        // Loaded before the probe starts because the background thread writes into these
        // preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mConnectionTask = new XPITConnectionAsync(this);
        mConnectionTask.execute();
    }

    @Override
    public int onStartCommand(Intent intent_service, int flags, int startId) {
        Log.d(TAG, "onStartCommand: XPIT Service started");
        // START_STICKY lets the system recreate the service after it is killed, which repeats the
        // probe.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "XPIT Service onDestroy");

        // A port probe still running is cancelled, so it starts and reports nothing after this.
        mConnectionTask.cancel(true);
        if (mReadThread != null) {
            // The reader loop stops on its next interrupt check or sleep; an exception from the
            // streams closed below also ends it.
            mReadThread.interrupt();
        }

        try {
            if (mInputStream != null)
                mInputStream.close();

            if (mOutputStream != null)
                mOutputStream.close();

            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "XPIT onDestroy: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        // Only KEY_SERVICE_FAILED and KEY_SERVICE_CLOSED lead to a broadcast, so the entry written
        // on success sends none. A failed probe stores KEY_SERVICE_FAILED before calling stopSelf,
        // so this branch broadcasts the failure action a second time.
        String ServiceStatus = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (ServiceStatus.equals("KEY_SERVICE_FAILED")) {
            //Broadcast the failure of the Connection
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    getString(R.string.action_xpit_xpp_failure)));
        } else if (ServiceStatus.equals("KEY_SERVICE_CLOSED")) {
            //Broadcast the clean closure
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.action_xpit_xpp_close)));
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    protected void onDataReceived(byte[] buffer, final int data_length) {
        try {
            //Process the bytes from the XPressProx reader
            cXPressProxHelper.XPPProcessResult scanData = cXPressProxHelper.ProcessXPPBytes(buffer, prefs);
            String ProcessedData = scanData.processedData;
            switch (scanData.action) {
                case NORMAL:
                    Log.e(TAG, "Data from Reader: " + ProcessedData);
                    fireScanDataIntent(ProcessedData, "RFID");

                    break;
                case INVALID:
                case IGNORE:
                    // Unless chk_only_send_card_data is turned off, with true as its default,
                    // invalid and ignored reads are dropped.
                    if (!prefs.getBoolean("chk_only_send_card_data", true)) {
                        Log.e(TAG, "Data from Reader: " + ProcessedData);
                        fireScanDataIntent(ProcessedData, "RFID");
                    }

                    break;
            }
        } catch (Exception e) {
            // Swallowed so that a bad read does not end the ReadThread that called this method.
            Log.e(TAG, "Error in onDataReceived");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

    }

    //Async for the connection
    private class XPITConnectionAsync extends AsyncTask<Void, Void, Void> {
        private final Context context;

        private XPITConnectionAsync(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only this one port is tried; if it fails the service stops.
            boolean connected = ConnectXPPSerialPort(sXPITPort, iBaud);
            // A cancel from onDestroy during the handshake leaves the result unreported and no
            // thread started.
            if (isCancelled()) return null;
            if (connected) {
                //Log you are connected
                Log.v(TAG, "XPressProx Connected");

                //Broadcast the connection
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        getString(R.string.action_xpit_xpp_success)));

                //Start the ReadThread
                mReadThread = new ReadThread();
                mReadThread.start();

                if (mpOn != null)
                    mpOn.start();

                //Set the current xpress prox service, device type and reader type
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPIT_XPRESSPROX_SRV").apply();
                prefs.edit().putInt("device", Device.XPIT.getValue()).apply();
                prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
            } else {
                //Log no connection
                Log.v(TAG, "xpit Connection Failure");

                //Broadcast the failure of the Connection
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        getString(R.string.action_xpit_xpp_failure)));

                // Stored before stopSelf so that onDestroy takes the failure branch.
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

                //Stop the service
                XPITXPPService.this.stopSelf();
            }
            return null;
        }

        /**
         * Returns true only when a reply contains alive; exceptions, such as a port that cannot be
         * opened, are logged and give false. An already open port is reused rather than reopened,
         * since the port is created only when mSerialPort is null.
         */
        private boolean ConnectXPPSerialPort(String sSerialPort, int iSerialBaud) {
            Log.d(TAG, "ConnectXPPSerialPort: " + sSerialPort + " " + iSerialBaud);
            try {
                //Open serial port
                if (mSerialPort == null) {
                    Log.d(TAG, "doInBackground: XPIT mSerial is null. Creating!");
                    mSerialPort = null;
                    mInputStream = null;
                    mOutputStream = null;

                    File fSerialPort = new File(sSerialPort);
                    mSerialPort = new SerialPort(fSerialPort, iSerialBaud, 0);
                }

                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();

                //Send "a" until the reader answers with "alive"
                boolean alive = false;
                int attempts = 0;
                // Seven rounds at most: 500 ms after each send plus 1000 ms after a reply without
                // alive, so a silent port fails after about 3.5 s and one answering something else
                // after about 10.5 s.
                while (!alive && attempts != 7) {
                    Log.d(TAG, "Test send a attempt " + attempts);
                    byte[] bOutput = "a".getBytes(Charsets.US_ASCII);
                    mOutputStream.write(bOutput, 0, bOutput.length);
                    Thread.sleep(500);

                    byte[] buffer = new byte[128];
                    if (mInputStream.available() != 0) {

                        // At most 128 bytes are read; trailing zero bytes become NUL characters
                        // and do not affect the alive check.
                        mInputStream.read(buffer);
                        String response = new String(buffer, Charsets.US_ASCII);
                        if (response.toLowerCase().contains(("alive"))) {
                            alive = true;
                            Log.d(TAG, "Contains alive " + response);
                        } else
                            Thread.sleep(1000);
                    }
                    attempts++;
                }

                return alive;


            } catch (Exception ex) {
                Log.e(TAG, "doInBackground: ", ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
            return false;
        }
    }

    public class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            byte[] DATABUFFER;
            // Both stop conditions are checked only between bursts.
            while (!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    // A new buffer for every burst keeps earlier bytes out of the next card.
                    DATABUFFER = new byte[4096];
                    if (mInputStream == null) return;
                    // Idle polling every 10 ms keeps the thread from blocking in read.
                    if (mInputStream.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int size = 0;
                    //Collect the incoming data until the port has been empty three times
                    int iTrysRead = 0;
                    // The empty-check count is cumulative across the burst and each check sleeps
                    // 10 ms. The burst ends after three empty checks.
                    while (iTrysRead < 3) {
                        // Example: a card sends 8 bytes and then 4 more; read 8, empty (1), read
                        // 4, empty (2), empty (3), so 12 bytes go out as one burst.
                        if (mInputStream.available() == 0) {
                            ++iTrysRead;
                            Log.v(TAG, "XPIT data was emtpy " + iTrysRead);
                            Thread.sleep(10);
                            continue;
                        }
                        byte[] buffer = new byte[4096];
                        int iReaded = mInputStream.read(buffer);
                        System.arraycopy(buffer, 0, DATABUFFER, size, iReaded);
                        size += iReaded;
                        Log.v(TAG, "XPIT Data received");
                        Thread.sleep(10);
                    }
                    // Bursts of two bytes or fewer are dropped.
                    if (size > 2) {
                        Log.v(TAG, "XPIT Data processing");
                        onDataReceived(DATABUFFER, size);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "run: ", e);
                    // The interrupt flag is restored before the thread exits.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // Any other error, such as reading a stream closed by onDestroy, ends the
                    // thread for good.
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    Log.e(TAG, "run: ", e);
                    return;
                }
            }
            Log.w(TAG, "run: ended");
        }
    }
}
