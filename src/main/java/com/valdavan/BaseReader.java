/*
 * Gives card-reader subclasses locked byte I/O over one serial input and output stream pair, using
 * a byte buffer that is reused between calls. Commands go out through write, which flushes each
 * time. Replies come back through raw read, available, or the two collectors read(int) and readEx,
 * which gather chunks into bos. Every I/O method and close synchronize on the same private LOCK,
 * so one call finishes before the next starts, but a write and the reply read are not held
 * together as one unit. The IReader methods are left to subclasses.
 */
package com.valdavan;

import android.os.SystemClock;
import android.util.Log;

import com.syrevio.CardDecoder;
import com.valdavan.utils.RFIDUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * rfid读卡器基础类
 */
@SuppressWarnings("unused")
public abstract class BaseReader implements IReader {
    protected static final String TAG = BaseReader.class.getSimpleName();
    /**
     * Guards the two streams and bos. Java monitors are reentrant, so read(int) and readEx can
     * call available() while already holding it.
     */
    private final Object LOCK = new Object();
    /**
     * Read without the lock, so a setDebug call only affects logging on the next check inside a
     * method.
     */
    protected boolean isDebug = false;
    /**
     * 读卡器输入流
     */
    protected BufferedInputStream inputStream;
    /**
     * 读卡器输出流
     */
    protected OutputStream outputStream;
    /**
     * IC,ID卡解码器
     */
    protected CardDecoder cardDecoder;
    /**
     * Shared collection buffer for read(int) and readEx, reset at the start of each call. close
     * nulls it, after which both collectors return null.
     */
    private java.io.ByteArrayOutputStream bos;

    /**
     * @param inputStream   串口输入流
     * @param outputStream  串口输出流
     * @param cardDecoder ID卡解码器，非必须
     */
    public BaseReader(InputStream inputStream, OutputStream outputStream, CardDecoder cardDecoder) {
        // The buffered wrapper makes available() count bytes already buffered as well as bytes
        // still waiting on the port.
        this.inputStream =new BufferedInputStream(inputStream);
        this.outputStream = outputStream;
        this.cardDecoder = cardDecoder;
        this.bos = new ByteArrayOutputStream();
    }

    /**
     * 向读卡器串口发送数据
     * @param buffer 要发送的数据
     * @param off    发送数据偏移
     * @param count  发送长度不能超过 buffer 的长度
     * @return 成功返回true
     */
    protected boolean write(byte[] buffer, int off, int count) {
        synchronized (LOCK) {
            try {
                if (outputStream == null) {
                    if (isDebug) {
                        Log.w(TAG, "output stream is null");
                    }
                    return false;
                }
                // The flush pushes the bytes to the port before returning true. An IOException is
                // printed rather than rethrown, so callers only see false.
                outputStream.write(buffer, off, count);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 向读卡器串口发送数据
     * @see #write(byte[], int, int)
     */
    protected boolean write(byte[] buffer) {
        synchronized (LOCK) {
            try {
                if (isDebug) {
                    // Logs before the null check, so in debug mode a write to a closed reader is
                    // still logged.
                    Log.i(TAG, "write: " + RFIDUtils.bytes2HexString(buffer));
                }
                if (outputStream == null) {
                    if (isDebug) {
                        Log.w(TAG, "output stream is null");
                    }
                    return false;
                }
                outputStream.write(buffer);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns an estimated number of bytes available for reading, without blocking.
     */
    protected int available()
    {
        synchronized (LOCK)
        {
            try
            {
                if (inputStream == null)
                {
                    if (isDebug)
                    {
                        Log.w(TAG, "input stream is null");
                    }
                    // Returns 0 both for a closed stream and after an IOException, so callers
                    // cannot tell "no data" from "no stream".
                    return 0;
                }
                return inputStream.available();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * @see #read(byte[], int, int)
     */
    protected int read(byte[] buffer)
    {
        synchronized (LOCK)
        {
            try
            {
                if (inputStream == null)
                {
                    if (isDebug)
                    {
                        Log.w(TAG, "input stream is null");
                    }
                    // -16001 is returned for a null stream and for an IOException. Otherwise the
                    // result is whatever InputStream.read returns, including -1 at end of stream.
                    return -16001;
                }
                return inputStream.read(buffer);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return -16001;
        }
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    protected int read(byte[] buffer, int byteOffset, int byteCount)
    {
        synchronized (LOCK)
        {
            try
            {
                if (inputStream == null)
                {
                    if (isDebug)
                    {
                        Log.w(TAG, "input stream is null");
                    }
                    return -16001;
                }
                return inputStream.read(buffer, byteOffset, byteCount);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return -16001;
        }
    }

    /***
     * <p>
     * 从读卡器中读出数据
     *
     * @param timeout 读取数据超时，单位毫秒（单位内读取不到数据则会退出）
     * @return 如果读不到数据则返回null size=0byte
     */
    protected byte[] read(int timeout)
    {
        synchronized (LOCK)
        {
            if (bos == null)
            {
                return null;
            }
            bos.reset();
            // Only bytes already waiting are considered: if none are available at call time, the
            // method returns null at once without waiting for timeout.
            int available = available();
            if (available == 0)
            {
                return null;
            }
            if (inputStream == null)
            {
                if (isDebug)
                {
                    Log.w(TAG, "input stream is null");
                }
                return null;
            }
            // The chunk size is fixed by the first available() count. For example, with 12 bytes
            // waiting, a first read of 12 fills the buffer and ends the loop with a 12-byte
            // result.
            byte[] buffer = new byte[available];
            // timeout becomes a count of passes with a 10 ms sleep between them (timeout 100 gives
            // 10 passes). Time spent inside read is not counted. If timeout is 0 or less, no pass
            // runs and an empty array, not null, is returned.
            for (int i = 0; i < timeout; i += 10)
            {
                try
                {
                    int len = inputStream.read(buffer);
                    if(len > 0 && bos != null)
                    {
                        bos.write(buffer, 0, len);
                    }
                    // The loop stops early when a read fills the whole chunk or hits end of
                    // stream. A shorter read, such as 5 of 12 bytes, appends those bytes and tries
                    // again after the sleep.
                    if (len == buffer.length || len == -1)
                    {
                        break;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    // After an IOException, the bytes gathered so far are still returned below.
                    break;
                }
                SystemClock.sleep(10);
            }

            if (bos != null)
            {
                byte[] r = bos.toByteArray();
                if(isDebug)
                    Log.i(TAG, "read: " + RFIDUtils.bytes2HexString(r));
                return r;
            }
            return null;
        }
    }

    /***
     * <p>
     * 从读卡器中读出数据，读到以 tail 结尾的数据或超时后返回
     *
     * @param timeout 读取数据超时，单位毫秒（单位内读取不到数据则会退出）
     * @return 如果读不到数据则返回null size==0byte
     */
    protected byte[] readEx(int timeout, byte tail)
    {
        synchronized (LOCK)
        {
            try
            {
                if (bos != null)
                {
                    bos.reset();
                    // Counts idle time only: it grows by 5 on each pass that finds no bytes, so
                    // with timeout 20 the loop gives up after four empty 5 ms polls in a row.
                    int waitTime = 0;
                    while (true)
                    {
                        int available = available();
                        if (available <= 0)
                        {
                            waitTime += 5;
                        } else
                        {
                            if (inputStream == null)
                            {
                                if (isDebug)
                                {
                                    Log.w(TAG, "input stream is null");
                                }
                                return null;
                            }
                            // Each chunk is sized to what is available right now, so one read
                            // normally takes everything buffered at that moment.
                            byte[] buffer = new byte[available];
                            int len = inputStream.read(buffer);
                            if (len == -1)
                            {
                                break;
                            }
                            if(bos != null)
                            {
                                bos.write(buffer, 0, len);
                            }
                            if (isDebug)
                                Log.i(TAG, "read: " + RFIDUtils.bytes2HexString(buffer));
                            // Only the last byte of a chunk is compared with tail. A tail value in
                            // the middle of a chunk does not end the read.
                            if (len > 0 && buffer[len - 1] == tail)
                            {
                                if (isDebug)
                                    Log.i(TAG, "read: end");
                                break;
                            }
                        }
                        SystemClock.sleep(5);
                        if (waitTime >= timeout)
                        {
                            break;
                        }
                    }
                    if (bos != null)
                    {
                        byte[] r = bos.toByteArray();
                        // On an idle timeout this is whatever arrived, possibly an empty array.
                        // null comes only from a closed reader or an IOException.
                        return r;
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 阻塞指定的时间
     *
     * @param millis 毫秒
     */
    protected void sleep(int millis)
    {
        // SystemClock.sleep ignores thread interrupts, so this pause cannot be cut short.
        SystemClock.sleep(millis);
    }

    /**
     * 关闭读卡器
     */
    public synchronized void close() {
        // Taking LOCK makes close wait for any read or write in progress. The streams are only
        // dereferenced here, not closed; ReaderManager.closeReader closes the serial port itself
        // right after calling this.
        synchronized (LOCK) {
            inputStream = null;
            outputStream = null;
            cardDecoder = null;
            if (bos != null)
            {
                try
                {
                    bos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                bos = null;
            }
        }
    }

    public void setDebug(boolean debug)
    {
        isDebug = debug;
    }
}
