/*
 * Starts a service that powers an iClass SE reader through GPIO pins, opens /dev/ttyHSL1 at 9600
 * baud and checks that the reader answers a resume command before reading cards. The GPIO
 * subscription and the serial instance callback arrive independently. Each records its outcome in
 * bGPIOContinue or iSerialErr and calls startReadThread, so whichever arrives second finds both
 * ready and runs the handshake. The handshake may switch the link to 115200 baud, then starts
 * ReadThread, whose chunks flow through onDataReceived into fireScanDataIntent. Outcomes are
 * reported as local broadcasts and in the KEY_CURRENT_SERVICE preference, which onDestroy reads to
 * choose its final broadcast.
 */
package com.melbevio.keylink.services.norvodor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cIClassSE;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.serial.SerialFactory;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.io.InstanceListener;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class NorvodorAutonomousIClassSEService extends BaseNorvodorService {

    private static final String TAG = "NorvodorAutoService";

    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");
    private byte[] cmdRead = Tools.HexString2Bytes("FF052101E81000142F6D");
    private byte[] cmdSys = Tools.HexString2Bytes("");
    private byte[] cmdSetPower = Tools.HexString2Bytes("FF089104010A8C0A8C01F4EF5B");

    private cIClassSE iclassSE;

    private static final String KEY_ICLASSSE_SEQUENCE_FILE = "iclassse_sequence_file";

    private boolean bGPIOErrorReceived;
    private boolean bGPIOContinue;
    /**
     * Starts at 100 rather than 0, so startReadThread treats the port as not ready until open
     * returns 0. It is reset to 100 before each send and then overwritten with the send result.
     */
    private int iSerialErr;


    private final String getSerialNumberSAM = "000A440A44000000A0029600783B";
    private final String cmdResumeAutonomous = "000A440A44000000A0028400599D";

    private final String cmdBaud115200 = "001B440144000000A513A41180040001C200840100A8068001018101015EC7";
    private final String cmdBaud115200Response = "000C014400000000BD82000282006D4C";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        createMediaPlayers();

        m_sDataType = "RFID";

        Log.v(TAG, "NorvodorAutoService onStart");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Recorded as soon as the service starts. A failed handshake overwrites it with
        // KEY_SERVICE_FAILED.
        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_CPC_AUTOICLASSSE_SRV").apply();

        sPort = "/dev/ttyHSL1";
        iBaud = 9600;

        mpOn = MediaPlayer.create(getApplicationContext(), R.raw.click_on);
        mpOff = MediaPlayer.create(getApplicationContext(), R.raw.click_off);

        // A GPIO callback that arrives before the port opens sees this non-zero value and leaves
        // the handshake to initSerial.
        iSerialErr = 100;

        iclassSE = new cIClassSE();


        //---------------start gpio port serial port initialization ------------------
        GpioPort.GpioManager.get().getGpioSingle(getApplicationContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(gpioPort -> {
                    // The port is stored before initReader runs because initReader drives both
                    // pins through this field. The subscription observes on the main thread, so
                    // initReader and any handshake it triggers run there.
                    this.gpioPort = gpioPort;
                    initReader();
                }, onError);
        // The serial instance arrives through this listener. initSerial opens the port and calls
        // startReadThread, which still waits for the GPIO side.
        SerialFactory.getDirectInstance(this, new InstanceListener<SerialCom>() {
            @Override
            public void onCreated(SerialCom serialCom) {
                if (Global.g_Booting) {
                    Global.g_Booting = false;
                }
                Log.v(TAG, "NorvodorAutoService onCreated");
                NorvodorAutonomousIClassSEService.this.serialCom = serialCom;
                initSerial();
            }

            @Override
            public void onDisposed(SerialCom serialCom) {
                Log.v(TAG, "NorvodorAutoService onDisposed");
            }
        });

        //-------- start IClass SE initialization ----------
        Global.g_sIClassSESequenceFile = prefs.getString(KEY_ICLASSSE_SEQUENCE_FILE, "");
        // With an empty stored path no sequence is set here. onDataReceived then parses frames
        // directly unless Global.g_lstIClassSequenceLines already holds lines.
        if (!Global.g_sIClassSESequenceFile.isEmpty())
            cIClassSE.SetIClassSequence(Global.g_sIClassSESequenceFile);

        // START_STICKY asks Android to recreate the service after its process is killed, which
        // runs this start-up again.
        return START_STICKY;
    }

    protected void initReader() {

        // Cleared first so only failures from this call decide bGPIOContinue, because showErr only
        // ever sets it.
        bGPIOErrorReceived = false;

        if (gpioPort != null) {
            showErr(gpioPort.setPin3(true));
        }
        if (gpioPort != null) {
            showErr(gpioPort.setPinEn(true));
        }

        // Both pin writes must return OK. One failure keeps bGPIOContinue false, which also blocks
        // the later call from initSerial.
        if (bGPIOErrorReceived)
            bGPIOContinue = false;
        else
            bGPIOContinue = true;

        if (bGPIOContinue)
            startReadThread();
        else
            Log.v(TAG, "NorvodorAutoService GPIOContinue false");
    }

    protected void initSerial() {

        // open's result replaces this value, and startReadThread proceeds only when it is 0.
        iSerialErr = 100;

        //-------- create serial port ----------
        iSerialErr = serialCom.open(sPort, iBaud);

        Log.v(TAG, "NorvodorAutoService iSerialErr " + iSerialErr);

        startReadThread();
      }


    protected void startReadThread() {
        Log.v(TAG, "NorvodorAutoService startReadThread");

        // Both conditions must hold. Otherwise the method only logs: it sends no broadcast and
        // does not stop the service.
        if (this.bGPIOContinue && iSerialErr == 0) {

            boolean bFasterEnabled = prefs.getBoolean("chk_faster_enabled", false);



            try {
                // These sleeps run on the calling thread, which is the main thread when the call
                // comes from the GPIO subscription.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte[] cmdGetSNSam = cConversion.hexStringToByteArray(cmdResumeAutonomous);

            iSerialErr = 100;
            // The port is flushed before the send so that the reply read below comes after this
            // command.
            serialCom.flush();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            iSerialErr = serialCom.send(cmdGetSNSam, cmdGetSNSam.length);

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Whatever is queued after 400 ms is taken as the whole reply. Fewer than two bytes
            // counts as no answer and takes the last failure branch.
            int dataLen = serialCom.getQueueStatus();
            byte[] buf = new byte[dataLen];

            if (dataLen > 1) {

                serialCom.receive(200, dataLen, buf);
                String output = Tools.Bytes2HexString(buf, dataLen);

                // The reply passes when its hex form contains this marker anywhere. The same test
                // is used again after the baud switch.
                if (output.contains("0A4400000000BD")) {
                    // chk_faster_enabled selects the 115200 path. When it is off, the link stays
                    // at 9600 and success is declared at once.
                    if (bFasterEnabled) {
                        byte[] cmdSwitchTo115200 = cConversion.hexStringToByteArray(cmdBaud115200);

                        iSerialErr = 100;

                        serialCom.flush();

                        iSerialErr = serialCom.send(cmdSwitchTo115200, cmdSwitchTo115200.length);

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The switch command goes out at the old rate. After 200 ms the port
                        // reopens at 115200, and receive waits up to 200 ms for the confirmation.
                        serialCom.close();


                        iSerialErr = serialCom.open(sPort, 115200);

                        // The confirmation is read as exactly the expected length: 32 hex
                        // characters give 16 bytes.
                        dataLen = cmdBaud115200Response.length() / 2;
                        buf = new byte[dataLen];

                        serialCom.receive(200, dataLen, buf);

                        String output2 = Tools.Bytes2HexString(buf, dataLen);

                        // A confirmation that differs takes the failure branch below. The port
                        // stays open at 115200 until onDestroy closes it.
                        if (output2.contains(cmdBaud115200Response)) {
                            serialCom.flush();

                            // The resume command is repeated at the new rate, and this time only
                            // 100 ms pass before the queue is read.
                            iSerialErr = serialCom.send(cmdGetSNSam, cmdGetSNSam.length);

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            int dataLen2 = serialCom.getQueueStatus();
                            byte[] buf2 = new byte[dataLen2];

                            serialCom.receive(100, dataLen2, buf2);

                            String output3 = Tools.Bytes2HexString(buf2, dataLen2);

                            if (output3.contains("0A4400000000BD")) {

                                Intent intent = new Intent("com.melbevio.keylink.action.cpciclassse_success");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                                // The read thread is created only on a verified reply. Every
                                // failure branch stops the service instead.
                                mReadThread = new ReadThread();
                                mReadThread.start();
                                mpOn.start();

                                // set status, device and rfid
                                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_CPC_AUTOICLASSSE_SRV").apply();
                                // Device and reader type are written only on a successful
                                // handshake, at either baud rate.
                                prefs.edit().putInt("device", Device.NORVODOR.getValue()).apply();
                                prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();

                                Log.v(TAG,"NorvodorAutoService Faster Baud Success" + output3);

                            } else {

                                Intent uintent = new Intent("com.melbevio.keylink.action.cpciclassse_failure");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(uintent);

                                // Storing the failure before stopSelf lets onDestroy send the
                                // cpciclassse_failure broadcast.
                                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

                                Log.v(TAG,"NorvodorAutoService startReadThread Failed" + output3);

                                // stopSelf leads to onDestroy, which closes the port and switches
                                // both pins off.
                                stopSelf();
                            }
                        } else {

                            Intent uintent = new Intent("com.melbevio.keylink.action.cpciclassse_failure");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(uintent);

                            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

                            Log.v(TAG,"NorvodorAutoService startReadThread Failed" + output2);

                            stopSelf();
                        }

                    } else {


                        Intent intent = new Intent("com.melbevio.keylink.action.cpciclassse_success");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        // At 9600 the first verified reply is enough, and the port is not
                        // reopened.
                        mReadThread = new ReadThread();
                        mReadThread.start();
                        mpOn.start();

                        // set status, device and rfid
                        prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_CPC_AUTOICLASSSE_SRV").apply();
                        prefs.edit().putInt("device", Device.NORVODOR.getValue()).apply();
                        prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();

                        Log.v(TAG,"NorvodorAutoService Slower Baud Success" + output);

                    }

                } else {

                    Intent uintent = new Intent("com.melbevio.keylink.action.cpciclassse_failure");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(uintent);

                    prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

                    Log.v(TAG,"NorvodorAutoService startReadThread Failed" + output);

                    stopSelf();
                }

            } else {

                Intent uintent = new Intent("com.melbevio.keylink.action.cpciclassse_failure");
                LocalBroadcastManager.getInstance(this).sendBroadcast(uintent);

                prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_FAILED").apply();

                Log.v(TAG,"NorvodorAutoService startReadThread Failed to read " + dataLen);

                stopSelf();
            }

        } else {
            if (!this.bGPIOContinue) {
                Log.v(TAG,"NorvodorAutoService startReadThread(bGPIOContinue) not ready ");
            }
            if (iSerialErr != 0) {
                Log.v(TAG,"NorvodorAutoService startReadThread(iSerial) not ready " + iSerialErr);
            }

        }
    }

    @Override
    public void onDestroy() {
        // The port is closed here, before super.onDestroy interrupts mReadThread.
        mpOff.start();
        Log.v(TAG,"NorvodorAutoService onDestroy");

        if (serialCom != null) {
            serialCom.close();
        }

        // Both pins set in initReader are switched off in the same order they were switched on.
        if (gpioPort != null) {
            showErr(gpioPort.setPin3(false));
            Log.v(TAG,"NorvodorAutoService Pin3Off");
        }
        if (gpioPort != null) {
            showErr(gpioPort.setPinEn(false));
            Log.v(TAG,"NorvodorAutoService ExternalOff");
        }

        if (gpioPort != null) {
            gpioPort.close();
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The stored state picks the broadcast. KEY_SERVICE_FAILED sends cpciclassse_failure,
        // KEY_SERVICE_CLOSED sends cpciclassse_close, and any other value sends nothing.
        String previous_service = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (previous_service.equals("KEY_SERVICE_FAILED")) {

            Intent uintent = new Intent("com.melbevio.keylink.action.cpciclassse_failure");
            LocalBroadcastManager.getInstance(this).sendBroadcast(uintent);

        } else if (previous_service.equals("KEY_SERVICE_CLOSED")) {
            Intent intent = new Intent("com.melbevio.keylink.action.cpciclassse_close");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }


        super.onDestroy();
    }

    @Override
    protected void onDataReceived(byte[] data, int iLenRead) {

        // Settings are read again for every chunk, so a changed setting applies to the next card.
        SharedPreferences preferences = prefs;
        boolean translate = preferences.getBoolean("chk_length",true);
        boolean reverse = preferences.getBoolean("chk_reverse",false);
        boolean chk_reverse_bits = preferences.getBoolean("chk_reverse_bits",false);
        boolean chk_inverse_bits = preferences.getBoolean("chk_inverse_bits",false);
        boolean chk_iclassse_use_sequence = preferences.getBoolean("iclassse_use_sequence",false);
        String sPrefix = preferences.getString("sPrefix","");
        String sPostfix = preferences.getString("sPostfix","");

        String sData = "";

        // Sequence mode needs the iclassse_use_sequence setting and at least one loaded sequence
        // line. Otherwise the chunk is parsed in one step by ProcessBytesIClassSE.
        if(chk_iclassse_use_sequence && Global.g_lstIClassSequenceLines.size() > 0)
        {

            String sSequenceStatus = iclassSE.ProcessSequenceBytesIClassSE(data, translate, reverse, chk_reverse_bits, chk_inverse_bits,  sPrefix,  sPostfix);
            // Statuses are matched by substring in this order, so a status containing DataToSend
            // and another keyword is handled as DataToSend.
            if(sSequenceStatus.contains("DataToSend"))
            {
                // The sequence state from iclassSE is used directly as the index of the next
                // command line to send.
                int iNextSequence = iclassSE.getiSequenceState();

                serialCom.flush();

                serialCom.send(Global.g_lstIClassSequenceLines.get(iNextSequence).getBaCommandHex(), Global.g_lstIClassSequenceLines.get(iNextSequence).getBaCommandHex().length);

            }
            else if(sSequenceStatus.contains("DataParsed"))
            {
                // After parsing finishes, cmdResumeAutonomous is sent, the same command the
                // start-up handshake uses.
                sData =  iclassSE.getsWiegandData();

                byte[] cmdGetSNSam = cConversion.hexStringToByteArray(cmdResumeAutonomous);

                iSerialErr = 100;
                serialCom.flush();

                iSerialErr = serialCom.send(cmdGetSNSam, cmdGetSNSam.length);


            }else if(sSequenceStatus.contains("AutonomousResumed"))
            {

            }
            else if(sSequenceStatus.contains("Error"))
            {
                // An error plays mpFail only when chk_beep is on (default true). It then sends the
                // same resume command as the DataParsed case.
                if (preferences.getBoolean("chk_beep",true)) {
                    mpFail.start();
                }

                byte[] cmdGetSNSam = cConversion.hexStringToByteArray(cmdResumeAutonomous);

                iSerialErr = 100;
                serialCom.flush();

                iSerialErr = serialCom.send(cmdGetSNSam, cmdGetSNSam.length);
            }
        }
        else {

            sData =  cIClassSE.ProcessBytesIClassSE(data, translate, reverse, sPrefix, sPostfix);
        }

        // Called for every chunk, including DataToSend, AutonomousResumed and Error, where sData
        // is still empty.
        fireScanDataIntent(sData, m_sDataType);

    }

    private void showErr(CpcResult.RESULT err) {
        // Any result other than OK sets bGPIOErrorReceived, and only initReader clears it.
        if (err != CpcResult.RESULT.OK) {
            bGPIOErrorReceived = true;
        }
    }
}
