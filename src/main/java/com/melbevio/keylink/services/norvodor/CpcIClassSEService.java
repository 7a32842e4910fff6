/*
 * Brings up a Norvodor iClass SE reader when the service starts and, once the reader reports
 * ready, polls it on a background thread. onStartCommand builds the reader wrapper and registers
 * the ready callback. That callback starts ReadThread and records this service, device and reader
 * in shared preferences. ReadThread keeps asking the SAM to scan and process a card. It passes
 * each new Wiegand value to onDataReceived for a broadcast and an optional beep, and ignores
 * repeats until a "card not found" result clears them. onDestroy stops the thread, powers the
 * reader off and reports failure or close based on the saved service state.
 */
package com.melbevio.keylink.services.norvodor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import fr.norvodor.sdk.hid.iclassProx.Card;
import fr.norvodor.sdk.hid.iclassProx.ErrorCodes;
import fr.norvodor.sdk.hid.iclassProx.FrameProtocol;

/**
 * Runs a Norvodor iClass SE reader and polls it on its own thread, broadcasting the Wiegand data
 * of each newly presented card.
 */
public class CpcIClassSEService extends Service {
    private static final String TAG = "CpcIClassSEService";
    /**
     * Milliseconds slept after each scan attempt, so one loop pass takes the SAM call time plus 20
     * ms.
     */
    private static final int READ_INTERVAL = 20;
    public static final String OUTPUT_STRING = "output";
    protected MediaPlayer mp;
    protected ReadThread mReadThread;

    /**
     * Shared by onStartCommand and onDestroy; bConnected holds whatever initReader returned.
     */
    NorvodorIClassSE cpc=null;
    boolean bConnected =false;
    SharedPreferences prefs = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "CPCIclassSEService Started");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A repeated start command with a connected reader returns early, so no second reader or
        // read thread is created.
        if (cpc != null && bConnected) {
            return START_STICKY;
        }
        //Instantiate the classes
        cpc = new NorvodorIClassSE();
        // The listener is set before initReader runs. The read thread and the preference entries
        // come into being only when onReaderReady fires.
        cpc.setNorvodorListener(new NorvodorIClassSE.NorvodorIclassListener() {
            @Override
            public void onReaderReady() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_success"));
                mReadThread = new ReadThread();
                mReadThread.start();
                // onDestroy reads KEY_CURRENT_SERVICE back and compares it with the failed and
                // closed markers to pick its broadcast.
                prefs.edit().putString("KEY_CURRENT_SERVICE",  "KEY_CPC_AUTOICLASSSE_SRV").apply();
                prefs.edit().putInt("device", Device.NORVODOR.getValue()).apply();
                prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
            }
        });
        bConnected = cpc.initReader(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Empty or null output is dropped with no broadcast and no beep. Scan data goes out as a
     * global broadcast under the "output" extra, while the status intents in this class use
     * LocalBroadcastManager. The beep is on when chk_beep has never been set.
     */
    protected void onDataReceived(String output) {
        Intent scanIntent = new Intent("com.melbevio.keylink.action.keylink_scan_data");
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (TextUtils.isEmpty(output) == false) {
            scanIntent.putExtra(OUTPUT_STRING, output);
            sendBroadcast(scanIntent);
            boolean beepEnabled = prefs.getBoolean("chk_beep", true);
            if (beepEnabled) {
                mp.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt ends the loop at its next check, or makes Thread.sleep throw into the
        // catch, which returns. The join waits at most one second.
        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        if (mp != null) {
            mp.release();
        }


        // The power-off result only gates the close broadcast. The failure broadcast is sent
        // either way.
        boolean bSuccess = cpc.CloseAndPowerOff();

        String currentService = prefs.getString("KEY_CURRENT_SERVICE","");
        if (currentService.equals("KEY_SERVICE_FAILED")){
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_failure"));
        }else if (currentService.equals("KEY_SERVICE_CLOSED") && bSuccess){
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_close"));
        }
    }


    public class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            // The beep player is created here on the read thread and released in onDestroy.
            mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);

            // This same protocol list is passed to every scan call.
            FrameProtocol[] supportedFrameProtocolList = new FrameProtocol[]{
                    FrameProtocol.ISO14443_2,
                    FrameProtocol.ISO14443A,
                    FrameProtocol.FELICAEASYLINK,
                    FrameProtocol.FELICAOCTOC,  FrameProtocol.FELICAOCTONONC,
                    FrameProtocol.ISO14443A3, FrameProtocol.ISO14443B,
                    FrameProtocol.ISO15693,
                    FrameProtocol.MODULATIONASK,
                    FrameProtocol.MODULATIONFSK,
                    FrameProtocol.MODULATIONPSK,
                    FrameProtocol.PICO14443B,
                    FrameProtocol.PICO15693
            };

            // One Card object is reused and handed to the SAM on every pass.
            Card cardInSam = new Card();

            // Holds the Wiegand data of the card last reported. Example: card A read on three
            // passes gives one broadcast. A "not found" pass resets this to "", so presenting A
            // again broadcasts it again.
            String lastcardSN= "";

            // The loop also ends when the global shutdown flag is set.
            while (!this.isInterrupted() && !Global.g_bShutdownReceived) {

                try
                {
                    TimingLogger timings = new TimingLogger("SEOSTEST", "SEOS");

                    NorvodorIClassSE.NorvodorResponse lastActiveCard = cpc.samCommandScanAndProcessMedia(cardInSam,supportedFrameProtocolList);

                    timings.addSplit("samCommandDone");

                    // Codes other than OK and not-found leave lastcardSN unchanged, so a failed
                    // pass does not re-report the card still present.
                    if(lastActiveCard.errorCodes == ErrorCodes.ER_OK) {
                        if (!lastcardSN.equals(lastActiveCard.sWiegandData)) {
                            lastcardSN = lastActiveCard.sWiegandData;
                            onDataReceived(lastActiveCard.sWiegandData);
                            timings.addSplit("onDataprocessed");
                        }
                    }else if(lastActiveCard.errorCodes == ErrorCodes.ER_CARD_NOT_FOUND){
                        lastcardSN = "";
                    }
                    timings.dumpToLog();

                    Thread.sleep(READ_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();

                    return;
                }
            }
            Log.w(TAG, "run: ended");

        }

    }

}
