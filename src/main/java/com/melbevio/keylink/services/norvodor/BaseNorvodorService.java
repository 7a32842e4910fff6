/*
 * Gives Norvodor reader services a background thread that drains the shared serialCom port and
 * passes each chunk to onDataReceived. It also provides an error consumer for asynchronous SDK
 * calls. Subclasses assign serialCom and start mReadThread. onDestroy interrupts that thread
 * before the base service shuts down.
 */
package com.melbevio.keylink.services.norvodor;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melbevio.keylink.services.BaseKeyLinkReaderService;
import com.melbevio.keylink.utils.Global;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.utils.core.CpcResult;

import io.reactivex.functions.Consumer;

public abstract class BaseNorvodorService extends BaseKeyLinkReaderService {
    public static final String TAG = "BaseNorvodorService";
    protected String m_sDataType;
    protected ReadThread mReadThread;
    protected GpioPort gpioPort;
    protected SerialCom serialCom;
    protected String sPort;
    protected int iBaud;

    /**
     * A SERVICE_NOT_FOUND result gets its own log message. Every other throwable, including other
     * ResultException results, falls through to the generic log line.
     */
    protected final Consumer<Throwable> onError = throwable -> {
        if (throwable instanceof CpcResult.ResultException) {
            if (((CpcResult.ResultException) throwable).getResult() == CpcResult.RESULT.SERVICE_NOT_FOUND) {
                Log.e(TAG, "onError: service not found", throwable);
                return;
            }
        }
        Log.e(TAG, "onError: ", throwable);
    };

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy: called ");
        if (mReadThread != null)
            mReadThread.interrupt();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        //return null so service isn't bound
        return null;
    }

    public class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            Log.v(TAG, "BaseNorvodor ReadThread");

            byte[] buf;
            int dataLen;
            // The loop also stops when serialCom is null or any exception is thrown. An interrupt
            // during sleep takes the catch path, so "run: ended" is logged only when this
            // condition fails.
            while (!isInterrupted() && !Global.g_bShutdownReceived) {
                try {

                    if (serialCom == null)
                        return;

                    // Each pass sizes a fresh buffer to the bytes queued at that moment.
                    final int length = serialCom.getQueueStatus();
                    buf = new byte[length];
                    dataLen = length;

                    if (dataLen == 0) {
                        // Nothing queued yet, wait briefly
                        sleep(10);
                        continue;
                    }

                    serialCom.receive(100, length, buf);
                    // Chunks of one or two bytes are still read out of the queue, then dropped
                    // without reaching onDataReceived.
                    if (length > 2)
                        onDataReceived(buf, dataLen);

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            Log.w(TAG, "run: ended");
        }
    }
}
