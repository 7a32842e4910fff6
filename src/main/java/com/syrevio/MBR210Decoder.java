/*
 * Decoder that reports each response as an unknown card carrying its bytes as uppercase hex, after
 * reverseByte has been applied to the array when the reverse option is set.
 */
package com.syrevio;

import com.valdavan.RFIDInfo;
import com.valdavan.utils.RFIDUtils;

public class MBR210Decoder extends AbstractDecoder {
    public MBR210Decoder(){

    }

    @Override
    public RFIDInfo disposeCard(byte[] cardInfo) {
        if(isReverse){
            // Applied to the caller's array before toHex reads it; no return value is used.
            RFIDUtils.reverseByte(cardInfo);
        }
        return RFIDInfo.unknownCardInfo(toHex(cardInfo));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking yields the unsigned value 0-255, so every byte gives exactly two digits: -1
            // becomes "FF" and 10 becomes "0A".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    @Override
    public void setDuplicateCard(boolean isAllowDuplicateCard) {
        this.isAllowDuplicateCard = isAllowDuplicateCard;
    }

    @Override
    public void setDecimalCardNo(boolean isDecimalCardNo) {
        this.isDecimalCardNo = isDecimalCardNo;
    }
}
