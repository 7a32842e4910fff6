/*
 * Runs a serial-attached card reader from an Android service. On creation, a background task opens
 * port 13 at 19200 baud, powers the reader and waits for an "alive" reply. It then starts a
 * ReadThread and records the outcome in shared preferences under KEY_CURRENT_SERVICE. Reader
 * output reaches onDataReceived, which turns it into scan intents, or onTracerDataReceived, which
 * turns it into tracer broadcasts limited to holders of a permission. Receivers accept tracer
 * start/stop/reset requests and reader-info requests. SendRecv and startTracerMode interrupt the
 * ReadThread while they talk to the reader and then start a new one, and they share mSerialPort,
 * the streams, mReadThread and the tracer flags across threads.
 */
package com.melbevio.keylink.services.xpid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.google.common.base.Charsets;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cXPressProxHelper;

import java.nio.charset.StandardCharsets;

/**
 * Depends on inherited state from BaseXPIDService: prefs, mSerialPort, the streams, mReadThread,
 * iPort, iBaud and the tracer flags. onCreate must assign prefs before the handshake task reads
 * it.
 */
public class XPIDXPressProxService extends BaseXPIDService {



    private static final String TAG = "XPIDXPressProxService";

    private XPPRecv xppRecv;

    private boolean bTime = false;

    /**
     * Delivered through the system broadcast path to BadgeCheckReceiver, which answers it by
     * calling resetXPP.
     */
    public static final String ACTION_RESET_CARD_TRACER =
            "com.melbevio.keylink.action.reset_card_tracer";

    /**
     * Stays 0 until a tracer handshake succeeds. It becomes 1 when the reader replies
     * "tracerstarted" and 2 when it replies "tracer mode on". onTracerDataReceived parses lines
     * only for 1, and stopTracerMode resets the reader only for 1.
     */
    private int iTracerVersion = 0;
    private static final String ACTION_STOP_CARD_TRACER =
            "com.melbevio.keylink.action.stop_card_tracer";

    private static final String ACTION_START_CARD_TRACER =
            "com.melbevio.keylink.action.start_card_tracer";
    
    
    /**
     * Used both for the iCLASS intent that is built up over several lines and for each plain
     * tracer line.
     */
    private static final String ACTION_CARD_TRACER_DATA =
            "com.melbevio.keylink.action.card_tracer_data";
    // Card data goes only to apps that hold this signature permission.
    private static final String PERMISSION_CARD_TRACER =
            "com.melbevio.keylink.permission.CARD_TRACER";
    
    private static final String ACTION_CARD_TRACER_STOPPED =
            "com.melbevio.keylink.action.card_tracer_stopped";
    private static final String ACTION_CARD_TRACER_STARTED =
            "com.melbevio.keylink.action.card_tracer_started";
    private static final String ACTION_CARD_TRACER_FAILED =
            "com.melbevio.keylink.action.card_tracer_failed";

    
    private static final String ACTION_CARD_TRACER_STARTING =
            "com.melbevio.keylink.action.card_tracer_starting";
    
    /**
     * Created lazily in onStartCommand, which can run more than once, and unregistered in
     * onDestroy.
     */
    private BadgeCheckReceiver badgechkRecvr = null;
    /**
     * Only the task started in onCreate is kept here, so onDestroy cancels that one handshake and
     * not the tasks started by resetXPP.
     */
    private XPressProxAsyncTask receiveTask;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public XPIDXPressProxService getService() {
            return XPIDXPressProxService.this;
        }
    }


    /**
     * Collects extras across two tracer lines, an iCLASS line and then a PAC or NO PACS DATA line.
     * ClearIClassv1IntentData replaces it after each combined send.
     */
    private Intent IclassTracerIntent = new Intent(ACTION_CARD_TRACER_DATA);

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * the delayed iCLASS sends run on that thread.
     */
    private Handler handleIClassTracer = new Handler(); 
    /**
     * Holds the most recently scheduled delayed send, so that removeCallbacks can cancel it when
     * the matching PAC line arrives.
     */
    private RunIClassDelay runIClassDelay;
    /**
     * Sends an intent it holds at a later time; used to postpone an iCLASS broadcast.
     */
    private class RunIClassDelay implements Runnable
    {
        private Intent intent;
        private Context context;
        private RunIClassDelay(Intent intent, Context context)
        {
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void run() {

            Log.d(TAG, "run IClassDelay");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            // Passing the permission means only receivers holding it get the card data.
            context.sendBroadcast(intent, PERMISSION_CARD_TRACER);

        }
    }


    /**
     * AsyncTask that opens the serial port, powers the reader and checks that it answers,
     * optionally switching the reader to a faster baud rate.
     */
    private class XPressProxAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Used for the local success and failure broadcasts at the end of doInBackground.
         */
        private final Context context;

        private XPressProxAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            boolean bIsConnected = false;
            // Read on every run, so a changed preference takes effect at the next handshake or
            // reset.
            boolean attemptFaster = prefs.getBoolean("chk_faster_enabled", false);
            // Port and baud are set again on every run, so a reset after a switch to 115200 begins
            // again at 19200.
            iPort = 13;
            iBaud = 19200;

             try {
                 boolean bPortReady = true;
                 try {

                    // An existing port is reused and only a null port is created here. The streams
                    // are cleared first so no stale stream from an earlier port survives if
                    // creation throws.
                    if (mSerialPort == null) {
                            Log.d(TAG, "doInBackground: XPressProx mSerial is null. Creating!");
                        mSerialPort = null;
                        mInputStream = null;
                        mOutputStream = null;

                        mSerialPort = new SerialPort(iPort, iBaud, 0);
                    }

                 // Short pause after opening the port before its streams are fetched.
                 Thread.sleep(200);
                 mInputStream = mSerialPort.getInputStream();
                 mOutputStream = mSerialPort.getOutputStream();

                 //Powers on the serial port
                 mSerialPort.power_5Von();
                 // Both power calls come before the 500 ms settle delay; the reader is not probed
                 // until after it.
                 mSerialPort.rfid_poweron();

                 //Sleep after powering on
                 Thread.sleep(500);
                 } catch (Exception e) {
                     // A failure while opening or powering sets bPortReady to false. The probe
                     // loop is then skipped, and the task ends on the failure path.
                     CrashReport.writeToFile(CrashReport.getStackTrace(e));
                     Log.e(TAG, "XPressProxAsync: Cannot Connect to Serial Port", e);
                     bPortReady = false;
                 }

                 //iCount can be used as a timeout.
                 int iCount = 0;

                    //This is hard coded to 7 iterations to prevent an infinite loop.
                 //This is a loop in case we get something other than 'alive' when writing the serial bytes
                 while (bPortReady && iCount != 7) {
                     //Send 'a' to read back 'alive'

                             Log.d(TAG, "Test send a attempt " + iCount);

                         byte[] sendBytes = "a".getBytes(Charsets.US_ASCII);
                         mOutputStream.write(sendBytes, 0, sendBytes.length);

                         Thread.sleep(500);
                         byte[] buffer = new byte[128];

                         // Read results
                         mInputStream.read(buffer);
                         String sTemp = new String(buffer, Charsets.US_ASCII);
                         // The buffer is zero-padded past the reply, but contains() still finds
                         // the word. Lowercasing lets "Alive" or "ALIVE" match too.
                         if (sTemp.toLowerCase().contains("alive")) {
                                Log.d(TAG, "Contains alive " + sTemp);
                             bIsConnected = true;
                             //Break if 'alive' is sent
                             break;
                         }
                         //Sleep only if the string isn't 'alive'
                         try {
                                Thread.sleep(1000);
                         } catch (Exception e) {
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                         }
                     iCount += 1;
                 }


                 // The faster speed is tried only after a confirmed "alive" and only when
                 // chk_faster_enabled is set.
                 if (bIsConnected && attemptFaster) {
                         Log.d(TAG, "XPressProx Connected. Trying Faster Speed.");

                         //Try to send j to go faster!
                            Log.d(TAG, "Test send j to go faster!");
                         byte[] sendBytes = "j".getBytes(Charsets.US_ASCII);
                         mOutputStream.write(sendBytes, 0, sendBytes.length);

                         Thread.sleep(200);
                         byte[] buffer = new byte[128];

                         // Read results
                         mInputStream.read(buffer);
                         String sTemp = new String(buffer, Charsets.US_ASCII);
                         // The reply to 'j' is only logged; the port is reopened at 115200 whether
                         // or not it contains "faster".
                         if (sTemp.toLowerCase().contains("faster")) {
                                Log.v(TAG, "Contains faster " + sTemp);
                         } else {
                                Log.v(TAG, "Does NOT contain faster " + sTemp);
                         }
                         // The port is closed and then reopened at 115200 after a 1 s pause, and
                         // new streams are fetched because the old ones belong to the closed port.
                         mSerialPort.close(iPort);

                         Thread.sleep(1000);

                         iBaud = 115200;
                         mSerialPort = new SerialPort(iPort, iBaud, 0);

                         mInputStream = mSerialPort.getInputStream();
                         mOutputStream = mSerialPort.getOutputStream();
                            Log.v(TAG, "Test send a (this will make the reader stick with the 115200)");
                         // An 'a' probe at the new speed shows whether the reader is answering at
                         // 115200.
                         byte[] sendBytes2 = "a".getBytes(Charsets.US_ASCII);
                         mOutputStream.write(sendBytes2, 0, sendBytes2.length);
                         Thread.sleep(400);
                         byte[] buffer2 = new byte[128];

                         // Read results
                         mInputStream.read(buffer2);
                         String sTemp2 = new String(buffer2, Charsets.US_ASCII);
                         boolean bFasterConnected;
                         if (sTemp2.toLowerCase().contains("alive")) {
                                Log.v(TAG, "Contains alive for faster! " + sTemp2);
                                bFasterConnected = true;
                         } else {
                                Thread.sleep(1000);
                                bFasterConnected = false;
                         }

                         //Fall back to the default speed if the reader did not answer at the faster one
                         if (bFasterConnected == false) {
                             mSerialPort.close(iPort);
                             iBaud = 19200;

                             mSerialPort = new SerialPort(iPort, iBaud, 0);

                             mInputStream = mSerialPort.getInputStream();
                             mOutputStream = mSerialPort.getOutputStream();

                         }
                 }
             } catch (Exception e) {
                 // Any exception here, including an IOException from a read or write, turns the
                 // whole handshake into a failure.
                 CrashReport.writeToFile(CrashReport.getStackTrace(e));
                 Log.e(TAG, "doInBackground: ", e);
                 bIsConnected = false;
             }

            // A stop during the handshake cancels the task: nothing is started or reported after it.
            if (isCancelled()) return null;
            //If we are connected, let's notify everyone
            if (bIsConnected) {
                    Log.v(TAG, "XPressProx Connected");

                // Local broadcasts reach only receivers registered in this process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_success"));

                // This is the only place a handshake starts a ReadThread, and it happens only
                // after success.
                mReadThread = new ReadThread();
                mReadThread.start();
                // onDestroy reads this value to decide which closing broadcast to send; this value
                // matches neither case there, so a connected service sends none.
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_XPRESSPROX_SRV").apply();

            } else {
                //Connection failed
                    Log.v(TAG, "XPressProx Connection Failure");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_failure"));
                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

                //Service can shut down if connection failed
                stopSelf();
            }

            return null;
        }
    }

    /*
     * Receiver class to receive intent: com.melbevio.keylink.action.xpp_send
     * On this intent the reader's version and configuration are requested and sent back.
     */
    public class XPPRecv extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent or action is ignored, so only the xpp_send action is handled below.
            if (intent == null || intent.getAction() == null) {
                return;
            }


            //Handles the reader info request
            if (intent.getAction().equals("com.melbevio.keylink.action.xpp_send")) {
                // Both commands together can block for up to about 6 s, so they run on a separate
                // thread and not in onReceive.
                new Thread(() -> {
                try {
                    Log.d(TAG, "XPPRecv received ACTION_XPP_SEND broadcast");

                    // Send 'v' command to get version information
                    Log.d(TAG, "Sending 'v' command to reader");
                    // SendRecv returns an empty string on timeout or error, never null.
                    String versionResponse = SendRecv("v");
                    Log.d(TAG, "'v' command response: " + versionResponse);

                    // Send 'c' command to get configuration information
                    Log.d(TAG, "Sending 'c' command to reader");
                    String configResponse = SendRecv("c");
                    Log.d(TAG, "'c' command response: " + configResponse);
                    
                    // Format and combine the responses
                    StringBuilder result = new StringBuilder();
                    // For example, if 'v' gets no reply and 'c' returns "X", the text is "No
                    // response for 'v'\nConfig : X".
                    result.append(!TextUtils.isEmpty(versionResponse) ? "Version : " + versionResponse : "No response for 'v'").append("\n");
                    result.append(!TextUtils.isEmpty(configResponse) ? "Config : " + configResponse : "No response for 'c'");
                    Log.d(TAG, "Combined Reader Info Response: " + result.toString());

                    // Send the formatted response
                    Intent broadcastResult = new Intent("com.melbevio.keylink.action.xpp_recv");
                    broadcastResult.putExtra("xpp_send_data", result.toString());
                    // Goes back to local listeners under the extra xpp_send_data; nothing is sent
                    // if an exception escapes above.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastResult);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing reader info", e);
                }
                }).start();
            }
        }
    }

    public XPIDXPressProxService() {
    }

    /**
     * Implementation of overridden Service#onCreate, creates the media players, registers the
     * reader info receiver and starts connecting to the reader.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createMediaPlayers();
        // Set before any data can arrive, because the handshake task that eventually starts
        // reading is launched at the end of this method.
        m_sDataType = "RFID";

        Log.v(TAG, "XPressProxService Created");

        xppRecv = new XPPRecv();

        //Receives reader info requests from intent: com.melbevio.keylink.action.xpp_send
        IntentFilter xppFilter = new IntentFilter("com.melbevio.keylink.action.xpp_send");
        // Registered locally, so the reader-info request is accepted only from inside this
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(xppRecv, xppFilter);

        // Must be assigned before execute below, because doInBackground reads prefs as soon as it
        // runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        receiveTask = new XPressProxAsyncTask(this);
        // The handshake runs off the main thread, because it sleeps and blocks on serial reads for
        // seconds.
        receiveTask.execute();
    }

    /**
     * Implementation of overridden Service#onStartCommand, registers the tracer receiver and logs a message.
     * @param intent The Intent supplied to startService.
     * @param flags Additional data about this start request.
     * @param startId The ID of this start request.
     * @return START_STICKY so the service is restarted if the system kills it.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A repeated start command reuses the same receiver object, and the
        // IllegalArgumentException catch below covers the registration call.
        if(badgechkRecvr == null) {
            Log.v(TAG, "XPressProxService badgechkRevr null: creating!");
            badgechkRecvr = new BadgeCheckReceiver();
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_STOP_CARD_TRACER);
            filter.addAction(ACTION_START_CARD_TRACER);
            filter.addAction(ACTION_RESET_CARD_TRACER);
            // These three tracer actions come through the system broadcast path, unlike the local
            // xpp_send request.
            registerReceiver(badgechkRecvr, filter);

        }catch(IllegalArgumentException e){
            Log.e(TAG,"onStartCommand: Already registered ",e);
        }

        Log.v(TAG, "XPressProxService Started");

        return START_STICKY;
    }

    /**
     * Implementation of overridden Service#onDestroy, broadcasts the close state and unregisters the receivers.
     */
    @Override
    public void onDestroy() {
        // cancel(true) interrupts the task thread, and the isCancelled check in doInBackground
        // then keeps it from starting a ReadThread or writing the preference.
        receiveTask.cancel(true);
        super.onDestroy();

        Log.v(TAG, "XPressProxService onDestroy");

        // The value written by the last handshake or by other code decides the broadcast. The
        // empty default matches neither case, so nothing is sent.
        String sPreviousService = prefs.getString("KEY_CURRENT_SERVICE", "");
        //Broadcast to code listening to the onDestroy state.
        if (sPreviousService.equals("KEY_SERVICE_FAILED")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_failure"));

        } else if (sPreviousService.equals("KEY_SERVICE_CLOSED")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.xpressprox_close"));
        }
        try{
            // Unregistering throws if the receiver was never registered, for example when
            // onStartCommand never ran, so the exception is logged and ignored.
            unregisterReceiver(badgechkRecvr);
        }catch(Exception e){
            Log.e(TAG,"onStartCommand: Already unregistered ",e);
        }
        if(badgechkRecvr != null) {
            badgechkRecvr =null;
        }

        //Receiver for reader info requests
        LocalBroadcastManager.getInstance(this).unregisterReceiver(xppRecv);
        xppRecv = null;

        // Every destroy ends with a system-wide tracer-stopped broadcast sent without a
        // permission.
        sendBroadcast(new Intent(ACTION_CARD_TRACER_STOPPED));

    }

    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        try {

                String sTemp;

                // The helper classifies the raw buffer and returns both the text to send and an
                // action that selects the branch below.
                cXPressProxHelper.XPPProcessResult result = cXPressProxHelper.ProcessXPPBytes(buffer, prefs);


                //Returns the buffer as a string value
                sTemp = result.processedData;

                switch (result.action) {
                    case NORMAL:


                        //Logs the data received
                        Log.e(TAG, "Data from Reader: " + sTemp);

                        fireScanDataIntent(sTemp, "RFID");
                        break;

                    // RESTART_REQUIRED triggers a full reconnect on a new thread through resetXPP.
                    case RESTART_REQUIRED:
                        resetXPP();
                        break;

                    case INVALID:
                    case IGNORE:
                        // chk_only_send_card_data defaults to true, so INVALID and IGNORE results
                        // are dropped unless it is turned off.
                        if (prefs.getBoolean("chk_only_send_card_data", true) == false) {
                            Log.e(TAG, "Data from Reader: " + sTemp);
                            fireScanDataIntent(sTemp, "RFID");
                        }
                        break;

                }

        } catch (Exception e) {
            Log.e(TAG, "Error in " + "onDataReceived");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }



    /**
     * Synchronized on the service, as startTracerMode is, so a reader-info exchange and a tracer
     * handshake never write to the port at the same time.
     */
    public synchronized String SendRecv(String cmd)
    {
        byte[] buffer = new byte[8192]; // 8KB buffer
        String result = "";

        Log.d(TAG, "SendRecv: Sending data = " + cmd);
        if(mReadThread != null){
            if(mReadThread.isAlive()){
                // The ReadThread is interrupted before writing, so that this method can read the
                // reply from the input stream itself.
                mReadThread.interrupt();
                Log.d(TAG, "SendRecv: Stopping read thread");
            }
        }

        try {
            byte[] sendBytes = cmd.getBytes(StandardCharsets.US_ASCII);
            mOutputStream.write(sendBytes, 0, sendBytes.length);
            mOutputStream.flush(); // Ensure data is sent
            // 50 ms after the write before polling for a reply.
            Thread.sleep(50); // Give time for the reader to respond

            long startTime = System.currentTimeMillis();
            long timeout = 3000; // 3 seconds timeout
            int bytesRead = 0;
            boolean bReceived = false;

            // Checks every 10 ms for the first reply byte and gives up after 3000 ms with an empty
            // result.
            while ((System.currentTimeMillis() - startTime) < timeout) {
                if (mInputStream.available() > 0) {
                    int emptyReads = 0;
                    final int maxEmptyReads = 3; // Allow up to 3 empty reads before considering response complete
                    
                    // Once bytes arrive, reading continues until three checks in a row find
                    // nothing. The empty checks have no sleep between them, so in practice the
                    // reply ends at the first check that finds no data 10 ms after the last read.
                    // For example, a 20-byte reply is read, followed by a 10 ms sleep and then
                    // three empty checks, and the method returns those 20 bytes.
                    while (emptyReads < maxEmptyReads) {
                        if (mInputStream.available() > 0) {
                            byte[] tempBuffer = new byte[8192];
                            int read = mInputStream.read(tempBuffer);
                            
                            // If the bytes already held plus this read would exceed 8192, the read
                            // is dropped and only the bytes held so far are kept.
                            if (bytesRead + read <= buffer.length) {
                                System.arraycopy(tempBuffer, 0, buffer, bytesRead, read);
                                bytesRead += read;
                                emptyReads = 0; // Reset empty reads counter
                            } else {
                                Log.e(TAG, "SendRecv: Buffer overflow detected, truncating data");
                                break;
                            }
                            
                            // Small delay to allow more data to arrive
                            Thread.sleep(10);
                        } else {
                            emptyReads++;
                        }
                    }

                    // Trimming removes leading and trailing whitespace such as the reader's line
                    // endings.
                    result = new String(buffer, 0, bytesRead, StandardCharsets.US_ASCII).trim();
                    Log.d(TAG, "SendRecv: Received data = " + result);
                    bReceived = true;
                    break;
                }
                Thread.sleep(10);
            }

            if (!bReceived) {
                Log.e(TAG, "SendRecv: Timeout waiting for response");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in SendRecv", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }finally {
            if(mReadThread != null) {
                // A new ReadThread starts only if the interrupted one has already ended. If it is
                // still alive, or mReadThread is null, no thread is started.
                if (!mReadThread.isAlive()) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                    Log.d(TAG, "SendRecv: Restarting read thread");
                }
            }
        }

        return result;
    }

    private class BadgeCheckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                Log.d(TAG, "onReceive: XPressProx tracer receiver action: " + intent.getAction());
                if (intent.getAction().equalsIgnoreCase(ACTION_START_CARD_TRACER)) {
                    // This locks the receiver object, not the service, so it does not exclude
                    // startTracerMode or SendRecv.
                    synchronized (this) {
                        Log.d(TAG, "onReceive: Start Tracer: " + bTracerModeOn);
                        if (bTracerModeOn == false) {
                            //Let's enable Tracer Mode!
                            new Thread(() -> startTracerMode()).start();
                        } else {
                            // If the tracer is already on, the request is answered at once with
                            // another started broadcast.
                            sendBroadcast(new Intent(ACTION_CARD_TRACER_STARTED));

                        }

                    }
                } else if (intent.getAction().equalsIgnoreCase(ACTION_STOP_CARD_TRACER)) {
                    // The stopped broadcast is sent even when the tracer was already off.
                    stopTracerMode();
                    sendBroadcast(new Intent(ACTION_CARD_TRACER_STOPPED));

                }else if(intent.getAction().equalsIgnoreCase(ACTION_RESET_CARD_TRACER)){
                    resetXPP();
                }
            }
        }
    }


    /**
     * Synchronized on the service, so two start requests run one after the other, and the second
     * returns through the bTracerModeOn check.
     */
    private synchronized void startTracerMode() {
        if (bTracerModeOn) {
            sendBroadcast(new Intent(ACTION_CARD_TRACER_STARTED));
            return;
        }
        //Set Starting flag
        bTracerModeStarting = true;
        bTracerModeOn = false;

        int iCount = 0;
        int iCountLimit = 7;
        boolean bReady = true;

        try {
            // If no ReadThread exists yet, for example while the handshake is still running, this
            // waits 2.5 s once. If there is still none, it gives up and the finally block sends
            // the failed broadcast without starting a thread.
            if (mReadThread == null) {
                Thread.sleep(2500);
            }
            if (mReadThread == null) {
                bReady = false;
                return;
            }
            // The ReadThread is interrupted and dropped so that the 'k' replies below are read
            // here.
            mReadThread.interrupt();
            mReadThread = null;

            // Up to 7 tries: send 'k', wait 100 ms, read up to 128 bytes, and wait 50 ms more
            // after a miss. Each read blocks until the reader sends something.
            while (iCount != iCountLimit) {
                Log.d(TAG, "Test send k attempt " + iCount);
                byte[] sendBytes = "k".getBytes(Charsets.US_ASCII);
                mOutputStream.write(sendBytes, 0, sendBytes.length);
                Thread.sleep(100);

                byte[] buffer = new byte[128];

                // Read results
                mInputStream.read(buffer);
                String sFirmware = new String(buffer, Charsets.US_ASCII);
                // "tracerstarted" selects version 1 parsing; "tracer mode on" selects version 2
                // below.
                if (sFirmware.toLowerCase().contains("tracerstarted")) {
                    bTracerModeOn = true;
                    iTracerVersion = 1;
                    Log.d(TAG, "Tracer mode v1 detected" + sFirmware);
                    break;
                } else {
                    if (sFirmware.toLowerCase().contains("tracer mode on")) {
                        bTracerModeOn = true;
                        iTracerVersion = 2; //v2 or v3

                        Log.d(TAG, "Tracer mode v2 or better detected " + sFirmware);
                        break;
                    } else {
                        Thread.sleep(50);
                        iCount += 1;
                    }
                }
            }
        }catch(Exception e){
            Log.e(TAG,"startTracerMode: ",e);
        }finally {
            // A new ReadThread is started whenever one existed on entry, even after an exception
            // or seven failed tries.
            if (bReady) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            if (bTracerModeOn) {
                Global.g_bResumeTracerMode = true;
                Intent i = new Intent(ACTION_CARD_TRACER_STARTED);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started and failed are sent without a permission, unlike the tracer data.
                sendBroadcast(i);
            } else {
                Intent i = new Intent(ACTION_CARD_TRACER_FAILED);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendBroadcast(i);
            }
        }
    }

    @Override
    protected void onTracerDataReceived(byte[] buffer, int i) {
        try {
            // The whole buffer is converted; the size argument is used only when the data is
            // passed on to onDataReceived.
            String sTemp = cConversion.byteArrayToAscii(buffer);
            
            String sCardTech = "";
            String sBitCnt = "";
            int iBitCnt = 0;
            String sData = "";
            if (!TextUtils.isEmpty(sTemp)) {
                Log.d(TAG, "onTracerDataReceived: " + sTemp);
                sTemp = sTemp.trim();

                //Check if we get some RFID data
                if(sTemp.startsWith("0x")){
                    //Receiver will handle
                    onDataReceived(buffer, i);
                    bTracerModeOn = false;

                    //Let's send a broadcast to let our receivers know.
                    Intent intent = new Intent(ACTION_CARD_TRACER_STOPPED);
                    sendBroadcast(intent);
                    return;
                    
                }

                if (iTracerVersion == 1){
                    sCardTech = ExtractCardTech(sTemp);
                    // NO PACS DATA is checked before any splitting. It cancels a pending iCLASS
                    // send and sends the held intent at once with PACData set to "NO PACS DATA".
                    if (sCardTech.equals("NO PACS DATA")) {
                        handleIClassTracer.removeCallbacks(runIClassDelay);
                        IclassTracerIntent.putExtra("PACData", "NO PACS DATA");
                        IclassTracerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(IclassTracerIntent, PERMISSION_CARD_TRACER);
                        ClearIClassv1IntentData();
                        return;
                    }
                    else {
                        // The tech prefix is removed, then the first character, which is the space
                        // after it, and the rest is split on single spaces. For example, "PAC 26 a
                        // b 1234" becomes "26 a b 1234", so the bit count is 26 and the data is
                        // "1234". Fewer than four fields, or a non-numeric count, throw into the
                        // outer catch, and then nothing is sent for that line.
                        String[] saTemp = sTemp.replace(sCardTech, "").substring(1).split(" ");
                        sBitCnt = saTemp[0];
                        iBitCnt = Integer.parseInt(sBitCnt);
                        sData = saTemp[3];

                        if (sCardTech.equals("HF HID iCLASS")) {

                            IclassTracerIntent.putExtra("TracerVersion", iTracerVersion);
                            IclassTracerIntent.putExtra("RawData", sTemp);
                            IclassTracerIntent.putExtra("sCardTech", sCardTech);
                            IclassTracerIntent.putExtra("Data", sData);
                            IclassTracerIntent.putExtra("sBitCnt", sBitCnt);
                            IclassTracerIntent.putExtra("iBitCnt", iBitCnt);

                            //Delay sending so a following PAC line can be added; otherwise the iCLASS data is sent after 2 seconds
                            runIClassDelay = new RunIClassDelay(IclassTracerIntent, this);
                            handleIClassTracer.postDelayed(runIClassDelay, 2000);
                            return;
                        } else {
                            // The PAC extras are added to whatever the held intent carries. With
                            // no iCLASS line before it, only the PAC extras are sent.
                            if (sCardTech.equals("PAC")) {
                                handleIClassTracer.removeCallbacks(runIClassDelay);
                                IclassTracerIntent.putExtra("PACData", sData);
                                IclassTracerIntent.putExtra("sPACDataBitCnt", sBitCnt);
                                IclassTracerIntent.putExtra("iPACDataBitCnt", iBitCnt);
                                IclassTracerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                sendBroadcast(IclassTracerIntent, PERMISSION_CARD_TRACER);
                                ClearIClassv1IntentData();
                                return;
                            }
                        }
                    }
                }

                // Used for version 2 lines and for version 1 lines of other technologies. It is a
                // fresh intent per line; for version 2, sCardTech and Data are empty and iBitCnt
                // is 0, so only RawData carries the line.
                Intent intent = new Intent(ACTION_CARD_TRACER_DATA);
                intent.putExtra("TracerVersion", iTracerVersion);
                intent.putExtra("RawData", sTemp);
                intent.putExtra("sCardTech", sCardTech);
                intent.putExtra("Data", sData);
                intent.putExtra("sBitCnt", sBitCnt);
                intent.putExtra("iBitCnt", iBitCnt);
                
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                sendBroadcast(intent, PERMISSION_CARD_TRACER);
            }
        } catch (Exception e) {
            Log.e(TAG, "onTracerDataReceived: ", e);
        }
    }

    /**
     * Starts a new intent so that extras from one card do not carry over to the next combined
     * send.
     */
    private void ClearIClassv1IntentData()
    {
        IclassTracerIntent = null;
        IclassTracerIntent = new Intent(ACTION_CARD_TRACER_DATA);
    }

    /**
     * Case-sensitive prefix match tried in a fixed order; the first match wins. With
     * iTracerVersion other than 1, or with no known prefix, it returns an empty string.
     */
    private String ExtractCardTech(String str)
    {
        if (iTracerVersion == 1) {
            if (str.startsWith("LF EM4102 / CASI-RUSCO")) {
                return "LF EM4102 / CASI-RUSCO";
            }
            if (str.startsWith("LF HITAG 1 / HITAG S")) {
                return "LF HITAG 1 / HITAG S";
            }
            if (str.startsWith("LF HITAG 2")) {
                return "LF HITAG 2";
            }
            if (str.startsWith("LF EM4x50")) {
                return "LF EM4x50";
            }
            if (str.startsWith("LF AT5555 / AT5557 / AT5577 / Q5")) {
                return "LF AT5555 / AT5557 / AT5577 / Q5";
            }
            if (str.startsWith("LF ISO FDX-B / EM4105")) {
                return "LF ISO FDX-B / EM4105";
            }
            if (str.startsWith("LF EM4026 On request")) {
                return "LF EM4026 On request";
            }
            if (str.startsWith("LF HITAG \u00b5 On request")) {
                return "LF HITAG \u00b5 On request";
            }
            if (str.startsWith("LF EM4305 On roadmap")) {
                return "LF EM4305 On roadmap";
            }
            if (str.startsWith("LF HID Prox")) {
                return "LF HID Prox";
            }
            if (str.startsWith("LF ISO HDX / TIRIS")) {
                return "LF ISO HDX / TIRIS";
            }
            if (str.startsWith("LF Cotag")) {
                return "LF Cotag";
            }
            if (str.startsWith("LF ioProx")) {
                return "LF ioProx";
            }
            if (str.startsWith("LF Indala")) {
                return "LF Indala";
            }
            if (str.startsWith("LF NexWatch")) {
                return "LF NexWatch";
            }
            if (str.startsWith("LF AWID")) {
                return "LF AWID";
            }
            if (str.startsWith("LF G-Prox")) {
                return "LF G-Prox";
            }
            if (str.startsWith("LF Pyramid/Farpointe")) {
                return "LF Pyramid/Farpointe";
            }
            if (str.startsWith("LF Keri")) {
                return "LF Keri";
            }
            if (str.startsWith("LF Deister")) {
                return "LF Deister";
            }
            if (str.startsWith("LF Cardax")) {
                return "LF Cardax";
            }
            if (str.startsWith("LF Nedap")) {
                return "LF Nedap";
            }
            if (str.startsWith("LF PAC")) {
                return "LF PAC";
            }
            if (str.startsWith("LF IDTECK")) {
                return "LF IDTECK";
            }
            if (str.startsWith("LF UltraProx")) {
                return "LF UltraProx";
            }
            if (str.startsWith("LF ICT")) {
                return "LF ICT";
            }
            if (str.startsWith("LF Isonas")) {
                return "LF Isonas";
            }
            if (str.startsWith("HF ISO14443A/MIFARE")) {
                return "HF ISO14443A/MIFARE";
            }
            if (str.startsWith("HF ISO14443B")) {
                return "HF ISO14443B";
            }
            if (str.startsWith("HF ISO15693")) {
                return "HF ISO15693";
            }
            if (str.startsWith("HF LEGIC")) {
                return "HF LEGIC";
            }
            if (str.startsWith("HF HID iCLASS")) {
                return "HF HID iCLASS";
            }
            if (str.startsWith("HF FeliCa")) {
                return "HF FeliCa";
            }
            if (str.startsWith("HF SRX")) {
                return "HF SRX";
            }
            if (str.startsWith("HF NFC Peer-to-Peer")) {
                return "HF NFC Peer-to-Peer";
            }
            if (str.startsWith("Bluetooth Low Energy")) {
                return "Bluetooth Low Energy";
            }
            if (str.startsWith("HF Topaz")) {
                return "HF Topaz";
            }
            if (str.startsWith("HF CTS256 / CTS512")) {
                return "HF CTS256 / CTS512";
            }
            if (str.startsWith("PAC")) {
                return "PAC";
            }
            if (str.startsWith("NO PACS DATA")) {
                return "NO PACS DATA";
            }
        }
        return "";
    }

    /**
     * Returns at once if the tracer is off; otherwise it interrupts and drops the ReadThread
     * before switching back.
     */
    private void stopTracerMode() {
        Log.d(TAG, "stopTracerMode");
        if (bTracerModeOn == false) {
            return;
        }

        mReadThread.interrupt();
        mReadThread = null;

        // Version 1 leaves the tracer through a full reconnect. Version 2 only starts a new
        // ReadThread and sends nothing to the reader.
        if (iTracerVersion == 1) {
            //Reset XPP!
            resetXPP();
        } else {
            bTracerModeOn = false;
            mReadThread = new ReadThread();
            mReadThread.start();
        }
        // The flag is cleared on both paths; resetXPP also clears it again from its own thread.
        bTracerModeOn = false;

    }

    /**
     * The reconnect runs on a new thread: XPIDCleanUp, a stopped broadcast, then a new handshake
     * task. That task is not stored in receiveTask, so onDestroy does not cancel it.
     */
    private void resetXPP() {
        Thread t = new Thread(){
            @Override
            public void run() {
                Log.d(TAG, "resetXPP");
                XPIDCleanUp();

                sendBroadcast(new Intent(ACTION_CARD_TRACER_STOPPED));

                new XPressProxAsyncTask(getApplicationContext()).execute();
                bTracerModeOn = false;  //Reset to ensure we request tracer feature again.

            }
        };
        t.start();
    }


}
