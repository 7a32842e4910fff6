/*
 * Runs a card-reading service on top of a NorvodorIClassSE reader and broadcasts each new Wiegand
 * string it reads. onStartCommand builds the reader, registers a listener and calls initReader.
 * When the reader reports ready, the listener broadcasts success, starts ReadThread and records
 * the service in Global.g_sService and in the "device" and "rfid" preferences. ReadThread creates
 * the beep player, then polls the reader in a loop and passes each new result to onDataReceived.
 * onDestroy stops the thread, releases the player, powers off the reader and broadcasts failure or
 * close according to Global.g_sService.
 */
package com.melbevio.keylink;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.norvodor.sdk.hid.iclassProx.Card;

public class CpcIClassSEService extends Service {

    private static final String TAG = "CpcIClassSEService";
    public static final String OUTPUT_STRING = "output";

    protected ReadThread mReadThread;
    protected MediaPlayer mp;
    SharedPreferences prefs;
    NorvodorIClassSE cpc;
    boolean bConnected;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v(TAG, "CPCIclassSEService Started");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A repeat start command does nothing when a reader already exists and its last initReader
        // call returned true, so no second reader or read thread is created.
        if (cpc != null && bConnected) {
            return START_STICKY;
        }

        cpc = new NorvodorIClassSE();
        cpc.setNorvodorListener(new NorvodorIClassSE.NorvodorIclassListener() {

            @Override
            public void onReaderReady() {

                // Everything in this callback runs only after the reader reports ready, so a
                // failed init starts no read thread and leaves the stored preferences unchanged.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_success"));

                mReadThread = new ReadThread();
                mReadThread.start();

                Global.g_sService = "cpciclassse";
                prefs.edit().putInt("device", Device.NORVODOR.getValue()).apply();
                prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();

            }
        });
        // bConnected only feeds the early return above; the read thread is started from
        // onReaderReady, not from this result.
        bConnected = cpc.initReader(getApplicationContext());

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    protected void onDataReceived(String sWiegandData) {
        final Intent intent = new Intent("com.melbevio.keylink.action.keylink_scan_data");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        // Null or empty scan data is dropped with no broadcast and no beep. The beep plays unless
        // "chk_beep" is saved as false, because the default is true.
        if (!TextUtils.isEmpty(sWiegandData)) {
            intent.putExtra(OUTPUT_STRING, sWiegandData);
            sendBroadcast(intent);
            if(prefs.getBoolean("chk_beep", true))
                mp.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Interrupting and then waiting up to one second gives the scan loop a chance to leave
        // before the player is released and the reader powered off.
        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }

        if (mp != null)
            mp.release();

        // The failure broadcast does not depend on b, but the close broadcast is sent only when
        // CloseAndPowerOff returned true. Any other value of g_sService sends nothing.
        boolean b = cpc.CloseAndPowerOff();

        if (Global.g_sService.equals("failure"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_failure"));
        else if (Global.g_sService.equals("close"))
            if (b)
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.cpciclassse_close"));
    }

    public class ReadThread extends Thread {

        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            super.run();

            // The player is created here, before the first scan, so onDataReceived finds mp set
            // when this loop calls it.
            mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);

            fr.norvodor.sdk.hid.iclassProx.FrameProtocol[] frameProt = new fr.norvodor.sdk.hid.iclassProx.FrameProtocol[]{
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.ISO14443_2,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.ISO14443A,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.FELICAEASYLINK,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.FELICAOCTOC,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.FELICAOCTONONC,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.ISO14443A3,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.ISO14443B,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.ISO15693,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.MODULATIONASK,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.MODULATIONFSK,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.MODULATIONPSK,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.PICO14443B,
                    fr.norvodor.sdk.hid.iclassProx.FrameProtocol.PICO15693};

            Card card = new Card();
            // previousData holds the last string delivered, so a card left on the reader is
            // reported once. It is reset only on ER_CARD_NOT_FOUND; other errors keep it. For
            // example, scans returning A, A, not found, A give two broadcasts.
            String previousData = "";

            // The loop ends when the thread is interrupted or the shared shutdown flag is set.
            while (!isInterrupted() && ! Global.g_bShutdownReceived) {

                try {
                    TimingLogger timings = new TimingLogger("SEOSTEST", "SEOS");

                    NorvodorIClassSE.NorvodorResponse rsp = cpc.samCommandScanAndProcessMedia(card, frameProt);
                    timings.addSplit("samCommandDone");
                    if (rsp.errorCodes == fr.norvodor.sdk.hid.iclassProx.ErrorCodes.ER_OK) {

                        if (!previousData.equals(rsp.sWiegandData)) {

                            previousData = rsp.sWiegandData;
                            onDataReceived(rsp.sWiegandData);
                            timings.addSplit("onDataprocessed");
                        }
                    } else if (rsp.errorCodes == fr.norvodor.sdk.hid.iclassProx.ErrorCodes.ER_CARD_NOT_FOUND)
                        previousData = "";

                    timings.dumpToLog();
                    // When onDestroy interrupts the thread, the sleep throws InterruptedException.
                    // The catch below then returns, so on that path the "run: ended" log line is
                    // not reached.
                    Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            Log.w(TAG, "run: ended");
        }
    }
}
