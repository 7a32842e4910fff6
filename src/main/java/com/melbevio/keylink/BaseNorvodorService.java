/*
 * Base for reader services on a Norvodor SDK serial link. Once serialCom is set, ReadThread polls
 * it and hands each chunk to onDataReceived for broadcast. Teardown interrupts the thread and
 * releases the players. onError is an RxJava error consumer that logs failures and treats a
 * missing SDK service separately.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.utils.core.CpcResult;

import io.reactivex.functions.Consumer;

public abstract class BaseNorvodorService extends BaseKeyLinkReaderService {

    public static final String TAG = "BaseNorvodorService";
    protected int iBaud;
    protected SerialCom serialCom;
    protected String m_sDataType;
    protected ReadThread mReadThread;
    protected String sPort;
    protected GpioPort gpioPort;
    

    /**
     * SERVICE_NOT_FOUND results get their own log message and return early; every other throwable
     * is logged generically.
     */
    protected final Consumer<Throwable> onError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            if (throwable instanceof CpcResult.ResultException) {
                CpcResult.RESULT result = ((CpcResult.ResultException) throwable).getResult();
                if (result == CpcResult.RESULT.SERVICE_NOT_FOUND) {
                    Log.e(TAG, "onError: service not found", throwable);
                    return;
                }
            }
            Log.e(TAG, "onError: ", throwable);
        }
    };

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy: called " );

        // Interrupting ends the loop at its next check. If the thread is in the 10 ms sleep, the
        // InterruptedException makes run return.
        if (mReadThread != null)
            mReadThread.interrupt();
        if (mp != null)
            mp.release();

        super.onDestroy();
    }

    /**
     * No binding; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            Log.v(TAG, "BaseNorvodor ReadThread" );
            // The beep players are created on this thread before polling begins.
            mp = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
            mpfail = MediaPlayer.create(getApplicationContext(), R.raw.scan_fail);

            // Runs until interrupted, until the global shutdown flag is set, until serialCom is
            // null, or until any exception.
            while (!isInterrupted() && !Global.g_bShutdownReceived) {
                try {
                    if(serialCom == null){
                        return;
                    }
                    // The queued count sizes the buffer exactly, so each receive drains what is
                    // pending at that moment.
                    int size = serialCom.getQueueStatus();
                    byte[] buffer = new byte[size];
                    
                    if (size == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    serialCom.receive(100, size, buffer);

                    // Chunks of one or two bytes are dropped; for example, a 2-byte read is
                    // ignored while a 3-byte read is forwarded.
                    if (size > 2) {
                        onDataReceived(buffer, size, m_sDataType);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            Log.w(TAG, "run: ended" );
        }
    }
}
