/*
 * Polls a card reader by writing a fixed ASCII command, waiting 100 ms, then reading any reply
 * into a reused 128-byte buffer and passing the received bytes to the inherited CardDecoder.
 * Stream access goes through the BaseReader methods write, available and read. An empty stream or
 * a failed read gives RFIDInfo.NO_CARD.
 */
package com.valdavan.reader;

import android.os.SystemClock;
import android.util.Log;

import com.syrevio.CardDecoder;
import com.valdavan.BaseReader;
import com.valdavan.RFIDInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LooperReader extends BaseReader {
    private static final String TAG = "LooperReader";
    // 缓冲区大小
    private final byte[] buffer = new byte[128];

    public LooperReader(InputStream inputStream, OutputStream outputStream, CardDecoder cardDecoder) {
        super(inputStream, outputStream, cardDecoder);
    }

    /**
     * 获取版本号信息
     *
     * @return 该读卡器不支持，始终返回 null
     */
    @Override
    public String getVersion() {
        return null;
    }

    /**
     * 检查指定时间内是否有新的卡片数据写入
     *
     * @return 返回 RFIDInfo 对象
     */
    @Override
    public RFIDInfo readPackageFromReader() {
        // 清空缓冲区
        Arrays.fill(buffer, (byte) 0x00);
        // The command is sent as the UTF-8 bytes of these twenty characters, so each digit goes
        // out as one ASCII byte, not as packed hex.
        String cmd = "01010101010101010101";
        write(cmd.getBytes(StandardCharsets.UTF_8));
        // The pause gives the reader time to answer before available() is checked; without it the
        // check could see zero bytes and report NO_CARD.
        SystemClock.sleep(100);
        int len = available();
        if (len <= 0) {
            return RFIDInfo.NO_CARD;
        }
        len = read(buffer);
        if (len > 0) {
            // Only the len bytes just read are copied, so the decoder gets exactly the reply and
            // none of the buffer's spare zeros.
            byte[] b = Arrays.copyOf(buffer, len);
            Log.i(TAG, "readPackageFromReader: " + new String(b));
            return cardDecoder.disposeCard(b);
        } else {
            return RFIDInfo.NO_CARD;
        }
    }

    /**
     * 获取读卡间隔
     *
     * @return 返回读卡间隔时间
     */
    @Override
    public long getReadInterval() {
        return 100;
    }
}
