/*
 * Turns a raw reader packet into a decimal card number. The packet is parsed and rejected if
 * parsing fails or the status is nonzero. The payload bytes are then chosen by payload length and
 * read as one big-endian hex number. Six-byte payloads drop the first byte and may be reversed;
 * nine-byte payloads use bytes two to five. The setters only store flags in inherited state, and
 * only isReverse is read here.
 */
package com.syrevio;

import android.util.Log;

import com.valdavan.RFIDInfo;
import com.valdavan.radio.RadioPackage;
import com.valdavan.utils.RFIDUtils;

import java.util.Arrays;

public class ZKIDDecoder extends AbstractDecoder {
    private static final String TAG = ZKIDDecoder.class.getSimpleName();
    private static final byte SUCCESS_STATUS = 0;


    @Override
    public RFIDInfo disposeCard(byte[] data) {
        RadioPackage radioPackage = new RadioPackage();
        if (radioPackage.parsePacket(data)) {
            if (radioPackage.status != SUCCESS_STATUS) return RFIDInfo.NO_CARD;
        }
        else {
            return RFIDInfo.NO_CARD;
        }
        Log.d(TAG, "disposeCard: payload = " + RFIDUtils.bytes2HexString(radioPackage.payload));
        if (radioPackage.payloadLength == 6) {
            // Drops the first payload byte, leaving five bytes.
            byte[] bytes = Arrays.copyOfRange(radioPackage.payload, 1, radioPackage.payload.length);
            byte[] trimData = trim(bytes);
            Log.d(TAG, "disposeCard: trimData = " + RFIDUtils.bytes2HexString(trimData));
            // When exactly three bytes remain after the leading zeros, they are read without
            // applying the reverse flag. For example, 00 00 AB CD EF gives ABCDEF, which is
            // 11259375.
            if (trimData.length == 3) {
                String cardNo = RFIDUtils.bytes2HexString(trimData);
                long decimalCardNo = Long.parseLong(cardNo, 16);  //转换成相应的数值
                return RFIDInfo.UniversalCardInfo(String.valueOf(decimalCardNo));
            }
            // Otherwise the untrimmed five bytes are used, leading zeros included. They are passed
            // to reverseByte when the flag is set.
            if (isReverse) {
                RFIDUtils.reverseByte(bytes);
            }
            String cardNo = RFIDUtils.bytes2HexString(bytes);
            // Five bytes give at most ten hex digits, which always fits in a positive long.
            long decimalCardNo = Long.parseLong(cardNo, 16);  //转换成相应的数值
            return RFIDInfo.UniversalCardInfo(String.valueOf(decimalCardNo));
        }
        if (radioPackage.payload.length == 9) {
            // Takes the four bytes at indices 2 to 5. For example, 12 34 56 78 gives 305419896.
            byte[] bytes = Arrays.copyOfRange(radioPackage.payload, 2, 6);
            String cardNo = RFIDUtils.bytes2HexString(bytes);
            long decimalCardNo = Long.parseLong(cardNo, 16);  //转换成相应的数值
            return RFIDInfo.UniversalCardInfo(String.valueOf(decimalCardNo));
        }

        return RFIDInfo.NO_CARD;
    }

    @Override
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    @Override
    public void setDuplicateCard(boolean isDuplicateCard) {
        this.isAllowDuplicateCard = isDuplicateCard;
    }

    @Override
    public void setDecimalCardNo(boolean isDecimalCardNo) {
        this.isDecimalCardNo = isDecimalCardNo;
    }

    /**
     * Skips leading zero bytes. If every byte is zero, start stays 0 and the full-length copy is
     * returned.
     */
    private byte[] trim(byte[] data) {
        int start = 0;

        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                start = i;
                break;
            }
        }

        int end = data.length;
        return Arrays.copyOfRange(data, start, end);
    }
}
