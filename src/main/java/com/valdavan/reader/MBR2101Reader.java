/*
 * Reads whatever the reader has already sent, without writing any command: it sizes an array to
 * the count from available(), reads into it and hands it to the CardDecoder. An empty stream or a
 * failed read gives RFIDInfo.NO_CARD.
 */
package com.valdavan.reader;

import com.syrevio.CardDecoder;
import com.valdavan.BaseReader;
import com.valdavan.RFIDInfo;

import java.io.InputStream;
import java.io.OutputStream;

public class MBR2101Reader extends BaseReader {
    private static final String TAG = "MBR2101Reader";

    public MBR2101Reader(InputStream inputStream, OutputStream outputStream, CardDecoder cardDecoder) {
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

    @Override
    public RFIDInfo readPackageFromReader() {
        int len = available();
        if (len <= 0) {
            return RFIDInfo.NO_CARD;
        }
        byte[] cardInfoArray = new byte[len];
        // The whole array is passed on even if read reports fewer bytes than len, so any entries
        // it did not fill stay zero.
        len = read(cardInfoArray);
        if (len > 0) {
            return cardDecoder.disposeCard(cardInfoArray);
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
