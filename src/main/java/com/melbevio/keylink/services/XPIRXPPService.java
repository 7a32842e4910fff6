/*
 * Runs a background Android service that finds a card reader on one of four serial ports, keeps
 * reading its output and forwards processed scans. On creation an AsyncTask probes the ports in
 * turn with an "a"/"alive" handshake. The first port that answers gets a ReadThread, a success
 * broadcast and service, device and reader entries in shared preferences. If no port answers, a
 * failed status is stored, a failure action is broadcast and the service stops itself. ReadThread
 * gathers each burst of bytes and hands it to onDataReceived, which decodes it with
 * cXPressProxHelper and fires a scan intent; the port, its streams and the thread are fields
 * shared by the probe, the reader and onDestroy, which tears them down and broadcasts from the
 * stored status.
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

public class XPIRXPPService extends BaseKeyLinkReaderService {

    private static final String TAG = "XPIRService";
    String sPort = "/dev/ttyS1";
    String sBaud = "19200";
    int iBaud = 19200;
    /**
     * Set only after a successful handshake, so it stays null when every port fails, which is why
     * onDestroy checks it before interrupting.
     */
    private ReadThread mReadThread;
    /**
     * Created once in onCreate; if creation throws it stays null and both LED methods then return
     * without doing anything.
     */
    private SmdtManager smdt;
    /**
     * The open port and its two streams are written by the probe thread and used by ReadThread and
     * onDestroy; ReadThread exits when mInputStream is null.
     */
    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Kept so onDestroy can cancel a probe that is still running.
     */
    private XPIRConnectionAsync mConnectionTask;

    public XPIRXPPService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createMediaPlayers();

        Log.v(TAG, "XPIR XPressProxService Created");

        // Preferences are loaded before the probe starts because its background thread writes the
        // service, device and reader entries into them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //Initiate the XPressProx Reader
        mConnectionTask = new XPIRXPPService.XPIRConnectionAsync(this);
        // The scan runs off the main thread since one silent port alone takes about 3.5 s to give
        // up on.
        mConnectionTask.execute();

        try {
            if (smdt == null) {
                smdt = SmdtManager.create(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
        ToggleLEDsOff();
    }

    @Override
    public int onStartCommand(Intent intent_service, int flags, int startId) {
        Log.d(TAG, "onStartCommand: XPIR Service started");
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and the whole port scan.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "XPIRService onDestroy");

        // A port probe still running is cancelled, so it opens and starts nothing after this.
        mConnectionTask.cancel(true);
        if (mReadThread != null) {
            // The reader loop ends on its next interrupt check or sleep; an exception from the
            // streams closed below also ends it through its catch block.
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
            Log.e(TAG, "XPIR onDestroy: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        // Only the two values checked here produce a broadcast, so the entry a successful probe
        // writes sends none. A failed probe stores KEY_SERVICE_FAILED before stopSelf, so that
        // path reaches the failure branch and broadcasts the failure action again.
        String ServiceStatus = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (ServiceStatus.equals("KEY_SERVICE_FAILED")) {
            //Broadcast the failure of the Connection
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    "com.melbevio.keylink.action.xpirxpp_failure"));
        } else if (ServiceStatus.equals("KEY_SERVICE_CLOSED")) {
            //Broadcast the clean closure
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    "com.melbevio.keylink.action.xpirxpp_close"));
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients can only start this service, not bind to it.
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
                    // Invalid and ignored reads are forwarded only when chk_only_send_card_data is
                    // turned off; with the key absent it defaults to true, so they are dropped.
                    if (!prefs.getBoolean("chk_only_send_card_data", true)) {
                        Log.e(TAG, "Data from Reader: " + ProcessedData);
                        fireScanDataIntent(ProcessedData, "RFID");
                    }

                    break;
            }
        } catch (Exception e) {
            // Errors are recorded and swallowed so that one bad read does not end ReadThread,
            // which calls this method.
            Log.e(TAG, "Error in onDataReceived");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

    }

    /**
     * Lights one LED, waits two seconds and turns it off, blocking the calling thread for that
     * time; does nothing when SmdtManager was not created.
     */
    private void ToggleLED(String LED) {
        if (smdt == null) {
            return;
        }
        try {
            smdt.setLedLighted(LED, true);  // On
            Thread.sleep(2000);
            smdt.setLedLighted(LED, false); // Off
        } catch (Exception e) {
            Log.e(TAG, "ToggleLED: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    /**
     * Switches the green, red and white LEDs off at start-up; does nothing when SmdtManager was
     * not created.
     */
    private void ToggleLEDsOff() {
        if (smdt == null) {
            return;
        }
        try {
            smdt.setLedLighted("LED_GREEN", false); // Off
            smdt.setLedLighted("LED_RED", false);   // Off
            smdt.setLedLighted("LED_WHITE", false); // Off
        } catch (Exception e) {
            Log.e(TAG, "ToggleLEDsOff: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    //Async for the connection
    private class XPIRConnectionAsync extends AsyncTask<Void, Void, Void> {
        private final Context context;

        private XPIRConnectionAsync(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Ports are tried in this order and the first to pass the handshake is kept; if ttyS3
            // stays silent and ttyS1 answers, ttyS2 and ttyS4 are never opened.
            String[] ports = new String[]{"/dev/ttyS3", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS4"};

            for (String port : ports) {
                boolean connected = ConnectXPPSerialPort(port, iBaud);
                // A stop during the probe ends the scan: no later port is opened or reported.
                if (isCancelled()) return null;
                if (!connected) continue;
                //Log you are connected
                Log.v(TAG, "XPressProx Connected");

                //Broadcast the connection
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.melbevio.keylink.action.xpirxpp_success"));

                //Start the ReadThread
                mReadThread = new ReadThread();
                mReadThread.start();

                // mpOn comes from createMediaPlayers and is played, when present, once the reader
                // is connected.
                if (mpOn != null)
                    mpOn.start();

                //Set the current xpress prox service, device type and reader type
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPIR_XPRESSPROX_SRV").apply();
                prefs.edit().putInt("device", Device.XPIR.getValue()).apply();
                prefs.edit().putInt("rfid", Reader.XPRESSPROX.getValue()).apply();
                return null;
            }

            //Log no connection
            Log.v(TAG, "XPIR Connection Failure");

            //Broadcast the failure of the Connection
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.melbevio.keylink.action.xpirxpp_failure"));

            // Stored before stopSelf so that onDestroy takes its failure branch.
            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

            //Stop the service
            XPIRXPPService.this.stopSelf();
            return null;
        }

        /**
         * Opens the given port, sends the handshake and returns true only when a reply contains
         * alive; any exception, such as a port that cannot be opened, is logged and gives false so
         * the scan moves on to the next port.
         */
        private boolean ConnectXPPSerialPort(String sSerialPort, int iSerialBaud) {
            Log.d(TAG, "ConnectXPPSerialPort: " + sSerialPort + " " + iSerialBaud);
            try {
                // A port left open by the previous attempt in the scan is closed first; each close
                // has its own catch so one failing close does not skip the others.
                if (mSerialPort != null) {
                    try {
                        mInputStream.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        mOutputStream.close();
                    } catch (Exception ignore) {
                    }

                    try {
                        mSerialPort.close();
                    } catch (Exception ignore) {
                    }
                    mSerialPort = null;
                }

                //Open serial port
                if (mSerialPort == null) {
                    Log.d(TAG, "doInBackground: XPIR mSerial is null. Creating!");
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
                // At most seven rounds: each waits 500 ms after sending, and a reply without alive
                // adds 1000 ms. A silent port gives up after about 3.5 s, one that keeps answering
                // something else after about 10.5 s, and four silent ports after about 14 s.
                while (!alive && attempts != 7) {
                    Log.d(TAG, "Test send a attempt " + attempts);
                    byte[] bOutput = "a".getBytes(Charsets.US_ASCII);
                    mOutputStream.write(bOutput, 0, bOutput.length);
                    Thread.sleep(500);

                    byte[] buffer = new byte[128];
                    if (mInputStream.available() != 0) {

                        // Reads at most 128 bytes; the unused end of the zero-filled buffer turns
                        // into NUL characters in the string, which the case-insensitive alive
                        // check ignores.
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
            // Both stop conditions are checked only between bursts, not while one is being
            // collected.
            while (!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    // A fresh buffer for every burst keeps bytes of an earlier card out of the
                    // next one.
                    DATABUFFER = new byte[4096];
                    if (mInputStream == null) return;
                    // While idle the port is polled every 10 ms instead of blocking in read.
                    if (mInputStream.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int size = 0;
                    //Collect the incoming data until the port has been empty three times
                    int iTrysRead = 0;
                    // The empty-check count is not reset after a read, so a burst ends after three
                    // empty checks in total. Each empty check sleeps 10 ms.
                    while (iTrysRead < 3) {
                        // Example: 10 bytes arrive and then 5 more; read 10, empty (1), read 5,
                        // empty (2), empty (3), so size 15 goes out as one burst.
                        if (mInputStream.available() == 0) {
                            ++iTrysRead;
                            Log.v(TAG, "XPIR data was emtpy " + iTrysRead);
                            Thread.sleep(10);
                            continue;
                        }
                        byte[] buffer = new byte[4096];
                        int iReaded = mInputStream.read(buffer);
                        System.arraycopy(buffer, 0, DATABUFFER, size, iReaded);
                        size += iReaded;
                        Log.v(TAG, "XPIR Data received");
                        Thread.sleep(10);
                    }
                    // Bursts of one or two bytes are discarded and never reach onDataReceived.
                    if (size > 2) {
                        Log.v(TAG, "XPIR Data processing");
                        onDataReceived(DATABUFFER, size);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "run: ", e);
                    // The interrupt flag is restored before the thread exits.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // Any other failure, such as reading a stream closed by onDestroy, ends the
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
