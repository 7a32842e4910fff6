/*
 * Powers an iClass SE reader through two GPIO pins, opens its serial port at 9600 baud and resumes
 * the reader's autonomous mode before starting the inherited read thread. The GPIO port and the
 * serial instance arrive through separate asynchronous callbacks, and each one calls
 * startReadThread. That method does its work only when GPIO setup succeeded and the port opened
 * with code 0, so whichever callback arrives last performs the handshake. Success or failure is
 * reported through local broadcasts and the shared Global.g_sService string, which onDestroy reads
 * to choose its closing broadcast. Incoming card bytes pass through onDataReceived, which decodes
 * them directly or steps through a configured command sequence.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.serial.SerialFactory;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.io.InstanceListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class NorvodorAutonomousIClassSEService extends BaseNorvodorService {

    private static final String TAG = "NorvodorAutoService";

    private MediaPlayer mpOn, mpOff;
    /**
     * bGPIOErrorReceived is set by showErr whenever a GPIO call does not return OK; bGPIOContinue
     * is the gate that startReadThread checks, and only initReader sets it.
     */
    private boolean bGPIOErrorReceived, bGPIOContinue;
    /**
     * Holds the last open or send result; 100 serves as a not-yet-set value, and startReadThread
     * treats anything other than 0 as not ready.
     */
    private int  iSerialErr;

    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");
    private byte[] cmdRead = Tools.HexString2Bytes("FF052101E81000142F6D");
    private byte[] cmdSys = Tools.HexString2Bytes("");

    private byte[] cmdSetPower = Tools.HexString2Bytes( "FF089104010A8C0A8C01F4EF5B");

    private final String getSerialNumberSAM = "000A440A44000000A0029600783B";
    private final String cmdResumeAutonomous = "000A440A44000000A0028400599D";
    private final String cmdBaud115200 = "001B440144000000A513A41180040001C200840100A8068001018101015EC7";
    /**
     * Compared as hex text against the reply received after reopening at 115200; its character
     * count divided by two sets how many bytes are requested.
     */
    private final String cmdBaud115200Response = "000C014400000000BD82000282006D4C";

    /**
     * The sequence file path is loaded in onStartCommand, and the use-sequence flag chooses the
     * decoding path in onDataReceived.
     */
    private static final String KEY_ICLASSSE_SEQUENCE_FILE = "iclassse_sequence_file";
    private static final String KEY_USE_ICLASSSE_SEQUENCE = "iclassse_use_sequence";
    private cIClassSE iclassSE;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        m_sDataType = "RFID";
        Global.g_sService = "cpciclassse";

        Log.v(TAG,"NorvodorAutoService onStart");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // These port settings are used later by initSerial; the reader starts at 9600 baud and may
        // be moved to 115200 in startReadThread.
        sPort = "/dev/ttyHSL1";
        iBaud = 9600;
        bufferSize = 12;
        mpOn = MediaPlayer.create(getApplicationContext(), R.raw.click_on);
        mpOff = MediaPlayer.create(getApplicationContext(), R.raw.click_off);

        // Marks the port as not open, so a GPIO callback that arrives first cannot start the
        // handshake.
        iSerialErr = 100;
        iclassSE = new cIClassSE();

        // The GPIO port is delivered on the main thread; initReader runs once it arrives, and
        // errors go to the onError consumer.
        GpioPort.GpioManager
                .get()
                .getGpioSingle(getApplicationContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GpioPort>() {

                    @Override
                    public void accept(GpioPort pGpioPort) {
                        gpioPort = pGpioPort;
                        initReader();
                    }
                }, onError);


        // The serial instance also arrives asynchronously; initSerial opens the port, and its
        // handshake attempt succeeds only if initReader has already set bGPIOContinue.
        SerialFactory.getDirectInstance(this, new InstanceListener<SerialCom>() {
            @Override
            public void onCreated(SerialCom serialCom) {

                if (Global.g_Booting) {
                    Global.g_Booting = false;
                }

                Log.v(TAG,"NorvodorAutoService onCreated");

                NorvodorAutonomousIClassSEService.this.serialCom = serialCom;
                initSerial();
            }

            @Override
            public void onDisposed(SerialCom serialCom) {

                Log.v(TAG,"NorvodorAutoService onDisposed");
            }
        });

        // An empty value, which is the default, skips the call to SetIClassSequence.
        Global.g_sIClassSESequenceFile = prefs.getString(KEY_ICLASSSE_SEQUENCE_FILE, "");

        if (!Global.g_sIClassSESequenceFile.isEmpty()) {
            cIClassSE.SetIClassSequence(Global.g_sIClassSESequenceFile);
        }

        // START_STICKY asks Android to recreate the service if the system kills it.
        return START_STICKY;
    }

    protected void initReader() {

        // Cleared first, so only errors from this call decide bGPIOContinue.
        bGPIOErrorReceived = false;
        if (gpioPort != null)
        showErr(gpioPort.setPin3(true));
        if (gpioPort != null)
        showErr(gpioPort.setPinEn(true));
        if(bGPIOErrorReceived)
        {
            bGPIOContinue = false;}
        else
        {
            bGPIOContinue = true;
        }

        // If the serial port has not opened yet, startReadThread only logs; initSerial calls it
        // again once the port opens.
        if(bGPIOContinue)
        {
            startReadThread();
        }
        else{
            Log.v(TAG,"NorvodorAutoService GPIOContinue false");
        }

    }

    protected void initSerial() {

        iSerialErr = 100;
        // An open result of 0 is the value startReadThread requires before it sends anything.
        iSerialErr = serialCom.open(sPort, iBaud);
        Log.v(TAG,"NorvodorAutoService iSerialErr " + iSerialErr);
        startReadThread();
    }

    /**
     * Runs the whole handshake synchronously on the calling thread, including 1420 ms of sleeps
     * (1000 + 20 + 400) before the first reply is checked.
     */
    protected void startReadThread()
    {
        Log.v(TAG,"NorvodorAutoService startReadThread");
        if (bGPIOContinue && iSerialErr == 0) {

            // When set, a successful resume is followed by a switch to 115200 baud and a second
            // resume that must also succeed.
            boolean chkFaster = prefs.getBoolean("chk_faster_enabled", false);

            try {Thread.sleep(1000);}catch (InterruptedException e){e.printStackTrace();}

            byte[]  SWCmd = cConversion.getInstance().hexStringToByteArray(cmdResumeAutonomous);
            iSerialErr = 100;
            // Flushing drops stale bytes, so the reply read below belongs to this command.
            serialCom.flush();
            try {Thread.sleep(20);}catch (InterruptedException e){e.printStackTrace();}
            iSerialErr = serialCom.send(SWCmd, SWCmd.length);

            try {Thread.sleep(400);}catch (InterruptedException e){e.printStackTrace();}

            String sResponse, sError;
            // Reads whatever has arrived after 400 ms. A queue of 0 or 1 bytes fails the
            // bReply.length > 1 test, and the failure branch logs that count.
            int iAvailable = serialCom.getQueueStatus();
            byte[] bReply = new byte[iAvailable];

            if (bReply.length>1) {
                serialCom.receive(200, iAvailable, bReply);
                sResponse = Tools.Bytes2HexString(bReply, iAvailable);
                // Success is recognised by a fixed hex fragment appearing anywhere in the reply,
                // not at a fixed position.
                if (sResponse.contains("0A4400000000BD")) {
                    if (chkFaster) {
                        // Set Baud to 115200
                        SWCmd = cConversion.getInstance().hexStringToByteArray(cmdBaud115200);
                        iSerialErr = 100;
                        serialCom.flush();
                        iSerialErr = serialCom.send(SWCmd, SWCmd.length);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The port is reopened at the new rate, so the confirmation is read at
                        // 115200.
                        serialCom.close();
                        iSerialErr = serialCom.open(sPort, 115200);
                        // Sized to the expected reply so receive waits for it instead of reading an
                        // empty queue.
                        iAvailable = cmdBaud115200Response.length() / 2;
                        // cmdBaud115200Response has 32 hex characters, so 16 bytes are requested
                        // and then searched for the whole expected string.
                        bReply = new byte[iAvailable];
                        serialCom.receive(200, iAvailable, bReply);
                        sResponse = Tools.Bytes2HexString(bReply, iAvailable);
                        if (sResponse.contains(cmdBaud115200Response)) {
                            serialCom.flush();
                            // Autonomous mode is resumed again at the new rate and must answer
                            // with the same success fragment before reading starts.
                            SWCmd = cConversion.getInstance().hexStringToByteArray(cmdResumeAutonomous);
                            iSerialErr = serialCom.send(SWCmd, SWCmd.length);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            iAvailable = serialCom.getQueueStatus();
                            bReply = new byte[iAvailable];
                            serialCom.receive(100, iAvailable, bReply);
                            sResponse = Tools.Bytes2HexString(bReply, iAvailable);
                            if (sResponse.contains("0A4400000000BD")) {

                                // On success, this notifies listeners, starts the inherited
                                // ReadThread, plays the on click, and saves the device and reader
                                // choice to preferences.
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_success"));
                                mReadThread = new ReadThread();
                                mReadThread.start();
                                mpOn.start();
                                Global.g_sService = "cpciclassse";

                                prefs.edit().putInt("device", Device.NORVODOR.getValue()).apply();
                                prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();

                                Log.v(TAG, "NorvodorAutoService Faster Baud Success" + sResponse);

                            } else {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_failure"));
                                Global.g_sService = "failure";

                                Log.v(TAG, "NorvodorAutoService startReadThread Failed" + sResponse);
                                // g_sService is set to failure before stopping, so onDestroy also
                                // sends the iclassse_failure broadcast.
                                stopService(new Intent(this, NorvodorAutonomousIClassSEService.class));

                            }
                        } else {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_failure"));
                            Global.g_sService = "failure";

                            Log.v(TAG, "NorvodorAutoService startReadThread Failed" + sResponse);
                            stopService(new Intent(this, NorvodorAutonomousIClassSEService.class));

                        }
                    } else {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_success"));
                        mReadThread = new ReadThread();
                        mReadThread.start();
                        mpOn.start();
                        Global.g_sService = "cpciclassse";

                        prefs.edit().putInt("device", Device.NORVODOR.getValue()).apply();
                        prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();

                        Log.v(TAG, "NorvodorAutoService Slower Baud Success" + sResponse);

                    }
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_failure"));
                    Global.g_sService = "failure";

                    Log.v(TAG, "NorvodorAutoService startReadThread Failed" + sResponse);
                    stopService(new Intent(this, NorvodorAutonomousIClassSEService.class));

                }
            }
            else
            {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_failure"));
                Global.g_sService = "failure";

                Log.v(TAG,"NorvodorAutoService startReadThread Failed to read "+iAvailable);
                stopService(new Intent(this, NorvodorAutonomousIClassSEService.class));

            }

        }
        else
        {
            // Not-ready states are only logged; a later attempt comes only from whichever callback
            // has not yet run.
            if(!bGPIOContinue){
                Log.v(TAG,"NorvodorAutoService startReadThread(bGPIOContinue) not ready ");
            }

            if(iSerialErr != 0){
                Log.v(TAG,"NorvodorAutoService startReadThread(iSerial) not ready "+iSerialErr);
            }

        }
    }

    /**
     * Closes the serial port, drives both GPIO pins low, closes the GPIO port, then waits 300 ms
     * before handling the sounds.
     */
    @Override
    public void onDestroy() {

        Log.v(TAG,"NorvodorAutoService onDestroy");

        if (serialCom != null) {
            serialCom.close();
        }

        if (gpioPort != null)
        {
            showErr(gpioPort.setPin3(false));
            Log.v(TAG,"NorvodorAutoService Pin3Off");
        }
        if (gpioPort != null)
        {
            showErr(gpioPort.setPinEn(false));
            Log.v(TAG,"NorvodorAutoService ExternalOff");
        }
        if (gpioPort != null) {
            gpioPort.close();
        }

        try {Thread.sleep(300);}catch (InterruptedException e){e.printStackTrace();}

        // mpOn is released at once, while mpOff plays first and releases itself from its
        // completion listener, so the off click is not cut short.
        if (mpOn !=  null) { mpOn.release(); }
        if (mpOff != null) {
            mpOff.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mpOff.start();
        }

        // The closing broadcast depends on the state string; any other value, such as cpciclassse,
        // sends nothing here.
        if (Global.g_sService.equals("failure")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
        }
        else if (Global.g_sService.equals("close")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_close"));
        }


        super.onDestroy();
    }
    /**
     * Reads the post-processing preferences on every call and fills sRawOutputData, then always
     * passes the buffer to the base class with type RFID.
     */
    @Override
    protected void onDataReceived(byte[] buffer, final int size, String m_sDataType) {

        // Post Processing
        boolean chkLength = prefs.getBoolean("chk_length", true);
        boolean chkReverse = prefs.getBoolean("chk_reverse", false);
        boolean bUseSequence = prefs.getBoolean(KEY_USE_ICLASSSE_SEQUENCE, false);
        String prefix = prefs.getString("prefix", "");
        String postfix = prefs.getString("postfix", "");

        // Process using the configured command sequence
        if (bUseSequence && Global.g_lstIClassSequenceLines.size() > 0) {
            sRawOutputData = "";
            String sResponse = iclassSE.ProcessSequenceBytesIClassSE(buffer, chkLength, chkReverse, prefix, postfix);
            if (sResponse.contains("DataToSend")){
                // DataToSend means the sequence wants its next command; the index from
                // getiSequenceState picks which configured line's bytes are sent.
                int iSequencePos = iclassSE.getiSequenceState();
                serialCom.flush();
                serialCom.send(Global.g_lstIClassSequenceLines.get(iSequencePos).getBaCommandHex(),Global.g_lstIClassSequenceLines.get(iSequencePos).getBaCommandHex().length);

            }
            else if (sResponse.contains("DataParsed")){
                // Got it
                sRawOutputData = iclassSE.getsWiegandData();
                // After a parse, the reader is put back into autonomous mode, just as it is after
                // an error below.
                byte[]  SWCmd = cConversion.getInstance().hexStringToByteArray(cmdResumeAutonomous);
                iSerialErr = 100;
                serialCom.flush();
                iSerialErr = serialCom.send(SWCmd, SWCmd.length);
            }
            else if (sResponse.contains("AutonomousResumed")){
                // Reader is back in autonomous mode, nothing to do
            }
            else if (sResponse.contains("Error")){

                    // The fail sound plays only when chk_beep is on, which defaults to true, and
                    // only if mpfail exists.
                    if (prefs.getBoolean("chk_beep", true)) {
                        if (mpfail != null) {
                            mpfail.start();
                        }
                    }


                byte[]  SWCmd = cConversion.getInstance().hexStringToByteArray(cmdResumeAutonomous);
                iSerialErr = 100;
                serialCom.flush();
                iSerialErr = serialCom.send(SWCmd, SWCmd.length);
            }
        }
        else {
            // On the direct path, one call decodes the buffer using the length, reverse, prefix
            // and postfix settings.
            sRawOutputData = cIClassSE.ProcessBytesIClassSE(buffer, chkLength, chkReverse, prefix, postfix);
        }

        super.onDataReceived(buffer,size, "RFID");
    }
    /**
     * Only records a failure; an OK result never clears the flag, because initReader resets it
     * itself.
     */
    private void showErr(final CpcResult.RESULT pResultCode) {
        if (pResultCode != CpcResult.RESULT.OK) {
            bGPIOErrorReceived = true;
        }
    }

}
